/*
 * Tracks one round of tap targets and scoring. findRegionAt hit-tests a tap against each
 * PointCluster as a circle or a polygon, and each region's flagged state drives countRemaining,
 * checkWin and pickRandomRemaining. Lives go down through decrementLives, then checkLoss or
 * checkWin writes result, which isLost, isWon, getBonus and getResultCode read. Mode and result
 * codes convert both ways through fromCode/getCode and resultFromCode/getResultCode. The reset
 * methods restore lives and timers but leave regions and counters untouched.
 */
package com.welnora.finddifference2;

import android.graphics.Point;

import game.ui.PointCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * State of one game: its regions, lives, timer, hint wait, counters and result.
 */
public class GameModel {

    /**
     * Each constant carries a fixed int code, and getCode and fromCode convert between constant
     * and code.
     */
    public enum GameMode {
        Offline(0),
        Daily(1),
        Online(2);

        private final int code;

        GameMode(int code) {
            this.code = code;
        }

        /**
         * Unknown codes fall back to Offline, so fromCode(7) and fromCode(-1) both give Offline
         * instead of throwing.
         */
        public static GameMode fromCode(int code) {
            switch (code) {
                case 1:
                    return Daily;
                case 2:
                    return Online;
                case 0:
                default:
                    return Offline;
            }
        }

        public int getCode() {
            return code;
        }
    }

    public enum GameResult {
        NONE,
        WON,
        LOOSED,
    }

    /**
     * Inverse of getResultCode: 1 gives WON, -1 gives LOOSED, and every other value, such as 0 or
     * 2, gives NONE.
     */
    static GameResult resultFromCode(int code) {
        switch (code) {
            case 1:
                return GameResult.WON;
            case -1:
                return GameResult.LOOSED;
            default:
                return GameResult.NONE;

        }
    }

    private boolean locked;
    private String title;
    private String subtitle;
    private String description;

    /**
     * Starts in the loading phase with total and completed at 0 and an empty subtitle; title stays
     * null until set.
     */
    public static class ProgressInfo {
        enum Phase {playing, loading, quitting, end}

        String title;
        String subtitle = "";
        int total = 0;
        int completed = 0;
        Phase state = Phase.loading;

        public Phase getState() {
            return state;
        }


        public void setState(Phase state) {
            this.state = state;
        }


