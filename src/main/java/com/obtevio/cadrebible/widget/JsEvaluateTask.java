/*
 * Runnable that runs a script in the web view through a javascript: URL and routes its value back
 * to the Java bridge under a request id.
 */
package com.obtevio.cadrebible.widget;

import android.util.Log;

class JsEvaluateTask implements Runnable {

    private final String script;

    private final BTWebView webView;

    private final String requestId;

    final SelectionJsInterface jsInterface;

    JsEvaluateTask(SelectionJsInterface jsInterface, String script, BTWebView webView, String requestId) {
        this.jsInterface = jsInterface;
        this.script = script;
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        Log.d("MainActivity.JSInterface.executeJavascript", this.script);
        // Wraps the script so its value becomes the second argument of jsResult, with the id
        // identifying the pending callback. For example, script 1+1 and id abc give
        // javascript:TextSelection.jsResult('abc', 1+1).
        this.webView
                .loadUrl("javascript:" + this.jsInterface.getInterfaceName() + ".jsResult('" + this.requestId + "', " + this.script + ")");
    }
}
