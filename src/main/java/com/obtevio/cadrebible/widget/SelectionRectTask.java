/*
 * Applies a selection update reported by the page. Two JSON rectangles, the selection rect and its
 * bounds, are converted to screen pixels and stored on the web view along with the two strings.
 * Then either the selection flag is updated or the padded bounds go to the action listener,
 * depending on whether the drag layer is shown. Each coordinate passes through dpToPx and is
 * multiplied by a scale factor derived from pxToDp of getScale(). A malformed JSON string ends the
 * run partway, keeping any fields already set.
 */
package com.obtevio.cadrebible.widget;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

class SelectionRectTask implements Runnable {

    final BTWebView webView;

    private final String rectJson;

    private final String startVerse;

    private final String endVerse;

    private final String boundsJson;

    SelectionRectTask(BTWebView webView, String rectJson, String startVerse, String endVerse, String boundsJson) {
        this.webView = webView;
        this.rectJson = rectJson;
        this.startVerse = startVerse;
        this.endVerse = endVerse;
        this.boundsJson = boundsJson;
    }

    @Override
    public void run() {
        try {
            JSONObject rectObject = new JSONObject(this.rectJson);
            // Computed once and applied to every coordinate of both rectangles.
            float scale = webView.pxToDp(webView.getScale(), webView.context);
            Rect rect = new Rect();
            // For example, if dpToPx returns 20 and the scale is 1.5, left becomes 30; the int
            // cast drops fractions, so 30.9 becomes 30.
            rect.left = (int) (webView.dpToPx(rectObject.getInt("left"), webView.getContext())
                    * scale);
            rect.top = (int) (webView.dpToPx(rectObject.getInt("top"), webView.getContext())
                    * scale);
            rect.right = (int) (webView.dpToPx(rectObject.getInt("right"), webView.getContext())
                    * scale);
            rect.bottom = (int) (webView.dpToPx(rectObject.getInt("bottom"), webView.getContext())
                    * scale);
            // selectionBounds keeps the unpadded rectangle; only rectSel, below, gets the vertical
            // margin.
            webView.selectionBounds = rect;
            // The constructor's startVerse is stored as selectedRange and its endVerse as
            // selectedText.
            webView.selectedRange = this.startVerse;
            webView.selectedText = this.endVerse;
            JSONObject rectObject2 = new JSONObject(this.boundsJson);
            Rect rectSel = new Rect();
            rectSel.left = (int) (webView.dpToPx(rectObject2.getInt("left"), webView.getContext())
                    * scale);
            // 25 units are subtracted before conversion, so the padding scales with density and
            // zoom like the rest; a top of 100 becomes 75 before dpToPx.
            rectSel.top = (int) (webView.dpToPx(rectObject2.getInt("top") - 25, webView.getContext())
                    * scale);
            rectSel.right = (int) (webView.dpToPx(rectObject2.getInt("right"), webView.getContext())
                    * scale);
            // Likewise, the bottom grows by 25 before conversion, so the padded rectangle is 50
            // units taller than the reported bounds.
            rectSel.bottom = (int) (webView.dpToPx(rectObject2.getInt("bottom") + 25, webView.getContext())
                    * scale);

            // Without the drag layer, the handle and flag are repositioned locally; otherwise,
            // positioning is left to the listener.
            if (!webView.isDragLayerShown()) {
                webView.postStartHandleUpdate();
                webView.updateSelectionFlag(rectSel);
            } else {
                if (webView.actionListener != null) {
                    webView.actionListener.onSelectionRectReady(webView, rectSel);
                }
            }
            // Runs after either branch, once all the stored fields are current.
            webView.notifySelectionChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
