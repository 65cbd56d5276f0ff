/*
 * Deletes one file on a background thread and reports File.delete's result to a callback on the
 * main thread; only the first path is used, and a cancelled task reports nothing.
 */
package com.brisarix;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (!isCancelled() && callback != null) {
            callback.onComplete(deleted);
        }
    }
}
