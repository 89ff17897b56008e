package android.support.v4.content;

import android.os.AsyncTask;

/**
 * A public AsyncTask base for the app's background tasks.
 */
public abstract class SupportAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
}
