/*
 * A WebView that tells an optional InvalidateListener about every invalidate() call, after the
 * base invalidation has run. It registers itself as its own long-click listener.
 */
package com.obtevio.cadrebible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Subclass of Android WebView that calls listener on every invalidate
 * 
 */
public class CustomWebView extends WebView implements View.OnLongClickListener {

	private InvalidateListener invalidateListener;

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnLongClickListener(this);
	}

	public CustomWebView(Context context) {
		super(context);
		this.setOnLongClickListener(this);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnLongClickListener(this);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		if (this.invalidateListener != null) {
			this.invalidateListener.onInvalidate();
		}
	}

	/**
	 * Returning true marks every long press as handled, so the default long-press behavior does
	 * not run.
	 */
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
	
	public void setInvalidateListener(InvalidateListener listener) {
		this.invalidateListener = listener;
	}

}
