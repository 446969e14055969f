/*
 * Hosts one level at a time. onCreate reads the launch extras, builds the controllers on the
 * inflated layout, requests an interstitial and asks LevelFlow to start the level. A single-thread
 * executor runs loads and saves in order while touches are handled on the main thread. Board taps
 * are mapped from container coordinates to image pixels and checked against the level's regions,
 * counting a find or a miss. A timer started by resumeGame drives the elapsed time, the lives
 * refill and the hint wait, but only while the status is PLAYING.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.welnora.finddifference2.viewCustom.DifferenceImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.AdState;
import app.ui.HintDrawer;
import game.ui.PointCluster;
import gamestate.GameStatus;
import gamestate.LoadAction;
import gesture.Mode;

/**
 * The game screen. It holds the level being played and the controllers of the board, the finish
 * screen, the pause panel, the lives, the hints and the star counter, routes the touches on the
 * board to GameBoardController, and starts levels through LevelFlow. GameSingleActivity (Offline
 * and Daily) and GameOnlineActivity (Online) read their level from the launching intent.
 */
public abstract class GameActivity extends BaseMusicActivity implements PausePanel.ContinueListener {

    /**
     * Told when the back-button interstitial is about to show.
     */
    public interface AdDisplayHelper {
        void onAdShowing(GameActivity activity);
    }

    // level
    GameModel currentLevel;
    /**
     * Set from the intent by readExtras and replaced by resetLevelNumber when no next level
     * exists.
     */
    int levelNumber;
    GameModel.GameMode gameMode;
    /**
     * Gates touches, hints, ticks and pausing: nearly every action checks for PLAYING first.
     */
    GameStatus status;
    /**
     * Set true in onDestroy and never reset; exposed through isGameDestroyed.
     */
    boolean destroyed = false;
    /**
     * The levels screen's scroll offset taken from the intent and sent back by returnToLevels.
     */
    int scrollPosition;

    // loads, saves and stats run here, one at a time
    ExecutorService executor;

    // controllers
    GameBoardController boardController;
    GameFinishController finishController;
    PausePanel pausePanel;
    LivesIndicator livesIndicator;
    HintController hintController;
    DifferenceStarAnimator starAnimator;
    /**
     * Null until the first resumeGame, and replaced on every call after that.
     */
    GameTimer gameTimer;

    // ads
    InterstitialAd interstitialAd;
    AdState adState;
    /**
     * Wall-clock time of the last DISPLAYED state; 0 until an ad has shown.
     */
    long lastAdTimeMs;
    /**
     * Kept across the ad step by finishWithAction; proceed does nothing while it is null.
     */
    LoadAction pendingAction;
    /**
     * Stops the clock and the music so no game time passes while the ad covers the screen. It
     * reaches fields through its parameter, so it acts on whichever activity is passed in.
     */
    private final AdDisplayHelper adDisplayHelper = activity -> {
        if (activity.gameTimer != null) {
            activity.gameTimer.stop();
        }
        activity.pauseMusic();
    };

    // touch
    Mode touchMode = Mode.NONE;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and tracked even while not playing.
     */
    boolean gestureActive = false;
    int quarterScreenSize;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    // views
    View gameView;
    ConstraintLayout gameLayout;
    ConstraintLayout differencesContainer;
    DifferenceImageView firstImage;
    DifferenceImageView secondImage;
    AppCompatImageView starView;
    AppCompatImageView livesImage;
    AppCompatButton zoomButton;
    AppCompatTextView zoomText;
    View loadingView;
    View hintButton;

    /**
     * Sets gameMode, levelNumber and scrollPosition from the launching intent.
     */
    protected abstract void readExtras(Intent intent);

    /**
     * The finish screen layout inflated into the game layout.
     */
    protected int getFinishLayout() {
        return R.layout.game_finish;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because gameMode, levelNumber and scrollPosition feed the ad request and
        // the level start below.
        readExtras(getIntent());
        VibrationHelper.loadVibrationSetting(this);
        // A single thread runs tasks in submission order, so a save never overlaps a load.
        executor = Executors.newSingleThreadExecutor();
        gestureDetector = new GestureDetector(this, new BoardGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new BoardScaleListener());

        // Binds the views that LivesIndicator and the finish controller are built on just below,
        // so it has to come before them.
        setUpLayout();
        finishController = new GameFinishController(this);
        pausePanel = new PausePanel(this);
        livesIndicator = new LivesIndicator(this, livesImage);
        starAnimator = new DifferenceStarAnimator();
        hintController = new HintController();

        InterstitialAdHelper.requestLoad(this, gameMode);
        // STARTING with no result is a fresh start, unlike the RELOADING used after a
        // configuration change.
        LevelFlow.startLevel(this, gameMode, LoadAction.STARTING, GameModel.GameResult.NONE);
    }

