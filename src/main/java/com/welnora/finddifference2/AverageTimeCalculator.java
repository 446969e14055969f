/*
 * Keeps a running total of seconds and a count for each pair of level and medal in a private
 * SharedPreferences file. update adds to both values and computeAverage divides one by the other.
 * Both methods are synchronized on the class, so two updates cannot read the same old totals and
 * each overwrite the other's addition.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the player's winning times per level and medal, and gives their average.
 */
public final class AverageTimeCalculator {
    private static final String PREFS = "average_times";

    /**
     * Adds one won game's time under the level and the medal its score earns.
     */
    static synchronized void update(Context context, int levelNumber, int levelTimeSeconds, int hintsUsed, int livesUsed, GameModel.GameMode mode) {
        int medal = MedalUtils.medalForScore(livesUsed, hintsUsed, levelTimeSeconds);
        // The keys join level and medal: level 12 with medal 2 uses time_12_2 and count_12_2.
        String key = levelNumber + "_" + medal;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("time_" + key, prefs.getLong("time_" + key, 0) + levelTimeSeconds)
                .putInt("count_" + key, prefs.getInt("count_" + key, 0) + 1)
                .apply();
    }

    /**
     * The average time in whole seconds of the wins of a level with a medal; 0 when there is none.
     */
    static synchronized int computeAverage(Context context, int levelId, int medal) {
        String key = levelId + "_" + medal;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt("count_" + key, 0);
        // Integer division truncates: 125 seconds over 2 wins gives 62.
        return count == 0 ? 0 : (int) (prefs.getLong("time_" + key, 0) / count);
    }
}
