/*
 * Stores and reads level progress for a spot-the-difference game in a local SQLite database
 * reached through DatabaseHelper, as the LevelRepository implementation. Offline levels use the
 * "levels" table, with their differences in "diffs" and outline coordinates in "points". Daily
 * puzzles use "levels_daily" and "diffs_daily". The public interface methods branch on GameMode
 * and hand off to table-specific helpers below them, while Online levels are fetched through
 * OnlineMatch and are never stored. Writes that change a level row together with its difference
 * rows run inside one transaction. When offline and daily summaries share one list, daily ids
 * carry a 10000 offset, and saveStatsBatch removes it again to choose the table.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.welnora.finddifference2.DailyController;
import com.welnora.finddifference2.GameModel;
import com.welnora.finddifference2.GamePrefs;
import com.welnora.finddifference2.OnlineMatch;
import com.welnora.finddifference2.data.DailyPuzzle;
import com.welnora.finddifference2.data.LevelDetails;
import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.data.LevelStatistics;

import database.DatabaseHelper;
import exceptions.LevelException;
import analytics.Analytics;
import app.ui.FoundDiff;
import game.ui.PointCluster;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields, so one instance can serve every mode. All persistent state lives in the database
 * tables and in GamePrefs.
 */
public class SqliteLevelStore implements LevelRepository {
    /**
     * Reads only the credit and license columns of one offline level. Because it queries only
     * "levels", a daily day number never resolves here. If no row matches, the cursor and database
     * are closed before LevelException is thrown, so a failed lookup leaves no handle open.
     */
    @Override
    public LevelDetails getLevelDetails(int levelNumber, Context context) throws LevelException {
        LevelDetails details = new LevelDetails();
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor levelCur = null;
        levelCur = database.query("levels", new String[]{"id", "source", "attribution", "url", "license", "license_type"}, "id = " + levelNumber, null, null, null, null);


        // moveToFirst is false when no row has this id. Only the first row is read, so any further
        // rows with the same id would be ignored.
        boolean result = levelCur.moveToFirst();
        if (!result || levelCur.getCount() < 1) {
            levelCur.close();
            database.close();
            throw new LevelException();
        } else {
            details.setId(levelCur.getInt(levelCur.getColumnIndex("id")));
            details.setSource(levelCur.getString(levelCur.getColumnIndex("source")));
            details.setAttribution(levelCur.getString(levelCur.getColumnIndex("attribution")));
            details.setUrl(levelCur.getString(levelCur.getColumnIndex("url")));
            details.setLicense(levelCur.getString(levelCur.getColumnIndex("license")));
            details.setLicenseType(levelCur.getString(levelCur.getColumnIndex("license_type")));
            levelCur.close();

            database.close();
        }

        return details;
    }

    /**
     * Daily mode reads "levels_daily". Online and Offline both read "levels". Either way, a
     * missing row surfaces as LevelException from querySummary.
     */
    @Override
    public LevelInfo getSummary(int levelNumber, Context context, GameModel.GameMode gameMode) throws LevelException {
        LevelInfo result;
        if (gameMode == GameModel.GameMode.Daily) {
            result = querySummary("levels_daily", levelNumber, context);
        } else {
            result = querySummary("levels", levelNumber, context);
        }
        return result;
    }

    /**
     * Daily progress is upserted, because a day's row may not exist until its first save. Every
     * other mode updates an existing "levels" row, and an update that matches no id changes
     * nothing.
     */
    @Override
    public void saveLevel(GameModel model, Context context) {
        if (model.getMode() == GameModel.GameMode.Daily) {
            insertDailyLevel(model, context);
        } else {
            updateLevelData(model, context);
        }

    }


    /**
     * Online models come straight from OnlineMatch. Daily models come from DailyController with
     * stored progress merged on top. Every other mode is built from the local tables alone. Parse,
     * I/O and TLS setup failures are logged to Analytics and the log, then turned into
     * LevelException for the caller.
     */
    @Override
    public GameModel loadLevelData(int levelNumber, Context context, GameModel.GameMode gameMode) throws LevelException {
        GameModel result;
        if (gameMode == GameModel.GameMode.Online) {
            try {
                result = OnlineMatch.fetchOnlineLevel(context, levelNumber);
            } catch (XmlPullParserException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                Analytics.logException(e);
                Log.e("lqs", "getLevelData: online");
                throw new LevelException();
            }
        } else if (gameMode == GameModel.GameMode.Daily) {

            try {
                GameModel level = DailyController.getDailyLevel(context, levelNumber);
                // The puzzle content comes from DailyController, and loadDailyData only overlays
                // saved counters and found flags. A day with no stored row therefore comes back
                // exactly as DailyController built it.
                result = loadDailyData(level, context);
            } catch (XmlPullParserException | IOException | NoSuchAlgorithmException |
                     KeyManagementException e) {
                Analytics.logException(e);
                Log.e("lqs", "getLevelData: daily");
                throw new LevelException();
            }
        } else {
            result = loadOfflineData(levelNumber, context);
        }
        return result;
    }

    @Override
    public ArrayList getAllLevels(Context context) {
        // Offline entries come first and daily entries follow, each group in ascending stored id.
        // Daily entries carry id + 10000, for example day 5 becomes 10005, so both groups fit in
        // one id space.
        ArrayList<DailyPuzzle> result = new ArrayList<>();
        // offline levels
        ArrayList<DailyPuzzle> offlineResult = getAllSummaries(context, GameModel.GameMode.Offline);
        result.addAll(offlineResult);
        // daily levels
        ArrayList<DailyPuzzle> dailyResult = getAllSummaries(context, GameModel.GameMode.Daily);
        result.addAll(dailyResult);
        return result;
    }

