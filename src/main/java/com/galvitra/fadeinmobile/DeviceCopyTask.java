/*
 * Copies a file with FileUtils.copyFile on a background thread. It reports the destination File,
 * or an IOException, to a CopyListener on the UI thread.
 */
package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Copies a built file to a path in device storage off the UI thread. params[0] is the source path
 * and params[1] the destination file path.
 */
class DeviceCopyTask extends AsyncTask<String, Void, File> {

    interface CopyListener {
        void onResult(File file);
        void onError(Exception e);
    }

    private final CopyListener listener;
    private Exception error;

    DeviceCopyTask(CopyListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        File dest = new File(params[1]);
        if (FileUtils.copyFile(new File(params[0]), dest))
            return dest;
        // copyFile signals failure only by returning false, so the exception is built here to
        // carry both paths to the listener.
        error = new IOException("Unable to copy " + params[0] + " to " + params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        if (error != null)
            listener.onError(error);
        else
            listener.onResult(result);
    }
}
