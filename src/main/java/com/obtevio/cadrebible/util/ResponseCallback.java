/*
 * Receives a request's response lines, an error, or progress updates.
 */
package com.obtevio.cadrebible.util;

public interface ResponseCallback {

    void onResponseReceived(String[] response);
    void onError(Exception e);
    void onProgress(float percentageComplete);
}
