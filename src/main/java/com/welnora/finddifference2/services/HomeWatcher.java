/*
 * Watches for the home key through a broadcast receiver registered on the given context. The calls
 * must come in order. setOnHomePressedListener builds the receiver, and startWatch registers it
 * but does nothing before that. cleanUp unregisters the receiver and drops both it and the
 * listener.
 */
package com.welnora.finddifference2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells its listener when the home key is pressed ("homekey") or long pressed ("recentapps"),
 * from the system's close-system-dialogs broadcast.
 */
public class HomeWatcher {
    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener listener;
    private BroadcastReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
        // The receiver reads the listener through HomeWatcher.this at each broadcast, so clearing
        // it in cleanUp silences broadcasts still being delivered.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason, or with a reason other than the two below, are
                // ignored.
                if (reason == null || HomeWatcher.this.listener == null) return;
                if (reason.equals("homekey")) {
                    HomeWatcher.this.listener.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    HomeWatcher.this.listener.onHomeLongPressed();
                }
            }
        };
    }

    public synchronized void startWatch() {
        if (receiver == null) return;
        // Context.RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receiver and drops the listener.
     */
    public synchronized void cleanUp() {
        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException notRegistered) {
                // startWatch had not run yet.
            }
            receiver = null;
        }
        listener = null;
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
