/*
 * Handles the SMS button: opens an SMS compose screen prefilled with the action-mode text, then
 * closes the shared action mode.
 */
package com.obtevio.cadrebible;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class SmsShareListener implements View.OnClickListener {
    final ReferenceActionModeCallback owner;

    SmsShareListener(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void onClick(View v) {
        // An exception from starting the activity, such as no app for the sms: scheme, is ignored
        // so the action mode still finishes.
        try {
            Uri smsUri = Uri.parse("sms:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.putExtra("sms_body", owner.text);
            owner.activity.startActivity(intent);
        } catch (Exception e) {
        }
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
    }
}
