/*
 * Holds an immutable snapshot of one level, made by either constructor. The first copies every
 * figure, and each region's found flag, from a live GameModel. The second rebuilds the same record
 * from stored column values. The getters then serve the save code without touching the model
 * again.
 */
package com.welnora.finddifference2.data;

import app.ui.FoundDiff;
import com.welnora.finddifference2.GameModel;
import game.ui.PointCluster;

import java.util.ArrayList;

/**
 * A level's progress as a record to save: taken from a GameModel, so the write can run on another
 * thread, or read back from the tables for the cloud save (daily ids then offset by 10000).
 */
public class DailyPuzzle {
    /**
     * Not final because only the GameModel constructor sets it; records built from stored values
     * return null from getMode.
     */
    private GameModel.GameMode mode;
    private final int id;
    private final int foundCount;
    private final int totalDiffs;
    private final boolean finished;
    private final int cuLives;
    private final int hints;
    private final int lives;
    private final float hintsTime;
    private final float livesTime;
    private final float timeElapsed;
    private final int rank;
    private final ArrayList<FoundDiff> diffs = new ArrayList<>();

    public DailyPuzzle(GameModel model) {
        mode = model.getMode();
        id = model.getLevelNumber();
        foundCount = model.countFound();
        totalDiffs = model.getRegionCount();
        finished = model.isWon();
        cuLives = model.getLives();
        hints = model.getHintsUsed();
        // getWrongTotal is kept as lives, the value the getter documents as lives used; the timer
        // value below becomes livesTime.
        lives = model.getWrongTotal();
        hintsTime = model.getHintWaitMs();
        livesTime = model.getTimerMs();
        timeElapsed = model.getElapsedSeconds();
        rank = model.getBonus();
        // getRegions yields untyped objects, and each must be a PointCluster or the cast throws
        // ClassCastException. A flagged region is saved as found = 1, any other as 0.
        for (Object o : model.getRegions()) {
            PointCluster region = (PointCluster) o;
            diffs.add(new FoundDiff(region.getId(), region.isFlagged() ? 1 : 0));
        }
    }

    public DailyPuzzle(int id, int foundCount, boolean finished, int cuLives, int hints, int lives, float hintsTime,
                       float livesTime, float timeElapsed, int rank, ArrayList<FoundDiff> diffs) {
        this.id = id;
        this.foundCount = foundCount;
        // The total is the length of the list, so it always matches the entries passed in; an
        // empty list gives 0.
        this.totalDiffs = diffs.size();
        this.finished = finished;
        this.cuLives = cuLives;
        this.hints = hints;
        this.lives = lives;
        this.hintsTime = hintsTime;
        this.livesTime = livesTime;
        this.timeElapsed = timeElapsed;
        this.rank = rank;
        // The entries go into this record's own list, so later changes to the caller's list do not
        // show here.
        this.diffs.addAll(diffs);
    }

    public GameModel.GameMode getMode() {
        return mode;
    }

    public int getId() {
        return id;
    }

    public int getFoundCount() {
        return foundCount;
    }

    public int getTotalDiffs() {
        return totalDiffs;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getCuLives() {
        return cuLives;
    }

    /**
     * Hints used (c_us_hints).
     */
    public int getHints() {
        return hints;
    }

    /**
     * Lives used (c_us_lives).
     */
    public int getLives() {
        return lives;
    }

    public float getHintsTime() {
        return hintsTime;
    }

    public float getLivesTime() {
        return livesTime;
    }

    public float getTimeElapsed() {
        return timeElapsed;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<FoundDiff> getDiffs() {
        return diffs;
    }
}
