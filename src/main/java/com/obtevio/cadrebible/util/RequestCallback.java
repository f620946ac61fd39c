/*
 * Implementers must supply all five methods, since none has a default. onError carries the
 * exception that the task failed with.
 */
package com.obtevio.cadrebible.util;

/**
 * Receives the progress and outcome of a long task such as extracting an archive or generating a
 * reading plan. By this project's convention onCancel is called when the task has finished
 * successfully, and onError when it failed.
 */
public interface RequestCallback {

    void onStart();

    void onProgress(float progress);

    void onError(Exception e);

    void onComplete();

    void onCancel();
}