    /**
     * Inflates the game layout, binds its views and builds the board controller on them.
     */
    private void setUpLayout() {
        setContentView(R.layout.activity_game);
        ViewStub finishStub = findViewById(R.id.game_finish_stub);
        // The layout comes from getFinishLayout, so a subclass can swap the finish screen. It has
        // to be set before inflate.
        finishStub.setLayoutResource(getFinishLayout());
        finishStub.inflate();

        gameView = findViewById(R.id.activity_game);
        gameLayout = findViewById(R.id.game_layout);
        differencesContainer = findViewById(R.id.game_container_differences);
        firstImage = findViewById(R.id.game_diff_image_first);
        secondImage = findViewById(R.id.game_diff_image_second);
        starView = findViewById(R.id.game_image_differences_counter);
        livesImage = findViewById(R.id.game_image_lives);
        zoomButton = findViewById(R.id.game_button_zoom);
        zoomText = findViewById(R.id.game_text_zoom);
        loadingView = findViewById(R.id.game_loading);
        hintButton = findViewById(R.id.game_button_hint);

        // A new controller is made on every call, so after a configuration change it is bound to
        // the new views.
        boardController = new GameBoardController(this, firstImage, secondImage, differencesContainer);

        findViewById(R.id.game_button_pause).setOnClickListener(v -> pauseGame());
        hintButton.setOnClickListener(v -> onHintClicked());
        zoomButton.setOnClickListener(v -> onZoomClicked());
        // Every board touch goes through onBoardTouch, which feeds both gesture detectors.
        differencesContainer.setOnTouchListener((v, event) -> onBoardTouch(event));

        final View bar = findViewById(R.id.game_board_bar_include);
        // Posted because the bar has no height until it is laid out. barHeightPx is static, so
        // every board controller sees the same value.
        bar.post(() -> GameBoardController.barHeightPx = bar.getHeight());
    }

    // region context and views

    public Context getGameContext() {
        return this;
    }

    public AppCompatActivity getHostActivity() {
        return this;
    }

    public View getGameView() {
        return gameView;
    }

    public View getImmersiveBackground() {
        return differencesContainer;
    }

    public AppCompatTextView getZoomText() {
        return zoomText;
    }

    public AppCompatButton getZoomButton() {
        return zoomButton;
    }

    public AppCompatImageView getStarView() {
        return starView;
    }

    public void setQuarterScreenSize(int quarterScreenSize) {
        this.quarterScreenSize = quarterScreenSize;
    }

    // endregion

    // region level state and flow

    public void setGameStatus(GameStatus status) {
        this.status = status;
    }

    public GameStatus getStatus() {
        return status;
    }

