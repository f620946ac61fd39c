/*
 * Click handler that starts LegacySettingsActivity from the book view's context. The intent
 * carries an action naming the account settings, and the book itself plays no part.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Intent;
import android.view.View;

import com.obtevio.cadrebible.settings.LegacySettingsActivity;

class BookAccountClickListener implements View.OnClickListener {

	BookAccountClickListener(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this.bookView.context, LegacySettingsActivity.class);
		// The launched activity receives this string from getAction(), which is how the account
		// entry differs from a plain launch.
		intent.setAction("com.obtevio.cadrebible.settings.ACCOUNT");
		this.bookView.context.startActivity(intent);
	}

}
