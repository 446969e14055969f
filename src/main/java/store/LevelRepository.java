/*
 * Storage contract for levels, keyed by level number and, where it matters, by game mode. The
 * loading calls declare LevelException, while the saving and reset calls declare no checked
 * exception.
 */
package store;

import android.content.Context;

import com.welnora.finddifference2.GameModel;
import com.welnora.finddifference2.data.DailyPuzzle;
import com.welnora.finddifference2.data.LevelDetails;
import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.data.LevelStatistics;

import exceptions.LevelException;

import java.util.ArrayList;

/**
 * Level storage: the levels, their progress, summaries and statistics.
 */
public interface LevelRepository {
    LevelDetails getLevelDetails(int levelNumber, Context context) throws LevelException;

    LevelInfo getSummary(int levelNumber, Context context, GameModel.GameMode gameMode) throws LevelException;

    void saveLevel(GameModel model, Context context);

    GameModel loadLevelData(int levelNumber, Context context, GameModel.GameMode gameMode) throws LevelException;

    /**
     * Lists come back as raw ArrayLists, so callers cast the elements to the type they expect.
     */
    ArrayList getAllLevels(Context context);

    void resetLevel(int levelNumber, Context context, boolean resetFoundDiffs, GameModel.GameMode gameMode);

    /**
     * Summaries of the ids from endLevelNumber (inclusive) up to startLevelNumber (exclusive).
     */
    ArrayList getSummaries(int startLevelNumber, int endLevelNumber, Context context, GameModel.GameMode gameMode);

    void saveRecord(DailyPuzzle dailyPuzzle, Context context);

    int getFirstLevelId(Context context, GameModel.GameMode gameMode);

    void resetAllLevels(Context context);

    int getNextLevelId(Context context, int currentId, GameModel.GameMode gameMode);

    LevelStatistics getStatistics(Context context);

    /**
     * Stores a list of DailyPuzzle records in one call, alongside saveRecord's single record.
     */
    void saveStatsBatch(ArrayList<DailyPuzzle> levelsStatsList, Context context);
}
