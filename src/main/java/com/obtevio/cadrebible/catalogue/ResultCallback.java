/*
 * Reports a download problem by showing an HTML popover anchored at the owner's third button and
 * backed by a LoginWebViewClient. A thrown error and a received response both end in this popover;
 * only the message differs. Progress updates are ignored.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.ResponseCallback;

import net.londatiga.android.HtmlPopover;
import net.londatiga.android.PopoverSize;

class ResultCallback implements ResponseCallback {

    final BookViewPopulator owner;

    ResultCallback(BookViewPopulator owner) {
        this.owner = owner;
    }

    public void onError(Exception e) {

        String msg = owner.context.getString(R.string.error_downloading);
        owner.loginPopup = new HtmlPopover(owner.context, new LoginWebViewClient(owner), PopoverSize.SMALL);
        owner.loginPopup.show(owner.thirdButton, msg);
    }

    public void onProgress(float progress) {
    }

    public void onResponseReceived(String[] response) {
        String msg;
        // An empty first entry gives the downloading message, and any other value gives the
        // unpacking message; the response must have at least one element.
        if ("".equals(response[0]))
            msg = owner.context.getString(R.string.error_downloading);
        else
            msg = owner.context.getString(R.string.error_unpacking);

        owner.loginPopup = new HtmlPopover(owner.context, new LoginWebViewClient(owner), PopoverSize.SMALL);
        owner.loginPopup.show(owner.thirdButton, msg);
    }
}
