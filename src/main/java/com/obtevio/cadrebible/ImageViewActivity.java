/*
 * Reads the "Image" extra, undoes its percent-encoding with Uri.decode, decodes that file with
 * BitmapFactory and shows the bitmap in an ImageView filling the screen. A file that cannot be
 * decoded gives a null bitmap, so the view stays empty.
 */
package com.obtevio.cadrebible;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture of an image link (action com.obtevio.cadrebible.IMAGEVIEW): the "Image" extra
 * is the picture's file path as the link carries it, still percent-encoded.
 */
public class ImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(Uri.decode(getIntent().getStringExtra("Image"))));
		setContentView(image);
	}
}
