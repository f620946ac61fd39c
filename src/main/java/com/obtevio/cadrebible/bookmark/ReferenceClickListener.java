/*
 * Forwards a tap on a row's link button to the host's browser, passing the button's tag, which is
 * that row's item. It does nothing when no browser is set.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class ReferenceClickListener implements View.OnClickListener
{
    final ReferenceListAdapter adapter;
    
    ReferenceClickListener(ReferenceListAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void onClick(View v)
    {
        if (adapter.host.browser != null)
        {
            adapter.host.browser.onItemClicked(v.getTag(), adapter.host);
        }
    }
}