    @Override
    public void resetLevel(int levelNumber, Context context, boolean resetFoundDiffs, GameModel.GameMode gameMode) {
        // resetRows receives the matching level and diff table pair, so a daily reset never
        // touches offline rows.
        if (gameMode == GameModel.GameMode.Daily) {
            resetRows("levels_daily", "diffs_daily", levelNumber, context, resetFoundDiffs);
        } else {
            resetRows("levels", "diffs", levelNumber, context, resetFoundDiffs);
        }
    }

    @Override
    public ArrayList getSummaries(int startLevelNumber, int endLevelNumber, Context context, GameModel.GameMode gameMode) {
        ArrayList<LevelInfo> result;
        if (gameMode == GameModel.GameMode.Daily) {
            result = getDailySummaries(startLevelNumber, endLevelNumber, context);
        } else {
            result = getOfflineSummaries(startLevelNumber, endLevelNumber, context);
        }
        return result;
    }

    @Override
    public void saveRecord(DailyPuzzle dailyPuzzle, Context context) {
        // dont save online records
        if (dailyPuzzle.getMode() == GameModel.GameMode.Online) {
            return;
        }
        // Daily records are upserted because the row may be new. Offline records only update rows
        // that already exist.
        if (dailyPuzzle.getMode() == GameModel.GameMode.Daily) {
            insertDailyRecord(dailyPuzzle, context);
        } else {
            updateLevelRecord(dailyPuzzle, context);
        }
    }

    @Override
    public int getFirstLevelId(Context context, GameModel.GameMode gameMode) {
        if (gameMode == GameModel.GameMode.Daily) {
            return getFirstDailyFinishedId(context);
        } else {
            return getFirstUnfinishedId(context);
        }
    }

