/*
 * Copies a device file into AppState's temp directory on a background thread and records the
 * source's modification time. On the UI thread it then reports the outcome to an ImportListener:
 * either onError, or onSourceTime followed by onResult.
 */
package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Copies one device file into the temp directory off the UI thread. params[0] is the source path
 * and params[1] is the local file name.
 */
class CacheImportTask extends AsyncTask<String, String, File> {

    interface ImportListener {
        void onSourceTime(long sourceTime);
        void onResult(File file);
        void onError(Exception e);
    }

    private final ImportListener listener;
    private Exception error;
    private long sourceTime;

    CacheImportTask(ImportListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        File source = new File(params[0]);
        File file = new File(AppState.getInstance().tempDir, params[1]);
        // This is read before the copy. File.lastModified gives 0 for a source that is missing or
        // cannot be read.
        sourceTime = source.lastModified();
        if (FileUtils.copyFile(source, file))
            return file;
        // A failure is stored in error rather than thrown, because onPostExecute on the UI thread
        // decides which callback runs.
        error = new IOException(String.format("Unable to copy '%s'", params[0]));
        return null;
    }

    /**
     * On success the source's modification time is reported before the copy.
     */
    @Override
    protected void onPostExecute(File result) {
        if (error != null) {
            listener.onError(error);
            return;
        }
        listener.onSourceTime(sourceTime);
        listener.onResult(result);
    }
}
