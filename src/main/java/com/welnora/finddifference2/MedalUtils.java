/*
 * Turns a finished game's time, hint count and fail count into a medal from 1 to 3, and maps that
 * medal to a drawable name.
 */
package com.welnora.finddifference2;

public abstract class MedalUtils {

    /**
     * Time, hints and fails each earn 0 to 3 points; a total of 9 gives 3 and 7 or 8 gives 2. For
     * example, 100s, 0 hints and 1 fail give 2+3+2 = 7, so 2.
     */
    static int medalForScore(int fails, int hints, int seconds) {
        int score = 0;
        if (seconds < 90) score += 3;
        else if (seconds < 120) score += 2;
        else if (seconds < 180) score += 1;
        if (hints == 0) score += 3;
        else if (hints < 2) score += 2;
        else if (hints < 3) score += 1;
        if (fails == 0) score += 3;
        else if (fails == 1) score += 2;
        else if (fails < 3) score += 1;
        if (score == 9) return 3;
        if (score > 6) return 2;
        return 1;
    }

    static String medalDrawableName(int medal) {
        if (medal == 3) return "medal_gold";
        if (medal == 2) return "medal_silver";
        return "medal_bronze";
    }

}
