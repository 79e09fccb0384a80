/*
 * Repeating timer on the main thread: start posts the tick runnable, each run reposts itself until
 * the count is reached and then dispatches onTick with a null event. stop removes any pending
 * tick; dispose also drops all listeners.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.EventDispatcher;

/**
 * Ticks on the main thread every delay ms, repeatCount times.
 */
public class Timer {
    public EventDispatcher onTick = new EventDispatcher();
    private final long delay;
    private final int repeatCount;
    private int tickCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        public void run() {
            // The next tick is posted before listeners run, so a listener may call stop() and
            // cancel it. With repeatCount 3, ticks 1 and 2 post another and tick 3 ends the run; a
            // count below 2 still gives one tick.
            tickCount++;
            if (tickCount < repeatCount) {
                handler.postDelayed(this, delay);
            }
            onTick.dispatch(null);
        }
    };

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public void start() {
        // Resets the count so a restarted timer runs its full number of ticks again.
        tickCount = 0;
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void dispose() {
        stop();
        onTick.removeAll();
    }
}
