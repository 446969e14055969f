/*
 * Static helpers that send one Firebase Analytics event per call or hand a caught throwable to
 * Crashlytics. Each event helper builds a fresh Bundle of integer parameters and logs it. Most
 * take a FirebaseAnalytics instance from the caller, but logLevelEnd looks one up from a Context.
 * The review and store events share one private builder.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnora.finddifference2.GameModel;

/**
 * The app's one logging class: exception reports, and one analytics event per call.
 */
public final class Analytics {
    /**
     * Records a caught exception as non-fatal.
     */
    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Runs at the first tutorial launch.
     */
    public static void logTutorialBegin(FirebaseAnalytics analytics) {
        analytics.logEvent("tutorial_begin", new Bundle());
    }

    /**
     * Sends the standard LEVEL_END event with the level's number, the mode's code, the result code
     * and the elapsed whole seconds, all read from the model at call time.
     */
    public static void logLevelEnd(Context context, GameModel level) {
        Bundle bundle = new Bundle();
        bundle.putInt("level_number", level.getLevelNumber());
        bundle.putInt("mode", level.getMode().getCode());
        bundle.putInt("result", level.getResultCode());
        bundle.putInt("time", level.getElapsedSeconds());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
    }

    /**
     * Goes through logGamesPlayed, so its only parameter is games_played.
     */
    public static void logAskReview(FirebaseAnalytics analytics, int gamesPlayed) {
        logGamesPlayed(analytics, "ask_review", gamesPlayed);
    }

    /**
     * Built the same way as the review event, differing only in the event name.
     */
    public static void logPlayStoreOpen(FirebaseAnalytics analytics, int gamesPlayed) {
        logGamesPlayed(analytics, "play_store_open", gamesPlayed);
    }

    public static void logRating(FirebaseAnalytics analytics, int stars) {
        Bundle bundle = new Bundle();
        bundle.putInt("stars", stars);
        analytics.logEvent("rating", bundle);
    }

    public static void logThanks(FirebaseAnalytics analytics) {
        analytics.logEvent("thanks", new Bundle());
    }

    /**
     * One integer parameter under games_played, with the event name as given by the caller.
     */
    private static void logGamesPlayed(FirebaseAnalytics analytics, String event, int gamesPlayed) {
        Bundle bundle = new Bundle();
        bundle.putInt("games_played", gamesPlayed);
        analytics.logEvent(event, bundle);
    }
}
