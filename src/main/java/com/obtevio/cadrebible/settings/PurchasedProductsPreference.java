/*
 * A dialog preference that does not open on click. It first requests the user's product list with
 * the stored user name and password, then shows its dialog with a message built from the XML
 * reply. showDialog only starts refresh, and the callback joins the reply lines, collects market
 * attributes and name texts, and opens the dialog through the superclass.
 */
package com.obtevio.cadrebible.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.ResponseCallback;
import com.obtevio.cadrebible.util.Utils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class PurchasedProductsPreference extends DialogPreference {

	public PurchasedProductsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PurchasedProductsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void refresh() {
		SharedPreferences prefs = Utils.getPreferences();
		// The credentials come from preferences, with the Utils settings as fallbacks.
		Utils.requestProductList(
				prefs.getString("CadreBibleUserName", Utils.getStringSetting("CadreBibleUserName")),
				prefs.getString("CadreBiblePassword", Utils.getStringSetting("CadreBiblePassword")),
				new ResponseCallback() {
					@Override
					public void onResponseReceived(String[] output) {
						try {
							StringBuilder message = new StringBuilder ();
							StringBuilder response = new StringBuilder ();
							if (output != null) {
								for (String str : output) {
									// The lines are joined with newlines so the parser sees one
									// document.
									response.append(str);
									response.append("\n");
								}
								XmlPullParser parser = Xml.newPullParser();
								try {
									// parse input stream
									parser.setInput(new StringReader(response.toString()));
									// begin parsing input stream
									do {
										parser.next();
										// only start tags are of interest; everything else is skipped
										if (parser.getEventType() == XmlPullParser.START_TAG) {
											// a market node carries its name in the first attribute
											if (parser.getName().equals("market")) {
												// For <market a="X"><name>Y</name></market> the
												// message reads "X:" then a tab, "Y" and a newline.
												message.append(parser.getAttributeValue(0));
												message.append(":\n");
											} else if (parser.getName().equals("name")) {
												message.append("\t");
												message.append(parser.nextText());
												message.append("\n");
											}
										}
									} while (parser.getEventType() != XmlPullParser.END_DOCUMENT);
								} catch (Exception ex) {
									Log.e("PurchasedProductsPreference", "Unable to read XML " + message, ex);
									// Partial text is dropped so that only the decode error
									// message shows.
									message.setLength(0);
									message.append(getContext().getString(R.string.get_product_list_decode_error));
								}
							} else {
								// A null reply shows the request error message instead.
								message.append(getContext().getString(R.string.get_product_list_error));
							}
							setDialogMessage(message);
							// The superclass method is called because this class's own showDialog
							// would start another request and never show the dialog.
							PurchasedProductsPreference.super.showDialog(null);
						} catch(Exception ex) {
							Log.e("PurchasedProductsPreference", "Unable to show purchased product list.", ex);
						}
					}
					@Override
					public void onError(Exception e) {}
					@Override
					public void onProgress(float percentageComplete) {}
				});
	}

	@Override
	protected void showDialog(Bundle state) {
		refresh();
	}

}
