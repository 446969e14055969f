/*
 * Decides when a full-screen interstitial may appear in the game, and drives its loading and
 * showing through the hosting GameActivity, which holds the loaded ad and its AdState. requestLoad
 * marks the activity LOADING and picks an ad unit id from remote config in loadAdWithConfig. The
 * callback in loadAd then either stores the ad as LOADED or clears it as FAILED. canShow retries a
 * FAILED load and reports whether an ad object is held. showInterstitial and showInterstitialBack
 * combine that answer with a games-played interval and hand control back through proceed or
 * finishBackAd. The load callbacks reach the activity only through a WeakReference captured by the
 * anonymous class.
 */
package com.welnora.finddifference2;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ads.AdState;
import analytics.Analytics;
import app.ui.PreferenceKeys;
import config.BuildConfig;

import java.lang.ref.WeakReference;

public abstract class InterstitialAdHelper {
    public static boolean interstitialEnabled = false;

    /**
     * Returns false at once when GamePrefs.isAdsEnabled reports true. Otherwise it starts a new
     * load if the previous one FAILED, and answers from whether an ad object is held. A retry
     * started here is asynchronous, so this call still returns false for it; only a later call can
     * see the result.
     */
    public static boolean canShow(GameActivity activity, GameModel.GameMode gameMode) {
        boolean isAdRemoved = GamePrefs.getInstance(activity.getGameContext()).isAdsEnabled(activity.getGameContext());
        if (isAdRemoved) {
            return false;
        }
        loadIfFailed(activity,gameMode);
        return activity.getInterstitialAd() != null;
    }

    /**
     * Only the FAILED state triggers a reload. LOADING, LOADED and DISPLAYED are left alone, which
     * keeps a pending request from being started twice.
     */
    public static void loadIfFailed(GameActivity activity,GameModel.GameMode mode) {
        if (activity.getAdState() == AdState.FAILED) {
            requestLoad(activity,mode);
        }
    }

