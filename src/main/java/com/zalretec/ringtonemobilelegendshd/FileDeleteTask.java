/*
 * Runs File.delete on an AsyncTask worker thread and passes the boolean to the callback on the
 * main thread.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, given by its absolute path, off the main thread, and reports File.delete()'s
 * result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; false covers both a missing file and a delete that failed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleted(result);
    }
}
