package com.obtevio.cadrebible;

/**
 * Class FragmentReadyRunnable - passes the panel provider to the fragment
 * once it is ready.
 */
class FragmentReadyRunnable implements Runnable
{
    final FragmentReadyThread       thread;
    private final PanelProvider    readyCallback;

    FragmentReadyRunnable(FragmentReadyThread r, PanelProvider l)
    {
        this.thread = r;
        this.readyCallback = l;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Runs on the handler's thread, after the fragment was seen ready.
        this.thread.fragment.applyPanelProvider(this.readyCallback);
    }
}
