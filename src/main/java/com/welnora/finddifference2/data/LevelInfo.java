/*
 * Holds an immutable summary of one level's progress, built in one call. It sorts by level number,
 * so lists of it can be ordered directly. The three state getters split the played and finished
 * flags into not played, incomplete and finished.
 */
package com.welnora.finddifference2.data;

/**
 * Summary of one level (or daily day) for the lists: its number, state, stars and medal. Ordered
 * by number.
 */
public class LevelInfo implements Comparable<LevelInfo> {
    private final int number;
    private final boolean played;
    private final boolean finished;
    private final int diffFound;
    private final int diffTotal;
    private final int rank;

    public LevelInfo(int number, boolean played, boolean finished, int diffFound, int diffTotal, int rank) {
        this.number = number;
        this.played = played;
        this.finished = finished;
        this.diffFound = diffFound;
        this.diffTotal = diffTotal;
        this.rank = rank;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The number of differences; -1 for a day with no stored row.
     */
    public int getMaxStars() {
        return diffTotal;
    }

    /**
     * The number of differences found.
     */
    public int getStars() {
        return diffFound;
    }

    /**
     * 1, 2 or 3 for bronze, silver and gold; 0 for none, -1 for a day with no stored row.
     */
    public int getMedal() {
        return rank;
    }

    public boolean isNotPlayed() {
        return !played;
    }

    /**
     * A level counts as incomplete only when it was played and not finished; isFinished below
     * reads the finished flag alone.
     */
    public boolean isIncomplete() {
        return played && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public int compareTo(LevelInfo other) {
        // Integer.compare cannot overflow for large or negative numbers, unlike subtracting them;
        // equal numbers give 0.
        return Integer.compare(number, other.number);
    }
}
