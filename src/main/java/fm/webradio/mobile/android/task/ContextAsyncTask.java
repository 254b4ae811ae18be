/*
 * Base class for background tasks that hold a Context. It turns any exception from runTask into a
 * null result and ends the task without running it when no network is available.
 */
package fm.webradio.mobile.android.task;

import android.content.Context;
import android.os.AsyncTask;

import fm.webradio.mobile.android.util.Utils;

public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final Context context;

    protected ContextAsyncTask(Context context, String a, String b) {
        this.context = context;
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return runTask(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (!Utils.isNetworkAvailable(context)) {
            Utils.showConnectionError(context);
            // A task cancelled before it starts never reaches runTask, and the framework would
            // call only onCancelled, so onPostExecute(null) is called here to end it.
            super.cancel(false);
            onPostExecute(null);
        }
    }

    protected abstract Result runTask(Params... params);

    @Override
    protected void onPostExecute(Result result) {
        // Dummy implementation - meant to be overridden
    }
}
