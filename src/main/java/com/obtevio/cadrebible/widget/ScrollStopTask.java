/*
 * AsyncTask that waits 250 ms on a background thread and then, on the UI thread, calls the web
 * view's listener with onScrollStopped.
 */
package com.obtevio.cadrebible.widget;

import android.os.AsyncTask;
import android.util.Log;

class ScrollStopTask extends AsyncTask<Void, Void, Void> {

    final BTWebView webView;

    ScrollStopTask(BTWebView webView) {
        this.webView = webView;
    }

    protected Void waitForScrollStop(Void... params) {
        Thread.currentThread().setName("ScrollStoppedTask");
        synchronized (this) {
            try {
                // Object.wait needs this task's monitor, hence the synchronized block; it returns
                // after 250 ms, or sooner if notified or interrupted.
                this.wait(250L);
            } catch (InterruptedException t) {
                // Not worried
            } catch (Exception e) {
                Log.w("ScrollStoppedTask", "Interrupted", e);
            }
        }
        return null;
    }

    public void onScrollStopped(Void result) {
        // When the web view has no listener, the delay ends silently.
        if (this.webView.actionListener != null) {
            this.webView.actionListener.onScrollStopped(this.webView);
        }
    }

    @Override
    public void onPostExecute(Void result) {
        onScrollStopped(result);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return waitForScrollStop(params);
    }
}
