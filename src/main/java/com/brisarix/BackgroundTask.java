package com.brisarix;

import android.os.AsyncTask;

/**
 * Common supertype of the track-info tasks, so that one activity field can hold
 * whichever of them is running (and cancel it).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
