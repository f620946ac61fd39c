/*
 * An ImageButton that draws up to four corner bitmaps on top of its normal drawing. icons holds
 * them in the order top-left, top-right, bottom-left, bottom-right, and a null entry means that
 * corner is empty. setIconResources decodes resources at reduced size and invalidates, while
 * setIcons stores bitmaps as given. onDraw insets each icon by 5 pixels from its corner.
 */
package com.obtevio.cadrebible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that displays up to four smaller icons in the corners.
 * 
 * NOTE: In onDraw(), no bitmap caching is implemented.
 * 
 */
public class CompoundImageButton extends ImageButton {

	final private Bitmap[] icons; // Top left, top right, bottom left, bottom
									// right, in that order
	final private Paint paint;

	public CompoundImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.icons = new Bitmap[4];
		this.paint = new Paint();
	}

	public CompoundImageButton(Context context) {
		super(context);
		this.icons = new Bitmap[4];
		this.paint = new Paint();
	}

	public CompoundImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.icons = new Bitmap[4];
		this.paint = new Paint();
	}

	public void setIconResources(int topleft, int topright, int bottomleft,
			int bottomright) {
		// load the bitmaps we want to draw
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and half height, so a 48x48 image becomes
		// 24x24.
		opt.inSampleSize = 2;

		// A resource id of 0 clears that corner instead of decoding.
		if (topleft == 0) {
			this.icons[0] = null;
		} else {
			this.icons[0] = BitmapFactory.decodeResource(getResources(),
					topleft, opt);
		}
		if (topright == 0) {
			this.icons[1] = null;
		} else {
			this.icons[1] = BitmapFactory.decodeResource(getResources(),
					topright, opt);
		}
		if (bottomleft == 0) {
			this.icons[2] = null;
		} else {
			this.icons[2] = BitmapFactory.decodeResource(getResources(),
					bottomleft, opt);
		}
		if (bottomright == 0) {
			this.icons[3] = null;
		} else {
			this.icons[3] = BitmapFactory.decodeResource(getResources(),
					bottomright, opt);
		}

		this.invalidate();
	}

	/**
	 * Unlike setIconResources, this does not invalidate, so the new icons show on the next redraw.
	 */
	public void setIcons(Bitmap topleft, Bitmap topright, Bitmap bottomleft,
			Bitmap bottomright) {
		this.icons[0] = topleft;
		this.icons[1] = topright;
		this.icons[2] = bottomleft;
		this.icons[3] = bottomright;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int pad = 5;
		int[] padding = { pad, pad };

		if (this.icons[0] != null) {
			// draw the top-left icon
			canvas.save();
			int dx = 0 + padding[0];
			int dy = 0 + padding[1];
			canvas.drawBitmap(this.icons[0], dx, dy, this.paint);
			canvas.restore();
		}
		// The x value is 5 + width - iconWidth - 10; for a width of 100 and an icon 24 wide that
		// gives 71, which leaves a 5-pixel right margin.
		if (this.icons[1] != null) {
			// draw the top-right icon
			int dx = padding[0] + this.getWidth()
					- this.icons[1].getWidth() - (pad * 2);
			int dy = 0 + padding[1];
			canvas.drawBitmap(this.icons[1], dx, dy, this.paint);
		}
		if (this.icons[2] != null) {
			// draw the bottom-left icon
			int dx = padding[0];
			// Same rule vertically: a height of 80 and an icon 24 high gives y = 51.
			int dy = padding[1] + this.getHeight()
					- this.icons[2].getHeight() - (pad * 2);
			canvas.drawBitmap(this.icons[2], dx, dy, this.paint);
		}
		if (this.icons[3] != null) {
			// draw the bottom-right icon
			int dx = padding[0] + this.getWidth()
					- this.icons[3].getWidth() - (pad * 2);
			int dy = padding[1] + this.getHeight()
					- this.icons[3].getHeight() - (pad * 2);
			canvas.drawBitmap(this.icons[3], dx, dy, this.paint);
		}

	}
}
