/*
 * Runs the online-mode screen: the user's profile, games played and won, remaining lives with a
 * countdown, and a play button that starts matchmaking. onAttach keeps weak references to the
 * host; onCreateView creates the auth, user-repository and match clients; onViewCreated finds
 * views and wires clicks. onStart signs in anonymously or shows the current user, onResume
 * refreshes stats and starts the life timer, onPause stops searching and the timer, and onDestroy
 * releases everything. Pressing play starts matchmaking with a MatchCallback, which toggles the
 * "looking for opponent" overlay and, on a match, stores the match id and calls startOnlineGame.
 * That method launches GameOnlineActivity if lives remain and finishes the current activity.
 * Callbacks check the destroyed flag or isDetached so they stop once the fragment is torn down.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.ui.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import analytics.Analytics;

import java.lang.ref.WeakReference;

public class OnlineModeFragment extends Fragment implements game.ui.GameListener, LifeTimer.LifeListener, UserRepository.OnlineAuthListener {

    /**
     * Inflated in onCreateView, searched by every later view lookup, and set to null in onDestroy.
     */
    ConstraintLayout rootLayout;
    /**
     * "Looking for opponent" overlay; inflated the first time showMatchingView runs, then only
     * shown or hidden.
     */
    FrameLayout matchingLayout;
    ProgressBar matchingProgressBar;
    AppCompatButton cancelButton;
    AppCompatImageView energyImage;
    AppCompatImageView playButton;
    AppCompatTextView gameplayText;
    AppCompatTextView remainingSecondsText;
    AppCompatTextView playButtonText;
    CircleImageView profileImage;
    AppCompatTextView profileNameText;
    /**
     * startOnlineGame launches the game only while this is false; onDestroy resets it.
     */
    boolean gameStarted = false;
    /**
     * Stays empty until a match is found. onPause resets it.
     */
    public String matchId = "";
    /**
     * Created on the first onResume, stopped in onPause and cleaned up and dropped in onDestroy.
     */
    LifeTimer lifeTimer;
    /**
     * Set true by onDestroy and onDetach and never reset here. Callbacks check it so they return
     * early after teardown.
     */
    boolean destroyed = false;
    private FirebaseAuth auth;
    UserRepository userRepository;
    /**
     * Created in onCreateView with the current uid; its room key is set in onUserUpdated, and
     * onDestroy clears and drops it.
     */
    OnlineMatch realtimeClient;
    WeakReference appContextRef;
    /**
     * Weak reference to the attached activity as a GameListener, set in onAttach. showMessage,
     * setInGame and onStart call through it.
     */
    WeakReference hostRef;
    /**
     * Recreated on every onResume.
     */
    WeakReference fragmentRef;

    /**
     * Dialog button handler: switches the host to offline mode, or does nothing if the host is
     * gone.
     */
    private void onOfflineDeclined(DialogInterface dialog, int which) {
        if (hostRef == null) return;
        GameListener host = (GameListener) hostRef.get();
        if (host == null) return;
        host.onModeChanged(GameModel.GameMode.Offline);
    }

    /**
     * Static, taking the reference as an argument, so the lambda built in onStart captures only
     * the weak reference and not the fragment.
     */
    private static void onOfflineConfirmed(WeakReference hostRef, DialogInterface dialog, int which) {
        if (hostRef == null) return;
        GameListener host = (GameListener) hostRef.get();
        if (host == null) return;
        host.onModeChanged(GameModel.GameMode.Offline);
    }

    /**
     * Stops the match client's listener before hiding the overlay. The hide is skipped if the
     * fragment has been collected.
     */
    private void onCancelMatchClicked(WeakReference fragmentRef, View v) {
        realtimeClient.removeValueListener();
        OnlineModeFragment fragment = (OnlineModeFragment) fragmentRef.get();
        if (fragment == null) return;
        showMatchingView(false);
    }

    /**
     * Matchmaking callback handed to OnlineMatch. It holds a strong reference to the fragment and
     * forwards search state and matches to it.
     */
    static class MatchCallback implements OnlineMatch.MatchListener {
        final private OnlineModeFragment host;

        MatchCallback(OnlineModeFragment fragment) {
            host = fragment;
        }

        @Override
        public void onSearchChanged(boolean isSearching) {
            host.showMatchingView(isSearching);
        }

        @Override
        public void onMatchFound(String matchId, int levelNumber) {
            // A match that arrives after detach or destroy is ignored. Otherwise the id is stored
            // first because startOnlineGame puts it into the launch intent.
            if (host.isDetached() || host.destroyed) return;
            host.matchId = matchId;
            host.startOnlineGame(levelNumber);
        }
    }

    private void onPlayClicked(View v) {
        // Every click starts matchmaking again with a new callback object.
        realtimeClient.startMatchmaking(new MatchCallback(this));
    }

    /**
     * Opens the profile dialog. A NullPointerException is shown as a toast and logged, and the
     * play button is disabled afterwards in either case.
     */
    private void onProfileClicked(View v) {
        try {
            userRepository.showDialog(requireActivity(), this);
        } catch (NullPointerException ex) {
            AppUtils.showToast(requireContext(), ex.toString());
            Analytics.logException(ex);
        }
        setLoading(true);
    }

    public static OnlineModeFragment newInstance() {
        return new OnlineModeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // auth is created before the repository and match client because both take it or its uid.
        // The activity's stats button is hidden while this screen is shown, if that button exists.
        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_mode_online, container, false);
        auth = FirebaseAuth.getInstance();
        userRepository = new UserRepository(auth, requireContext());
        realtimeClient = new OnlineMatch(com.google.firebase.database.FirebaseDatabase.getInstance(), auth.getUid());
        AppCompatImageView statsButton = requireActivity().findViewById(R.id.levels_button_stats);
        if (null != statsButton) statsButton.setVisibility(View.GONE);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the releases below so that late callbacks return early.
        destroyed = true;
        if (null != lifeTimer) {
            lifeTimer.cleanUp();
            lifeTimer = null;
        }

        if (null != realtimeClient) {
            realtimeClient.clear();
            realtimeClient = null;
        }

        if (null != userRepository) {
            userRepository.release();
            userRepository = null;
        }
        auth = null;
        rootLayout = null;
        if (null != hostRef) {
            hostRef.clear();
            hostRef = null;
        }
        if (null != fragmentRef) {
            fragmentRef.clear();
            fragmentRef = null;
        }

        gameStarted = false;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detach counts as destruction too, so the callback guards also cover a fragment that is
        // detached but not yet destroyed.
        destroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any match id and search state, so a pending match is not carried over when the
        // screen comes back.
        matchId = "";
        realtimeClient.removeValueListener();
        showMatchingView(false);
        if (null != lifeTimer) {
            lifeTimer.stop();
        } else {
            // With no timer object, the static running flag is still cleared so the next onResume
            // does not see a stale running state.
            LifeTimer.setRunning(false);
        }
    }

    @Override
    public void onResume() {
        // Refreshes the games-played and games-won labels. Any exception is logged and the rest of
        // onResume still runs.
        super.onResume();
        fragmentRef = new WeakReference(this);
        try {
            String message1 = UserRepository.getGamesPlayed(requireContext()) + " " + getResources().getString(R.string.stats_title_lv_played);
            ((AppCompatTextView) rootLayout.findViewById(R.id.levels_online_gamesPlayed_textView))
                    .setText(message1);
            String message2 = UserRepository.getGamesWon(requireContext()) + " " + getResources().getString(R.string.stats_title_games_won);
            ((AppCompatTextView) rootLayout.findViewById(R.id.levels_online_gamesWon_textView))
                    .setText(message2);
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        if (null == lifeTimer) {
            lifeTimer = new LifeTimer(requireContext(), this);
        } else {
            // An existing timer is not restarted while it is running.
            if (LifeTimer.running) return;

        }
        lifeTimer.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This local weak reference is captured only by the error-dialog handler; the host calls
        // at the end of onStart go through the field set in onAttach.
        WeakReference hostRef = new WeakReference((GameListener) requireActivity());

        if (null == auth) {
            // Without auth the screen cannot go online, so only the error dialog is shown, with a
            // button that switches the host to offline mode.
            ErrorDialogs.showConnectDatabaseError(requireActivity(), (dialog, which) -> onOfflineConfirmed(hostRef, dialog, which));
            return;
        }
        FirebaseUser user = auth.getCurrentUser();

        // With no current user, an anonymous sign-in is started and its result comes back through
        // this fragment's listener methods; otherwise the profile is filled in at once.
        if (null == user) {
            userRepository.signInAnonymously(auth, requireActivity(), this);
        } else {
            this.onUserUpdated(user);
        }
        GameListener host = (GameListener) this.hostRef.get();
        // Unlocks the host and clears its message each time the screen starts.
        host.onLockChanged(false);
        host.onMessageChanged("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        profileImage = rootLayout.findViewById(R.id.levels_online_profile_imageView);
        gameplayText = rootLayout.findViewById(R.id.levels_online_gameplay_textView);
        profileNameText = rootLayout.findViewById(R.id.levels_online_profile_name);
        playButtonText = rootLayout.findViewById(R.id.levels_online_buttonPlay_textView);
        remainingSecondsText = rootLayout.findViewById(R.id.levels_online_remainingSeconds_textView);
        energyImage = rootLayout.findViewById(R.id.levels_online_gameplay_imageView);
        // Must come after the lookups above, because it attaches listeners to profileImage and
        // profileNameText.
        setupClickListeners();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When the timer reports zero or fewer lives, a wait message is shown and nothing is launched.
     * With no timer yet, the lives check is skipped. The intent carries the online mode code, the
     * stored match id, and levelNumber under "PLAYER_ID".
     */
    public void startOnlineGame(int levelNumber) {
        if (null != lifeTimer && lifeTimer.getLives() <= 0) {
            showMessage(getResources().getString(R.string.levels_online_wait_time));
            return;
        }
        showMessage(getResources().getString(R.string.levels_online_toast));
        if (!gameStarted) {
            Intent i = new Intent(requireActivity(), GameOnlineActivity.class);
            i.putExtra("lv_mode", GameModel.GameMode.Online.getCode());
            i.putExtra("MATCH_SELECTED", matchId);
            i.putExtra("PLAYER_ID", levelNumber);
            // Locks the host and hides this screen before the current activity is finished and the
            // game activity is started.
            setInGame(true);
            setRootVisible(false);
            requireActivity().finish();
            requireActivity().startActivity(i);
        }
    }

    @Override
    public void showMessage(String msg) {
        GameListener host = (GameListener) hostRef.get();
        host.onMessageChanged(msg);
    }

    public void setRootVisible(boolean show) {
        rootLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing after detach or destroy. The overlay is created on first use, the match client
     * is told the new search state, and the progress bar is reset to 0 when shown and 100 when
     * hidden.
     */
    public void showMatchingView(boolean show) {
        if (isDetached() || destroyed) return;
        if (null == matchingLayout) {
            // The cancel button gets a weak reference, so its listener holds no strong reference
            // to the fragment.
            WeakReference fragmentRef = new WeakReference(this);
            matchingLayout = (FrameLayout) LayoutInflater.from(requireActivity()).inflate(R.layout.levels_matching, this.rootLayout, false);
            this.rootLayout.addView(matchingLayout);
            matchingProgressBar = matchingLayout.findViewById(R.id.levels_matching_progressBar);
            String message = this.requireContext().getResources().getString(R.string.levels_online_lookingForOpponent);
            ((AppCompatTextView) matchingLayout.findViewById(R.id.levels_matching_textView))
                    .setText(message);
            cancelButton = this.matchingLayout.findViewById(R.id.levels_matching_cancelButton);
            cancelButton.setOnClickListener(view -> onCancelMatchClicked(fragmentRef, view));
        }
        realtimeClient.setSearching(show);
        if (show) {
            matchingLayout.setVisibility(View.VISIBLE);
            matchingProgressBar.setProgress(0);
        } else {
            matchingLayout.setVisibility(View.GONE);
            matchingProgressBar.setProgress(100);
        }
    }

    @Override
    public void onUserUpdated(FirebaseUser user) {
        String userName = UserRepository.getUserName(user);
        profileNameText.setText(userName);
        if (null == user) {
            realtimeClient.setRoomKey("");
            onSignInFailed();
        } else {
            realtimeClient.setRoomKey(user.getUid());
        }

        Uri photoUrl = null == user ? null : user.getPhotoUrl();
        Glide.with(requireContext())
                .load(photoUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.avatar_unknown)
                .dontAnimate()
                .into(profileImage);
    }

    /**
     * Needs profileImage and profileNameText set first; it looks up playButton itself.
     */
    public void setupClickListeners() {
        playButton = this.rootLayout.findViewById(R.id.levels_online_button);
        playButton.setOnClickListener(this::onPlayClicked);

        View.OnClickListener onProfileClicked = this::onProfileClicked;
        this.profileImage.setOnClickListener(onProfileClicked);
        profileNameText.setOnClickListener(onProfileClicked);
    }

    /**
     * Locks the host while a game is running; startOnlineGame calls it with true.
     */
    public void setInGame(boolean inGame) {
        ((GameListener) this.hostRef.get()).onLockChanged(inGame);
    }


    @Override
    public void onLivesChanged(int liveCount) {
        if (isDetached()) return;
        String availableMatchesText = String.format(getResources().getString(R.string.game_online_availableMatch), liveCount, 3);
        this.gameplayText.setText(availableMatchesText);
        if (liveCount <= 0) {
            // Dimming leaves the button clickable; startOnlineGame checks the lives on its own.
            this.playButton.setAlpha(0.5f);
            this.playButtonText.setAlpha(0.5f);
            energyImage.setImageResource(R.drawable.energy_0);
        } else {
            if (liveCount == 1) {
                energyImage.setImageResource(R.drawable.energy_1);
            } else if (liveCount == 2) {
                energyImage.setImageResource(R.drawable.energy_2);
            } else {
                energyImage.setImageResource(R.drawable.energy_3);
            }
            playButton.setAlpha(1f);
            playButtonText.setAlpha(1f);
        }
    }

    /**
     * The argument is passed through as the level number.
     */
    @Override
    public void showScore(int i) {
        startOnlineGame(i);
    }

    @Override
    public void onSignInFailed() {
        if (isDetached() || destroyed) return;
        ErrorDialogs.showConnectDatabaseError(requireContext(), (dialog, which) -> onOfflineDeclined(dialog, which));
    }

    @Override
    public void setLoading(boolean isLoading) {
        playButton.setEnabled(!isLoading);
    }

    @Override
    public void onStateChanged(int s) {
        if (isDetached()) return;
        remainingSecondsText.setVisibility(s);
    }

    @Override
    public void reloadLevels() {

    }

    @Override
    public void onCountdown(int i) {
        if (isDetached()) return;
        String time = AppUtils.formatDuration(i / 1000);
        String remainingTimeText = String.format(getResources().getString(R.string.game_online_remainingToMatch), time);
        remainingSecondsText.setText(remainingTimeText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostRef = new WeakReference((GameListener) context);
        appContextRef = new WeakReference(context.getApplicationContext());
    }
}
