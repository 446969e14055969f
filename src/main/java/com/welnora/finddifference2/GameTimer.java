package com.welnora.finddifference2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import analytics.Analytics;

import java.lang.ref.WeakReference;

/**
 * Ticks about once a second on the main thread and reports the real time elapsed since the
 * previous tick.
 */
public class GameTimer {
    public interface TickListener {
        void onTick(float elapsedMillis);
    }

    /**
     * running is static, so it is shared by every GameTimer. stop, setRunning and release affect
     * all of them.
     */
    static boolean running;
    private long lastTickNanos;

    private Handler handler;
    private TickListener listener;
    private final Runnable tickTask;
    private final WeakReference selfRef = new WeakReference<>(this);

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isOn) {
        GameTimer.running = isOn;
    }
    public GameTimer(TickListener listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        this.tickTask = new Runnable() {
            @Override
            public void run() {
                GameTimer self  = (GameTimer)selfRef.get();
                if (self == null){
                    return;
                }
                if (!GameTimer.running) {
                    return;
                }
                long currNanos = SystemClock.elapsedRealtimeNanos();
                // Elapsed time is measured, not assumed. A tick that arrives at 1.02 s reports
                // 1020.0 ms, and the first tick counts from start().
                float elapsedMillis = (currNanos - lastTickNanos) / 1_000_000f;
                self.lastTickNanos = currNanos;
                if (self.listener != null) {
                    self.listener.onTick(elapsedMillis);
                }
                if (self.handler != null) {
                    // The task reposts itself. The chain ends when running is false or the handler
                    // has been cleared.
                    self.handler.postDelayed(this, 1000);
                }
            }
        };
        start();
    }

    void release(){
        try{
            // Clearing the handler and listener also ends this timer's chain, even if another
            // timer sets running back to true.
            running = false; // stop recursive repost
            handler = null;
            listener = null;
        }
        catch (NullPointerException npe){
            Analytics.logException(npe);
            Log.e("cleanUp: ", "error clock");
        }
    }
    /**
     * Resets the baseline so paused time is not counted. A tick still pending from before is
     * removed first, so only one repeating task runs.
     */
    public void start() {
        lastTickNanos = SystemClock.elapsedRealtimeNanos();
        GameTimer.running = true;
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 1000);  //trigger tick per one second
    }

    /**
     * The pending tick is not removed here. It runs once more, sees running false and does not
     * repost, unless start removed it first.
     */
    public void stop() {
        GameTimer.running = false;
    }
}
