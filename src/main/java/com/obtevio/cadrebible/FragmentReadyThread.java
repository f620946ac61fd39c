package com.obtevio.cadrebible;

import android.os.Handler;
import android.os.Looper;

/**
 * Class FragmentReadyThread - handles waiting on the fragment to be ready
 * <p>
 * Once ready, the panel provider is passed to the fragment through the
 * handler.
 */
class FragmentReadyThread extends Thread
{
    /**
     * The {@link UtilityFragment} being waited on.
     */
    final UtilityFragment           fragment;
    private final Handler          handler;
    /**
     * The panel provider to pass to the fragment.
     */
    private final PanelProvider    readyCallback;

    FragmentReadyThread(UtilityFragment r, Handler h, PanelProvider l)
    {
        this.fragment = r;
        this.handler = h;
        this.readyCallback = l;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        // A Looper is prepared but never looped. The thread only polls, then posts to the supplied
        // handler.
        Looper.prepare();
        // Busy-waits in 24 ms steps until getView() returns non-null; if it never does, the thread never
        // ends.
        while (this.fragment.getView() == null)
        {
            try
            {
                // Interrupts are ignored, so the wait cannot be cancelled by interrupting the
                // thread.
                Thread.sleep(24);
            }
            catch (InterruptedException e)
            {
            }
        }
        // The callback is delivered on the handler's thread, not on this background thread.
        this.handler.post(new FragmentReadyRunnable(this, this.readyCallback));
    }
}
