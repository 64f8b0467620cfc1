package com.prinemex.tumi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its callback on the main thread.
 */
@SuppressWarnings("deprecation")
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
