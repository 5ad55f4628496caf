package com.fenvadex.android.inJobber.utils;

import android.os.AsyncTask;

/**
 * Ticks onProgressUpdate on the main thread at once and then every period, until cancel(true).
 * Callers override onProgressUpdate to reload their data.
 */
public class AutoRefreshAsyncTask extends AsyncTask<Void, Void, Void> {

    private int period = 10000;

    public AutoRefreshAsyncTask() {
    }

    public AutoRefreshAsyncTask(int period) {
        this.period = period;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            publishProgress();
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep.
                break;
            }
        }
        return null;
    }
}
