package com.obtevio.cadrebible;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Class ProgressFragment - handles a simple fragment containing a status
 * message and a progress bar
 * <p>
 * Allows the progress bar to be manipulated.
 */
public class ProgressFragment extends Fragment
{
    /**
     * Both views stay null until the view is created, and the setters ignore calls made before
     * then.
     */
    private TextView    statusView   = null;
    private ProgressBar progressBar  = null;

    /*
     * (non-Javadoc)
     * @see
     * android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without attaching it, so the fragment framework can add it to the
        // container itself.
        View rootview = inflater.inflate(R.layout.progress_fragment, container, false);
        if (rootview != null)
        {
            this.statusView = (TextView) rootview.findViewById(R.id.txtStatusMessage);
            this.progressBar = (ProgressBar) rootview.findViewById(R.id.progress);
        }
        return rootview;
    }

    /**
     * Sets the status text.
     * 
     * @param statusText
     *            the new status text
     */
    public void setStatusText(String statusText)
    {
        // A null text is ignored rather than clearing the message.
        if (statusText != null && statusView != null)
            this.statusView.setText(statusText);
    }

    /**
     * Sets the progress.
     * 
     * @param progress
     *            the new progress
     */
    public void setProgress(int progress)
    {
        // Progress is passed through as given; ProgressBar clamps it to its own range.
        if (this.progressBar != null)
            this.progressBar.setProgress(progress);
    }
}
