/*
 * Uploads a local file through a CloudStorage on a background thread, then reads the metadata of
 * the uploaded path. On the UI thread it passes that metadata, or the exception that stopped it,
 * to an UploadListener.
 */
package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one local file to the cloud off the UI thread, replacing any file already there.
 * params[0] is the local path and params[1] the cloud path. Reports the uploaded file's metadata.
 */
class CloudUploadTask extends AsyncTask<String, String, CloudMetaData> {

    interface UploadListener {
        void onResult(CloudMetaData metaData);
        void onError(Exception e);
    }

    private final CloudStorage storage;
    private final UploadListener listener;
    private Exception error;

    CloudUploadTask(CloudStorage storage, UploadListener listener)
    {
        super();
        this.storage = storage;
        this.listener = listener;
    }

    @Override
    protected CloudMetaData doInBackground(String... params) {
        // try-with-resources closes the local stream whether the upload succeeds or throws.
        try (InputStream inputStream = new FileInputStream(params[0])) {
            storage.upload(params[1], inputStream);
            // The metadata is read back from the storage after the upload, so it describes the
            // file just written.
            return storage.getMetadata(params[1]);
        } catch (Exception e) {
            // Every failure ends here, including a missing local file or a failed upload, and the
            // result stays null.
            error = e;
        }
        return null;
    }

    /**
     * A stored exception goes to onError; otherwise the metadata goes to onResult.
     */
    @Override
    protected void onPostExecute(CloudMetaData result) {
        if (error != null)
            listener.onError(error);
        else listener.onResult(result);
    }
}
