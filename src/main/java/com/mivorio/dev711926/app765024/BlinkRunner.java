package com.mivorio.dev711926.app765024;

import android.os.Handler;

/**
 * Runs a runnable every half second on the thread that created it, from start() until stop().
 */
public class BlinkRunner
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable blink;
    private final Runnable repeater = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkRunner(Runnable blink)
    {
        this.blink = blink;
    }

    public void start()
    {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(repeater);
    }
}
