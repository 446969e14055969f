package com.welnora.finddifference2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import analytics.Analytics;
import app.ui.AppUtils;
import app.ui.PreferenceKeys;

import java.lang.ref.WeakReference;

/**
 * Refills lives up to 3, one per refillIntervalMs, persisted in the "online" preferences. lives,
 * the refill start time and running are static, so they are shared by every instance.
 */
public class LifeTimer {

    private Handler handler;
    private static Long lastRefillTime;
    private TickListener tickListener;

    private SharedPreferences prefs;
    /**
     * A positive remote-config value replaces this default. Because the field is static, the
     * override carries over to later instances.
     */
    private static long refillIntervalMs = 180000L; // 3 minutes
    private static Integer lives;
    LifeListener listener;
    float pendingMs = 0;
    boolean full = false;
    static boolean running;
    /**
     * Only the timer started last ticks, so the timers of two screens never refill twice.
     */
    private static LifeTimer current;
    private final Runnable ticker;
    private final WeakReference selfRef;
    private long lastNanos;


    public LifeTimer(Context context, LifeListener listener) {
        long remoteInterval = FirebaseRemoteConfig.getInstance().getLong(PreferenceKeys.modeOnlineMiKey);

        refillIntervalMs = remoteInterval > 0 ? remoteInterval : refillIntervalMs;

        this.listener = listener;
        this.selfRef = new WeakReference(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
        this.tickListener = (ms) -> accrue(ms);
        ticker = new Runnable() {
            @Override
            public void run() {
                // The weak reference keeps a pending ticker from holding the timer alive.
                LifeTimer clock = (LifeTimer) selfRef.get();
                if (clock == null) return;
                if (running && clock == current) {
                    long now = SystemClock.elapsedRealtimeNanos();
                    // Nanoseconds converted to ms. For example, 1_000_000_000 ns gives 1000f.
                    float delta = (now - lastNanos) / 1_000_000f;
                    clock.lastNanos = now;
                    if (clock.tickListener != null) {
                        clock.tickListener.onTick(delta);
                    }
                    if (clock.handler != null) {
                        // It reschedules itself every 1000 ms on the main looper only while
                        // running, so setting running false ends the loop.
                        clock.handler.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    public static void consumeLife(Context activity) {
        SharedPreferences prefs = activity.getSharedPreferences("online", Context.MODE_PRIVATE);

        if (lives == null) {
            lives = prefs.getInt("rm_matches", 3);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // rm_time is written only when dropping from full, so refill timing starts at the first
        // life used; a running timer saves that same time when stopped.
        if (lives == 3) {
            lastRefillTime = AppUtils.getTrueTime();
            editor.putLong("rm_time", lastRefillTime);
        }
        lives--;
        editor.putInt("rm_matches", lives).apply();
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    void cleanUp() {
        try {
            listener = null;
            prefs = null;
            // Only the timer that ticks stops the ticking; a released older one leaves it on.
            if (current == this) running = false;
            handler = null;
            tickListener = null;

        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("cleanUp: ", "error clock");
        }
    }

    public int getLives() {
        return lives;
    }

    /**
     * Requires that cleanUp has not run, since prefs is still used here. It catches up the time
     * elapsed since rm_time. For example, 400000 ms at an interval of 180000 gives 2 lives with
     * 40000 pending. With no stored rm_time the elapsed time is the whole clock value, so lives
     * reach the cap.
     */
    public void start() {
        if (lives == null) {
            lives = prefs.getInt("rm_matches", 3);
        }
        lastRefillTime = prefs.getLong("rm_time", 0);

        listener.onLivesChanged(lives);

        // Immediately calculate and apply accrued lives
        pendingMs = 0;
        accrue(AppUtils.getTrueTime() - lastRefillTime);

        // Start ticking once per second
        lastNanos = SystemClock.elapsedRealtimeNanos();
        current = this;
        running = true;
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    /**
     * start must have run first, because lastRefillTime is unboxed here.
     */
    public void stop() {
        running = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rm_matches", lives);
        editor.putLong("rm_time", lastRefillTime);
        editor.apply();
    }

    /**
     * The remainder below one interval carries in pendingMs. For example, 170000 pending plus a
     * 15000 tick gives 1 life, 5000 pending and a countdown of 175000. State 4 is sent on reaching
     * full and 0 on leaving it.
     */
    public void accrue(float ms) {
        if (lives == 3) {
            if (!full) {
                full = true;
                pendingMs = 0;
                listener.onStateChanged(View.INVISIBLE);
                listener.onLivesChanged(lives);
            }
        } else {
            if (full) {
                full = false;
                listener.onStateChanged(View.VISIBLE);
            }

            int prevLives = lives;
            float totalDelta = ms + pendingMs;
            int newLives = (int) (totalDelta / refillIntervalMs);

            int maxLives = 3;
            // Lives are capped at 3 however much time has accrued.
            lives = Math.min(maxLives, lives + newLives);

            pendingMs = totalDelta % refillIntervalMs;

            if (lives != prevLives) {
                listener.onLivesChanged(lives);
                // The remainder already counts towards the next life, so it is kept in the time.
                lastRefillTime = AppUtils.getTrueTime() - (long) pendingMs;
                prefs.edit().putInt("rm_matches", lives).putLong("rm_time", lastRefillTime).apply();
            }
            listener.onCountdown((int) (refillIntervalMs - pendingMs));
        }
    }

    public interface TickListener {
        void onTick(float ms);
    }

    public interface LifeListener {
        void onLivesChanged(int lives);

        void onStateChanged(int state);

        void onCountdown(int ms);
    }
}