        public void setCompleted(int completed) {
            this.completed = completed;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    private ProgressInfo progress;
    private String hintText;
    private String resultText;
    /**
     * Raw list whose elements are cast to PointCluster on every read, so any other element type
     * makes those loops throw ClassCastException.
     */
    private ArrayList regions = new ArrayList();
    private int hintsUsed;
    /**
     * Starts equal to initialLives and has no lower bound; checkLoss treats any value of 0 or less
     * as lost.
     */
    private int lives = 3;

    private int bonus = 0;
    private GameResult result = GameResult.NONE;
    private GameMode mode = GameMode.Offline;

    /**
     * Both hold milliseconds; resetRound and resetGame set timerMs to 7000 and hintWaitMs to 0.
     */
    private float hintWaitMs;
    private float timerMs;
    private final int initialLives = 3;
    /**
     * Kept in milliseconds; getElapsedSeconds truncates it back to whole seconds.
     */
    private float elapsedMs = 0;

    /**
     * Per-session counters raised next to the running totals; takeSessionHints reads sessionHints
     * and zeroes it.
     */
    private int sessionHints = 0;
    private int sessionWrong = 0;
    private int wrongTotal = 0;

    private int imageWidth;
    private int imageHeight;
    private int levelNumber;

    public ProgressInfo getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Counts unflagged regions; together with countFound it always adds up to getRegionCount.
     */
    public int countRemaining() {
        int counter = 0;
        for (Object obj : regions) {
            if ((((PointCluster) obj).isFlagged()) == false) {
                counter++;
            }
        }
        return counter;
    }

    public int getInitialLives() {
        return initialLives;
    }

    /**
     * Picks uniformly among unflagged regions with a new Random; with none left it throws
     * ArithmeticException, so check hasRemaining before calling.
     */
    public PointCluster pickRandomRemaining() {
        final List<PointCluster> remaining = new ArrayList() {
        };
        for (Object obj : regions) {
            if ((((PointCluster) obj).isFlagged()) == false) {
                remaining.add((PointCluster) obj);
            }
        }
        if (remaining.size() > 0) {
            int index = new Random().nextInt(remaining.size());
            PointCluster picked = remaining.get(index);
            return picked;
        } else {
            throw new ArithmeticException();
        }
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * A null result counts as lost; otherwise only LOOSED returns true.
     */
    public boolean isLost() {
        if (result == null) {
            return true;
        }
        return (result != GameResult.LOOSED ? false : true);
    }

    /**
     * Restores lives, the 7000 ms timer and a zero hint wait, but keeps result, regions and
     * counters.
     */
    public void resetRound() {
        lives = initialLives;
        timerMs = 7000;
        hintWaitMs = 0;
    }

    /**
     * Unlike resetRound, also sets result back to NONE, so isWon, isLost and getBonus read a fresh
     * game.
     */
    public void resetGame() {
        result = GameResult.NONE;
        lives = initialLives;
        timerMs = 7000;
        hintWaitMs = 0;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void addRegion(PointCluster pc) {
        getRegions().add(pc);
    }

    /**
     * Converts to milliseconds, e.g. 1.5 s is stored as 1500.
     */
    public void setElapsedSeconds(float seconds) {
        elapsedMs = seconds * 1000;
    }

    public void setImageHeight(int value) {
        imageHeight = value;
    }

    public void recordHintUsed() {
        hintsUsed++;
        sessionHints++;
    }

    public void setHintWaitMs(float value) {
        hintWaitMs = value;
    }

    public void setHintsUsed(int value) {
        hintsUsed = value;
    }

    public void setLevelNumber(int value) {
        levelNumber = value;
    }

    public void setBonus(int value) {
        bonus = value;
    }

    public void setResult(GameResult value) {
        result = value;
    }

    public void setMode(GameMode value) {
        mode = value;
    }

    public void setHintText(String value) {
        hintText = value;
    }

    public void setResultText(String value) {
        resultText = value;
    }

    public void recordWrong() {
        wrongTotal++;
        sessionWrong++;
    }

    public void setTimerMs(float value) {
        timerMs = value;
    }

    public void setWrongTotal(int value) {
        wrongTotal = value;
    }

    /**
     * No floor at zero; call checkLoss afterwards to turn 0 or less into LOOSED.
     */
    public void decrementLives() {
        lives--;
    }

    public void incrementLives() {
        lives++;
    }

    public void setProgress(ProgressInfo value) {
        progress = value;
    }

    public void addElapsedMs(float value) {
        elapsedMs += value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public boolean hasRemaining() {
        return (countRemaining() > 0);
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    /**
     * Scans regions in list order: the first unflagged hit is returned at once, otherwise the last
     * flagged hit, or null when nothing is hit. Where a found and an unfound region overlap, the
     * tap goes to the unfound one.
     */
    public PointCluster findRegionAt(int x, int y) {
        PointCluster match = null;
        for (Object o : regions) {
            PointCluster pc = (PointCluster) o;
            boolean hits = hitsRegion(pc, x, y);
            if (hits) {
                if (pc.isFlagged() == false) {
                    match = pc;
                    break;
                } else {
                    match = pc; //a flagged region is returned only if no unflagged region is hit
                }
            }
        }
        return match;
    }

    /**
     * A type of 1 selects the circle test. The type comes from getType, not from the length of
     * the point array.
     */
    private boolean hitsRegion(PointCluster pc, int x, int y) {
        int type = pc.getType();
        Point[] pts = pc.getPoints();
        // Every type other than 1, including 0 and negative values, takes the polygon test.
        if (type == 1) {
            return hitsCircleRegion(x, y, pts);
        } else {
            return hitsPolygon(x, y, pts);
        }

    }

    /**
     * The leftmost point, the first one on ties, supplies the center y. Example:
     * (0,5),(5,0),(10,5),(5,10) has xMin 0, xMax 10 and inner points (5,0),(5,10), giving center
     * (5,5) and radius 5. A tap at (8,9) lies exactly 5 away and hits, because the test is
     * inclusive. Needs a non-empty array with a point strictly between the x extremes, or get(0)
     * throws IndexOutOfBoundsException.
     */
    private boolean hitsCircleRegion(int x, int y, Point[] pts) {
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        Point maybeCenter = pts[0];
        ArrayList<Point> filteredPoints = new ArrayList<Point>();

        for (int i = 0; i < pts.length; i++) {
            Point point = pts[i];
            if (point.x < xMin) {
                maybeCenter = point;
                xMin = point.x;
            }
            if (point.x > xMax) {
                xMax = point.x;
            }
        }
        for (int i = 0; i < pts.length; i++) {
            Point point = pts[i];
            if (point.x > xMin && point.x < xMax) {
                filteredPoints.add(point);
            }
        }
        // center: x of the first inner point, y of the leftmost point; radius reaches the rightmost x
        int cx = filteredPoints.get(0).x;
        int cy = maybeCenter.y;
        float radius = Math.abs(cx - xMax);
        double distance = Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
        if (distance <= radius) {
            return true;
        }
        return false;

    }

    /**
     * Rejects taps outside the bounding box first, with box edges still passing. Then applies the
     * even-odd crossing rule: for each edge from pts[j] to pts[i] that straddles the horizontal
     * line through y, the result flips when the tap lies left of the crossing x.
     */
    private boolean hitsPolygon(int x, int y, Point[] pts) {
        double minX = pts[0].x;
        double maxX = pts[0].x;
        double minY = pts[0].y;
        double maxY = pts[0].y;
        for (int i = 1; i < pts.length; i++) {
            Point point = pts[i];
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }
        if ((x < minX) || (x > maxX) || (y < minY) || (y > maxY)) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            Point p1 = pts[i];
            Point p2 = pts[j];

            boolean firstStatement = (p1.y > y);
            boolean secondStatement = (p2.y > y);
            // Straddling guarantees p1.y != p2.y, so the integer division never divides by zero
            // and it truncates. Example: square (0,0),(10,0),(10,10),(0,10) with tap (5,5): only
            // the edges at x 0 and x 10 straddle, 5 < 10 flips once, 5 < 0 does not, so the tap is
            // inside.
            if ((firstStatement != secondStatement) && (x < (p2.x - p1.x) * (y - p1.y) / (p2.y - p1.y) + p1.x)) {
                inside = !inside;
                continue;
            }
        }
        return inside;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes LOOSED as a side effect when lives are 0 or less; otherwise leaves result unchanged.
     */
    public boolean checkLoss() {
        if (getLives() <= 0) {
            this.setResult(GameResult.LOOSED);
            return true;
        }
        return false;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Writes WON when no unflagged region remains, which includes an empty region list.
     */
    public boolean checkWin() {
        if (countRemaining() == 0) {
            this.setResult(GameResult.WON);
            return true;
        }
        return false;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getLives() {
        return lives;
    }

    public boolean isWon() {
        return result == GameResult.WON;
    }

    /**
     * Matches the id against getId.
     */
    public PointCluster findRegionById(int id) {
        // Returns the first region with that id, or null when none matches.
        for (Object o : getRegions()) {
            PointCluster obj = (PointCluster) o;
            if (obj.getId() == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in every count and hit
     * test.
     */
    public ArrayList getRegions() {
        return regions;
    }

    public int getRegionCount() {
        return regions.size();
    }

    public int countFound() {
        int counter = 0;
        for (Object obj : regions) {

            if ((((PointCluster) obj).isFlagged())) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Truncates toward zero, e.g. 2999 ms gives 2.
     */
    public int getElapsedSeconds() {
        return (int) (elapsedMs / 1000f);
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public Float getHintWaitMs() {
        return hintWaitMs;
    }

    public int getHintsUsed() {
        return hintsUsed;
    }

    /**
     * Returns the hints counted since the previous call and resets the count to 0, so each hint is
     * reported once.
     */
    public int takeSessionHints() {
        int value = sessionHints;
        sessionHints = 0;
        return value;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    /**
     * The stored bonus counts only after a win; any other result, including null, gives 0.
     */
    public int getBonus() {
        if (result != GameResult.WON) {
            return 0;
        }
        return bonus;
    }

    public GameResult getResult() {
        return result;
    }

    /**
     * Inverse of resultFromCode; NONE and null both give 0.
     */
    public int getResultCode() {
        if (result == GameResult.WON) {
            return 1;
        } else if (result == GameResult.LOOSED) {
            return -1;
        }
        return 0;
    }

    public GameMode getMode() {
        return mode;
    }

    public String getHintText() {
        return hintText;
    }

    public float getTimerMs() {
        return timerMs;
    }

    public int getWrongTotal() {
        return wrongTotal;
    }
}
