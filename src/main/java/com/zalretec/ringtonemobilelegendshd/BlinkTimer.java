/*
 * Repeats a Runnable every 500 ms on the main thread's Handler from start until stop; the tick
 * runs the task and then posts itself again, so the first run comes half a second after start.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, to blink the clock while not
 * playing.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Keeps a second start from posting a second chain of ticks; stop clears it.
     */
    private boolean running;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starting a running timer does nothing.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