    private static void loadAd(GameActivity activity, String idInterestialAd) {
        // The load callback can fire after the activity is gone. Holding it weakly does not keep
        // it alive, and a cleared reference shows up as the NullPointerException caught below.
        WeakReference activityRef = new WeakReference(activity);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity.getGameContext(), idInterestialAd, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                try {
                    GameActivity activity = (GameActivity) activityRef.get();
                    // Storing the ad and setting LOADED is what makes canShow return true. The
                    // full-screen callback is attached right away, so the default show path ends
                    // in proceed.
                    activity.setInterstitialAd(interstitialAd);
                    activity.setAdState(AdState.LOADED);
                    setContentCallback(activity, interstitialAd);
                } catch (NullPointerException e) {
                    Analytics.logException(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                try {
                    GameActivity activity1 = (GameActivity) activityRef.get();
                    // Clearing the ad and setting FAILED lets the next canShow or loadIfFailed
                    // start a fresh request.
                    activity1.setInterstitialAd(null);
                    activity1.setAdState(AdState.FAILED);
                    Log.d("SARAZA onAdFail", "onAdFailedToLoad: " + loadAdError.toString());
                } catch (NullPointerException e) {
                    Analytics.logException(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
            }
        });
    }

    public static void loadAdWithConfig(GameActivity activity, GameModel.GameMode mode) {
        // Starts at the default id, so the offline branch keeps it when the remote switch is off.
        String idInterestialAd = "YOUR_DEFAULT_INTERSTITIAL_AD_UNIT_ID";

        // the ad unit id comes from remote config; empty values fall back to built-in ids
        if (GameModel.GameMode.Online == mode) {
            idInterestialAd = FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.interstitialOnlineKey);
        } else if(GameModel.GameMode.Daily == mode) {
            idInterestialAd = FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.interstitialDailyKey);
        } else {
            // For modes other than Online and Daily, the remote id is used only when this remote
            // boolean is true; otherwise the default id set above stays.
            boolean isInterstitialExecuted = FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.interstitialAltKey);
            if (isInterstitialExecuted) {
                idInterestialAd = FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.interstitialNewKey);
            }
        }
        // Covers a remote value that came back empty. For example, Online mode with an unset key
        // gets the built-in online id instead of an empty string.
        if (idInterestialAd.isEmpty()) {
            if (GameModel.GameMode.Online == mode) {
                idInterestialAd = "YOUR_ONLINE_INTERSTITIAL_AD_UNIT_ID";
            } else if(GameModel.GameMode.Daily == mode) {
                idInterestialAd = "YOUR_DAILY_INTERSTITIAL_AD_UNIT_ID";
            } else {
                idInterestialAd = "YOUR_DEFAULT_INTERSTITIAL_AD_UNIT_ID";
            }
        }
        loadAd(activity, idInterestialAd);
    }

    public static void requestLoad(GameActivity activity, GameModel.GameMode mode) {
        GamePrefs gamePrefs = GamePrefs.getInstance(activity.getGameContext());
        boolean isAdRemoved = gamePrefs.isAdsEnabled(activity.getGameContext());
        if (isAdRemoved) {
            return;
        }

        // Dropping the old ad and marking LOADING before the asynchronous load means canShow
        // reports false and loadIfFailed stays idle until loadAd's callback sets LOADED or FAILED.
        activity.setInterstitialAd(null);
        activity.setAdState(AdState.LOADING);
        loadAdWithConfig(activity,mode);
    }

    /**
     * Installs the default full-screen behaviour for a freshly loaded ad. Dismissal and a show
     * failure both continue the game through proceed, and a failure also marks FAILED so the next
     * canShow reloads. showInterstitialBack replaces this callback with its own before a
     * back-button show.
     */
    public static void setContentCallback(GameActivity thisActivity, InterstitialAd interstitialAd) {
        WeakReference<GameActivity> activityRef = new WeakReference<>(thisActivity);

        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                GameActivity activity = activityRef.get();
                activity.proceed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                GameActivity activity = activityRef.get();
                activity.setAdState(AdState.FAILED);
                activity.proceed();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                GameActivity activity = activityRef.get();
                // DISPLAYED is not FAILED, so loadIfFailed does not start a reload while the ad is
                // on screen.
                activity.setAdState(AdState.DISPLAYED);
            }
        });
    }


    /**
     * Requires gamesPlayed to be positive and a multiple of the remote games interval, and the
     * time since lastAdTimeMs to be at least the remote back interval. Example: interval 3, back
     * interval 30000 ms, gamesPlayed 6, last ad 10000 ms ago. 6 % 3 is 0, but 10000 < 30000, so it
     * returns false; with the last ad 40000 ms ago it returns true.
     */
    public static boolean isIntervalPassed(int gamesPlayed, long lastAdTimeMs) {
        // The games interval is read as a double and cast to int, which drops any fraction, so 2.9
        // becomes 2.
        int interval = (int)FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.interstitialGamesPlayedInterval);
        double intervalBackInMs = FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.interstitialBackTimeIntervalMs);
        if (gamesPlayed <= 0) {
            return false;
        }
        if (gamesPlayed % interval != 0) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long intervalFromLastShow = currentTime - lastAdTimeMs;
        // Equivalent to elapsed >= intervalBackInMs, so reaching the interval exactly counts as
        // passed.
        return !(intervalFromLastShow < intervalBackInMs);
    }

    /**
     * Daily and Online always qualify. Other modes need a positive gamesPlayed that is a multiple
     * of the remote interval; interval 4 gives true at 4, 8 and 12 and false at 0 or 6. Unlike
     * isIntervalPassed, no elapsed time is checked.
     */
    public static boolean shouldShowFor(int gamesPlayed, GameModel.GameMode mode) {
        if (mode == GameModel.GameMode.Daily) {
            return true;
        }
        if (mode == GameModel.GameMode.Online) {
            return true;
        }

        int interval = (int)FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.interstitialGamesPlayedInterval);
        if (gamesPlayed <= 0) {
            return false;
        }

        return gamesPlayed % interval == 0;
    }
    static void showInterstitialBack(GameActivity activity, GameModel.GameMode gameMode) {
        WeakReference<GameActivity> activityRef = new WeakReference<>(activity);
        // canShow also restarts a FAILED load as a side effect, whatever is decided below.
        boolean isInterstitialExecuted = canShow(activity, gameMode);
        boolean calculations;
        if (isInterstitialExecuted) {
            // Only Offline mode is gated by the games count and elapsed time; other modes show
            // whenever an ad is held.
            if (GameModel.GameMode.Offline == gameMode) {
                try {
                    GamePrefs gamePrefs = GamePrefs.getInstance(activity.getGameContext());
                    int gamesPlayed = gamePrefs.getGamesPlayed(activity.getGameContext());
                    calculations = isIntervalPassed(gamesPlayed, activity.getLastAdTimeMs());
                    // Debug builds always show the back ad, overriding the interval result.
                    if (BuildConfig.DEBUG) {
                        calculations = true;
                        Log.d("SARAZA", "showInterstitialBack: SHOW INTERS BACK!");
                    }
                } catch (NullPointerException e) {
                    Analytics.logException(e);
                    // If reading prefs or the activity throws NullPointerException, the ad is
                    // shown rather than skipped.
                    calculations = true;
                }
            } else {
                calculations = true;
            }

        } else {
            calculations = false;
        }

        if (BuildConfig.DEBUG) {
            Log.d("SARAZA", "showInterstitialBack: SHOW INTERS BACK!: " + calculations);
        }

        if (calculations) {
            // The display helper is optional; when present it is notified before the ad is shown.
            if (activity.getAdDisplayHelper() != null) {
                activity.getAdDisplayHelper().onAdShowing(activity);
            }
            // Replaces the callback set in setContentCallback, so closing this ad ends in
            // finishBackAd instead of proceed. A show failure also marks FAILED so that the next
            // canShow reloads.
            activity.getInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    try {
                        GameActivity activity1 = activityRef.get();
                        activity1.finishBackAd();
                    } catch (NullPointerException e) {
                        Analytics.logException(e);
                        Log.e("crash on ad back: ", "onAdClosed error back button game");
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    try {
                        GameActivity activity1 = activityRef.get();
                        activity1.setAdState(AdState.FAILED);
                        activity1.finishBackAd();
                    } catch (NullPointerException e) {
                        Analytics.logException(e);
                        Log.e("crash on ad: back", "onAdFailedToLoad error back button game");
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    try {
                        GameActivity activity1 = activityRef.get();
                        activity1.setAdState(AdState.DISPLAYED);
                    } catch (NullPointerException e) {
                        Analytics.logException(e);
                        Log.e("crash on ad: back", "onAdFailedToLoad error back button game");
                    }
                    super.onAdShowedFullScreenContent();
                }
            });
            activity.getInterstitialAd().show(activity.getHostActivity());
        } else {
            // With no ad to show, the back action completes at once.
            activity.finishBackAd();
        }
    }

    static void showInterstitial(GameActivity activity, GameModel.GameMode gameMode) {
        int interval = (int)FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.interstitialGamesPlayedInterval);
        GamePrefs gamePrefs = GamePrefs.getInstance(activity.getGameContext());
        int gamesPlayed = gamePrefs.getGamesPlayed( activity.getGameContext());
        // An ad is due only when gamesPlayed is positive and a multiple of the remote interval;
        // interval 5 gives ads after games 5 and 10 but not 7. Neither mode nor elapsed time
        // affects this value.
        boolean calculations = gamesPlayed > 0 && gamesPlayed % interval == 0;
        // Evaluated even when calculations is false, so a FAILED load is retried regardless of the
        // games count.
        boolean isInterstitialExecuted = canShow(activity, gameMode);

        if (isInterstitialExecuted && calculations) {
            // Dismissal is handled by the callback installed in setContentCallback, which calls
            // proceed.
            activity.getInterstitialAd().show(activity.getHostActivity());
        } else {
            activity.proceed();
        }
    }
}
