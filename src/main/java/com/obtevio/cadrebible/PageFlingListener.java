package com.obtevio.cadrebible;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obtevio.cadrebible.widget.BTWebView;

class PageFlingListener extends GestureDetector.SimpleOnGestureListener
{
	final MainActivity activity;

	PageFlingListener(final MainActivity initActivity)
	{
		activity = initActivity;
	}

	/**
	 * Compares raw screen coordinates against the view's on-screen rectangle. The edges are
	 * excluded, so a point exactly on a border counts as outside.
	 */
	private boolean isTouchInView(final float clientX, final float clientY, final View webView)
	{
		final int[] loc = new int[2];
		webView.getLocationOnScreen(loc);
		final int viewX = loc[0];
		final int viewY = loc[1];

		return clientX > viewX
				&& clientX < viewX + webView.getWidth()
				&& clientY > viewY
				&& clientY < viewY + webView.getHeight();
	}

	/**
	 * Only VISIBLE switches to GONE; a panel in any other state becomes VISIBLE.
	 */
	@Override
	public boolean onDoubleTap(final MotionEvent event)
	{
		final View controlPanel = activity.findViewById(R.id.controlPanel);
		controlPanel.setVisibility(
				controlPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		return super.onDoubleTap(event);
	}

	@Override
	public boolean onFling(final MotionEvent start, final MotionEvent end, final float velocityX, final float velocityY)
	{
		try
		{
			final float deltaY = end.getY() - start.getY();
			final float deltaX = end.getX() - start.getX();

			// Only flings that are more horizontal than vertical can turn a page; vertical flings
			// fall through to the default handling.
			if (Math.abs(deltaX) > Math.abs(deltaY))
			{
				// Both the travel and the speed must exceed 100, so a slow or short drag, say 80
				// pixels, changes nothing.
				if (Math.abs(deltaX) > 100.0F
						&& Math.abs(velocityX) > 100.0F)
				{
					BTWebView fadedWebView;
					// The pane is chosen by where the fling started: inside the main web view's
					// bounds means main, anywhere else means the split view.
					if (isTouchInView(start.getRawX(), start.getRawY(), MainActivity.mainWebView))
					{
						fadedWebView = MainActivity.mainWebView;
					}
					else
					{
						fadedWebView = MainActivity.splitWebView;
					}

					Animation fadeOutAnimation;
					// A positive deltaX means the finger moved left to right, which goes back a
					// page with an out animation toward the right.
					if (deltaX > 0) // from left to right swipe
					{
						fadedWebView.loadUrl("javascript:window.location='internal://pageback'");

						fadeOutAnimation = AnimationUtils.makeOutAnimation(activity, true);
					}
					else
					{
						fadedWebView.loadUrl("javascript:window.location='internal://pageforward'");

						fadeOutAnimation = AnimationUtils.makeOutAnimation(activity, false);
					}

					fadeOutAnimation.setAnimationListener(new FlingAnimationListener(this, fadedWebView));
				}

				return super.onFling(start, end, velocityX, velocityY);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		// Every path ends in the default onFling result, including after an exception has been
		// printed.
		return super.onFling(start, end, velocityX, velocityY);
	}

	@Override
	public void onLongPress(final MotionEvent event)
	{
		super.onLongPress(event);
	}
}
