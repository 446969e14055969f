/*
 * Base activity for screens that play background music. On create it starts a worker thread that
 * binds to and starts MusicService and registers a HomeWatcher whose listener pauses the music on
 * home presses. The connection callback stores the bound service in musicService, and every pause
 * and resume path checks that field for null before using it. Resuming follows the music switch in
 * AudioController, music pauses when the screen turns off, and onDestroy unbinds and stops the
 * service. Every resume and focus change reapplies the full-screen window settings.
 */
package com.welnora.finddifference2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import analytics.Analytics;
import com.welnora.finddifference2.services.HomeWatcher;
import com.welnora.finddifference2.services.MusicService;

import java.lang.ref.WeakReference;

public abstract class BaseMusicActivity extends AppCompatActivity {

    MusicService musicService;
    HomeWatcher homeWatcher;
    WeakReference activityRef;
    WeakReference homeWatcherRef;
    /**
     * Guarded by the synchronized bind and unbind methods, which the worker thread and the main
     * thread both reach; it keeps unbindService from running for a connection that is not bound.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast gives direct access to the service object through its binder.
            MusicService.ServiceBinder binder = (MusicService.ServiceBinder) service;
            musicService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes later pause and resume calls skip the service until it
            // connects again.
            musicService = null;
        }
    };

    public MusicService getMusicService() {
        return musicService;
    }

    public void pauseMusic() {
        if (musicService != null) {
            musicService.pauseMusic();
        }
    }

    /**
     * Does nothing when the music switch is off or no service is connected yet, so onResume can
     * call it before binding finishes.
     */
    public void resumeMusicIfEnabled() {
        AudioController audioController = AudioController.getInstance();
        boolean musicEnabled = audioController.isMusicEnabled(getApplicationContext());
        if (musicEnabled && musicService != null) {
            musicService.resumeMusic();
        }
    }

    /**
     * Unlike resumeMusicIfEnabled, this ignores the saved switch. With no service it calls
     * initHomeWatcher to start a fresh bind on a worker thread; musicService is only set by
     * onServiceConnected, so if that has not arrived by the second check the music error dialog is
     * shown.
     */
    public void resumeMusic() {
        if (musicService == null) {
            initHomeWatcher();
            if (musicService == null) {
                ErrorDialogs.showMusicError(this);
                return;
            }
        }
        musicService.resumeMusic();
    }

    public void applyFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 28 and above the window is kept out of the display cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        // API 30 and above use the insets controller; older versions use the immersive-sticky
        // flags, which also hide both bars and let a swipe show them briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();
            window.setDecorFitsSystemWindows(false);
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    public void setSoundEnabled(boolean enabled) {
        AudioController.getInstance().setSoundEnabled(enabled, getApplicationContext());
    }


    /**
     * Saves the choice first so later reads from AudioController see it, then pauses or resumes
     * right away.
     */
    public void setMusicEnabled(boolean enabled) {
        AudioController.getInstance().setMusicEnabled(enabled, getApplicationContext());
        if (enabled) {
            resumeMusic();
        } else {
            pauseMusic();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // Set before initHomeWatcher because its worker thread reads the activity through this
        // reference and gives up when it is empty.
        activityRef = new WeakReference<>(this);
        initHomeWatcher();
    }
    @Override
    protected void onDestroy() {
        // The service was both bound and started, so it is unbound and then stopped. A
        // NullPointerException from any of these steps is logged, and super.onDestroy still runs.
        try{
            unbindMusicService();
            Intent musicServiceIntent = new Intent();
            musicServiceIntent.setClass(this, MusicService.class);
            stopService(musicServiceIntent);
            homeWatcherRef.clear();

            if (homeWatcher != null){
                homeWatcher.cleanUp();
            }
            this.musicService = null;
            activityRef.clear();
        }
        catch (NullPointerException npe){
            Analytics.logException(npe);
            Log.e("onDestroy: " ,"error base" );
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off. Music pauses here only when the screen is
        // off; the home button is handled by the HomeWatcher listener, so moving between
        // activities keeps it playing.
        boolean isScreenOff = (powerManager == null) || !powerManager.isInteractive();
        if (isScreenOff) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumeMusicIfEnabled();
        applyFullScreen();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, so the bars are hidden again, for example after a dialog
        // closes.
        applyFullScreen();
    }

    protected void initHomeWatcher() {
        // Each call makes a new HomeWatcher and replaces both the field and its weak reference.
        homeWatcher = new HomeWatcher(getApplicationContext());
        homeWatcherRef = new WeakReference<>(homeWatcher);
        // Binds and starts the music service off the main thread
        Runnable serviceAndWatcher = () -> {
            final BaseMusicActivity activity = (BaseMusicActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                activity.bindMusicService();
                Intent musicServiceIntent = new Intent();
                musicServiceIntent.setClass(activity.getApplicationContext(), MusicService.class);
                // Starting the service as well as binding it keeps it running apart from this
                // binding until onDestroy calls stopService.
                activity.startService(musicServiceIntent);

                ((HomeWatcher) homeWatcherRef.get()).setOnHomePressedListener(new HomePressedListener(BaseMusicActivity.this, activity));
                // The listener is set before watching starts, so the first home press already
                // reaches HomePressedListener.
                homeWatcher.startWatch();
            } catch (IllegalStateException error) {
                // Dialogs must be shown on the UI thread, so the error is posted there from the
                // worker.
                activity.runOnUiThread(() -> showStateErrorDialog());
                Log.e("SServiceAndWatcher: ", "ilegal state");
                Analytics.logException(error);
            } catch (NullPointerException error) {
                activity.runOnUiThread(() -> showNullErrorDialog());
                Log.e("SServiceAndWatcher: ", "ilegal nullpoint");
                Analytics.logException(error);
            }
        };
        (new Thread(serviceAndWatcher)).start();
    }
    private void showStateErrorDialog() {
        ErrorDialogs.showMusicError(this);
    }
    private void showNullErrorDialog() {
        ErrorDialogs.showMusicError(this);
    }

    public void onMusicReady() {
    }


    synchronized void bindMusicService() {
        // The worker thread may get here after onDestroy has run; a binding made then would never
        // be unbound.
        if (isDestroyed()) return;
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    synchronized void unbindMusicService() {
        // Only a connection this activity bound is unbound; a repeated call does nothing because
        // the flag is cleared.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
