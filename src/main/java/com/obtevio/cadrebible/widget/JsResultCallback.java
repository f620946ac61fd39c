package com.obtevio.cadrebible.widget;

/**
 * A callback that receives the result of executing a javascript statement.
 */
public interface JsResultCallback {

    /**
     * Receives null for a void script. It may be called on the Javascript bridge thread.
     */
    public void onResult(String result);
}
