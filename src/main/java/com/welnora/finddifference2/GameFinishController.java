/*
 * Builds and runs the end-of-level overlay inside the game view. showFinish hides the board bar
 * and fills the shared container as a win, loss or online result screen, either at once or after a
 * short main-thread delay. Each screen sets which views show, loads the result image through
 * Glide, may fade it in, rebinds the click handlers and, for win and loss, rebuilds the portrait
 * or landscape button layout with a ConstraintSet. Click handlers run the rating prompt and then
 * finish the activity with NEXT or RETRY, or return to the level list online. The activity is
 * reached only through soft and weak references; cleanUp clears them with the image, animator and
 * life timer, which turns pending delayed calls into no-ops.
 */
package com.welnora.finddifference2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.welnora.finddifference2.GameModel.GameMode;
import com.welnora.finddifference2.GameModel.GameResult;
import com.welnora.finddifference2.viewCustom.AppCompatImageButtonCustom;

import analytics.Analytics;
import gamestate.LoadAction;
import app.ui.AppUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * The win, loss and online screens share one container and one finishImage, so each screen resets
 * the visibility of the views it uses.
 */
public class GameFinishController {

	/**
	 * Set by showFinish and cleared by hideFinish; it is not read here.
	 */
	public boolean finished = false;
	/**
	 * Most lookups go through this soft reference; cleanUp nulls it, and every method that checks
	 * it for null then returns early.
	 */
	public SoftReference activityRef;
	/**
	 * Written by startFadeAnimation and read on each frame by onFadeUpdate.
	 */
	public SoftReference finishImageRef;
	/**
	 * Points to the same activity as activityRef; only hideFinish and showFinish use it, to toggle
	 * the board bar.
	 */
	public WeakReference activityWeakRef;
	/**
	 * Lets the delayed show calls find this instance; cleanUp nulls it, which stops them.
	 */
	public WeakReference selfRef;
	public ConstraintLayout container;
	/**
	 * Replaced on each startFadeAnimation call; cleanUp stops only the last one.
	 */
	public ValueAnimator fadeAnimator;
	AppCompatImageView finishImage;
	/**
	 * Created only by the online screen.
	 */
	LifeTimer lifeTimer;

	public GameFinishController(GameActivity activity) {

		activityRef = new SoftReference(activity);
		activityWeakRef = new WeakReference(activity);
		selfRef = new WeakReference(this);
		// The container must exist in the game view, because the next line dereferences it right
		// away.
		this.container = activity.getGameView().findViewById(R.id.game_finish_container);

		// Default back handler; attach replaces it with onExitClicked.
		this.container.findViewById(R.id.game_finish_button_back).setOnClickListener(view -> onBackClicked(view));

	}

	/**
	 * Next handler for the win screen, bound to both the next button and the finish image.
	 */
	private void onNextWithAd(View view) {
		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		final Context context = activity.getGameContext();

		// The games-played count and the host activity go to the rating flow, whose two callbacks
		// both continue to the next level.
		int gamesPlayed = GamePrefs.getInstance(context).getGamesPlayed(context);

		// Both outcomes of the rating prompt finish with LoadAction.NEXT.
		LevelsDialogs.promptRatingFlow(
			gamesPlayed,
			activity.getHostActivity(),
			() -> {
				continueToNext(activity);
			},
			() -> continueToNext(activity)
		);
	}

	/**
	 * Hands back navigation to the host activity, unlike onExitClicked, which uses GameActivity's
	 * own handler.
	 */
	private void onBackClicked(View view) {
		((GameActivity) activityRef.get()).getHostActivity().onBackPressed();

	}

	/**
	 * Runs from the main-thread handler posted by showFinish. It reaches this instance only
	 * through selfRef, so after cleanUp has nulled it the call does nothing.
	 */
	private void showWinAfterDelay(GameMode mode, boolean instant, int levelId) {

		GameFinishController self;

		// game finished before timer
		if (selfRef == null) return;
		self = (GameFinishController) selfRef.get();
		if (self == null) return;
		// Online games use the shared online screen with win set to true.
		if (mode == GameMode.Online) self.showOnlineFinish(true, instant);
		else {
			self.showWinFinish(levelId,
				instant);
		}
	}

