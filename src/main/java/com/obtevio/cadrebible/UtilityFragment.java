/*
 * Builds a fragment whose view is a toolbar row split into three bars, with a content frame under
 * it, all made in code and not inflated. Once the view exists, applyPanelProvider fills the bars
 * and the frame from a provider. Each call clears what the last call added, so panels can be
 * swapped.
 */
package com.obtevio.cadrebible;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Class UtilityFragment - hosts a utility panel: a toolbar row above the
 * panel's main view
 * <p>
 * The views come from a {@link PanelProvider} that FragmentReadyThread hands
 * over once the fragment's view exists. The toolbar holds the primary views on
 * the left, the secondary views in the middle and the tertiary views on the
 * right.
 */
public class UtilityFragment extends Fragment
{
    /**
     * All four stay null until onCreateView runs, so applyPanelProvider must not be called before
     * the view exists.
     */
    private LinearLayout primaryBar   = null;
    private LinearLayout secondaryBar = null;
    private LinearLayout tertiaryBar  = null;
    private FrameLayout  content      = null;

    /*
     * (non-Javadoc)
     * @see
     * android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout rootview = new LinearLayout(getActivity());
        rootview.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = new LinearLayout(getActivity());
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        this.primaryBar = new LinearLayout(getActivity());
        this.secondaryBar = new LinearLayout(getActivity());
        this.tertiaryBar = new LinearLayout(getActivity());
        toolbar.addView(this.primaryBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 gives the secondary bar all the width that the two
        // wrap-content bars leave, which pushes the tertiary bar to the right edge.
        toolbar.addView(this.secondaryBar, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        toolbar.addView(this.tertiaryBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootview.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.content = new FrameLayout(getActivity());
        // A height of 0 with weight 1 makes the content frame take all the height left under the
        // toolbar.
        rootview.addView(this.content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return rootview;
    }

    /**
     * Fills the toolbar and the content area from the panel provider.
     * 
     * @param provider
     *            the panel to show
     */
    public void applyPanelProvider(PanelProvider provider)
    {
        // The primary views are asked for first: some panels read there the settings that their
        // main view needs.
        addViews(this.primaryBar, provider.getPrimaryViews());
        addViews(this.secondaryBar, provider.getSecondaryViews());
        addViews(this.tertiaryBar, provider.getTertiaryViews());
        // Cleared first so that a second provider replaces the previous main view and does not
        // stack on top of it.
        this.content.removeAllViews();
        this.content.addView(provider.getMainView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addViews(LinearLayout bar, View[] views)
    {
        // Always cleared, even when views is null, so a group the new panel lacks does not keep
        // the old panel's views.
        bar.removeAllViews();
        // A provider may have no views for a group and return null.
        if (views != null)
        {
            // Android's addView throws if a view already has a parent, so a provider must hand
            // over views that are not attached elsewhere.
            for (View view : views)
                bar.addView(view);
        }
    }
}
