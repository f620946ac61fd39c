/*
 * Copies the case-sensitivity checkbox into the view's caseSensitive field and into the
 * "SearchCaseSensitive" preference, committing at once. Changing it neither refreshes the view nor
 * reruns a search, so the new setting applies from the next search.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.obtevio.cadrebible.util.Utils;

class CaseSensitiveListener implements CompoundButton.OnCheckedChangeListener {

    final SearchView searchView;

    CaseSensitiveListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {
        searchView.caseSensitive = isChecked;

        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putBoolean("SearchCaseSensitive", searchView.caseSensitive);
        edit.commit();
    }
}
