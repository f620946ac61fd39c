/*
 * Stand-in for the de.devmil colour picker dialog, written for this project
 * (the picker is not served). Only the members the project calls are here: the constructor,
 * setTitle(int) and show(), which the dialog inherits.
 */
package de.devmil.common.ui.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour dialog: three sliders for red, green and blue over a swatch of the colour they make,
 * starting from the given colour. OK reports the colour, with full alpha, to the listener;
 * Cancel reports nothing.
 */
public class ColourPickerDialog extends AlertDialog {

	private final ColourPickerListener listener;

	private final SeekBar red;

	private final SeekBar green;

	private final SeekBar blue;

	private final View swatch;

	public ColourPickerDialog(Context context, ColourPickerListener listener, int initialColour) {
		super(context);
		this.listener = listener;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		this.swatch = new View(context);
		layout.addView(this.swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
		this.red = addSlider(context, layout, Color.red(initialColour));
		this.green = addSlider(context, layout, Color.green(initialColour));
		this.blue = addSlider(context, layout, Color.blue(initialColour));
		updateSwatch();
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ColourPickerDialog.this.listener != null) {
					ColourPickerDialog.this.listener.colorChanged(getColour());
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	private SeekBar addSlider(Context context, LinearLayout layout, int value) {
		SeekBar slider = new SeekBar(context);
		slider.setMax(255);
		slider.setProgress(value);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSwatch();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return slider;
	}

	private void updateSwatch() {
		// The sliders are made one after another, so a change can come before all three exist.
		if (this.red != null && this.green != null && this.blue != null) {
			this.swatch.setBackgroundColor(getColour());
		}
	}

	/** The colour the sliders make, with full alpha. */
	int getColour() {
		return Color.rgb(this.red.getProgress(), this.green.getProgress(), this.blue.getProgress());
	}
}
