/*
 * Animation listener for a page fling. When the animation ends, it loads about:blank into its web
 * view, so the view that was swiped away is left blank.
 */
package com.obtevio.cadrebible;

import android.view.animation.Animation;

import com.obtevio.cadrebible.widget.BTWebView;

class FlingAnimationListener implements Animation.AnimationListener
{
	final PageFlingListener owner;
	private final BTWebView webView;

	FlingAnimationListener(final PageFlingListener pfl, final BTWebView initWebView)
	{
		owner = pfl;
		webView = initWebView;
	}

	@Override
	public void onAnimationEnd(final Animation animation)
	{
		webView.loadUrl("about:blank");
	}

	@Override
	public void onAnimationRepeat(final Animation animation)
	{
	}

	@Override
	public void onAnimationStart(final Animation animation)
	{
	}
}
