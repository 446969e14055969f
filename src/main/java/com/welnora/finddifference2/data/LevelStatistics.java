/*
 * Holds an immutable set of totals, averages and medal counts, filled in one constructor call and
 * read by the statistics screen through plain getters. The counts are ints and the averages
 * floats, which is what makes the screen format them differently.
 */
package com.welnora.finddifference2.data;

/**
 * Figures for the statistics screen, from the offline tables and the games-lost counter.
 */
public class LevelStatistics {
    private final int totalTried;
    private final int gamesPlayed;
    private final int gamesLost;
    private final int gamesTotalFound;
    private final int totalLivesUsed;
    private final int totalHintUsed;
    private final float avgTime;
    private final float avgHints;
    private final float avgTimePerDiff;
    private final float avgLives;
    private final int rank3;
    private final int rank2;
    private final int rank1;

    /**
     * Argument order matters because many arguments share a type. avgHints comes before
     * avgTimePerDiff here, and the medal counts run gold, silver, bronze as rank3, rank2, rank1. A
     * swap compiles without error and only shows up as wrong figures on screen.
     */
    public LevelStatistics(int totalTried, int gamesPlayed, int gamesLost, int gamesTotalFound, int totalLivesUsed,
                           int totalHintUsed, float avgTime, float avgHints, float avgTimePerDiff, float avgLives,
                           int rank3, int rank2, int rank1) {
        this.totalTried = totalTried;
        this.gamesPlayed = gamesPlayed;
        this.gamesLost = gamesLost;
        this.gamesTotalFound = gamesTotalFound;
        this.totalLivesUsed = totalLivesUsed;
        this.totalHintUsed = totalHintUsed;
        this.avgTime = avgTime;
        this.avgHints = avgHints;
        this.avgTimePerDiff = avgTimePerDiff;
        this.avgLives = avgLives;
        this.rank3 = rank3;
        this.rank2 = rank2;
        this.rank1 = rank1;
    }

    public int getTotalTried() {
        return totalTried;
    }

    /**
     * The number of finished levels.
     */
    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public int getGamesLost() {
        return gamesLost;
    }

    public int getGamesTotalFound() {
        return gamesTotalFound;
    }

    public int getTotalLivesUsed() {
        return totalLivesUsed;
    }

    public int getTotalHintUsed() {
        return totalHintUsed;
    }

    public float getAvgTime() {
        return avgTime;
    }

    public float getAvgHints() {
        return avgHints;
    }

    public float getAvgTimePerDiff() {
        return avgTimePerDiff;
    }

    public float getAvgLives() {
        return avgLives;
    }

    /**
     * rank3 is the gold count, matching medal value 3 on LevelInfo; rank2 is silver and rank1
     * bronze.
     */
    public int getRank3() {
        return rank3;
    }

    public int getRank2() {
        return rank2;
    }

    public int getRank1() {
        return rank1;
    }
}
