/*
 * A dialog preference that shows a single-choice list of labels and stores the integer paired with
 * the chosen label under the preference's key. initialise loads the labels, values and default
 * from the XML attributes, then reads the current value from the default shared preferences.
 * onPrepareDialogBuilder takes a snapshot of the value and builds the list, and each tap changes
 * mValue. onClick persists mValue on the positive button, and onDialogClosed puts the snapshot
 * back when the dialog closes any other way.
 */
package com.obtevio.cadrebible.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.obtevio.cadrebible.R;

/**
 * Custom Android ListView Preference that only deals with integers.
 *
 * @see android.preference.DialogPreference
 */
public class IntegerListPreference extends DialogPreference {

	/**
	 * mEntries and mEntryValues are parallel arrays, so label i stands for value mEntryValues[i];
	 * both stay null unless both attributes are given.
	 */
	private String[] mEntries = null;
	int[] mEntryValues = null;
	private int mDefaultValue = 0;
	int mValue;
	/**
	 * Taken each time the dialog is built, so a cancel can undo taps made while it was open.
	 */
	private int mValueBeforeDialog;

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context, attrs);
	}

	public IntegerListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise(context, attrs);
	}

	private void initialise(Context context, AttributeSet attrs) {
		// Read @array/$name values.
		int selectedId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", -1);
		int entryValuesId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entryValues", -1);
		if (selectedId != -1 && entryValuesId != -1) {
			mEntries = context.getResources().getStringArray(selectedId);
			mEntryValues = context.getResources().getIntArray(entryValuesId);
		}

		// Read the default value resource.
		int selectedDefaultValueId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "defaultValue", -1);
		// The resource is read as a string and parsed, so a non-numeric default throws
		// NumberFormatException while the preference is being constructed.
		if (selectedDefaultValueId != -1)
			mDefaultValue = Integer.parseInt(context.getResources().getString(selectedDefaultValueId));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value wins; the default applies only when nothing is stored under the key.
		mValue = prefs.getInt(getKey(), mDefaultValue);
	}

	public int getValue() {
		return mValue;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Dialog OK (i.e. positive button) clicked
		if (which == DialogInterface.BUTTON_POSITIVE) {
			persistInt(mValue);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// mValue changes on every tap, so a cancel or dismiss must restore it or the next dialog
		// would preselect an unsaved choice.
		if (!positiveResult) {
			mValue = mValueBeforeDialog;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		mValueBeforeDialog = mValue;
		// With "Page" first, the list is narrowed: mValue 1 gives values {1, 3, 4} with labels
		// {mEntries[1], ...}, and mValue 3 or more gives {3, 4}. mValue is also used as an index
		// into the labels. The fields are replaced, so later openings start from the narrowed
		// arrays.
		if (mEntries[0].equals("Page")) {
			if (mValue >= 3) {
				mEntryValues = new int[] { 3, 4 };
				mEntries     = new String[] { "Scroll & Page with Arrows", "Scroll & Page" };
			} else {
				mEntryValues = new int[] { mValue, 3, 4 };
				mEntries     = new String[] { mEntries[mValue], "Scroll & Page with Arrows", "Scroll & Page" };
			}
		}
		// When no value matches, index 0 stays selected; for values {3, 4} and mValue 4 the loop
		// picks index 1.
		int selectedIndex = 0;
		// Searching stops once a non-zero index has been found.
		for (int i = 0; i < mEntryValues.length && selectedIndex == 0; ++i) {
			if (mEntryValues[i] == mValue) {
				selectedIndex = i;
			}
		}
		// Init dialogue.
		builder.setTitle(getTitle());
		builder.setSingleChoiceItems(mEntries, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// A tap only updates the field; nothing is stored until the positive button is
				// clicked.
				mValue = mEntryValues[item];
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
	}

	/**
	 * Provide backwards compatibilty of preferences.xml with legacy String based values.
	 */
	@Override
	protected boolean persistString(String value) {
		// Legacy string values are parsed as integers, so a non-numeric string throws; success is
		// always reported.
		persistInt(Integer.valueOf(value));
		return true;
	}

	/**
	 * Set the current preference value to the specified integer.
	 */
	public void setValue(int value) {
		// Only the in-memory value changes here; nothing is persisted, and the listener's veto is
		// ignored.
		mValue = value;
		super.callChangeListener(value); // notify the change listener
	}

}
