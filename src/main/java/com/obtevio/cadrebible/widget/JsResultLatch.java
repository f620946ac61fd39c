/*
 * Turns the asynchronous JavaScript bridge into a blocking call. It registers itself as the result
 * callback with the web view's SelectionJsInterface, waits on a one-count latch, and returns
 * whatever onResult stored.
 */
package com.obtevio.cadrebible.widget;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class JsResultLatch implements JsResultCallback {

    final private CountDownLatch latch;

    final BTWebView webView;

    private String result = null;

    public JsResultLatch(BTWebView webView) {
        this.webView = webView;
        // The count is 1 and never resets, so an instance serves one call; a second call on the
        // same instance does not wait.
        latch = new CountDownLatch(1);
    }

    /**
     * Waits at most 1000 ms.
     */
    public String executeJs(BTWebView webView, String script) {
        return executeJsWithTimeout(webView, script, 1000);
    }

    /**
     * The webView parameter is where the script runs, while the field's JS interface dispatches
     * it. A maxWait of 0 means wait with no limit.
     */
    public String executeJsWithTimeout(BTWebView webView, String script, long maxWait) {
        Log.d("JavaExecutionLatch.execute", "Executing");
        this.webView.getJSInterface().executeJavascript(webView, script, this);

        try {
            if (maxWait != 0) {
                latch.await(maxWait, TimeUnit.MILLISECONDS);
            } else {
                latch.await();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // After a timeout this is still null, which callers cannot tell apart from a null script
        // result.
        return this.result;
    }

    @Override
    public void onResult(String result) {
        Log.d("JavaExecutionLatch.onJavascriptResult", String.valueOf(result));
        this.result = result;
        latch.countDown();
    }
}