	/**
	 * Loss counterpart of showWinAfterDelay, using the same selfRef guard.
	 */
	private void showLossAfterDelay(GameMode mode, boolean instant) {


		GameFinishController self;


		// game finished before timer
		if (selfRef == null) return;
		self = (GameFinishController) selfRef.get();
		if (self == null) return;
		if (mode == GameMode.Online) self.showOnlineFinish(false, instant);
		else self.showLossFinish(
			instant);
	}

	/**
	 * Bound by attach in place of onBackClicked.
	 */
	private void onExitClicked(View view) {
		((GameActivity) activityRef.get()).onBackPressed();

	}

	/**
	 * The lives and clock setters follow the same pattern with other ids. INVISIBLE instead of
	 * GONE keeps the icon's layout space, and accomplished picks the gold drawable.
	 */
	private void setHintIcon(boolean show, Activity activity, ConstraintLayout container, boolean accomplished) {

		final View icon = container.findViewById(R.id.game_stats_icon_hint);

		final int show_val = show ? View.VISIBLE : View.INVISIBLE;
		icon.setVisibility(show_val);

		// Loading with the application context ties the Glide request to the application lifecycle
		// rather than to the activity's.
		Glide.with(activity.getApplicationContext()).load(accomplished ? R.drawable.icon_hint_gold : R.drawable.icon_hint).into((AppCompatImageView) icon);
	}

	private void setLivesIcon(boolean show, Activity activity, ConstraintLayout container, boolean accomplished) {

		final View icon = container.findViewById(R.id.game_stats_icon_lives);
		final int show_val = show ? View.VISIBLE : View.INVISIBLE;
		icon.setVisibility(show_val);

		Glide.with(activity.getApplicationContext())
			.load(accomplished ? R.drawable.icon_lives_gold : R.drawable.icon_lives)
			.into((AppCompatImageView) icon);

	}

	private void setClockIcon(boolean show, Activity activity, ConstraintLayout container, boolean accomplished) {

		final View icon = container.findViewById(R.id.game_stats_icon_clock);
		final int show_val = show ? View.VISIBLE : View.INVISIBLE;
		icon.setVisibility(show_val);
		Glide.with(activity.getApplicationContext())
			.load(accomplished ? R.drawable.icon_clock_gold : R.drawable.icon_clock)
			.into((AppCompatImageView) icon);

	}

	/**
	 * Fades the image's alpha from 0 to 1 over 1500 ms. The image goes into finishImageRef so
	 * onFadeUpdate can reach it on each frame.
	 */
	private void startFadeAnimation(AppCompatImageView win_image) {
		finishImageRef = new SoftReference(win_image);
		GameFinishController self = this;
		this.fadeAnimator = ValueAnimator.ofFloat(0f, 1);
		this.fadeAnimator.addUpdateListener(valueAnimator -> self.onFadeUpdate(valueAnimator));
		this.fadeAnimator.setDuration(1500);
		this.fadeAnimator.start();
	}

	private void showLossFinish(
		boolean animated) {

		if (this.container == null) return;
		this.container.setVisibility(View.VISIBLE);

		final SoftReference activityRef = this.activityRef;
		if (activityRef == null) return;

		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		// A destroyed game or finishing activity stops here; by then the container has already
		// been made visible.
		if (activity.isGameDestroyed() || activity.isFinishing()) return;

		this.finishImage = container.findViewById(R.id.game_finish_image);
		this.finishImage.setVisibility(View.VISIBLE);

		// The loss screen hides the stats row and level label and shows the image, next and
		// replay.
		container.findViewById(R.id.game_stats_container).setVisibility(View.GONE);
		container.findViewById(R.id.game_finish_text_level).setVisibility(View.GONE);


		container.findViewById(R.id.game_finish_image).setVisibility(View.VISIBLE);
		container.findViewById(R.id.game_finish_button_replay).setVisibility(View.VISIBLE);
		container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.VISIBLE);

		// Cloning the current constraints means only the anchors listed below change; all others
		// keep their layout values.
		final ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(container);
		final Context application_context = activity.getGameContext();
		final Configuration configuration = application_context.getResources().getConfiguration();
		final int orientation = configuration.orientation;

