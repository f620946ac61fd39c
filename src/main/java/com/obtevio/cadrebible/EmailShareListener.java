/*
 * Builds a plain-text ACTION_SEND intent whose subject is a string resource and whose body is the
 * owner callback's text. It sends the intent through a system chooser, then ends the static share
 * action mode if one is running.
 */
package com.obtevio.cadrebible;

import android.content.Intent;
import android.view.View;

/**
 * Offers the shared text to an e-mail app through a chooser, with the share subject, then closes
 * the action mode.
 */
class EmailShareListener implements View.OnClickListener {
    final ReferenceActionModeCallback owner;

    EmailShareListener(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void onClick(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                owner.activity.getString(R.string.share_text_info));
        emailIntent.putExtra(Intent.EXTRA_TEXT, owner.text);
        // The chooser lists every app that accepts text/plain, not only mail clients.
        owner.activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
    }
}
