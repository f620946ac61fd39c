package com.obtevio.cadrebible.widget;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * A Javascript interface that can be used to handle user text selection.
 */
public class SelectionJsInterface {

    /**
     * A standard handler that allows actions to be run in the UI thread.
     */
    private static Handler mainHandler = new Handler();

    /**
     * The interface name given to the WebView when registering this interface
     * that the JS to use it.
     */
    private final String interfaceName = "TextSelection";

    /**
     * The listener that will recieve notifications from the web page.
     */
    private WebSelectionListener listener;

    /**
     * A map of pending result callbacks so the callback can be
     * associated with the correct action. Hashtable is in use instead of HashMap
     * as it is synchronized - the Javascript-Java bridge runs in a separate
     * thread.
     */
    private Map<String, JsResultCallback> pendingCallbacks;

    /**
     * Without a listener, every page callback below is ignored. Only executeJavascript and
     * jsResult still work.
     */
    public SelectionJsInterface() {
        this.pendingCallbacks = new Hashtable<String, JsResultCallback>();
    }

    public SelectionJsInterface(WebSelectionListener listener) {
        this.listener = listener;
        this.pendingCallbacks = new Hashtable<String, JsResultCallback>();
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    /**
     * Execute some javascript in the web view passed as a parameter. The
     * supplied callback will have its onResult method called with the string
     * value resulting from executing the javascript.
     *
     * @param webView The web view to run the javascript in.
     * @param javascript The script to execute.
     * @param callback The callback to recieve the results of that call.
     */
    public void executeJavascript(BTWebView webView, String javascript, JsResultCallback callback) {
        // With no web view, the callback is never registered, so a caller waiting on a latch gets
        // a timeout and null.
        if (webView == null) {
            return;
        }
        // A random id per call keeps concurrent scripts matched to their own callbacks.
        String jsId = UUID.randomUUID().toString();
        this.pendingCallbacks.put(jsId, callback);

        // loadUrl is run on the UI thread.
        Looper looper = Looper.getMainLooper();
        if (looper.equals(Looper.myLooper())) {
            Log.d("MainActivity.JSInterface.executeJavascript (on ui thread)", javascript);
            // The script becomes an argument, so its value comes back through jsResult with the
            // id. For example: javascript:TextSelection.jsResult('id', getX()).
            webView.loadUrl("javascript:" + this.getInterfaceName() + ".jsResult('" + jsId
                    + "', " + javascript + ")");
        } else {
            // Off the main thread, the same URL is built and loaded later on the main looper by
            // JsEvaluateTask.
            mainHandler.post(new JsEvaluateTask(this, javascript, webView, jsId));
        }
    }

    @JavascriptInterface
    public void endSelectionMode() {
        if (this.listener != null) {
            this.listener.onSelectionModeEnded();
        }
    }

    /**
     * Pass an error message coming from a javascript function in the web view
     * to the listener.
     *
     * @param message The error message text from JS.
     */
    @JavascriptInterface
    public void jsError(String message) {
        if (this.listener != null) {
            this.listener.onJsError(message);
        }
    }

    /**
     * Javascript callback for when some JS in the web view finishes executing
     * contains the result of the operation.
     *
     * @param jsid     The id of the JS operation used when initiating the callback.
     * @param jsresult The result of that operation, or null if it was a VOID
     *                 function.
     */
    @JavascriptInterface
    public void jsResult(String jsid, String jsresult) {
        Log.d("CadreBibleJSInterface.jsResult", "Result " + jsresult);
        // Unknown or already-answered ids are ignored. Removing the entry after the callback means
        // each id answers once.
        JsResultCallback callback = this.pendingCallbacks.get(jsid);
        if (callback != null) {
            callback.onResult(jsresult);
            this.pendingCallbacks.remove(jsid);
        }
    }

    @JavascriptInterface
    public void selectionChanged(String range, String text, String rect, String words) {
        if (this.listener != null) {
            this.listener.onSelectionChanged(range, text, rect, words);
        }
    }

    /**
     * Pass the content width reported by the page to the listener.
     *
     * @param contentWidth The content width as reported by Javascript.
     */
    @JavascriptInterface
    public void setContentWidth(float contentWidth) {
        if (this.listener != null) {
            this.listener.onContentWidthChanged(contentWidth);
        }
    }

    @JavascriptInterface
    public void startSelectionMode() {
        if (this.listener != null) {
            this.listener.onSelectionModeStarted();
        }
    }
}