    @Override
    public void resetAllLevels(Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("diff_found", 0);
        values.put("played", false);
        values.put("finish", false);
        values.put("cu_lives", 3);
        values.put("re_lives_time", 7000.0f);
        values.put("re_hints_time", 0);
        values.put("time_elapsed", 0);
        values.put("c_us_hints", 0);
        values.put("c_us_lives", 0);
        values.put("RANK", 0);

        ContentValues diffValues = new ContentValues();
        diffValues.put("found", false);

        // Both updates commit together at endTransaction, because setTransactionSuccessful is
        // called after both have run.
        database.beginTransaction();
        database.update("levels", values, null, null);
        database.update("diffs", diffValues, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    @Override
    public int getNextLevelId(Context context, int currentId, GameModel.GameMode gameMode) {
        int result;
        if (gameMode == GameModel.GameMode.Daily) {
            result = getNextDailyId(context, currentId);
        } else {
            result = getNextOfflineId(context, currentId);
        }
        return result;
    }

    @Override
    public LevelStatistics getStatistics(Context context) {

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();

        GamePrefs gamePrefs = GamePrefs.getInstance(context);
        int gamesLost = gamePrefs.getGamesLost(context);
        int gamesPlayed = (int) DatabaseUtils.queryNumEntries(database, "levels", "finish = 1");
        // Counts found differences across all offline levels, finished or not.
        int gamesTotalFound = (int) DatabaseUtils.queryNumEntries(database, "diffs", "found = 1");

        int totalDiffsWon = 0;
        // A SUM without GROUP BY always returns exactly one row, so moveToFirst succeeds even when
        // no level is finished.
        String queryDiffsWon = "SELECT sum(diff_total) FROM levels WHERE finish = 1";

        Cursor diffsCur = database.rawQuery(queryDiffsWon, null);
        boolean diffExsit = diffsCur.moveToFirst();
        if (diffExsit) {
            totalDiffsWon = diffsCur.getInt(0);
        }
        diffsCur.close();

        int gamesTotalTimeElapsed = 0;
        String queryGetTimeElapsed = "SELECT sum(time_elapsed) FROM levels";
        Cursor timeElapsedCur = database.rawQuery(queryGetTimeElapsed, null);
        boolean timeElapsedExist = timeElapsedCur.moveToFirst();
        if (timeElapsedExist) {
            gamesTotalTimeElapsed = timeElapsedCur.getInt(0);
        }
        timeElapsedCur.close();

        int totalLivesUsed = 0;
        String queryTotalLivesUsed = "SELECT sum(c_us_lives) FROM levels";
        Cursor livesUsedCur = database.rawQuery(queryTotalLivesUsed, null);
        boolean livesUsedExist = livesUsedCur.moveToFirst();
        if (livesUsedExist) {
            totalLivesUsed = livesUsedCur.getInt(0);
        }
        livesUsedCur.close();

        int totalHintUsed = 0;
        String queryTotalHintsUsed = "SELECT sum(c_us_hints) FROM levels";
        Cursor hintsCur = database.rawQuery(queryTotalHintsUsed, null);
        boolean hintsExist = hintsCur.moveToFirst();
        if (hintsExist) {
            totalHintUsed = hintsCur.getInt(0);
        }
        hintsCur.close();

        // Each rank value gets its own count. Rows holding 0, the value written on reset, fall in
        // none of the three.
        int rank3 = (int) DatabaseUtils.queryNumEntries(database, "levels", "RANK = 3");
        int rank2 = (int) DatabaseUtils.queryNumEntries(database, "levels", "RANK = 2");
        int rank1 = (int) DatabaseUtils.queryNumEntries(database, "levels", "RANK = 1");
        int totalTried = (int) DatabaseUtils.queryNumEntries(database, "levels", "played = 1");

        // Every average guards against division by zero. Example: 4 finished levels, 600 seconds
        // summed and 20 differences won gives avgTime 150 and avgTimePerDiff 30. The time, hint
        // and lives sums include unfinished rows, while the divisors count finished ones.
        float avgTime = gamesPlayed == 0 ? 0 : (gamesTotalTimeElapsed / ((float) gamesPlayed));
        float avgHints = gamesPlayed == 0 ? 0 : totalHintUsed / (gamesPlayed * 1.0f);
        float avgTimePerDiff = totalDiffsWon == 0 ? 0 : ((float) gamesTotalTimeElapsed / totalDiffsWon);
        float avgLives = gamesPlayed == 0 ? 0 : totalLivesUsed / ((float) gamesPlayed * 1.0f);

        // The database is closed only after every cursor above has been read and closed.
        database.close();

        return new LevelStatistics(totalTried, gamesPlayed, gamesLost, gamesTotalFound, totalLivesUsed, totalHintUsed, avgTime, avgHints, avgTimePerDiff, avgLives, rank3, rank2, rank1);
    }

    @Override
    public void saveStatsBatch(ArrayList<DailyPuzzle> levelsStatsList, Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues values = new ContentValues();

        database.beginTransaction();
        for (int n = 0; n < levelsStatsList.size(); n++) {
            // check if level was worked on
            int cuDiffs = levelsStatsList.get(n).getFoundCount();
            // The found count doubles as the played flag, and entries failing it are skipped
            // entirely.
            boolean played = cuDiffs > 0;
            if (!played) {
                continue;
            }
            // daily level ids are stored offset by 10000
            int levelID = levelsStatsList.get(n).getId();
            String diffTableName = "diffs";
            String levelTableName = "levels";
            // Integer division is at least 1 for any id from 10000 up. For example, 10012 / 10000
            // = 1, so the entry is daily and 10012 % 10000 = 12 addresses day 12. An id of 12
            // gives 0 and stays offline.
            if (levelID / 10000 > 0) {
                levelID = levelID % 10000;
                diffTableName = "diffs_daily";
                levelTableName = "levels_daily";
            }
            // The same ContentValues is reused across entries. Each pass puts every key again, so
            // no value carries over from the previous level.
            values.put("diff_found", cuDiffs);
            values.put("played", played);
            values.put("finish", levelsStatsList.get(n).isFinished());
            values.put("cu_lives", levelsStatsList.get(n).getCuLives());
            values.put("c_us_hints", levelsStatsList.get(n).getHints());
            values.put("c_us_lives", levelsStatsList.get(n).getLives());
            values.put("re_lives_time", levelsStatsList.get(n).getLivesTime());
            values.put("re_hints_time", levelsStatsList.get(n).getHintsTime());
            values.put("time_elapsed", levelsStatsList.get(n).getTimeElapsed());
            values.put("RANK", levelsStatsList.get(n).getRank());

            // The string is built after the offset is removed, so daily rows are matched by raw
            // day number in both tables.
            String levelString = Integer.toString(levelID);
            ArrayList<FoundDiff> foundDifferences = levelsStatsList.get(n).getDiffs();
            ContentValues diffValues = new ContentValues();
            diffValues.put("found", true);
            // Only ids whose found value is exactly 1 are collected. For example, found ids 2 and
            // 5 become "2, 5" inside the IN clause.
            ArrayList<String> foundIds = new ArrayList<>();
            for (FoundDiff diff : foundDifferences) {
                if (diff.getFound() == 1) {
                    foundIds.add(Integer.toString(diff.getId()));
                }
            }
            // The level row is written before its differences, and both belong to the surrounding
            // transaction.
            database.update(levelTableName, values, "id = " + levelString, null);
            // Matching on level as well as id limits the update to this level's differences. Rows
            // already marked found stay found, because this never writes false.
            database.update(diffTableName, diffValues, "level = " + levelString + " AND id IN ( " + TextUtils.join(", ", foundIds) + ")", null);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Returns the id of the first row with finish = 1 that the query yields from levels_daily, or
     * -1 when no day is finished.
     */
    public int getFirstDailyFinishedId(Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        String[] columns = new String[]{"id"};
        GamePrefs gamePrefs = GamePrefs.getInstance(context);
        int daysSinceStart = gamePrefs.getDailyCount(context);
        Cursor cur = database.query("levels_daily", columns, "finish = 1", null, null, null, null);
        ArrayList<Integer> finishedIds = new ArrayList<>();
        boolean result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            int id = cur.getInt(cur.getColumnIndex("id"));
            finishedIds.add(id);
            cur.close();
            database.close();
            return id;
        }
        for (int n = 0; n < daysSinceStart && finishedIds.contains(n); n++) {
        }
        cur.close();
        database.close();
        return -1;
    }

    /**
     * Returns the first unfinished offline level the query yields, or -1 when every row is
     * finished or the table is empty.
     */
    public int getFirstUnfinishedId(Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cur = database.query("levels", new String[]{"id"}, "finish = 0", null, null, null, null);
        boolean result = cur.moveToFirst();
        if (!result || cur.getCount() < 1) {
            cur.close();
            database.close();
            return -1;
        } else {
            int id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return id;
        }
    }

    /**
     * Chooses the daily puzzle to open after currentId by trying fallbacks in order and returning
     * on the first hit. It first looks for a day with no row or an unfinished row: days after
     * currentId first, then wrapping from oldestDay up to currentId. A missing row counts as
     * playable, since daily rows appear only once saved. Example: 10 days since start, currentId
     * 4, day 5 finished and day 6 never saved gives 6.
     */
    public int getNextDailyId(Context context, int currentId) {
        int id; // returned when no unfinished puzzle is found
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        GamePrefs gamePrefs = GamePrefs.getInstance(context);
        String[] columns = new String[]{"id"};
        // Day ids up to daysSinceStart - 1 are the ones the loops offer, so daysSinceStart itself
        // is an exclusive bound.
        int daysSinceStart = gamePrefs.getDailyCount(context);
        // This is the oldest daily id still offered. For example, with 30 days since start and a
        // maximum of 7 days, ids 23 to 29 are in range; with 3 days, ids 0 to 2.
        int oldestDay = Math.max(daysSinceStart - gamePrefs.getDailyMaxDays(context), 0);

        // missing or unfinished puzzle after the current one
        for (int n = currentId + 1; n < daysSinceStart; n++) {
            // A missing row or finish = 0 returns n at once. A finished day only closes its cursor
            // and moves on, keeping the database open for the next probe.
            String selection = "id = " + n;
            Cursor cur = database.query("levels_daily", new String[]{"id", "finish"}, selection, null, null, null, null);
            boolean result = cur.moveToFirst();
            if (!result || cur.getCount() < 1) {
                id = n;
                cur.close();
                database.close();
                return id;
            } else {
                if (cur.getInt(cur.getColumnIndex("finish")) == 0) {
                    id = n;
                    cur.close();
                    database.close();
                    return id;
                }
                cur.close();
                continue;
            }
        }
        // missing or unfinished puzzle from the oldest available day up to the current one
        for (int n = oldestDay; n < currentId; n++) {
            // Same per-day probe as the first loop, applied to days before currentId, starting no
            // earlier than oldestDay.
            String selection = "id = " + n;
            Cursor cur = database.query("levels_daily", new String[]{"id", "finish"}, selection, null, null, null, null);
            boolean result = cur.moveToFirst();
            if (!result || cur.getCount() < 1) {
                id = n;
                cur.close();
                database.close();
                return id;
            } else {
                if (cur.getInt(cur.getColumnIndex("finish")) == 0) {
                    id = n;
                    cur.close();
                    database.close();
                    return id;
                }
                cur.close();
                continue;
            }
        }

        // played puzzle after the current one
        Cursor cur = database.query("levels_daily", columns, "id > " + currentId + " AND played = 1", null, null, null, null);
        // Reaching this point means every day from oldestDay to daysSinceStart - 1, apart from
        // currentId, already has a finished row. The remaining checks fall back to the query
        // results for played and unfinished rows.
        ArrayList<Integer> playedIds = new ArrayList<Integer>();
        boolean result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            id = cur.getInt(cur.getColumnIndex("id"));
            playedIds.add(id);
        } else {
            id = -1;
        }

        for (int n = id + 1; n < daysSinceStart; n++) {
            if (playedIds.contains(n)) {
                continue;
            }
            cur.close();
            database.close();
            return id;
        }
        cur.close();

        // unfinished puzzle after the current one
        cur = database.query("levels_daily", columns, "id > " + currentId + " AND finish = 0", null, null, null, null);
        // Any unfinished row after currentId is returned directly, whatever its played flag.
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            int unfinishedId = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return unfinishedId;
        } else {
            cur.close();
        }

        // played puzzle in the available range
        cur = database.query("levels_daily", columns, "id > " + oldestDay + " AND played = 1", null, null, null, null);
        // From here the search widens to the rows after oldestDay instead of only those after
        // currentId.
        playedIds = new ArrayList<Integer>();
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            int playedId = cur.getInt(cur.getColumnIndex("id"));
            playedIds.add(playedId);
            cur.close();
            database.close();
            return playedId;
        }

        for (int n = 0; n < daysSinceStart; n++) {
            if (playedIds.contains(n)) {
                continue;
            }
            cur.close();
            database.close();
            return id;
        }
        cur.close();

        // unfinished puzzle in the available range
        cur = database.query("levels_daily", columns, "id > " + oldestDay + " AND finish = 0", null, null, null, null);
        // This is the last query. If it finds nothing, the id left over from the
        // played-after-current step is returned.
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            int unfinishedId = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return unfinishedId;
        } else {
            cur.close();
            database.close();
            return id;
        }
    }

    /**
     * Tries four queries in order and returns the first row of the first non-empty one, or -1. The
     * four are: unplayed after currentId, unfinished after currentId, any unplayed, then any
     * unfinished, all limited to ids below the device level from GamePrefs. Example: currentId 7,
     * maxLevel 20, levels 8 to 19 all played and only 8 unfinished; the first query is empty and
     * the second yields 8.
     */
    public int getNextOfflineId(Context context, int currentId) {
        int id = -1;

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();

        String[] columns = new String[]{"id"};
        // maxLevel is an exclusive bound, so a level whose id equals it is never offered.
        int maxLevel = GamePrefs.getInstance(context).getDeviceLevel(context);

        Cursor cur = database.query("levels", columns, "id > " + currentId + " AND played = 0 AND id < " + maxLevel, null, null, null, null);
        boolean result = cur.moveToFirst();

        if (result && cur.getCount() >= 1) {
            id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return id;
        } else {
            cur.close();
        }


        cur = database.query("levels", columns, "id > " + currentId + " AND finish = 0 AND id < " + maxLevel, null, null, null, null);
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return id;
        } else {
            cur.close();
        }

        cur = database.query("levels", columns, "played = 0 AND id < " + maxLevel, null, null, null, null);
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return id;
        }
        cur.close();

        cur = database.query("levels", columns, "finish = 0 AND id < " + maxLevel, null, null, null, null);
        result = cur.moveToFirst();
        if (result && cur.getCount() >= 1) {
            id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            database.close();
            return id;
        }
        cur.close();
        database.close();
        return id;
    }

    /**
     * Merges stored daily progress into a model built by DailyController. Counters and timers come
     * from the levels_daily row. Found flags come from diffs_daily, matched to regions by id. The
     * mode is set to Daily only when a stored row exists.
     */
    public GameModel loadDailyData(GameModel model, Context context) {

        int levelNumber = model.getLevelNumber();

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor levelCur = null;
        // Only progress columns are read. Image size and text stay as DailyController set them.
        levelCur = database.query("levels_daily", new String[]{"id", "time_elapsed", "c_us_hints", "c_us_lives", "cu_lives", "re_hints_time", "re_lives_time", "RANK"}, "id = " + levelNumber, null, null, null, null);

        if (levelCur == null) {
            levelCur.close();
            return model;
        }

        boolean gameLevelResult = levelCur.moveToFirst();
        // With no saved row for this day, the database is closed and the model is returned without
        // any progress applied.
        if (!gameLevelResult || levelCur.getCount() < 1) {
            levelCur.close();
            database.close();
        } else {
            // This column-to-setter mapping must mirror the writes in insertDailyLevel: c_us_hints
            // to hints used, c_us_lives to wrong total, re_hints_time to hint wait, re_lives_time
            // to timer and RANK to bonus. Changing only one side swaps values on the next load.
            model.setElapsedSeconds(levelCur.getFloat(levelCur.getColumnIndex("time_elapsed")));
            model.setHintsUsed(levelCur.getInt(levelCur.getColumnIndex("c_us_hints")));
            model.setWrongTotal(levelCur.getInt(levelCur.getColumnIndex("c_us_lives")));
            model.setLives(levelCur.getInt(levelCur.getColumnIndex("cu_lives")));

            model.setHintWaitMs(levelCur.getFloat(levelCur.getColumnIndex("re_hints_time")));
            model.setTimerMs(levelCur.getFloat(levelCur.getColumnIndex("re_lives_time")));
            model.setBonus(levelCur.getInt(levelCur.getColumnIndex("RANK")));

            levelCur.close();

            // Only rows with found = 1 change the model, and a flag is never cleared here. A found
            // row whose id has no matching region is skipped because findRegionById returns null.
            Cursor diffsCur = database.query("diffs_daily", new String[]{"id", "found"}, "level = " + levelNumber, null, null, null, null);
            try {
                int idCol = diffsCur.getColumnIndexOrThrow("id");
                int foundCol = diffsCur.getColumnIndex("found");
                while (diffsCur.moveToNext()) {
                    int groupId = diffsCur.getInt(idCol);
                    boolean found = (diffsCur.getInt(foundCol) == 1);
                    if (found) {
                        PointCluster region = model.findRegionById(groupId);
                        if (region != null) {
                            region.setFlagged(true);
                        }
                    }
                }
                diffsCur.close();
            } catch (Throwable th) {
                try {
                    if (diffsCur != null) {
                        diffsCur.close();
                    }
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            diffsCur.close();
            database.close();
            model.setMode(GameModel.GameMode.Daily);
            return model;
        }

        return model;
    }

    /**
     * Builds a fresh model entirely from the offline tables. Static level data and saved progress
     * come from the "levels" row. Then each "diffs" row becomes one PointCluster whose outline
     * comes from "points". Throws LevelException after closing everything when the level row is
     * missing, and sets the mode to Offline on success.
     */
    public GameModel loadOfflineData(int levelNumber, Context context) throws LevelException {

        GameModel model = new GameModel();

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor levelCur = null;
        levelCur = database.query("levels", new String[]{"id", "width", "height", "source", "attribution", "url", "license", "license_type", "time_elapsed", "c_us_hints", "c_us_lives", "cu_lives", "re_hints_time", "re_lives_time", "RANK"}, "id = " + levelNumber, null, null, null, null);

        boolean gameLevelResult = levelCur.moveToFirst();
        if (!gameLevelResult || levelCur.getCount() < 1) {
            levelCur.close();
            database.close();
            throw new LevelException();
        } else {
            // This follows the same progress mapping as updateLevelData, plus the static columns.
            // width goes to image width and height to image height.
            model.setLevelNumber(levelCur.getInt(levelCur.getColumnIndexOrThrow("id")));
            model.setImageWidth(levelCur.getInt(levelCur.getColumnIndex("width")));
            model.setImageHeight(levelCur.getInt(levelCur.getColumnIndex("height")));
            model.setDescription(levelCur.getString(levelCur.getColumnIndex("source")));
            model.setTitle(levelCur.getString(levelCur.getColumnIndex("attribution")));
            model.setSubtitle(levelCur.getString(levelCur.getColumnIndex("url")));
            model.setHintText(levelCur.getString(levelCur.getColumnIndex("license")));
            model.setResultText(levelCur.getString(levelCur.getColumnIndex("license_type")));
            model.setElapsedSeconds(levelCur.getFloat(levelCur.getColumnIndex("time_elapsed")));
            model.setHintsUsed(levelCur.getInt(levelCur.getColumnIndex("c_us_hints")));
            model.setWrongTotal(levelCur.getInt(levelCur.getColumnIndex("c_us_lives")));
            model.setLives(levelCur.getInt(levelCur.getColumnIndex("cu_lives")));
            model.setHintWaitMs(levelCur.getFloat(levelCur.getColumnIndex("re_hints_time")));
            model.setTimerMs(levelCur.getFloat(levelCur.getColumnIndex("re_lives_time")));
            model.setBonus(levelCur.getInt(levelCur.getColumnIndex("RANK")));
            levelCur.close();


            String[] diffsColumns = new String[]{"id", "type", "found"};
            String diffsSelection = "level = " + levelNumber;
            String[] pointColumns = new String[]{"level", "diff", "x", "y"};
            // The difference id is appended per row. For example, level 3 and difference 2 give
            // "level = 3 AND diff = 2".
            String pointSelection = "level = " + levelNumber + " AND diff = ";

            Cursor diffsCur = database.query("diffs", diffsColumns, diffsSelection, null, null, null, null);
            try {
                int idCol = diffsCur.getColumnIndexOrThrow("id");
                int typeCol = diffsCur.getColumnIndex("type");
                int foundCol = diffsCur.getColumnIndex("found");
                while (diffsCur.moveToNext()) {
                    int groupId = diffsCur.getInt(idCol);
                    PointCluster region;
                    int groupType = diffsCur.getInt(typeCol);
                    boolean foundYet = (diffsCur.getInt(foundCol) == 1);

                    // Runs one points query per difference, so a level with n differences costs
                    // the level query, the diffs query and n points queries.
                    Cursor pointsCur = database.query("points", pointColumns, pointSelection + groupId, null, null, null, null);
                    ArrayList<Point> groupPoints = new ArrayList<>();
                    try {
                        int xCol = pointsCur.getColumnIndexOrThrow("x");
                        int yCol = pointsCur.getColumnIndexOrThrow("y");
                        while (pointsCur.moveToNext()) {
                            groupPoints.add(new Point(pointsCur.getInt(xCol), pointsCur.getInt(yCol)));
                        }
                    } catch (Throwable th) {
                        pointsCur.close();
                        throw th;
                    }
                    pointsCur.close();
                    // Points keep the order the query returns them. Each cluster is created with
                    // its type and stored found flag, so found differences arrive already flagged.
                    region = new PointCluster(groupPoints.toArray(new Point[groupPoints.size()]), groupId, groupType, foundYet);
                    model.addRegion(region);
                }
                diffsCur.close();
            } catch (Throwable th) {
                try {
                    if (diffsCur != null) {
                        diffsCur.close();
                    }
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            database.close();
            model.setMode(GameModel.GameMode.Offline);
            return model;
        }
    }

    /**
     * The caller names the table, which must have id, played, finish, diff_found, diff_total and
     * RANK columns. Played and finish are true only when stored as 1. A missing row closes the
     * cursor and database, then throws LevelException.
     */
    public LevelInfo querySummary(String tableName, int levelNumber, Context context) throws LevelException {
        LevelInfo li;
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor levelCur = database.query(tableName, new String[]{"played", "finish", "diff_found", "diff_total", "RANK"}, "id = " + levelNumber, null, null, null, null);
        boolean levelResult = levelCur.moveToFirst();
        if (levelResult && levelCur.getCount() >= 1) {
            li = new LevelInfo(levelNumber, levelCur.getInt(levelCur.getColumnIndex("played")) == 1, levelCur.getInt(levelCur.getColumnIndex("finish")) == 1, levelCur.getInt(levelCur.getColumnIndex("diff_found")), levelCur.getInt(levelCur.getColumnIndex("diff_total")), levelCur.getInt(levelCur.getColumnIndex("RANK")));
            levelCur.close();
            database.close();
        } else {
            levelCur.close();
            database.close();
            throw new LevelException();
        }
        return li;
    }

    /**
     * Produces one DailyPuzzle per level row in ascending id, each carrying its difference list
     * and found count. Found values are normalised: a stored 1 becomes 1 and any other value
     * becomes 0. For daily mode the levels_daily and diffs_daily tables are read instead.
     */
    public ArrayList getAllSummaries(Context context, GameModel.GameMode gameMode) {

        String levelTableName = "levels";
        String diffTableName = "diffs";
        if (gameMode == GameModel.GameMode.Daily) {
            levelTableName = "levels_daily";
            diffTableName = "diffs_daily";
        }

        ArrayList<DailyPuzzle> levelsStatsList = new ArrayList<>();

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cur = database.query(levelTableName, new String[]{"id", "finish", "time_elapsed", "c_us_hints", "c_us_lives", "cu_lives", "re_hints_time", "re_lives_time", "RANK"}, null, null, null, null, "id ASC");

        while (cur.moveToNext()) {
            int id = cur.getInt(cur.getColumnIndexOrThrow("id"));
            boolean finish = cur.getInt(cur.getColumnIndexOrThrow("finish")) == 1;
            int cusLives = cur.getInt(cur.getColumnIndex("cu_lives"));
            int hintsUsed = cur.getInt(cur.getColumnIndex("c_us_hints"));
            int wrongTotal = cur.getInt(cur.getColumnIndex("c_us_lives"));
            float hintsTime = cur.getFloat(cur.getColumnIndex("re_hints_time"));
            float livesTime = cur.getFloat(cur.getColumnIndex("re_lives_time"));
            float timeElapsed = cur.getFloat(cur.getColumnIndex("time_elapsed"));
            int rank = cur.getInt(cur.getColumnIndex("RANK"));

            // Runs a separate difference query for each level row, while the outer cursor stays
            // open on the same database.
            Cursor diffsCur = database.query(diffTableName, new String[]{"id", "found"}, "level = " + id, null, null, null, null);
            int idCol = diffsCur.getColumnIndexOrThrow("id");
            int foundCol = diffsCur.getColumnIndex("found");
            ArrayList<FoundDiff> foundDiffs = new ArrayList<>();
            int foundCount = 0;
            while (diffsCur.moveToNext()) {
                int groupId = diffsCur.getInt(idCol);
                int foundDbVal = diffsCur.getInt(foundCol);
                int found;
                if (foundDbVal == 1) {
                    found = 1;
                } else {
                    found = 0;
                }
                // foundCount counts the found differences for this level.
                if (found != 0) {
                    foundCount++;
                }
                foundDiffs.add(new FoundDiff(groupId, found));
            }
            // daily level ids are offset by 10000
            if (gameMode == GameModel.GameMode.Daily) {
                id += 10000;
            }
            levelsStatsList.add(new DailyPuzzle(id, foundCount, finish, cusLives, hintsUsed, wrongTotal, hintsTime, livesTime, timeElapsed, rank, foundDiffs));
            diffsCur.close();
        }
        cur.close();
        database.close();

        return levelsStatsList;
    }

    public ArrayList getDailySummaries(int startLevelNumber, int endLevelNumber, Context context) {
        // Reads daily rows in the range, sorts them, then emits exactly start − end entries, one
        // per id. Days with no row get a placeholder: not played, not finished, 0 found, and -1
        // for total and rank. Example: start 5, end 2, rows for 2 and 4 gives the row for 2, a
        // placeholder for 3, then the row for 4.
        ArrayList<LevelInfo> milestoneList = new ArrayList<>();

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cur = database.query("levels_daily", new String[]{"id", "played", "finish", "diff_found", "diff_total", "RANK"}, "id >= " + endLevelNumber + " AND id < " + startLevelNumber, null, null, null, null);

        try {
            while (cur.moveToNext()) {
                LevelInfo li = new LevelInfo(cur.getInt(cur.getColumnIndex("id")), cur.getInt(cur.getColumnIndex("played")) == 1, cur.getInt(cur.getColumnIndex("finish")) == 1, cur.getInt(cur.getColumnIndex("diff_found")), cur.getInt(cur.getColumnIndex("diff_total")), cur.getInt(cur.getColumnIndex("RANK")));
                milestoneList.add(li);
            }
            cur.close();
        } catch (Throwable th) {
            try {
                if (cur != null) {
                    cur.close();
                }
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        database.close();

        // The merge below needs this list ascending by getNumber. It walks the sorted rows
        // alongside the id counter and consumes a row only when the two match.
        Collections.sort(milestoneList);
        ArrayList<LevelInfo> finalMilestoneList = new ArrayList<>();

        // fill days without a stored row with empty entries
        int listIndex = 0;
        int listSize = milestoneList.size();
        for (int n = endLevelNumber; n < startLevelNumber; n++) {

            // listSize counts rows not yet used. Once it reaches 0, get is never called again, so
            // the index cannot run past the end of the list.
            if (listSize > 0 && milestoneList.get(listIndex).getNumber() == n) {
                finalMilestoneList.add(milestoneList.get(listIndex));
                listIndex++;
                listSize--;
            } else {
                LevelInfo emptyInfo = new LevelInfo(n, false, false, 0, -1, -1);
                finalMilestoneList.add(emptyInfo);
            }

        }
        milestoneList.clear();
        return finalMilestoneList;
    }

    /**
     * Uses the same range rule as getDailySummaries but neither sorts nor pads. Entries follow the
     * query's order, and ids with no row are simply absent.
     */
    public ArrayList getOfflineSummaries(int startLevelNumber, int endLevelNumber, Context context) {
        ArrayList<LevelInfo> milestoneList = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cur = database.query("levels", new String[]{"id", "played", "finish", "diff_found", "diff_total", "RANK"}, "id >= " + endLevelNumber + " AND id < " + startLevelNumber, null, null, null, null);
        try {
            while (cur.moveToNext()) {
                LevelInfo li = new LevelInfo(cur.getInt(cur.getColumnIndex("id")), cur.getInt(cur.getColumnIndex("played")) == 1, cur.getInt(cur.getColumnIndex("finish")) == 1, cur.getInt(cur.getColumnIndex("diff_found")), cur.getInt(cur.getColumnIndex("diff_total")), cur.getInt(cur.getColumnIndex("RANK")));
                milestoneList.add(li);
            }
            cur.close();
        } catch (Throwable th) {
            try {
                if (cur != null) {
                    cur.close();
                }
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        database.close();
        return milestoneList;
    }

    /**
     * Copies the model's progress over its existing "levels" row. When anything is found, it also
     * marks the flagged regions' diff rows as found. Nothing here sets a difference back to not
     * found, so clearing is left to resetRows and resetAllLevels.
     */
    public void updateLevelData(GameModel model, Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        // This flag does two jobs: it is written as played, and it guards the differences update.
        // With nothing found, played is stored false and "diffs" is not touched.
        boolean result = model.countFound() > 0;
        values.put("diff_found", model.countFound());
        values.put("played", result);
        values.put("finish", model.isWon());
        values.put("cu_lives", model.getLives());
        values.put("c_us_hints", model.getHintsUsed());
        values.put("c_us_lives", model.getWrongTotal());
        values.put("re_lives_time", model.getTimerMs());
        values.put("re_hints_time", model.getHintWaitMs());
        values.put("time_elapsed", model.getElapsedSeconds());
        values.put("RANK", model.getBonus());
        String levelString = Integer.toString(model.getLevelNumber());
        ArrayList<PointCluster> regions = model.getRegions();

        ContentValues diffValues = null;
        String groupList = null;

        if (result) {
            diffValues = new ContentValues();
            diffValues.put("found", true);
            ArrayList<String> foundIds = new ArrayList<>();
            for (PointCluster region : regions) {
                if (region.isFlagged()) {
                    // These ids come from getId and are matched against diffs.id.
                    foundIds.add(Integer.toString(region.getId()));
                }
            }
            // For example, flagged regions 2 and 5 produce "2, 5", used as "id IN ( 2, 5)".
            groupList = TextUtils.join(", ", foundIds);
        }

        // The level row and its differences commit together.
        database.beginTransaction();
        database.update("levels", values, "id = " + levelString, null);
        if (result) {
            database.update("diffs", diffValues, "level = " + levelString + " AND id IN ( " + groupList + ")", null);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Does the same write as updateLevelData, but from a DailyPuzzle snapshot. The column mapping
     * must stay identical in both so either path reads back the same through loadOfflineData. The
     * id is used unshifted, so it must already be an offline level id.
     */
    public void updateLevelRecord(DailyPuzzle dp, Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        int foundCount = dp.getFoundCount();
        boolean result = foundCount > 0;
        values.put("diff_found", foundCount);
        values.put("played", result);
        values.put("finish", dp.isFinished());
        values.put("cu_lives", dp.getCuLives());
        values.put("c_us_hints", dp.getHints());
        values.put("c_us_lives", dp.getLives());
        values.put("re_lives_time", dp.getLivesTime());
        values.put("re_hints_time", dp.getHintsTime());
        values.put("time_elapsed", dp.getTimeElapsed());
        values.put("RANK", dp.getRank());
        String levelString = Integer.toString(dp.getId());
        ArrayList<FoundDiff> foundDifferences = dp.getDiffs();

        ContentValues diffValues = null;
        String groupList = null;

        if (result) {
            diffValues = new ContentValues();
            diffValues.put("found", true);
            ArrayList<String> foundIds = new ArrayList<>();
            for (FoundDiff diff : foundDifferences) {
                if (diff.getFound() == 1) {
                    foundIds.add(Integer.toString(diff.getId()));
                }
            }
            groupList = TextUtils.join(", ", foundIds);
        }
        database.beginTransaction();
        database.update("levels", values, "id = " + levelString, null);
        if (result) {
            // Only differences whose found value is exactly 1 are marked, and existing found rows
            // are left as they are.
            database.update("diffs", diffValues, "level = " + levelString + " AND id IN ( " + groupList + ")", null);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Restores default progress for one level row and marks every difference of that level not
     * found, in one transaction. diff_total and the static columns are left unchanged. The
     * defaults must match those in resetAllLevels.
     */
    public void resetRows(String levelTableName, String diffsTableName,
                          int levelNumber, Context context, boolean resetFoundDiffs) {

        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("diff_found", 0);
        values.put("played", false);
        values.put("finish", false);
        values.put("cu_lives", 3);
        values.put("re_lives_time", 7000.0f);
        values.put("re_hints_time", 0);
        values.put("time_elapsed", 0);
        values.put("c_us_hints", 0);
        values.put("c_us_lives", 0);
        values.put("RANK", 0);

        ContentValues diffValues = new ContentValues();
        diffValues.put("found", false);

        database.beginTransaction();
        database.update(levelTableName, values, "id = " + levelNumber, null);
        // Every difference row of the level is cleared, whether or not it was found.
        database.update(diffsTableName, diffValues, "level = " + levelNumber, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Upserts the day's row from a live model with CONFLICT_REPLACE, so saving a day that already
     * exists overwrites it rather than failing on a uniqueness conflict. Then each flagged region
     * gets its own found row in diffs_daily. Unflagged regions are never written, so diffs_daily
     * holds only found differences.
     */
    public void insertDailyLevel(GameModel model, Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        String levelString = Integer.toString(model.getLevelNumber());

        boolean result = model.countFound() > 0;

        values.put("diff_found", model.countFound());
        // Only the daily inserts write diff_total, because they may create the row. The offline
        // update paths leave the stored total as it is.
        values.put("diff_total", model.getRegionCount());
        values.put("played", result);
        values.put("finish", model.isWon());
        values.put("cu_lives", model.getLives());
        values.put("c_us_hints", model.getHintsUsed());
        values.put("c_us_lives", model.getWrongTotal());
        values.put("re_lives_time", model.getTimerMs());
        values.put("re_hints_time", model.getHintWaitMs());
        values.put("time_elapsed", model.getElapsedSeconds());
        values.put("RANK", model.getBonus());
        values.put("id", levelString);

        ArrayList<PointCluster> regions = model.getRegions();
        database.beginTransaction();
        database.insertWithOnConflict("levels_daily", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Difference rows are written only when something is found, matching the played flag
        // stored above.
        if (result) {
            ContentValues diffValues;
            for (PointCluster region : regions) {
                if (region.isFlagged()) {
                    diffValues = new ContentValues();
                    diffValues.put("found", true);
                    diffValues.put("id", Integer.toString(region.getId()));
                    diffValues.put("level", levelString);
                    database.insertWithOnConflict("diffs_daily", null, diffValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * DailyPuzzle counterpart of insertDailyLevel, taking its total from getTotalDiffs and its
     * found rows from the snapshot's difference list. saveRecord passes the id straight through,
     * so it must already be the raw day number.
     */
    public void insertDailyRecord(DailyPuzzle dp, Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();

        int foundCount = dp.getFoundCount();
        boolean result = foundCount > 0;

        values.put("diff_found", foundCount);
        values.put("diff_total", dp.getTotalDiffs());
        values.put("played", result);
        values.put("finish", dp.isFinished());
        values.put("cu_lives", dp.getCuLives());
        values.put("c_us_hints", dp.getHints());
        values.put("c_us_lives", dp.getLives());
        values.put("re_lives_time", dp.getLivesTime());
        values.put("re_hints_time", dp.getHintsTime());
        values.put("time_elapsed", dp.getTimeElapsed());
        values.put("RANK", dp.getRank());

        String levelString = Integer.toString(dp.getId());
        values.put("id", levelString);
        ArrayList<FoundDiff> foundDifferences = dp.getDiffs();

        database.beginTransaction();
        // Replacing the whole row means every progress column, including diff_total, comes from
        // this snapshot.
        database.insertWithOnConflict("levels_daily", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (result) {
            ContentValues diffValues;
            for (FoundDiff diff : foundDifferences) {
                // Differences not marked found are skipped and never written, so existing found
                // rows for the day stay in place.
                if (diff.getFound() != 1) {
                    continue;
                }
                diffValues = new ContentValues();
                diffValues.put("found", true);
                diffValues.put("id", Integer.toString(diff.getId()));
                diffValues.put("level", levelString);
                database.insertWithOnConflict("diffs_daily", null, diffValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

}
