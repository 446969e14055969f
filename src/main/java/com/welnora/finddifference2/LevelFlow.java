/*
 * Drives a level from loading to its end screen. startLevel runs on the caller's thread: it marks
 * the game LOADING, resets state for NEXT or RETRY, hides the difference container and queues
 * runPlayLevel on the game's executor. That task picks the level number, restores the level and
 * its saved timers from GamePrefs and starts the image load. For STARTING or RELOADING it posts
 * endGameIfDone to the UI thread. endGame routes to the online or offline finish, which store
 * progress, record statistics on the executor, play a sound and show the finish screen.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import com.welnora.finddifference2.data.DailyPuzzle;
import gamestate.GameStatus;
import gamestate.LoadAction;
import exceptions.LevelException;
import exceptions.SaveException;
import analytics.Analytics;

/**
 * Level lifecycle: start, flow status, restore, save, end.
 */
public abstract class LevelFlow {
    /**
     * Restores the level data and applies its saved lives timer and board progress; null if it could not be restored.
     */
    public static GameModel loadLevelWithState(GameActivity game, GameModel.GameMode gameMode, int levelNumber, LivesIndicator livesIndicator, HintController hintController) {
        // Load errors are handled inside restoreLevelData, which then returns null. The lives
        // timer and hint wait are applied only when a level came back, so the caller must check
        // for null.
        GameModel level = restoreLevelData(game, levelNumber, gameMode);

        if (level != null) {
            livesIndicator.setTimeRemaining(level.getTimerMs());
            hintController.restoreProgress(level.getHintWaitMs());
        }
        return level;
    }

    /**
     * Runs on the UI thread after a STARTING or RELOADING load. Only a WON or LOOSED result ends
     * the game at once, and NONE lets the level play. levelLoaded is passed as true, so the finish
     * methods skip the progress, statistics, save and sound steps and only show the finish screen.
     */
    private static void endGameIfDone(WeakReference gameRef, GameModel.GameResult result) {
        GameActivity game = (GameActivity) gameRef.get();
        if (game == null || game.isFinishing() || game.isGameDestroyed() || result != GameModel.GameResult.WON && result != GameModel.GameResult.LOOSED) {
            return;
        }

        endGame(game, result, true, game.getLevelNumber());
    }

    /**
     * Runs on the executor thread queued by startLevel. The game argument is only used to read the
     * current level for RETRY and RELOADING; every other access goes through gameRef and stops
     * once the activity is gone, finishing or destroyed.
     */
    private static void runPlayLevel(WeakReference gameRef, LoadAction loadAction, GameModel.GameMode gameMode, GameActivity game, GameModel.GameResult result) {
        int levelNumber;
        GameActivity gameActivity = (GameActivity) gameRef.get();
        if (gameActivity == null) {
            return;
        }

        Context context = gameActivity.getGameContext();
        if (gameActivity.isFinishing() || gameActivity.isGameDestroyed()) {
            return;
        }
        // Online levels keep their number; other modes advance through GamePrefs.getNextLevelId.
        if (loadAction == LoadAction.NEXT && GameModel.GameMode.Online != gameMode) {
            try {
                levelNumber = gameActivity.getLevelNumber();
                gameActivity.setLevelNumber(GamePrefs.getInstance(context).getNextLevelId(context, levelNumber, gameMode));
            } catch (SQLiteDatabaseLockedException | NullPointerException | IllegalStateException | LevelException e) {
                Analytics.logException(e);
                // When getNextLevelId fails, setLevelNumber is never reached, so the checks below
                // run on the unchanged number.
                ErrorDialogs.showRestoringLevelError(((GameActivity) gameRef.get()).getHostActivity());
            }
            // A negative level number from getNextLevelId is reset instead of being used.
            if (gameActivity.getLevelNumber() < 0) {
                gameActivity.resetLevelNumber();
                // Offline, resetLevelNumber has left for the levels screen: no level toast.
                if (gameActivity.isFinishing()) {
                    return;
                }
            }
            // Daily levels get a label from DailyController. Other modes show the stored number
            // plus one, so level 0 is shown as "1".
            String levelNumberText = gameMode == GameModel.GameMode.Daily ? DailyController.getLevelLabel(gameActivity.getGameContext(), gameActivity.getLevelNumber()) : Integer.toString(gameActivity.getLevelNumber() + 1);
            GameBoardController boardController = gameActivity.getBoardController();
            if (boardController != null) {
                boardController.showLevelToast(gameActivity, levelNumberText);
            }
        }
        if (gameActivity.isFinishing() || gameActivity.isGameDestroyed()) {
            return;
        }
        GameModel level = null;
        // NEXT and STARTING read the level from storage. RETRY and RELOADING reuse the level the
        // game already holds, which startLevel has reset for RETRY.
        if (loadAction == LoadAction.NEXT || loadAction == LoadAction.STARTING) {
            try {
                level = loadLevelWithState(gameActivity, gameMode, gameActivity.getLevelNumber(), gameActivity.getLivesIndicator(), gameActivity.getHintController());
                gameActivity.setCurrentLevel(level);
            } catch (SQLiteDatabaseLockedException e) {
                Analytics.logException(e);
                ErrorDialogs.showRestoringLevelError(gameActivity.getHostActivity());
                e.printStackTrace();
                Log.e("game", "playLevel: error ld");
                return;
            }
        } else {
            level = game.getCurrentLevel();
        }
        if (gameActivity.isFinishing() || gameActivity.isGameDestroyed() || level == null) {
            return;
        }
        // Offline levels load at a fixed 1080 by 870 size; other modes use the size stored in the
        // level.
        int width = gameMode == GameModel.GameMode.Offline ? 1080 : level.getImageWidth();
        int height = gameMode == GameModel.GameMode.Offline ? 870 : level.getImageHeight();
        gameActivity.getBoardController().loadLevelImages(gameActivity, gameMode, gameActivity.getLevelNumber(), width, height);
        // Only a fresh start or a reload can end the game right away; with NEXT or RETRY the
        // result argument is ignored.
        if ((loadAction == LoadAction.STARTING || loadAction == LoadAction.RELOADING) && (!gameActivity.isFinishing() && !gameActivity.isGameDestroyed())) {
            gameActivity.getHostActivity().runOnUiThread(() -> endGameIfDone(gameRef, result));
        }
    }

