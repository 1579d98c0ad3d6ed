/*
 * Runs FadeInExporter.export for one FileListItem on a background thread. It passes the resulting
 * File, or any exception export throws, to an ExportListener on the UI thread.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Builds a document's .fadein in the temp directory with FadeInExporter off the UI thread.
 * params[0] is the FileListItem to export.
 */
class ExportTask extends AsyncTask<FileListItem, Void, File> {

    interface ExportListener {
        void onResult(File fadeinFile);
        void onError(Exception e);
    }

    private final ExportListener listener;
    private Exception error;

    ExportTask(Context context, ExportListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(FileListItem... params) {
        try {
            return new FadeInExporter().export(params[0]);
        } catch (Exception e) {
            // Catching Exception keeps an export failure from escaping the background thread; it
            // is reported through onError instead.
            error = e;
        }
        return null;
    }

    /**
     * An error takes precedence. A null file with no error still goes to onResult.
     */
    @Override
    protected void onPostExecute(File result) {
        if (error != null)
            listener.onError(error);
        else
            listener.onResult(result);
    }
}
