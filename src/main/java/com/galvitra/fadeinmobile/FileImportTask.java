/*
 * Runs a file import off the main thread and reports back on it. execute takes the source path and
 * the FileListItem, and doInBackground passes them to FadeInImporter. Any exception is kept in
 * error, and onPostExecute hands either that error or the boolean result to the listener.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

class FileImportTask extends AsyncTask
{
    interface FileImportListener
    {
        void onError(Exception e);
        void onResult(boolean result);
    }

    private final FileImportListener listener;
    /**
     * Written on the background thread and read in onPostExecute, after doInBackground has
     * finished.
     */
    private Exception error = null;

    @Override
    protected Object doInBackground(Object[] params)
    {
        return importFile(params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((Boolean)result);
    }

    FileImportTask(Context context, FileImportListener listener)
    {
        this.listener = listener;
    }

    protected void deliverResult(Boolean result)
    {
        super.onPostExecute(result);

        // An exception wins: onResult is not called when importFile failed.
        if (error != null)
        {
            listener.onError(error);
        }
        else
        {
            listener.onResult(result);
        }
    }

    /**
     * Parameters must be the path of the file to import (String) followed by the FileListItem to
     * import; other types throw ClassCastException.
     */
    protected Boolean importFile(Object... params)
    {
        File file = new File((String)params[0]);
        FileListItem item = (FileListItem)params[1];
        try
        {
            return new FadeInImporter().importFile(file, item);
        }
        catch (Exception e)
        {
            error = e;
            return false;
        }
    }
}