		// portrait
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, next and its label take the space between the container start and
			// guideline5, and replay and its label take the space to its right. MATCH_CONSTRAINT
			// lets each width fill its span.
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.guideline5, ConstraintSet.START, 8);

			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.guideline5, ConstraintSet.START, 8);

			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.RIGHT, R.id.game_finish_container, ConstraintSet.RIGHT, 8);
			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
			constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);

			constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
			constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
			constraintSet.constrainWidth(R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);

			constraintSet.constrainWidth(R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);


		} else {

			// next texts
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
			// In landscape, everything sits right of guideline5 and stacks from the bottom: the
			// next label is 28 above the container bottom, next sits on its label, replay runs
			// between the back button and next, and the replay label hangs below replay.
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			// The cloned top anchor is cleared so only the new bottom anchor sets the label's
			// vertical position.
			constraintSet.clear(R.id.game_finish_button_next_text, ConstraintSet.TOP);
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.BOTTOM, R.id.game_finish_container, ConstraintSet.BOTTOM, 28);
			constraintSet.setVerticalChainStyle(R.id.game_finish_button_next_text, ConstraintSet.CHAIN_PACKED);
			constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
			//next button
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			constraintSet.clear(R.id.game_finish_button_next, ConstraintSet.TOP);
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.BOTTOM, R.id.game_finish_button_next_text, ConstraintSet.TOP, 8);
			constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
			constraintSet.setVerticalChainStyle(R.id.game_finish_button_next, ConstraintSet.CHAIN_SPREAD);

			//replay
			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.BOTTOM, R.id.game_finish_button_next, ConstraintSet.TOP, 8);
			constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.TOP, R.id.game_finish_button_back, ConstraintSet.BOTTOM, 8);
			constraintSet.constrainWidth(R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);
			constraintSet.setVerticalChainStyle(R.id.game_finish_button_replay, ConstraintSet.CHAIN_SPREAD);

			//replay texts
			constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.START, R.id.game_finish_button_replay, ConstraintSet.START, 0);
			constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.END, R.id.game_finish_button_replay, ConstraintSet.END, 0);
			constraintSet.clear(R.id.game_finish_button_replay_text, ConstraintSet.BOTTOM);
			constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.TOP, R.id.game_finish_button_replay, ConstraintSet.BOTTOM, 8);
			constraintSet.constrainWidth(R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);
			constraintSet.setVerticalChainStyle(R.id.game_finish_button_replay_text, ConstraintSet.CHAIN_PACKED);

		}
		// Nothing changes on screen until the set is applied to the container.
		constraintSet.applyTo(container);

		// On the loss screen, next goes through onNextClicked, and both replay and a tap on the
		// image retry the level.
		this.container.findViewById(R.id.game_finish_button_next).setOnClickListener(view -> onNextClicked(view));
		final View.OnClickListener onRetryClickedLambda = view -> onRetryClicked(view);
		this.container.findViewById(R.id.game_finish_button_replay).setOnClickListener(onRetryClickedLambda);
		this.loadLossImage(this.finishImage);
		this.finishImage.setOnClickListener(onRetryClickedLambda);
		// The fade runs only on the delayed path, where animated is false.
		if (!animated) startFadeAnimation(this.finishImage);
		activity.getLivesIndicator().refreshLivesImage();

		// hide average time
		final AppCompatTextView textView = this.container.findViewById(R.id.game_finish_average_time);
		if (textView != null) textView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Shows the win screen. When color mode is on now or stored, it shows a medal image; the stats
	 * row shows only when color mode is on now, and the average-time lookup runs only when it is
	 * stored. With neither, it shows the plain win image.
	 */
	private void showWinFinish(
		int levelId,
		boolean animated) {

		final SoftReference activityRef = this.activityRef;

		if (activityRef == null) return;
		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;

		if (activity.isGameDestroyed() || activity.isFinishing()) return;

		final GameModel game_model = activity.getCurrentLevel();
		// Either flag is enough to enter the medal branch below.
		boolean color_mode = GamePrefs.getInstance(activity.getGameContext()).isColorMode(activity.getGameContext());
		final boolean color_mode_stored = GamePrefs.getInstance(activity.getGameContext()).isColorModeStored(activity.getGameContext());
		this.container.setVisibility(View.VISIBLE);

		this.finishImage = container.findViewById(R.id.game_finish_image);
		container.findViewById(R.id.game_finish_button_replay).setVisibility(View.GONE);
		container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.GONE);

		this.finishImage.setVisibility(View.VISIBLE);

		container.findViewById(R.id.game_finish_text_level).setVisibility(View.VISIBLE);

		if (color_mode || color_mode_stored) {
			String clock = "0";
			String hints = "0";
			String lifes = "0";
			int medal = 0;
			String imageName;
			try {
				// Example: 125.7 elapsed seconds gives minutes 2 and remaining 5 (the fraction is
				// dropped), formatted as "02:05".
				final float seconds = activity.getCurrentLevel().getElapsedSeconds();
				final int minutes = (int) (seconds / 60);
				final int remaining = (int) (seconds % 60);

				clock = String.format("%02d:%02d", minutes, remaining);

				final int hintsUsed = game_model.getHintsUsed();
				hints = Integer.toString(hintsUsed);
				final int wrongTotal = game_model.getWrongTotal();
				lifes = Integer.toString(wrongTotal);
				// The bonus value picks the medal drawable name that loadNamedImage loads below.
				medal = game_model.getBonus();
				imageName = MedalUtils.medalDrawableName(medal);

				// Each icon turns gold for its own target: no wrong taps, no hints used
				// (hintsUsed of 0), and under 90 seconds.
				setLivesIcon(true, activity.getHostActivity(), container, wrongTotal == 0);
				setHintIcon(true, activity.getHostActivity(), container, hintsUsed == 0);
				setClockIcon(true, activity.getHostActivity(), container, seconds < 90);
			} catch (NullPointerException exception) {
				Log.e("gameFinish", " Could not get data");
				Analytics.logException(exception);
				ErrorDialogs.showGenericError(activity.getGameContext());
				setClockIcon(false, activity.getHostActivity(), container, false);
				setHintIcon(false, activity.getHostActivity(), container, false);
				setLivesIcon(false, activity.getHostActivity(), container, false);
				imageName = "icon_win";
				// incomplete stats are not shown
				color_mode = false;
				medal = 0;
			}

			// Still true only if color mode is on now and the stats lookup succeeded.
			if (color_mode) {
				container.findViewById(R.id.game_stats_container).setVisibility(View.VISIBLE);
				final TextView clock_text = container.findViewById(R.id.game_stats_text_clock);

				final TextView hints_text = container.findViewById(R.id.game_stats_text_hint);
				final TextView lifes_text = container.findViewById(R.id.game_stats_text_lives);
				clock_text.setText(clock);
				hints_text.setText(hints);
				lifes_text.setText(lifes);
			} else {
				// hint lives clock
				setClockIcon(false, activity.getHostActivity(), container, false);

				setHintIcon(false, activity.getHostActivity(), container, false);

				setLivesIcon(false, activity.getHostActivity(), container, false);
			}

			// The image name is either the medal name or the fallback set in the catch.
			this.loadNamedImage(this.finishImage, imageName);

			// hide average time
			AppCompatTextView textView = this.container.findViewById(R.id.game_finish_average_time);
			if (textView != null) textView.setVisibility(View.INVISIBLE);


			// The average is computed on a new thread. The text view is held weakly, and the
			// activity is read again from the field because cleanUp may run before the thread
			// starts.
			if (color_mode_stored) {
				final WeakReference textViewRef = new WeakReference(textView);
				final int bonus = medal;
				Thread thread = new Thread() {
					@Override
					public void run() {
						final AppCompatTextView textView = (AppCompatTextView) textViewRef.get();
						if (textView == null) return;
						SoftReference activityRef = GameFinishController.this.activityRef;
						if (activityRef == null) return;
						GameActivity activity = (GameActivity) activityRef.get();
						if (activity == null) return;
						if (activity.isGameDestroyed() || activity.isFinishing()) return;
						// The average is in whole seconds for this level and medal; 0 hides the
						// label below.
						final int seconds = AverageTimeCalculator.computeAverage(activity.getGameContext(), levelId, bonus);

						// Example: 75 seconds gives "01:15", appended after the localized prefix.
						final int minutes = seconds / 60;
						final int remaining = seconds % 60;
						final String avg_text = activity.getGameContext().getString(R.string.game_finish_average_score) + " " + String.format("%02d:%02d", minutes, remaining);

						// The view update goes to the UI thread, because only the main thread may
						// change views.
						final Runnable r = () -> {
							if (textViewRef.get() == null) return;
							int v;
							// A zero average leaves the label invisible and its text unchanged.
							if (seconds == 0) v = View.INVISIBLE;
							else {
								textView.setText(avg_text);
								v = View.VISIBLE;
							}
							textView.setVisibility(v);
						};
						activity.getHostActivity().runOnUiThread(r);
					} // end run
				}; // end thread
				thread.start();
			}

		} else {
			// With neither color flag, only the plain win image shows, and the stats row stays
			// invisible so it keeps its space.
			loadWinImage(this.finishImage);
			container.findViewById(R.id.game_stats_container).setVisibility(View.INVISIBLE);
		}


		GameFinishController self = this;

		// The win screen's next button and the image both go through the rating prompt before
		// finishing with NEXT.
		this.container.findViewById(R.id.game_finish_button_next).setOnClickListener(view -> self.onNextWithAd(view));
		this.finishImage.setOnClickListener(view -> self.onNextWithAd(view));

		// Level ids are zero-based, so levelId 0 shows "#1".
		String level_title = "#" + (levelId + 1);
		AppCompatTextView levelText = container.findViewById(R.id.game_finish_text_level);
		levelText.setText(level_title);

		// As on the loss screen, the fade runs only on the delayed path.
		if (!animated) startFadeAnimation(this.finishImage);

		activity.getLivesIndicator().refreshLivesImage();

		final ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(container);

		final Context application_context = activity.getGameContext();
		final Configuration configuration = application_context
			.getResources().getConfiguration();
		final int orientation = configuration.orientation;

		// In portrait, next and its label span the full container width, since replay is hidden.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
			constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);

			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
			constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
		} else {
			// In landscape, next is centered between guideline5 and the container end, and
			// vertically between the level label's top and the container bottom.
			constraintSet.centerHorizontallyRtl(R.id.game_finish_button_next, R.id.guideline5, ConstraintSet.START, 8, R.id.game_finish_container, ConstraintSet.END, 8, 0.5f);

			constraintSet.centerVertically(R.id.game_finish_button_next, R.id.game_finish_text_level, ConstraintSet.TOP, 8, R.id.game_finish_container, ConstraintSet.BOTTOM, 8, 0.5f);

			// The label's old bottom anchor is cleared so that only its new top anchor below next
			// sets its vertical place.
			constraintSet.clear(R.id.game_finish_button_next_text, ConstraintSet.BOTTOM);

			constraintSet.centerHorizontallyRtl(R.id.game_finish_button_next_text, R.id.guideline5, ConstraintSet.START, 8, R.id.game_finish_container, ConstraintSet.END, 8, 0.5f);
			constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.TOP, R.id.game_finish_button_next, ConstraintSet.BOTTOM, 8);
		}

		constraintSet.applyTo(container);


	}

	/**
	 * Called on each animator frame with the current alpha from 0 to 1.
	 */
	private void onFadeUpdate(ValueAnimator valueAnimator) {
		float alpha = (float) valueAnimator.getAnimatedValue();

		try {
			// If the soft reference has been cleared, the NullPointerException is caught, logged
			// and reported, and the fade skips that frame.
			final View finish_image = (View) finishImageRef.get();
		finish_image.setAlpha(alpha);
		} catch (NullPointerException exception) {
			Analytics.logException(exception);
			Log.e("onAnimationUpdate: ", "could not set finish image translucence");
		}

	}

	/**
	 * Uses the timer captured when the online screen was built, not the lifeTimer field.
	 */
	private void onOnlineNextClicked(LifeTimer lifeTimer, View view) {
		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		final Context context = activity.getGameContext();

		// With 0 lives left, only a toast about the wait shows and no navigation happens.
		if (lifeTimer.getLives() <= 0) {
			final String message = context.getResources().getString(R.string.levels_online_wait_time);
			AppUtils.showToast(context, message);
			return;

		}

		int gamesPlayed = GamePrefs.getInstance(context).getGamesPlayed(context);

		// Both outcomes of the rating prompt go back to the level list.
		LevelsDialogs.promptRatingFlow(
			gamesPlayed,
			activity.getHostActivity(),
			() -> activity.returnToLevels(),
			() -> activity.returnToLevels()
		);
	}

	/**
	 * Same action as continueToNext; each is used by a different handler.
	 */
	private static void nextLevel(GameActivity activity) {
		activity.finishWithAction(LoadAction.NEXT);
	}

	/**
	 * Handle click of next button on game finish screen.
	 */
	private void onNextClicked(View view) {
		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;

		int gamesPlayed = GamePrefs.getInstance(activity.getGameContext()).getGamesPlayed(activity.getGameContext());

		LevelsDialogs.promptRatingFlow(
			gamesPlayed,
			activity.getHostActivity(),
			() -> {
				nextLevel(activity);
			},
			() -> nextLevel(activity)
		);
	}

	/**
	 * Closes the game with RETRY so the same level loads again.
	 */
	private static void retryLevel(GameActivity activity) {
		activity.finishWithAction(LoadAction.RETRY);
	}

	/**
	 * Handle click of retry button on loss screen.
	 */
	private void onRetryClicked(View view) {
		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		final Context context = activity.getGameContext();

		int gamesPlayed = GamePrefs.getInstance(context).getGamesPlayed(context);


		// Both outcomes of the rating prompt retry the level.
		LevelsDialogs.promptRatingFlow(
			gamesPlayed,
			activity.getHostActivity(),
			() -> {
				retryLevel(activity);
			},
			() -> retryLevel(activity)
		);
	}

	private static void continueToNext(GameActivity activity) {
		activity.finishWithAction(LoadAction.NEXT);
	}

	/**
	 * Loads the loss image, or the win image if the load fails. It returns early while the
	 * activity is finishing.
	 */
	public void loadLossImage(AppCompatImageView imageView) {

		SoftReference activityRef = this.activityRef;
		if (activityRef == null) return;

		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		if (activity.isFinishing()) return;

		Glide.with(activity.getGameContext().getApplicationContext())
			.load(R.drawable.icon_loose)
			.error(R.drawable.icon_win)
			.into(imageView);

	}

	public void loadNamedImage(AppCompatImageView imageView, String drawableName) {

		SoftReference activityRef = this.activityRef;
		if (activityRef == null) return;

		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		if (activity.isFinishing()) return;


		// getIdentifier returns 0 when no drawable has this name, so the error drawable set below
		// is the fallback for a failed load.
		int id = activity.getGameContext().getResources()
			.getIdentifier(drawableName, "drawable", activity.getGameContext().getPackageName());

		Glide.with(activity.getGameContext())
			.load(id)
			.error(R.drawable.icon_win)
			.into(imageView);


	}

	/**
	 * Loads the plain win image, with the same finishing-activity guard as the other loaders.
	 */
	public void loadWinImage(AppCompatImageView win_image) {

		SoftReference activityRef = this.activityRef;
		if (activityRef == null) return;

		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		if (activity.isFinishing()) return;

		Glide.with(activity.getGameContext())
			.load(R.drawable.icon_win)
			.into(win_image);
	}

	/**
	 * Cancels any Glide request on the finish image and frees what it held.
	 */
	void clearImage(Activity activity) {
		if (this.finishImage != null) {
			Glide.with(activity.getApplicationContext()).clear(this.finishImage);

		}
	}

	/**
	 * Reverses showFinish: the board bar shows again and the overlay is removed from layout.
	 */
	public void hideFinish() {
		this.finished = false;
		((GameActivity) this.activityWeakRef.get()).
			getGameView()
			.findViewById(R.id.game_board_bar_include)
			.setVisibility(View.VISIBLE);

		this.container.setVisibility(View.GONE);
	}

	/**
	 * Entry point for showing a result. When animated is true, the screen is built at once with no
	 * fade; when false, it is built after a delay and fades in.
	 */
	public void showFinish(GameResult result, GameMode mode, boolean animated, int levelId) {



		// Review info is requested as soon as a result is shown, so it is ready before any rating
		// prompt.
		LevelsDialogs.requestReviewInfo(((GameActivity) this.activityRef.get()).getHostActivity());

		this.finished = true;



		((GameActivity) this.activityWeakRef.get()).
			getGameView()
			.findViewById(R.id.game_board_bar_include)
			.setVisibility(View.INVISIBLE);


		// delay the finish screen unless it has to be shown at once
		if (!animated) {
			// Delayed calls are posted to the main looper so they run on the UI thread. A win
			// waits 2000 ms and a loss 1000 ms, and animated stays false so the fade runs.
			Handler handler = new Handler(Looper.getMainLooper());

			if (result == GameResult.WON) {
				GameFinishController self = this;
				handler.postDelayed(() -> self.showWinAfterDelay(mode, animated, levelId), 2000);

			} else {
				GameFinishController self = this;
				handler.postDelayed(() -> self.showLossAfterDelay(mode, animated), 1000);
			}

		} else {

			// Only this immediate path catches a NullPointerException from building the screen;
			// the delayed path runs without this guard.
			try {
				if (result == GameResult.WON) {
					if (mode == GameMode.Online) showOnlineFinish(true, animated);
					else showWinFinish(levelId, animated);
				} else {
					if (mode == GameMode.Online) showOnlineFinish(false, animated);
					else showLossFinish(animated);
				}
			} catch (NullPointerException exception) {
				Analytics.logException(exception);
				exception.printStackTrace();
			}

		}

	}

	/**
	 * Looks the container up again from the given activity and sets the back button to
	 * onExitClicked; the other handlers are set when a screen is shown.
	 */
	public void attach(GameActivity activity) {
		this.container = activity.getGameView().findViewById(R.id.game_finish_container);
		this.container.findViewById(R.id.game_finish_button_back).setOnClickListener(view -> onExitClicked(view));
	}

	/**
	 * Releases the image, references, timer and animator. Once a reference here is null, a later
	 * call hits the catch, which logs it and skips the remaining steps.
	 */
	void cleanUp(Context applicationContext) {
		// remove glide memory
		try {
			View v;
			if (this.finishImage != null) {
				// The Glide request is cleared and the click listener dropped before the field is
				// nulled.
				Glide.with(applicationContext.getApplicationContext()).clear(this.finishImage);
				v = this.finishImage;
				v.setOnClickListener(null);
				this.finishImage = null;
			}
			// Clearing and nulling selfRef turns any pending delayed show call into a no-op, and
			// later guards on activityRef return early.
			this.activityRef.clear();
			this.activityRef = null;
			this.activityWeakRef.clear();
			this.activityWeakRef = null;
			this.selfRef.clear();
			this.selfRef = null;
			this.container.setOnClickListener(null);
			this.container = null;

			if (this.lifeTimer != null) {
				this.lifeTimer.cleanUp();
				this.lifeTimer = null;
			}

			// end() first jumps the animator to its final value, leaving the image fully opaque;
			// cancel() then stops it.
			if (this.fadeAnimator != null) {
				this.fadeAnimator.end();
				this.fadeAnimator.cancel();
				this.fadeAnimator = null;
			}

		} catch (NullPointerException exception) {
			Analytics.logException(exception);
			Log.e("cleanUp: ", "error finishing");
		}
	}

	/**
	 * Builds the online result for both win and loss. It shows both players' names,
	 * found-difference stars, life counts and the clock, then starts a life timer that controls
	 * the play button.
	 */
	public void showOnlineFinish(boolean win, boolean animated) {

		if (this.container == null) return;
		this.container.setVisibility(View.VISIBLE);

		final SoftReference activityRef = this.activityRef;
		if (activityRef == null) return;

		final GameActivity activity = (GameActivity) activityRef.get();
		if (activity == null) return;
		if (activity.isGameDestroyed() || activity.isFinishing()) return;

		final GameModel game_model = activity.getCurrentLevel();

		// level
		String level_title = "ON#" + (game_model.getLevelNumber() + 1);
		AppCompatTextView levelText = container.findViewById(R.id.game_finish_text_level);
		levelText.setText(level_title);

		// names
		final String playerOneName = game_model.getProgress().title;
		final String playerTwoName = game_model.getProgress().subtitle;

		// differences, regions and lives
		final int diff1 = game_model.countFound();
		final int diff2 = game_model.getProgress().completed;
		final int regionCount = game_model.getRegionCount();

		final int lives1 = game_model.getWrongTotal();
		final int lives2 = game_model.getProgress().total;

		// clock
		final String clockText = AppUtils.formatDuration(game_model.getElapsedSeconds());

		((AppCompatTextView) this.container.findViewById(R.id.game_stats_text_playerOne)).setText(playerOneName);
		((AppCompatTextView) this.container.findViewById(R.id.game_stats_text_playerTwo)).setText(playerTwoName);

		final AppCompatImageView diff1Icon = this.container.findViewById(R.id.game_stats_icon_diff1);
		// Picks a star drawable for the found count against the region count.
		DifferenceStarAnimator.chooseStarDrawable(activity, diff1, regionCount, diff1Icon);

		final AppCompatImageView diff2Icon = this.container.findViewById(R.id.game_stats_icon_diff2);
		DifferenceStarAnimator.chooseStarDrawable(activity, diff2, regionCount, diff2Icon);

		((AppCompatTextView) this.container.findViewById(R.id.game_stats_text_lives1)).setText(Integer.toString(lives1));
		((AppCompatTextView) this.container.findViewById(R.id.game_stats_text_lives2)).setText(Integer.toString(lives2));

		((AppCompatTextView) this.container.findViewById(R.id.game_stats_text_clock)).setText(clockText);

		this.finishImage = container.findViewById(R.id.game_finish_image);
		this.finishImage.setVisibility(View.VISIBLE);

		container.findViewById(R.id.game_finish_image).setVisibility(View.VISIBLE);
		container.findViewById(R.id.game_stats_container).setVisibility(View.VISIBLE);
		container.findViewById(R.id.game_finish_text_level).setVisibility(View.VISIBLE);

		if (win) loadWinImage(this.finishImage);
		else loadLossImage(this.finishImage);

		if (!animated) startFadeAnimation(this.finishImage);

		final AppCompatImageButtonCustom playButton = this.container.findViewById(R.id.game_finish_button_play);
		final AppCompatTextView playText = this.container.findViewById(R.id.game_finish_button_play_text);
		final AppCompatTextView secondsCounter = this.container.findViewById(R.id.game_finish_seconds_counter);
		// A new timer is created on every call and the previous one released; cleanUp releases the
		// last. Its callbacks capture this screen's views and the activity strongly.
		if (this.lifeTimer != null) this.lifeTimer.cleanUp();
		// The listener's callbacks update the countdown text and the play button's look from the
		// timer.
		final LifeTimer lifeTimer = new LifeTimer(activity.getGameContext(), new LifeTimer.LifeListener() {
			@Override
			public void onStateChanged(int state) {

			}

			@Override
			public void onCountdown(int millis) {
				// Integer division drops milliseconds: 65400 ms gives 65 seconds before
				// formatting.
				final int seconds = millis / 1000;
				final String clock = AppUtils.formatDuration(seconds);

				String format = activity
					.getGameContext()
					.getResources()
					.getString(R.string.game_online_remainingToMatch);
				final String text = String.format(format, clock);
				secondsCounter.setText(text);
			}

			@Override
			public void onLivesChanged(int lives) {
				// Changes are skipped once the game is destroyed or the activity is finishing.
				if (activity.isGameDestroyed() || activity.isFinishing()) return;
				int visibility;
				// At 0 lives or fewer, the play button and its label drop to half opacity and the
				// countdown shows; with lives left they return to full opacity and the countdown
				// hides.
				if (lives <= 0) {
					playButton.setAlpha(0.5f);
					playText.setAlpha(0.5f);
					visibility = View.VISIBLE;
				} else {
					playButton.setAlpha(1f);
					playText.setAlpha(1f);
					visibility = View.INVISIBLE;
				}
				secondsCounter.setVisibility(visibility);
			}
		});
		// The timer is started before it is stored, so the field always holds a running timer that
		// cleanUp can release.
		lifeTimer.start();
		this.lifeTimer = lifeTimer;

		GameFinishController self = this;

		// The image and the play button share one handler, which checks lives before leaving.
		View.OnClickListener onMainClicked = view -> self.onOnlineNextClicked(lifeTimer, view);

		finishImage.setOnClickListener(onMainClicked);
		playButton.setOnClickListener(onMainClicked);

		activity.getLivesIndicator().refreshLivesImage();

		// hide average time
		AppCompatTextView textView = this.container.findViewById(R.id.game_finish_average_time);
		if (textView != null) textView.setVisibility(View.INVISIBLE);


	}


}
