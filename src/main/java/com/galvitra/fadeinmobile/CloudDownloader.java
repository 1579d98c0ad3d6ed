/*
 * Downloads one cloud file into the app's temp directory on a background thread and reports back
 * through a DownloadListener. execute must get two strings: the cloud path, then the local file
 * name. doInBackground copies the stream, sends the modification time through onSourceTime, and
 * keeps any exception. onPostExecute then calls onFailed if an exception was kept, and onFileReady
 * otherwise.
 */
package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

class CloudDownloader extends AsyncTask<String, String, File> {

    interface DownloadListener {
        void onFileReady(File file);
        void onFailed(Exception error);
        void onSourceTime(long sourceTime);
    }

    private final DownloadListener listener;
    private final CloudStorage storage;
    /**
     * Written only on the background thread when a step throws, and read afterwards in
     * notifyResult to choose onFailed over onFileReady.
     */
    private Exception error;

    CloudDownloader(CloudStorage storage,DownloadListener listener)
    {
        super();
        this.storage = storage;
        this.listener = listener;
    }

    protected void notifyResult(File result)
    {
        super.onPostExecute(result);
        if (error != null)
            listener.onFailed(error);
        else listener.onFileReady(result);
    }

    @Override
    protected File doInBackground(String... params) {
        File result = null;
        // params[0] is the cloud path and params[1] the file name under AppState's temp directory,
        // as the picker passes them with execute(sourceLabel, name).
        try (InputStream inputStream = storage.download(params[0])) {
            if (inputStream != null) {
                File file = new File(AppState.getInstance().tempDir, params[1]);
                if (FileUtils.copyStream(inputStream,new FileOutputStream(file))) {
                    CloudMetaData data = storage.getMetadata(params[0]);
                    // This runs on the background thread, so the listener has the source time
                    // before onPostExecute hands over the file.
                    listener.onSourceTime(data.getModifiedAt());
                    result = file;
                }
                // Deletes a partly written file when the copy reports failure, so no broken copy
                // stays in the temp directory.
                if (result == null && file.exists()) {
                    FileUtils.deleteDocument(file);
                }
            }
        } catch (Exception e) {
            error = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(File result) {
        notifyResult(result);
    }
}