    /**
     * Runs on a worker thread. Disk and lock errors become a generic toast, and other exceptions
     * are not caught here.
     */
    private static void writeLevelRecord(Context context, DailyPuzzle dailyPuzzle) {
        try {
            GamePrefs.getInstance(context).saveDaily(dailyPuzzle, context);
        } catch (SQLiteDiskIOException | SQLiteDatabaseLockedException e) {
            ErrorDialogs.showGenericError(context);
        }
    }

    /**
     * A loss adds only a played game; a win adds both a played and a won game.
     */
    private static void recordUserGames(WeakReference gameRef, boolean lostGame) {
        GameActivity game = (GameActivity) gameRef.get();
        if (game == null || game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        if (lostGame) {
            UserRepository.incrementGamesPlayed(game.getGameContext());
            return;
        }
        UserRepository.incrementGamesPlayed(game.getGameContext());
        UserRepository.incrementGamesWon(game.getGameContext());
    }

    /**
     * A loss increments the lost count. A win updates the average time only when the rounded time
     * is above zero, so a 0.4-second win, rounded to 0, is left out. Every call also logs the
     * level end and increments games played.
     */
    private static void recordLevelResult(WeakReference gameRef, boolean lostGame, int levelTimeInSeconds, int levelNumber, int hintsUsed, int miss, GameModel.GameMode gameMode) {
        GameActivity game = (GameActivity) gameRef.get();
        if (game == null || game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        Analytics.logLevelEnd(game.getGameContext(), game.getCurrentLevel());
        if (lostGame) {
            GamePrefs.getInstance(game.getGameContext()).incrementGamesLost(game.getGameContext());
        } else if (levelTimeInSeconds > 0) {
            AverageTimeCalculator.update(game.getGameContext(), levelNumber, levelTimeInSeconds, hintsUsed, miss, gameMode);
        }
        GamePrefs.getInstance(game.getGameContext()).incrementGamesPlayed(game.getGameContext());
    }

    /**
     * Sets the analytics user property to the stored level number, without the +1 used in the
     * level toast, before loading. On a locked database, IllegalStateException,
     * NullPointerException or LevelException it logs, posts the restoring-level error and returns
     * null.
     */
    public static GameModel restoreLevelData(GameActivity game, int levelNumber, GameModel.GameMode gameMode) {
        GameModel levelModel = null;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(game.getGameContext());
        String levelNumberText = Integer.toString(levelNumber);
        firebaseAnalytics.setUserProperty("level_number", levelNumberText);
        try {
            levelModel = GamePrefs.getInstance(game.getGameContext()).loadGame(levelNumber, game.getGameContext(), gameMode);
        } catch (SQLiteDatabaseLockedException | IllegalStateException | NullPointerException | LevelException e) {
            e.printStackTrace();
            Log.e("restoreLevelData ", "illegalState exception");
            Analytics.logException(e);
            ErrorDialogs.showRestoringLevelError(game.getHostActivity());
        }
        return levelModel;
    }

    /**
     * Changes view visibility, so it belongs on the UI thread; the loading itself continues on the
     * game's executor.
     */
    public static void startLevel(GameActivity game, GameModel.GameMode gameMode, LoadAction loadAction, GameModel.GameResult result) {
        if (game == null || game.isFinishing() || game.isGameDestroyed()) return;
        game.setGameStatus(GameStatus.LOADING);
        WeakReference gameRef = new WeakReference<>(game);
        game.prepareForLoading();
        if (loadAction == LoadAction.NEXT) {
            game.setCurrentLevel(null);
            game.getBoardController().resetState();
        }
        // RETRY needs a current level to reset, so one is reloaded first when none is held.
        if (loadAction == LoadAction.RETRY) {
            if (game.getCurrentLevel() == null) {
                game.reloadCurrentLevel();
            }
            game.getCurrentLevel().resetGame();
            game.getBoardController().resetState();
        }
        // NEXT and RETRY hide the finish screen; STARTING and RELOADING leave it as it is.
        if (loadAction == LoadAction.NEXT || loadAction == LoadAction.RETRY) {
            game.getFinishController().hideFinish();
        }
        game.setLoadingVisible(true);
        // The container is looked up in the game view when there is one, otherwise in the host
        // activity, and stays invisible while the level loads.
        View gameContainer = game.getGameView() != null ? game.getGameView().findViewById(R.id.game_container_differences) : game.getHostActivity().findViewById(R.id.game_container_differences);
        gameContainer.setVisibility(View.INVISIBLE);
        Runnable playLevel = () -> runPlayLevel(gameRef, loadAction, gameMode, game, result);

        // A last check before queuing; runPlayLevel checks again on the worker thread.
        if (!game.isFinishing() && !game.isGameDestroyed()) {
            game.getExecutor().execute(playLevel);
        }
    }

    public static void restartLevel(GameActivity game, LoadAction loadAction) {
        startLevel(game, game.getGameMode(), loadAction, GameModel.GameResult.NONE);
    }

    /**
     * Saves synchronously through GamePrefs.saveGame. Online levels are never stored. Any
     * exception is caught and reported as a new SaveException, so the caller sees no failure.
     */
    static void saveLevel(Context context, GameModel level) {
        if (level.getMode() == GameModel.GameMode.Online) {
            return;
        }
        try {
            GamePrefs.getInstance(context).saveGame(level, context);
        } catch (Exception e) {
            Log.e("saveLevel", "Could not save level");
            Analytics.logException(new SaveException());
        }
    }

    /**
     * The DailyPuzzle is built on the calling thread before the write is queued. The write runs on
     * the executor, or on a new thread when executorService is null.
     */
    static void saveLevelAsync(ExecutorService executorService, Context context, GameModel level) {
        if (level.getMode() == GameModel.GameMode.Online) {
            return;
        }

        DailyPuzzle dailyPuzzle = new DailyPuzzle(level);
        Runnable saveLevelTask = () -> writeLevelRecord(context, dailyPuzzle);

        if (executorService != null) {
            executorService.execute(saveLevelTask);
        } else {
            new Thread(saveLevelTask).start();
        }
    }

    /**
     * Any result other than WON is stored on the level as LOOSED, so NONE also counts as a loss
     * here. levelLoaded becomes the finish methods' autoPlayGame flag.
     */
    static void endGame(GameActivity game, GameModel.GameResult result, boolean levelLoaded, int levelNumber) {
        game.setGameStatus(GameStatus.END);
        game.onGameEnded();
        GameModel level = game.getCurrentLevel();
        level.setResult(result == GameModel.GameResult.WON ? GameModel.GameResult.WON : GameModel.GameResult.LOOSED);
        if (GameModel.GameMode.Online == level.getMode()) {
            finishOnlineGame(game, GameModel.GameMode.Online, result, levelLoaded, levelNumber);
        } else {
            finishOfflineGame(game, level.getMode(), result, levelLoaded, levelNumber);
        }
    }

    public static void finishOnlineGame(GameActivity game, final GameModel.GameMode gameMode, final GameModel.GameResult result, boolean autoPlayGame, int levelNumber) {

        final boolean lostGame = result == GameModel.GameResult.LOOSED;

        final GameModel level = game.getCurrentLevel();
        // The progress phase is set to end before the destroyed or finishing check, so it changes
        // even when nothing else runs.
        level.getProgress().setState(GameModel.ProgressInfo.Phase.end);

        if (game.isGameDestroyed() || game.isFinishing()) {
            return;
        }

        // With autoPlayGame true, only the finish screen is shown; progress, user totals, the ad
        // load and the sound are skipped.
        if (!autoPlayGame) {
            updateLevelProgress(game, level);

            final WeakReference gameRef = new WeakReference<>(game);

            final Reference contextRef = new WeakReference<>(game.getGameContext());
            game.getExecutor().execute(() -> recordUserGames(gameRef, lostGame));
            InterstitialAdHelper.loadIfFailed(game, game.getGameMode());

            if (result == GameModel.GameResult.WON) {
                AudioController.getInstance().playWinSound((Context) contextRef.get());
            } else {
                AudioController.getInstance().playLoseSound((Context) contextRef.get());
            }
        }

        game.getFinishController().showFinish(result, gameMode, autoPlayGame, levelNumber);
    }

    /**
     * Unlike the online path, this one also saves the level. After a loss it resets the round, the
     * lives timer and the hint controller.
     */
    public static void finishOfflineGame(GameActivity game, final GameModel.GameMode gameMode, final GameModel.GameResult result, boolean autoPlayGame, int levelNumber) {

        final boolean lostGame = result == GameModel.GameResult.LOOSED;

        final GameModel level = game.getCurrentLevel();

        if (game.isGameDestroyed() || game.isFinishing()) {
            return;
        }

        if (!autoPlayGame) {

            updateLevelProgress(game, level);

            // saveLevelAsync builds its DailyPuzzle here, before the loss branch below calls
            // resetRound.
            saveLevelAsync(game.getExecutor(), game.getGameContext(), level);

            // These values are read now, on the calling thread, for the background task. The
            // level time is in whole seconds.
            final int levelTime = Math.round(level.getElapsedSeconds());
            final int hintsUsed = level.getHintsUsed();
            final int wrongTaps = level.getWrongTotal();

            final WeakReference gameRef = new WeakReference<>(game);

            final Reference contextRef = new WeakReference<>(game.getGameContext());

            // recordLevelResult runs on the executor and skips every write if the activity is gone
            // by then.
            game.getExecutor().execute(() -> recordLevelResult(gameRef, lostGame, levelTime, levelNumber, hintsUsed, wrongTaps, gameMode));
            InterstitialAdHelper.loadIfFailed(game, game.getGameMode());

            if (result == GameModel.GameResult.WON) {
                AudioController.getInstance().playWinSound((Context) contextRef.get());
            } else {
                AudioController.getInstance().playLoseSound((Context) contextRef.get());
            }

            // Any result other than WON clears the round state, after the save and the statistics
            // values were taken.
            if (result != GameModel.GameResult.WON) {
                level.resetRound();
                game.getLivesIndicator().resetTimeRemaining();
                game.getHintController().reset();
            }
        }

        game.getFinishController().showFinish(result, gameMode, autoPlayGame, levelNumber);
    }

    /**
     * The star, lives image, hints, stickers and board are set up before the loading view is
     * hidden, and resumeGame comes after that.
     */
    public static void startPlaying(GameActivity game) {
        if (game.isFinishing() || game.isGameDestroyed()) {
            return;
        }

        game.setGameStatus(GameStatus.PLAYING);

        GameModel level = game.getCurrentLevel();
        DifferenceStarAnimator.setStarImage(game, level, game.getStarView());
        game.getLivesIndicator().refreshLivesImage();
        game.getHintController().start();
        game.getBoardController().addFoundStickers(game.getHostActivity(), level);
        game.getBoardController().showBoard();
        game.onLevelStarted();
        game.setLoadingVisible(false);
        game.resumeGame();
        game.updateControls();
    }

    public static void updateLevelProgress(GameActivity game, GameModel level) {
        // When no level is held, it is read again from storage for this game's level number and
        // mode.
        if (level == null) {
            level = restoreLevelData(game, game.getLevelNumber(), game.getGameMode());
        }
        // The hint wait and lives timer are copied only from controllers that exist; these are the
        // values loadLevelWithState applies on the next load.
        if (game.getHintController() != null) {
            level.setHintWaitMs(game.getHintController().getProgress());
        }
        if (game.getLivesIndicator() != null) {
            level.setTimerMs(game.getLivesIndicator().getTimeRemaining());
        }
        // The medal is computed from wrong taps, hints used and elapsed seconds.
        level.setBonus(MedalUtils.medalForScore(level.getWrongTotal(), level.getHintsUsed(), level.getElapsedSeconds()));
    }
}
