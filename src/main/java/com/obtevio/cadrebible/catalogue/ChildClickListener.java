/*
 * Click handler on each store list row. It reads the Book stored as the row's tag and forwards it,
 * possibly null, to the adapter's listener if there is one.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class ChildClickListener implements View.OnClickListener {

    final ExpandableBookAdapter adapter;

    ChildClickListener(ExpandableBookAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onBookSelected((Book) v.getTag());
        }
    }
}
