/*
 * Chrome client for web views that passes each console message to the default WebChromeClient
 * handling and returns that result unchanged.
 */
package com.obtevio.cadrebible;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class ConsoleLogClient extends WebChromeClient
{
	final MainActivity activity;

	ConsoleLogClient(final MainActivity initActivity)
	{
		activity = initActivity;
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage)
	{
		return super.onConsoleMessage(consoleMessage);
	}
}
