/*
 * Opens the settings activity when the account toolbar button is tapped, starting it from the
 * library view's context.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Intent;
import android.view.View;

import com.obtevio.cadrebible.settings.LegacySettingsActivity;

class AccountClickListener implements View.OnClickListener {

    final LibraryView library;

    AccountClickListener(LibraryView library) {
        this.library = library;
    }

    public void onClick(View v) {
        Intent settingsIntent = new Intent(library.context, LegacySettingsActivity.class);
        // The action is set before startActivity so the launched activity can read it from its
        // intent.
        settingsIntent.setAction("com.obtevio.cadrebible.settings.ACCOUNT");
        library.context.startActivity(settingsIntent);
    }
}
