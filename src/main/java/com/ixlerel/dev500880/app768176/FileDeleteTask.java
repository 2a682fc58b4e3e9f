/*
 * Runs deletions on AsyncTask's worker thread and delivers one combined flag on the main thread. A
 * bad path makes the result false, but the remaining paths are still tried.
 */
package com.ixlerel.dev500880.app768176;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether every
 * given path is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A null or empty path counts as a failure.
            if ((path == null) || (path.length() <= 0)) {
                success = false;
                continue;
            }
            final File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
