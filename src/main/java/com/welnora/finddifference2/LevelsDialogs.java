/*
 * Builds the level screen's dialogs and its rating and review funnel. Each dialog is an
 * AlertDialog whose one click listener sends the pressed button to a private handler. Callers pass
 * DismissAction callbacks, and a chain such as like prompt, star rating, email feedback and thanks
 * hands the same callback forward until one step runs it. promptRatingFlow picks the path from
 * GamePrefs checks and remote config flags, and the in-app review path needs requestReviewInfo to
 * have filled the two static fields earlier. Store, developer, license and picture pages open
 * through view intents, and launch failures are logged to Analytics and reported through
 * ErrorDialogs.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import analytics.Analytics;
import app.ui.PreferenceKeys;
import game.ui.GameListener;

public abstract class LevelsDialogs {

  /**
   * Shared by every caller in the process; requestReviewInfo creates it and launchInAppReview
   * needs it to be non-null before it can launch anything.
   */
  static ReviewManager reviewManager;
  /**
   * Filled only by the asynchronous completion in storeReviewInfo, so it stays null until that
   * request succeeds; a failed request leaves any earlier value in place.
   */
  static ReviewInfo reviewInfo;

    /**
     * Continuation callback run when a dialog branch is finished; handlers often pass it on to the
     * next dialog instead of running it, so it fires once at the end of a chain.
     */
    public interface DismissAction {
        void dismiss();
    }

    /**
     * Yes sends the player to the developer's store page; No only closes the dialog, because
     * handleAllPlayedClick ignores every other button.
     */
    public static void showAllLevelsPlayedDialog(final Activity activity) {
        String title = activity.getResources().getString(R.string.levels_all_levels_played_title);
        String message = activity.getResources().getString(R.string.levels_all_levels_played_message);
        String buttonYes = activity.getResources().getString(R.string.button_yes);
        String buttonNo = activity.getResources().getString(R.string.button_no);

        // The lambda captures the activity so the handler can start the store intent from it
        // later.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleAllPlayedClick(activity, dialog, which);

        showDialog(activity, title, message, buttonYes, buttonNo, null, dialogClickListener);
    }

    private static void handleAllPlayedClick(Activity activity, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            openDeveloperMarket(activity);
        }
    }

    /**
     * Records feedback as given before the dialog is built, so the flag is set even if showing
     * fails or the player only presses OK.
     */
    public static void askForFeedback(final Activity activity, final DismissAction onDone) {
        GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true,
                activity.getApplicationContext());

        String title = activity.getResources().getString(R.string.levels_ask_feedback_title);
        String message = activity.getResources().getString(R.string.levels_ask_feedback_message);
        String buttonYes = activity.getResources().getString(R.string.button_play);
        String buttonOk = activity.getResources().getString(R.string.button_ok);

        // If building or showing the dialog throws, the exception is logged and onDone is not
        // called, so the caller's continuation does not run.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setMessage(message);
            builder.setTitle(title);
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleFeedbackClick(onDone, dialog, which);

            // OK is the neutral button and only closes the dialog; only the positive Play button
            // runs onDone, through handleFeedbackClick.
            builder.setNeutralButton(buttonOk, dialogClickListener);
            builder.setPositiveButton(buttonYes, dialogClickListener);
            // Not cancelable, so back or an outside touch cannot close it and the player has to
            // pick one of the two buttons.
            builder.setCancelable(false);

            builder.show();
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("askForFeedbackMessage: ", "error showing dialog");
        }
    }

    private static void handleFeedbackClick(DismissAction onDone, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            onDone.dismiss();
        }
    }

    /**
     * Asks the player to leave a review, with Yes, No and Later buttons, after logging the prompt
     * together with the current games-played count.
     */
    public static void askForReview(final Activity activity, final DismissAction onDone) {

        String title = activity.getResources().getString(R.string.levels_ask_review_title);
        String message = activity.getResources().getString(R.string.levels_ask_review_message);
        String buttonYes = activity.getResources().getString(R.string.button_yes);
        String buttonNo = activity.getResources().getString(R.string.button_no);
        String buttonLater = activity.getResources().getString(R.string.button_later);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleReviewClick(activity, onDone, dialog, which);

        Analytics.logAskReview(FirebaseAnalytics.getInstance(activity.getApplicationContext()),
                GamePrefs.getInstance(activity.getApplicationContext()).getGamesPlayed(activity.getApplicationContext()));

        showDialog(activity, title, message, buttonYes, buttonNo, buttonLater, dialogClickListener);
    }

    /**
     * Yes moves on to the star-rating dialog and returns early, because that dialog takes over
     * onDone and runs it later. No marks the player as not ranked and then runs onDone. Later, the
     * neutral button, runs onDone with no change to the preferences.
     */
    private static void handleReviewClick(Activity activity, DismissAction onDone, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            showRateDialogNoNeverAsk(activity, onDone);
            return;
        } else if (which == AlertDialog.BUTTON_NEGATIVE){
            GamePrefs.getInstance(activity.getApplicationContext())
                    .setNotRanked(activity.getApplicationContext(), true);
        }

        onDone.dismiss();
    }

    /**
     * Rating dialog without a completion callback. It is not cancelable, and its Don't ask again
     * and Ask me later buttons only close it, because handleRateClick acts on the positive button
     * alone.
     */
    public static void showRateDialog(final Activity activity) {
        try {
            final String title = activity.getResources().getString(R.string.levels_ask_rate_title);
            final String rateLabel = activity.getResources().getString(R.string.button_rate);
            final String laterLabel = activity.getResources().getString(R.string.button_ask_me_later);
            final String neverLabel = activity.getResources().getString(R.string.button_dont_ask_again);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // The activity_levels root is passed only so the inflated layout gets matching layout
            // parameters; attachToRoot is false, so the view is not added to the screen.
            ViewGroup rootView = activity.findViewById(R.id.activity_levels);
            View rateLayout = layoutInflater.inflate(R.layout.rank_view, rootView, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

            AppCompatRatingBar ratingBar = rateLayout.findViewById(R.id.rank_message_ratingBar);
            // This is where we will handle the response to the three buttons
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRateClick(
                    ratingBar, activity, dialog, which);

            builder.setTitle(title)
                    .setView(rateLayout)
                    .setPositiveButton(rateLabel, dialogClickListener)
                    .setNeutralButton(neverLabel, dialogClickListener)
                    .setNegativeButton(laterLabel, dialogClickListener)
            .setCancelable(false);
                 // create() is used instead of show() so that both listeners below can be attached
                 // to the dialog object before it appears.
                 final AlertDialog dialog = builder.create();
                // this makes it so the ok cant be clicked until you select some stars
            dialog.setOnShowListener(dialog1 -> disableSubmitOnShow(dialog1));
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> enableSubmitOnRatingChange(dialog, ratingBar1, rating, fromUser));

            dialog.show();
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("review: ", "error trying review");
        }
    }

    /**
     * The float rating is truncated by the int cast, so a rating of 4.5 becomes 4 and takes the
     * email-feedback path; only exactly 5 stars opens the store listing. Both paths log the star
     * count and set the rated and ranked preferences.
     */
    private static void handleRateClick(AppCompatRatingBar ratingBar, Activity activity, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            int numberStars = (int) ratingBar.getRating();
          if (numberStars == 5) {
            openPlayStoreListing(activity);
            // The thanks dialog is shown on this activity right after the store intent is started,
            // and the empty method reference is its continuation.
            showThanksRateDialog(activity, LevelsDialogs::onHighRatingDone);
          } else {
            showEmailFeedbackDialog(activity, LevelsDialogs::onLowRatingDone);
          }
          Analytics.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()), numberStars);
          GamePrefs.getInstance(activity.getApplicationContext()).setSettingsRated(true, activity.getApplicationContext());
          GamePrefs.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
        }
    }

    private static void onHighRatingDone() {
    }

    private static void onLowRatingDone() {
    }

  /**
   * Runs once when the dialog appears; the listener's parameter is the dialog itself, so the cast
   * to AlertDialog gives access to its buttons.
   */
  private static void disableSubmitOnShow(final DialogInterface dialog1) {

    final Button okayButton = ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(false);
  }

  /**
   * Re-enables Rate on any rating change, whatever the new value, so the positive button stays
   * disabled only until the player first touches the bar.
   */
  private static void enableSubmitOnRatingChange( final AlertDialog dialog,  RatingBar ratingBar1,  float rating,  boolean fromUser) {
    final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(true);
  }

    // shortcut to do basic dialog
    public static void showDialog(final Activity activity, String title, String message,
                           String positiveButton, String negativeButton, String neutralButton,
                            DialogInterface.OnClickListener dialogClickListener) {

        // Every dialog shown through this helper has a positive button and a message. The title,
        // neutral and negative buttons are added only when their text is non-null, and all buttons
        // share the one listener.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setMessage(message);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setPositiveButton(positiveButton, dialogClickListener);

            // only have the neutral button if requested (some dialogs don't have it)
            if (neutralButton != null) {
                builder.setNeutralButton(neutralButton, dialogClickListener);
            }
            // only have the negative button if requested (some dialogs don't have it)
            if (negativeButton != null) {
                builder.setNegativeButton(negativeButton, dialogClickListener);
            }

            // Not cancelable, so the dialog closes only through a button press and the listener
            // always sees one of the configured buttons.
            builder.setCancelable(false);
            builder.show();

        }  catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
            Log.e("dialogDisplay: ", "error displaying dialog");
        }
    }

    /**
     * The positive Try again button reloads the levels through the listener, and the negative
     * Close button leaves the screen.
     */
    public static void showLoadErrorDialog(final Activity activity, GameListener gameListener) {
        String title = activity.getResources().getString(R.string.error_generic);
        String message = activity.getString(R.string.error_loading_all_levels);
        String buttonBack = activity.getResources().getString(R.string.button_try_again);
        String buttonClose = activity.getResources().getString(R.string.button_close);


        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleErrorClick(gameListener, activity, dialog, which);

        showDialog(activity, title, message, buttonBack, buttonClose, null, dialogClickListener);
    }

    /**
     * Any button other than positive is handled as Close; this dialog has no neutral button, so in
     * practice only the negative button reaches the else branch.
     */
    private static void handleErrorClick(GameListener gameListener, Activity activity, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            gameListener.reloadLevels();
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Runs onDone only when the player confirms with Yes; Cancel closes the dialog and resets
     * nothing.
     */
    public static void showResetLevelDialog(final Activity activity, final DismissAction onDone) {

        String title = activity.getResources().getString(R.string.levels_reset_level_title);
        String message = activity.getResources().getString(R.string.levels_reset_level_message);
        String buttonYes = activity.getResources().getString(R.string.button_yes);
        String buttonNo = activity.getResources().getString(R.string.button_cancel);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleResetClick(onDone, dialog, which);


        showDialog(activity, title, message, buttonYes, buttonNo, null, dialogClickListener);
    }

    private static void handleResetClick(DismissAction onDone, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            onDone.dismiss();
        }
    }

    /**
     * Three-way gate before a rating prompt: Yes runs onYes, No records not ranked and opens the
     * feedback dialog, and Ask me later runs onNo directly.
     */
    public static void showDoYouLikeDialog(final Activity activity, final DismissAction onYes, final DismissAction onNo) {

        String title = activity.getResources().getString(R.string.levels_ask_do_like_title);
        String message = activity.getResources().getString(R.string.levels_ask_do_like_message);
        String buttonYes = activity.getResources().getString(R.string.button_yes);
        String buttonNo = activity.getResources().getString(R.string.button_no);
        String buttonLater = activity.getResources().getString(R.string.button_ask_me_later);

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleLikeClick(onYes, onNo, activity, dialog, which);
        showDialog(activity, title, message, buttonYes, buttonNo, buttonLater, dialogClickListener);
    }

    private static void handleLikeClick(DismissAction onYes, DismissAction onNo, Activity activity, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            onYes.dismiss();
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            GamePrefs.getInstance(activity.getApplicationContext())
                    .setNotRanked(activity.getApplicationContext(), true);
            // onNo is handed to askForFeedback instead of being run, so after No it fires only
            // when the player presses Play in the feedback dialog.
            askForFeedback(activity, onNo);
        } else {
            onNo.dismiss();
        }
    }

    /**
     * Chooses the rating prompt for this point in the game. shouldAskForRating is checked first,
     * then shouldAskAfterLevel; if neither holds, onSkipped runs and no dialog is shown. Within
     * each branch the remote config flags are read in a fixed order (direct rating, then in-app
     * review, then the review question), so when several flags are true the first one wins.
     */
    public static void promptRatingFlow(final int gamesPlayed,
                                        final Activity activity,
                                        final DismissAction onDone,
                                        final DismissAction onSkipped) { // should we ask?
          if (GamePrefs.shouldAskForRating(activity.getApplicationContext(), gamesPlayed)) { // yes, ask
            if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewAskLikeKey)) {
              // The onYes continuation is chosen from the flags now, while the like dialog is
              // being built, not when Yes is pressed. For example, with ask-like on, direct off
              // and in-app on, pressing Yes runs promptInAppReview, while No and Ask me later both
              // end in onDone.
              showDoYouLikeDialog(activity,
                                  FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewDirectKey)?
                                      () -> promptRateDialog(activity, onDone) :
                                      FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewInAppKey)? () -> promptInAppReview(activity, onDone) :
                                                                 () -> promptReviewDialog(activity, onDone),
                                  onDone);
          } else if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewDirectKey)){
            showRateDialogWithDismiss(activity, onDone);
          } else if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewInAppKey)) {
              launchInAppReview(activity, onDone);
          } else {
            askForReview(activity, onDone); // go straight to ask for it
          }
        } else if (GamePrefs.shouldAskAfterLevel(activity.getApplicationContext(), gamesPlayed)){
            if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewDirectKey)) {
              showRateDialogWithDismiss(activity, onDone);
            } else if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewInAppKey)) {
                launchInAppReview(activity, onDone);
            } else {
              askForReview(activity, onDone);
            }
        } else { // dont ask for review
          // Runs when neither check passes, so the caller learns that no prompt was shown and can
          // continue at once.
          onSkipped.dismiss();
        }
    }

  private static void promptRateDialog(final Activity activity, final DismissAction onDone) {
    showRateDialogWithDismiss(activity, onDone);
  }

  private static void promptInAppReview(final Activity activity, final DismissAction onDone) {
      launchInAppReview(activity, onDone);
  }

  private static void promptReviewDialog(final Activity activity, final DismissAction onDone) {
    askForReview(activity, onDone);
  }

  /**
   * Prefetches ReviewInfo so launchInAppReview has something to launch, whenever in-app review is
   * on: promptRatingFlow decides later whether to ask (its checks record the count as asked, so
   * they are not run here). It has to be called early enough for the asynchronous result to
   * arrive. If the flow runs first, reviewInfo is still null at launch.
   */
  public static void requestReviewInfo(final Activity activity) {
      // Returns at once when the in-app review flag is off, leaving both static fields as they
      // were.
      if (!FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewInAppKey)) { return; }

          // The manager is kept in the static field so that launchInAppReview can use the same
          // instance with the ReviewInfo this request returns.
          reviewManager = ReviewManagerFactory.create(activity);
          com.google.android.gms.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
          request.addOnCompleteListener(LevelsDialogs::storeReviewInfo
          );
  }

  /**
   * Completion callback for the review-flow request. Success stores the result for
   * launchInAppReview; failure logs task.getException() and keeps any earlier reviewInfo.
   */
  private static void storeReviewInfo(com.google.android.gms.tasks.Task<ReviewInfo> task) {
    if (task.isSuccessful()) {
        reviewInfo = task.getResult();
    } else {
      Analytics.logException(task.getException());
    }
  }

  /**
   * Rating dialog used by the flow, with Rate, Ask me later and Don't ask again buttons. Unlike
   * showRateDialog, it is cancelable, and its handler always passes onDone on or runs it.
   */
  public static void showRateDialogWithDismiss(final Activity activity, final DismissAction onDone) {
        try {
            final String title = activity.getResources().getString(R.string.levels_ask_rate_title);
            final String rateLabel = activity.getResources().getString(R.string.button_rate);
            final String laterLabel = activity.getResources().getString(R.string.button_ask_me_later);
            final String neverLabel = activity.getResources().getString(R.string.button_dont_ask_again);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            ViewGroup rootView = activity.findViewById(R.id.activity_levels);
            View rateLayout = layoutInflater.inflate(R.layout.rank_view, rootView, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

            AppCompatRatingBar ratingBar = rateLayout.findViewById(R.id.rank_message_ratingBar);
            // This is where we will handle the response to the three buttons
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRateDialogClick(
                    ratingBar, activity, onDone, dialog, which);

            builder.setTitle(title)
                    .setView(rateLayout)
                    .setPositiveButton(rateLabel, dialogClickListener)
                    .setNeutralButton(neverLabel, dialogClickListener)
                    .setNegativeButton(laterLabel, dialogClickListener)
                    .setCancelable(true);
            final AlertDialog dialog = builder.create();

            // this makes it so the ok cant be clicked until you select some stars
            dialog.setOnShowListener(dialog1 -> disableSubmitOnShowWithOptions(dialog1));
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> enableSubmitOnRatingChangeWithOptions(dialog, ratingBar1, rating, fromUser));

            dialog.show();
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("review: ", "error trying review");
        }
  }

  /**
   * Rate with 5 stars opens the store listing and then a thanks dialog; fewer stars open the
   * email-feedback dialog. Both carry onDone forward and log the star count. Ask me later runs
   * onDone right away. Don't ask again, the neutral button, sets not ranked and feedback given and
   * then shows the thanks dialog.
   */
  private static void handleRateDialogClick(AppCompatRatingBar ratingBar, Activity activity, DismissAction onDone, DialogInterface dialog, int which) {
      if (which == AlertDialog.BUTTON_POSITIVE) {
          // The int cast truncates toward zero, so 4.5 stars counts as 4 and does not reach the
          // store.
          int numberStars = (int) ratingBar.getRating();
          if (numberStars == 5) {
              openPlayStoreListing(activity);
              showThanksRateDialog(activity, onDone);
          } else {
              showEmailFeedbackDialog(activity, onDone);
          }
          Analytics.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()),
                  numberStars);
          GamePrefs.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
      } else if (which == AlertDialog.BUTTON_NEGATIVE) {
          onDone.dismiss();
      } else {
          GamePrefs.getInstance(activity.getApplicationContext()).setNotRanked(activity.getApplicationContext(), true);
          saveSettingAndShowThanks(activity, onDone, true);
      }
  }

  /**
   * When either field is null, nothing is shown and onDone runs at once.
   */
  public static void launchInAppReview(Activity activity, final DismissAction onDone) {
      if (reviewManager != null && reviewInfo != null) {
          // The flow's completion listener always runs onDone, because onReviewComplete never
          // looks at whether the task succeeded.
          com.google.android.gms.tasks.Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
         flow.addOnCompleteListener(task -> onReviewComplete(onDone, task));
      } else {
          onDone.dismiss();
      }
  }

  /**
   * The task result is ignored; the review flow's outcome is not reported to the app, so onDone
   * simply continues the caller's work.
   */
  private static void onReviewComplete(DismissAction onDone, com.google.android.gms.tasks.Task<Void> task) {
      onDone.dismiss();
  }

  /**
   * Disables Rate when the dialog appears, because getButton returns the button only once the
   * dialog has been shown.
   */
  private static void disableSubmitOnShowWithOptions(final DialogInterface dialog1) {

    final Button okayButton = ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(false);
  }

  private static void enableSubmitOnRatingChangeWithOptions( final AlertDialog dialog,  RatingBar ratingBar1,  float rating,  boolean fromUser) {
    final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(true);
  }

  /**
   * Builds a market details URI from this app's own package name and opens it with a view intent.
   */
  public static void openPlayStoreListing(Activity activity) {
        String stringUrl = "market://details?id=" + activity.getPackageName();
        Uri uri = Uri.parse(stringUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // These preferences and the analytics event are written before the launch attempt, so they
        // stay set even if no app can handle the intent and the error dialog is shown.
        GamePrefs.getInstance(activity.getApplicationContext()).setGpReviewed(true, activity.getApplicationContext());
        GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        GamePrefs.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
        Analytics.logPlayStoreOpen(FirebaseAnalytics.getInstance(activity.getApplicationContext()),
                GamePrefs.getInstance(activity.getApplicationContext()).getGamesPlayed(activity.getApplicationContext()));
        try {
            activity.startActivity(goToMarket);
        } catch (Exception e) {
            ErrorDialogs.showLevelsAskError(activity);
            Analytics.logException(e);
            Log.e("reviewGooglePlay: ", "error trying review");
        }
    }

    /**
     * The title is null, so showDialog shows only the message; Yes runs onDone and No only closes
     * the dialog.
     */
    public static void showDownloadLevelsDialog(final Activity activity, final DismissAction onDone) {

    String title = null;
    String message = activity.getResources().getString(R.string.levels_download_more_levels);
    String buttonYes =  activity.getResources().getString(R.string.button_yes);
    String buttonNo =  activity.getResources().getString(R.string.button_no);

    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleDownloadClick(onDone, dialog, which);

    showDialog(activity, title, message, buttonYes, buttonNo, null, dialogClickListener);
  }

  private static void handleDownloadClick(DismissAction onDone, DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          onDone.dismiss();
        }
  }

  /**
   * Single-button rating dialog used after the player agrees to review: Rate is the only button,
   * and the dialog is cancelable, so it can also be closed without a rating.
   */
  public static void showRateDialogNoNeverAsk(final Activity activity, final DismissAction onDone) {
    try {
      final String title = activity.getResources().getString(R.string.levels_ask_rate_title);
      final String rateLabel = activity.getResources().getString(R.string.button_rate);
      LayoutInflater layoutInflater = activity.getLayoutInflater();
      ViewGroup rootView = activity.findViewById(R.id.activity_levels);
      View rateLayout = layoutInflater.inflate(R.layout.rank_view, rootView, false);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

      AppCompatRatingBar ratingBar = rateLayout.findViewById(R.id.rank_message_ratingBar);
      // This is where we will handle the response to the rate button
      DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRateClickWithReview(ratingBar, activity, onDone, dialog, which);

      builder.setTitle(title)
          .setView(rateLayout)
          .setPositiveButton(rateLabel, dialogClickListener)
          .setCancelable(true);
      final AlertDialog dialog = builder.create();

      // this makes it so the ok cant be clicked until you select some stars
      dialog.setOnShowListener(dialog1 -> disableSubmitOnShowSimple(dialog1));
      ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> enableSubmitOnRatingChangeSimple(dialog, ratingBar1, rating, fromUser));
      dialog.show();
    } catch (Exception e) {
      Analytics.logException(e);
      Log.e("review: ", "error trying review");
    }
  }

  /**
   * Same star split as the other rating handlers: 5 stars opens the store and then the thanks
   * dialog, and anything lower opens email feedback, with onDone passed along in both cases.
   * Unlike handleRateClick, it sets feedback given instead of settings rated.
   */
  private static void handleRateClickWithReview(AppCompatRatingBar ratingBar, Activity activity, DismissAction onDone, DialogInterface dialog, int which) {
    if (which == AlertDialog.BUTTON_POSITIVE) {
      int numberStars = (int) ratingBar.getRating();
      if (numberStars == 5) {
        openPlayStoreListing(activity);
        showThanksRateDialog(activity, onDone);
      } else {
        showEmailFeedbackDialog(activity, onDone);
      }
      Analytics.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()), numberStars);
      GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
      GamePrefs.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
    }
  }


  /**
   * Disables Rate until the first rating change, using the same show-listener timing as the other
   * rating dialogs.
   */
  private static void disableSubmitOnShowSimple(final DialogInterface dialog1) {

    final Button okayButton = ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(false);
  }

  private static void enableSubmitOnRatingChangeSimple( final AlertDialog dialog,  RatingBar ratingBar1,  float rating,  boolean fromUser) {
    final Button okayButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okayButton.setEnabled(true);
  }

  /**
   * Offers to write an email about a low rating. Feedback is marked as given before the dialog
   * appears, and every button leads on to the thanks dialog.
   */
  private static void showEmailFeedbackDialog(final Activity activity, DismissAction onDone) {
    GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true,
        activity.getApplicationContext());

    String title = activity.getResources().getString(R.string.levels_ask_do_like_title);
    String message = activity.getString(R.string.levels_ask_write);
    String buttonYes = activity.getResources().getString(R.string.levels_ask_email);
    String buttonNo = activity.getResources().getString(R.string.button_no);
    String buttonLater = activity.getResources().getString(R.string.button_later);

    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleEmailClick(activity, onDone, dialog, which);

    showDialog(activity, title, message, buttonYes, buttonNo, buttonLater, dialogClickListener);

  }

  /**
   * Only the positive button sends the feedback email. No and Later skip it, but all three buttons
   * still show the thanks dialog, which keeps onDone moving along the chain.
   */
  private static void handleEmailClick(Activity activity, DismissAction onDone, DialogInterface dialog, int which) {
    if (which == AlertDialog.BUTTON_POSITIVE) {
      SettingsActivity.sendFeedbackEmail(activity);
    }
    showThanksDialog(activity, onDone);
  }

  /**
   * Closing dialog of the feedback paths. Play, the positive button, runs onDone; the cancel text
   * is passed as the neutral button and the negative slot is null, so showDialog adds no negative
   * button.
   */
  private static void showThanksDialog(final Activity activity, final DismissAction onDone) {
        String title = activity.getResources().getString(R.string.levels_ask_thanks_title);
        String message = activity.getString(R.string.levels_ask_thanks_message);
        String buttonYes = activity.getResources().getString(R.string.button_play);
        String buttonCancel = activity.getResources().getString(R.string.button_cancel);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleThanksClick(onDone, dialog, which);

        showDialog(activity, title, message, buttonYes, null, buttonCancel, dialogClickListener);
    }

  /**
   * The neutral cancel button only closes the dialog, so onDone does not run on that path.
   */
  private static void handleThanksClick(DismissAction onDone, DialogInterface dialog, int which) {
    if (which == AlertDialog.BUTTON_POSITIVE) {
      onDone.dismiss();
    }
    }

    /**
     * The flag is passed through to setFeedbackGiven unchanged; the one call site passes true.
     */
    private static void saveSettingAndShowThanks(final Activity activity, final DismissAction onDone, boolean thanks) {
        GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(thanks, activity.getApplicationContext());
        showThanksDialog(activity, onDone);
    }

    /**
     * Tries the store app's developer page first and falls back to the web store page. openBrowser
     * stays true only when the first startActivity throws, and that exception is logged.
     */
    public static void openDeveloperMarket(Activity activity) {

        boolean openBrowser = true;
        GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        String url = "market://developer?id=" + "ExampleStudio";
        Uri uri = Uri.parse(url);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
            openBrowser = false;
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("viewDeveloperMarket: ", "error showing market");
        }
        // fall back to the web store page when the market app can't be opened
        if (openBrowser) {
            String url2 = "https://play.google.com/store/apps/developer?id=" + "ExampleStudio";
            Uri uri2 = Uri.parse(url2);
            Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
            try {
                activity.startActivity(goToMarket2);
            } catch (Exception e2) {
                Analytics.logException(e2);
                Log.e("viewDeveloperMarket: ", "error showing market flagged");
                // Both launches have failed here, so a generic error is shown using the
                // application context instead of the activity.
                ErrorDialogs.showGenericError(activity.getApplicationContext());
            }
        }
    }

    /**
     * Confirms a 5-star rating after the store listing was opened. Only Play, the positive button,
     * runs onDone; Cancel (negative) and OK (neutral) just close the dialog.
     */
    private static void showThanksRateDialog(final Activity activity, final DismissAction onDone) {
        GamePrefs.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        Analytics.logThanks(FirebaseAnalytics.getInstance(activity.getApplicationContext()));
        String title = activity.getResources().getString(R.string.levels_ask_thanks_title);
        String message = activity.getString(R.string.levels_ask_thanks_rate);
        String buttonYes = activity.getResources().getString(R.string.button_play);
        String buttonCancel = activity.getResources().getString(R.string.button_cancel);
        String buttonOk = activity.getResources().getString(R.string.button_ok);


        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleThanksRateClick(onDone, dialog, which);

        showDialog(activity, title, message, buttonYes, buttonCancel, buttonOk, dialogClickListener);
    }

  private static void handleThanksRateClick(DismissAction onDone, DialogInterface dialog, int which) {
      if (which == AlertDialog.BUTTON_POSITIVE) {
          onDone.dismiss();
      }
  }

  /**
   * Maps a license code to a Creative Commons BY page or the Unsplash license page. A short and a
   * dotted form map to the same page: "25" and "2.5" both give the 2.5 page. An unknown code such
   * as "4.1" keeps the general BY page.
   */
  public static void openLicenseLink(Activity activity, String license) {
    String link = "https://creativecommons.org/licenses/by/"; // default
    // Switching on a String calls hashCode on it, so a null license throws NullPointerException
    // here, before the try that handles launch failures.
    switch (license) {
        case "1":
        case "1.0":
            link = "https://creativecommons.org/licenses/by/1.0/";
            break;
      case "2":
      case "2.0":
        link = "https://creativecommons.org/licenses/by/2.0/";
        break;
      case "25":
      case "2.5":
          link = "https://creativecommons.org/licenses/by/2.5/";
          break;
      case "3":
      case "3.0":
          link = "https://creativecommons.org/licenses/by/3.0/";
          break;
      case "4":
      case "4.0":
          link = "https://creativecommons.org/licenses/by/4.0/";
          break;
        case "unsplash":
        case "Unsplash":
            link = "https://unsplash.com/license";
            break;
      default:
        break;
    }
    Uri uri = Uri.parse(link);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // A launch failure, for example when no app can view the URI, is logged and reported with the
    // license error dialog.
    try {
        activity.startActivity(intent);
    } catch (Exception e) {
        ErrorDialogs.showLicenseError(activity);
        Analytics.logException(e);
        Log.e("viewLicense: ", "error showing lic");
    }
    }

    /**
     * Opens the given picture source link directly with no mapping. Launch failures reuse the
     * license error dialog.
     */
    public static void openPictureLink(Activity activity, String link) {

        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorDialogs.showLicenseError(activity);
            Analytics.logException(e);
            Log.e("viewPicture: ", "error showing pic");
        }
    }
}