    public GameModel getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Called from the executor while a level loads.
     */
    public void setCurrentLevel(GameModel level) {
        this.currentLevel = level;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    /**
     * No next level was found. Offline, every installed level is finished: back to the levels
     * screen, whose lv_rank_msg 3 offers more levels. Daily falls back to the first finished day,
     * or the first one. Runs on the executor; finishing at once stops the load.
     */
    public void resetLevelNumber() {
        if (gameMode == GameModel.GameMode.Offline) {
            startActivity(new Intent(this, LevelsActivity.class).putExtra("lv_mode", 0).putExtra("lv_rank_msg", 3));
            finish();
            return;
        }
        // A negative id becomes 0, so -1 gives day 0.
        int first = GamePrefs.getInstance(this).getFirstLevelId(this, gameMode);
        levelNumber = Math.max(first, 0);
    }

    public GameModel.GameMode getGameMode() {
        return gameMode;
    }

    /**
     * RETRY with no level held reads the level again from storage.
     */
    public void reloadCurrentLevel() {
        currentLevel = LevelFlow.restoreLevelData(this, levelNumber, gameMode);
    }

    /**
     * Before a level loads: no toast, clock stopped, no pre-mark left on the board.
     */
    public void prepareForLoading() {
        boardController.cancelInfoToast();
        if (gameTimer != null) {
            gameTimer.stop();
        }
        boardController.touchPointFinder.hide();
    }

    public void setLoadingVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public GameBoardController getBoardController() {
        return boardController;
    }

    public GameFinishController getFinishController() {
        return finishController;
    }

    public LivesIndicator getLivesIndicator() {
        return livesIndicator;
    }

    public HintController getHintController() {
        return hintController;
    }

    /**
     * Both images are on the board: the level can be played. A level that ended while its images
     * were loading (a configuration change on the finish screen) stays ended.
     */
    public void onImagesLoaded() {
        LevelFlow.startPlaying(this);
        if (finishController.finished) {
            setGameStatus(GameStatus.END);
            onGameEnded();
        }
    }

    /**
     * The star counter and the picture credits of the pause panel show the new level.
     */
    public void onLevelStarted() {
        starAnimator.resetAndShow(this, currentLevel, starView);
        pausePanel.setPhotographyByText(currentLevel.getTitle());
        pausePanel.setPhotographyLicenseText(currentLevel.getHintText());
    }

    /**
     * Starts the clock. The previous timer is released first, so a tick still pending from it
     * cannot start a second chain.
     */
    public void resumeGame() {
        if (gameTimer != null) {
            gameTimer.release();
        }
        // The timer calls onTick with the elapsed milliseconds, and a tick does nothing unless the
        // status is PLAYING.
        gameTimer = new GameTimer(this::onTick);
    }

    public void updateControls() {
        boardController.updateZoomButton();
        // Enabled only while playing with a hint available, and dimmed to half opacity otherwise.
        boolean hintEnabled = status == GameStatus.PLAYING && hintController.isHintAvailable();
        hintButton.setEnabled(hintEnabled);
        hintButton.setAlpha(hintEnabled ? 1f : 0.5f);
    }

    /**
     * Stops the clock so no more time, lives refill or hint wait builds up, and hides any pending
     * mark.
     */
    public void onGameEnded() {
        if (gameTimer != null) {
            gameTimer.stop();
        }
        boardController.touchPointFinder.hide();
    }

    public boolean isGameDestroyed() {
        return destroyed;
    }

    /**
     * One clock tick while playing: the level time, the lives refill and the hint wait.
     */
    private void onTick(float elapsedMillis) {
        if (status != GameStatus.PLAYING || currentLevel == null) {
            return;
        }
        // Each tick's milliseconds go to the level time, then the lives refill, then the hint
        // wait.
        currentLevel.addElapsedMs(elapsedMillis);
        livesIndicator.tick(elapsedMillis);
        // Only a true result refreshes the hint button, which spares a redraw on every tick.
        if (hintController.tick(elapsedMillis)) {
            updateControls();
        }
    }

    // endregion

    // region touch

    public void setTouchMode(Mode touchMode) {
        this.touchMode = touchMode;
    }

    public boolean isGestureActive() {
        return gestureActive;
    }

    private boolean onBoardTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // The gesture state is tracked before the status check, so isGestureActive stays correct
        // even while paused or loading.
        if (action == MotionEvent.ACTION_DOWN) {
            gestureActive = true;
            touchMode = Mode.NONE;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
        }
        // Touches are consumed but not passed on unless playing, so no zoom, pan or tap starts on
        // a paused or ended board.
        if (status != GameStatus.PLAYING) {
            return true;
        }
        // The scale detector sees each event first, so isInProgress is current when the scroll and
        // fling handlers check it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * x and y are in the differences container. With the two-tap setting on, the first tap only
     * marks the point and a second tap close to it confirms the mark.
     */
    void onBoardTap(int x, int y) {
        // Taps are ignored while an animated zoom or a fling is still moving the board.
        if (status != GameStatus.PLAYING || touchMode == Mode.ANIMATE_ZOOM || touchMode == Mode.FLING) {
            return;
        }
        // A tap that lands on neither image view does nothing.
        DifferenceImageView image = boardController.findDifferenceView(x, y, differencesContainer);
        if (image == null) {
            return;
        }
        if (boardController.touchPointFinder.isEnabled(this)) {
            // A null result ends the tap here. Otherwise the returned point, not the raw tap, is
            // the one checked.
            Point confirmed = boardController.findDifferenceAt(this, differencesContainer, x, y);
            if (confirmed == null) {
                return;
            }
            x = confirmed.x;
            y = confirmed.y;
        } else {
            // In one-tap mode the mark appears at the tap straight away.
            boardController.showMark(this, differencesContainer, x, y);
        }

        // The tap relative to the image's on-screen origin, then in image pixels.
        int[] boardOnScreen = new int[2];
        differencesContainer.getLocationOnScreen(boardOnScreen);
        int[] imageOnScreen = new int[2];
        image.getLocationOnScreen(imageOnScreen);
        // Adding the container's screen origin and subtracting the image's gives image-relative
        // coordinates. A container at (0,200), a tap at (50,30) and an image at (0,180) give
        // (50,50).
        Point onImage = new Point(boardOnScreen[0] + x - imageOnScreen[0], boardOnScreen[1] + y - imageOnScreen[1]);
        // The result is in the same pixel space as the level's regions, which findRegionAt
        // searches.
        Point imagePx = boardController.mapPointToBoard(image, (View) image.getParent(), onImage);

        PointCluster region = currentLevel.findRegionAt(imagePx.x, imagePx.y);
        // No region means a miss. A region already flagged is skipped, so tapping a found
        // difference again counts as neither a find nor a miss.
        if (region == null) {
            onMiss(x, y);
        } else if (!region.isFlagged()) {
            // The star flies from the tap's screen position.
            onFound(region, boardOnScreen[0] + x, boardOnScreen[1] + y);
        }
    }

    private void onFound(PointCluster region, int screenX, int screenY) {
        // Flagged first, so a later tap on the same region is ignored.
        region.setFlagged(true);
        boardController.showFoundSticker(this, region);
        boardController.markFoundDifference(this, region);
        starAnimator.flyStarToTarget(screenX, screenY, this, gameLayout, starView);
        // Only a win ends the level here; otherwise play goes on.
        if (currentLevel.checkWin()) {
            LevelFlow.endGame(this, GameModel.GameResult.WON, false, levelNumber);
        }
    }

    private void onMiss(int x, int y) {
        // A miss is recorded and also costs a life. The lives image is refreshed before checkLoss,
        // so the last life is shown as lost.
        currentLevel.recordWrong();
        currentLevel.decrementLives();
        livesIndicator.refreshLivesImage();
        HintDrawer.drawMissSticker(this, differencesContainer, x, y);
        AudioController.getInstance().playMissSound(this);
        if (currentLevel.checkLoss()) {
            // A loss ends the level through the same LevelFlow call as a win, with LOOSED.
            LevelFlow.endGame(this, GameModel.GameResult.LOOSED, false, levelNumber);
        }
    }

    private void onHintClicked() {
        // Ignored unless playing; the button's enabled state is managed separately in
        // updateControls.
        if (status == GameStatus.PLAYING) {
            boardController.showHint(this, hintController, differencesContainer);
        }
    }

    /**
     * Zooms in when the board is at 100% and back out otherwise, like a double tap.
     */
    private void onZoomClicked() {
        if (status == GameStatus.PLAYING) {
            boardController.onDoubleTap(this);
        }
    }

    /**
     * Turns detector callbacks into board actions: confirmed single taps, double-tap zoom, panning
     * and flinging.
     */
    private class BoardGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report the tap, scroll and fling
            // that follow.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after a double tap is ruled out, so a double tap never also counts as a
            // single tap.
            onBoardTap((int) e.getX(), (int) e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boardController.onDoubleTap(GameActivity.this);
            return true;
        }

        /**
         * The distances are previous minus current, and the board pans by current minus previous.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Skipped while pinching, so the fingers' movement zooms instead of panning.
            if (scaleDetector.isInProgress()) {
                return false;
            }
            boardController.onDrag(GameActivity.this, -distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling at the end of a pinch is ignored for the same reason.
            if (scaleDetector.isInProgress()) {
                return false;
            }
            boardController.startFling(GameActivity.this, velocityX, velocityY);
            return true;
        }
    }

    /**
     * Drives pinch zoom. The board's scale is multiplied by each step's factor, and the controller
     * is told when the pinch ends.
     */
    private class BoardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The focus is given to the board controller in screen coordinates and to the zoom hint in
         * container coordinates.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setTouchMode(Mode.ZOOM);
            int[] boardOnScreen = new int[2];
            differencesContainer.getLocationOnScreen(boardOnScreen);
            // Container focus plus the container's screen origin gives screen coordinates: focus
            // (100,80) with the container at (0,200) gives (100,280).
            boardController.onTouchAt(boardOnScreen[0] + detector.getFocusX(), boardOnScreen[1] + detector.getFocusY());
            boardController.updateOverlay(GameActivity.this, (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factors compound: steps of 1.1 and 1.2 from a scale of 1 give 1.32.
            boardController.setScale(boardController.getScale() * detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            boardController.zoomBackIfOutOfRange(GameActivity.this);
        }
    }

    // endregion

    // region finish screen and leaving

    /**
     * Next or Replay from the finish screen: the interstitial may show first, then proceed runs
     * the action.
     */
    public void finishWithAction(LoadAction action) {
        // Stored before the ad step so proceed can still find it afterwards.
        pendingAction = action;
        InterstitialAdHelper.showInterstitial(this, gameMode);
    }

    public void proceed() {
        if (pendingAction != null) {
            LevelFlow.restartLevel(this, pendingAction);
        }
    }

    /**
     * Back to the levels screen of this mode at the scroll position it was left at. That screen
     * finished itself before starting the game.
     */
    public void returnToLevels() {
        Intent intent = new Intent(this, LevelsActivity.class);
        intent.putExtra("lv_scroll", scrollPosition);
        intent.putExtra("lv_mode", gameMode.getCode());
        startActivity(intent);
        // finish takes the game screen off the back stack.
        finish();
    }

    public void finishBackAd() {
        // Ends the back-button path the same way as leaving from the finish screen.
        returnToLevels();
    }

    /**
     * Leaves for the levels screen. A level in play is saved first; the back interstitial may
     * show before finishBackAd.
     */
    @Override
    public void onBackPressed() {
        // Saves only while playing or paused with a level held, so an ended or loading level is
        // not saved here.
        if ((status == GameStatus.PLAYING || status == GameStatus.PAUSED) && currentLevel != null) {
            LevelFlow.updateLevelProgress(this, currentLevel);
            LevelFlow.saveLevel(this, currentLevel);
        }
        // super is not called, so leaving is left to the interstitial step and finishBackAd.
        InterstitialAdHelper.showInterstitialBack(this, gameMode);
    }

    // endregion

    // region ads

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public AdState getAdState() {
        return adState;
    }

    public void setAdState(AdState adState) {
        this.adState = adState;
        // Only DISPLAYED updates lastAdTimeMs; every other state keeps the previous time.
        if (adState == AdState.DISPLAYED) {
            lastAdTimeMs = System.currentTimeMillis();
        }
    }

    public long getLastAdTimeMs() {
        return lastAdTimeMs;
    }

    public AdDisplayHelper getAdDisplayHelper() {
        return adDisplayHelper;
    }

    // endregion

    // region pause

    /**
     * Stops the clock, saves the level and shows the pause panel. Only a level in play pauses.
     */
    private void pauseGame() {
        if (status != GameStatus.PLAYING) {
            return;
        }
        if (gameTimer != null) {
            // The clock is stopped before saving so the saved time does not keep growing.
            gameTimer.stop();
        }
        // Progress is updated before the save so the saved level carries it.
        LevelFlow.updateLevelProgress(this, currentLevel);
        LevelFlow.saveLevel(this, currentLevel);
        // PAUSED blocks taps, ticks and a second pause until onContinue.
        setGameStatus(GameStatus.PAUSED);
        pausePanel.show(this, this);
    }

    @Override
    public void onContinue() {
        pausePanel.hide();
        setGameStatus(GameStatus.PLAYING);
        // resumeGame builds a new timer and releases the stopped one.
        resumeGame();
    }

    public void showHelp() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    @Override
    protected void onPause() {
        // Leaving the app pauses and saves like the pause button does, but only when a level is in
        // play.
        pauseGame();
        super.onPause();
    }

    // endregion

    /**
     * The layout is inflated again for the new orientation and the current level laid out on it;
     * a level that had ended shows its finish screen again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old board controller is cleaned up before setUpLayout replaces it with one bound to
        // the new views.
        boardController.cleanUp();
        setUpLayout();
        // The finish, pause and lives objects are kept and pointed at the new views, so their
        // state survives. The pause panel starts hidden.
        finishController.attach(this);
        pausePanel.reattach(this, this);
        pausePanel.hide();
        livesIndicator.setLifeImage(livesImage);
        // The executor runs one task at a time, so a level still loading is held by the time the
        // reload runs.
        GameModel.GameResult result = currentLevel == null ? GameModel.GameResult.NONE : currentLevel.getResult();
        LevelFlow.startLevel(this, gameMode, LoadAction.RELOADING, result);
    }

    @Override
    protected void onDestroy() {
        // Set first, so anything that reads isGameDestroyed during the cleanup sees the screen as
        // gone.
        destroyed = true;
        boardController.releaseImages(this);
        boardController.cleanUp();
        finishController.cleanUp(getApplicationContext());
        pausePanel.cleanUp();
        livesIndicator.cleanUp(this);
        starAnimator.cleanUp(this, starView);
        if (gameTimer != null) {
            gameTimer.release();
        }
        if (interstitialAd != null) {
            // Clearing the callback stops the ad from calling back into this activity.
            interstitialAd.setFullScreenContentCallback(null);
        }
        // Queued saves still run; nothing new is accepted.
        executor.shutdown();
        super.onDestroy();
    }
}
