/*
 * Draggable divider button for a split view. A drag reports onDividerMoveX in landscape and
 * onDividerMoveY otherwise, and a click goes to onDividerClick. onDraw refreshes the orientation
 * and the drag limits from display metrics read once at construction, and starts a
 * DividerThemeThread on every draw. setListener must be called before any touch is handled,
 * because it also registers this view as its own touch listener.
 */
package com.obtevio.cadrebible.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

public class SplitDivider extends ImageButton implements View.OnTouchListener {
	/**
	 * These hold the raw screen coordinates of the last ACTION_DOWN and are the reference for the
	 * tap-slop test.
	 */
	private float downX;
	private float downY;
	Drawable dragDrawable;
	Drawable dragDrawableAlt;
	Drawable dragIconDrawable;
	DisplayMetrics displayMetrics;
	static Handler handler = new Handler();
	private DividerListener listener = null;
	/**
	 * Refreshed from the configuration on each draw.
	 */
	int orientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Index 0 is the largest x and index 1 the largest y the divider may reach. Both are 0 until
	 * the first onDraw, so before that, moves are never reported and a drag end reports 0.
	 */
	private int[] maxOffsets = new int[2];

	public SplitDivider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.displayMetrics = new DisplayMetrics();
		initDrawables();
	}

	public SplitDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.displayMetrics = new DisplayMetrics();
		initDrawables();
	}

	public SplitDivider(Context context) {
		super(context);
		this.displayMetrics = new DisplayMetrics();
		initDrawables();
	}

	/**
	 * For example, a move of 4 px in x and 6 px in y is not a tap, because y exceeds 5.
	 */
	private boolean isWithinTapSlop(float downX, float x, float downY, float y) {
		float shiftX = Math.abs(downX - x);
		float shiftY = Math.abs(downY - y);
		// Movement of up to 5 pixels on each axis still counts as a tap
		if (shiftX > 5) {
			return false;
		}
		if (shiftY > 5) {
			return false;
		}
		return true;
	}

	private void initDrawables() {
		// Casts the context to Activity, so constructing this view with any other Context throws
		// ClassCastException.
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		display.getMetrics(this.displayMetrics);
		final int width = (int) getContext().getResources().getDimension(R.dimen.drag_button_width);
		dragDrawable = getContext().getResources().getDrawable(R.drawable.drag_images);
		dragDrawable.setColorFilter(0xFE888888, Mode.SRC_ATOP);
		// Both drag drawables are squares sized by drag_button_width; the icon drawable is given
		// no bounds here.
		dragDrawable.setBounds(0, 0, width, width);
		dragDrawableAlt = getContext().getResources().getDrawable(R.drawable.drag_images_alt);
		dragDrawableAlt.setBounds(0, 0, width, width);
		dragDrawableAlt.setColorFilter(0xFE888888, Mode.SRC_ATOP);
		dragIconDrawable = getContext().getResources().getDrawable(R.drawable.drag);
		dragIconDrawable.setColorFilter(0xFE888888, Mode.SRC_ATOP);
	}

	private void startUpdateThread() {
		new DividerThemeThread(this).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		orientation = getResources().getConfiguration().orientation;
		// For example, a 1080 px wide display and a 40 px wide divider give a maximum x of 1040.
		maxOffsets[0] = displayMetrics.widthPixels - this.getWidth();
		maxOffsets[1] = displayMetrics.heightPixels - this.getHeight();
		// A new thread starts on every draw.
		startUpdateThread();
		super.onDraw(canvas);
	}

	public boolean onTouch(View v, MotionEvent event) {
		final float upX = event.getRawX();
		final float upY = event.getRawY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getRawX();
				downY = event.getRawY();
			}
				break;
			case MotionEvent.ACTION_MOVE: {
				// Moves are ignored until the finger leaves the slop around the down point. After
				// that, a position is reported only when it lies strictly between 100 dp and the
				// maximum offset.
				if (!isWithinTapSlop(downX, upX, downY, upY)) {
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// At density 2, 100 dp is 200 px, so an x of 150 is not reported while
						// moving.
						if (upX > Utils.dpToPx(100)) {
							if (upX < maxOffsets[0]) {
								listener.onDividerMoveX(event.getRawX(), getLeft());
							}
						}
					} else {
						Log.d("onTouch.MOVE", upY + "");
						if (upY > Utils.dpToPx(100)) {
							if (upY < maxOffsets[1]) {
								listener.onDividerMoveY(upY, getTop());
							}
						}
					}
				}
			}
				break;
			case MotionEvent.ACTION_UP: {
				// A drag end is clamped rather than dropped. At density 2, y = 150 reports 200,
				// and y above maxOffsets[1] reports maxOffsets[1].
				if (!isWithinTapSlop(downX, upX, downY, upY)) {
					if (listener != null) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							if (upX < Utils.dpToPx(100)) {
								listener.onDividerMoveX(Utils.dpToPx(100), getLeft());
							} else {
								if (upX > maxOffsets[0]) {
									listener.onDividerMoveX(maxOffsets[0], getLeft());
								} else {
									listener.onDividerMoveX(event.getRawX(), getLeft());
								}
							}
						} else {
							Log.d("onTouch.UP", upY + "");
							if (upY < Utils.dpToPx(100)) {
								listener.onDividerMoveY(Utils.dpToPx(100), getTop());
							} else {
								if (upY > maxOffsets[1]) {
									listener.onDividerMoveY(maxOffsets[1], getTop());
								} else {
									listener.onDividerMoveY(upY, getTop());
								}
							}

						}
					}
					// A drag ends as a cancel for the button, so it is not also taken as a click.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
				break;
		}
		// Returning false lets ImageButton's own touch handling run, which gives the pressed state
		// and performClick for taps; a drag becomes a cancel, so no click follows it.
		return false;
	}

	@Override
	public boolean performClick() {
		if (listener != null) {
			listener.onDividerClick();
		}
		return super.performClick();
	}

	public void setListener(DividerListener listener) {
		this.listener = listener;
		setOnTouchListener(this);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
