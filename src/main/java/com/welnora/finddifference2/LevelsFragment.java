/*
 * Shows the offline levels as a grid with All, Unsolved and Won tabs and starts the chosen level
 * in the game or tutorial activity. reloadLevels and reloadLevelsAt read the levels from GamePrefs
 * on a single-thread executor and wrap them in a LevelListAdapter. The result is posted to the UI
 * thread, where applyLevelList hands it to the adapter and the spacing decoration, then refreshes
 * the title and tabs and clears the loading lock. onAttach keeps the host activity, which must
 * implement GameListener, and this fragment in weak references; the background callbacks check
 * them before touching the UI. Level clicks go through launchLevel, which picks a reset dialog,
 * the first-run tutorial or the rating prompt before playLevel, and playLevel asks for a download
 * when the level's image is missing.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.download.LevelDownloader;
import app.ui.AppUtils;

import com.welnora.finddifference2.data.LevelDetails;
import com.welnora.finddifference2.data.LevelInfo;
import exceptions.LevelException;
import exceptions.LevelNotFoundException;
import analytics.Analytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import game.ui.GameListener;

/**
 * A fragment representing a list of Items.
 */
public class LevelsFragment extends Fragment implements GameListener, LevelsAdapter.ItemClickListener {

    /**
     * The level grid, found in onCreateView and set to null in onDestroy. setRecyclerVisible looks
     * it up again through the activity when it is null.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    RecyclerView levelsRecyclerView;

    /**
     * Weak reference to this fragment, set in onAttach and cleared in onDestroy. The click and
     * delivery callbacks return early when it is null or has been cleared.
     */
    private WeakReference fragmentRef;
    /**
     * Created together with spacingDecoration in setupRecyclerView. applyLevelList reuses the pair
     * only when both are non-null.
     */
    private LevelsAdapter levelAdapter;
    private LevelSpacingDecoration spacingDecoration;

    /**
     * The list currently shown. It starts as an empty LevelListAdapter in onCreateView and is
     * replaced by each load; refreshLevels filters it in place.
     */
    private LevelListSource levelList;

    /**
     * Weak reference to the host activity as GameListener. The lock, title and message changes go
     * to it.
     */
    private WeakReference hostRef;
    private WeakReference activityRef;
    /**
     * Single background thread for level reads. reloadLevels replaces it; onItemClick and
     * onDestroy shut it down with shutdownNow and set it to null.
     */
    ExecutorService executor;
    private WeakReference recyclerRef;

    /**
     * Created on the first download request and reattached to the current activity on later ones.
     */
    @SuppressWarnings("FieldCanBeLocal")

    LevelDownloader downloader;



    public static LevelsFragment newInstance() {
        return new LevelsFragment();
    }

    /**
     * Finishes the given activity, then starts the game with the level and the offline mode code.
     * playLevel sends the same two extras.
     */
    public static void launchGame(Activity activity, int level) {
        Intent playGameIntent = new Intent(activity, GameSingleActivity.class);
        playGameIntent.putExtra("LEVEL_SELECTED", level);
        playGameIntent.putExtra("lv_mode", GameModel.GameMode.Offline.getCode());
        activity.finish();
        activity.startActivity(playGameIntent);
    }



    /**
     * True while the grid is hidden for a launch. playLevel and the tutorial branch of launchLevel
     * do nothing while it is set, and setRecyclerVisible(true) clears it.
     */
    boolean playBlocked = false;
    /**
     * False from the start of a load until applyLevelList or refreshLevels finishes. Taps and long
     * taps are ignored in between.
     */
    boolean levelsLoaded = false;

    /**
     * Scroll target taken from the lv_scroll extra or saved state. Bundle.getInt gives 0 when the
     * key is absent. It is applied once after a load, when it is not -1 and is at most the item
     * count, and is then reset to null.
     */
    Integer scrollPosition = null;
    boolean firstTime = false;
    boolean tutorialSeen = false;
    /**
     * Set in onDestroy so that reloadLevels starts no more loads.
     */
    public boolean destroyed = false;

    AppCompatTextView unsolvedFilterText;
    AppCompatTextView allFilterText;
    AppCompatTextView wonFilterText;
    AppCompatSpinner difficultySpinner;

    /**
     * Wires the three filter tabs to their click handlers and fills the difficulty spinner from
     * R.array.difficulty_array.
     */
    private void bindViews(final @NonNull ViewGroup ViewRoot) {


        allFilterText = (AppCompatTextView) ViewRoot.findViewById(R.id.levels_text_selector_all);
        allFilterText.setOnClickListener(this::onAllFilterClicked);

        unsolvedFilterText = ViewRoot.findViewById(R.id.levels_text_selector_unsolved);
        unsolvedFilterText.setOnClickListener(this::onUnsolvedFilterClicked);

        wonFilterText = ViewRoot.findViewById(R.id.levels_text_selector_won);
        wonFilterText.setOnClickListener(this::onWonFilterClicked);

        difficultySpinner = ViewRoot.findViewById(R.id.levels_text_selector_difficulty);


        // The closed spinner shows each choice with the levels_selector layout; the open list uses
        // the platform's simple dropdown item.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext().getApplicationContext(), R.array.difficulty_array,
                R.layout.levels_selector);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        difficultySpinner.setAdapter(adapter);


        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

    }

    /**
     * The selected tab. It starts as UNSOLVED and is read by every load and by updateFilterTabs.
     */
    @SuppressWarnings({"InnerClassMayBeStatic", "unused"})
    private LevelListSource.Filter filter = LevelListSource.Filter.UNSOLVED;
    /**
     * Forwards the loading state to the host's onLockChanged. true locks the host and false
     * unlocks it.
     */
    public void setLoading(boolean loading) {
        ((com.welnora.finddifference2.GameListener) hostRef.get()).onLockChanged(loading);

    }


    /**
     * Keeps one downloader per fragment. The first call builds it with the activity, this listener
     * and the level; later calls reattach the current activity and the new level. The level may be
     * null, as it is from the more-levels item.
     */
    public void startLevelDownload(@Nullable final Integer level) {
        if (downloader == null) {
            downloader = new LevelDownloader(requireActivity(), this, level);
        } else {
            downloader.attachActivity(requireActivity(), level);
        }
    }






    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LevelsFragment() {
    }

    /**
     * The column count is the screen width divided by 128dp, with a floor of 3. At 1080px and 3px
     * per dp, 1080/384 gives 2, so 3 columns are used; at 1600px and 2px per dp, 1600/256 gives 6.
     * Items are spaced 16dp apart.
     */
    private void setupRecyclerView(final @NonNull LevelListSource levelList) {
        int columns = Math.max(requireContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels / AppUtils.dpToPx(requireContext().getApplicationContext(), 128), 3);
        int spanSpacing = AppUtils.dpToPx(requireContext().getApplicationContext(), 16);

        levelAdapter = new LevelsAdapter(requireActivity(), this, levelList);

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // This determines the span column size
            @Override
            public int getSpanSize(int i) {
                // Preview items take the adapter's span count and every other item takes the full
                // row (all columns). A span of 1 is used only if no adapter exists yet.
                if (levelAdapter != null) {
                    return levelAdapter.isPreviewAt(i) ? levelAdapter.getSpanCount() : layoutManager.getSpanCount();
                }
                return 1;
            }
        });

        levelsRecyclerView.setLayoutManager(layoutManager);

        // Gets the same column count and list as the grid so that its spacing matches the item
        // layout.
        spacingDecoration = new LevelSpacingDecoration(columns, spanSpacing, true, levelList);

        levelsRecyclerView.addItemDecoration(spacingDecoration);
        levelsRecyclerView.setAdapter(levelAdapter);
    }

    /**
     * Runs on the UI thread with a freshly read list.
     */
    private void applyLevelList(@NonNull final LevelListAdapter newLevels) {
        final LevelsAdapter adapter = levelAdapter;
        final LevelSpacingDecoration spacing = spacingDecoration;

        // When the grid already exists, only its data is swapped; otherwise the grid is built
        // around the new list.
        if (adapter != null && spacing != null) {
            spacing.setLevelSet(newLevels);
            adapter.setLevels(newLevels);
        } else {
            setupRecyclerView(newLevels);
        }

        // levelList must be replaced before updateTitle and updateFilterTabs, because both read
        // it.
        levelList = newLevels;
        updateTitle();
        updateFilterTabs(filter);
        setLoading(false);
        levelsLoaded = true;

        // The saved scroll position is applied once and only after the grid exists. If the view is
        // null, the position is kept for the next load.
        if (scrollPosition != null) {
            if (scrollPosition != -1 && scrollPosition <= newLevels.getItemCount()) {
                if (this.levelsRecyclerView != null) {
                    levelsRecyclerView.scrollToPosition(scrollPosition);
                    scrollPosition = null;
                }
            }
        }
    }





    /**
     * If a list is already loaded, it is refiltered on the UI thread without reading storage
     * again; otherwise a full background reload starts.
     */
    private void setFilter(LevelListSource.Filter newFilter) {

        filter = newFilter;
        if (this.levelList != null) {

            setLoading(true);
            levelsLoaded = false;

            requireActivity().runOnUiThread(this::refreshLevels);


        } else {
            reloadLevels();
        }
    }

    /**
     * Handles the long-tap dialog buttons. Neutral opens the license link, negative opens the
     * picture link, and any other button (Play) launches the level.
     */
    private void onLongTapDialogClick(final @NonNull String finalPicURL, final @NonNull String finalLicenseURL, final int finalI, @NonNull final DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                LevelsDialogs.openLicenseLink(requireActivity(), finalLicenseURL);

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                LevelsDialogs.openPictureLink(requireActivity(), finalPicURL);

                break;
            default:
                launchLevel(finalI);
                break;
        }

    }

    /**
     * Each filter tab returns without acting when the grid or fragment reference is gone or the
     * activity is finishing. Otherwise it scrolls to the top and applies its filter.
     */
    private void onAllFilterClicked(final @NonNull View view) {
        if (recyclerRef.get() == null) {
            return;
        }
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = (LevelsFragment) fragmentRef.get();
        if (fragment == null) {
            return;
        }
        if (fragment.requireActivity().isFinishing()) {
            return;
        }
        levelsRecyclerView.scrollToPosition(0);
        setFilter(LevelListSource.Filter.ALL);
    }

    private void onUnsolvedFilterClicked(final @NonNull View view) {
        if (recyclerRef.get() == null) {
            return;
        }
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = (LevelsFragment) fragmentRef.get();
        if (fragment == null) {
            return;
        }
        if (fragment.requireActivity().isFinishing()) {
            return;
        }
        levelsRecyclerView.scrollToPosition(0);
        fragment.setFilter(LevelListSource.Filter.UNSOLVED);
    }

    private void onWonFilterClicked(final @NonNull View view) {
        if (recyclerRef.get() == null) {
            return;
        }
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = (LevelsFragment) fragmentRef.get();
        if (fragment == null) {
            return;
        }
        if (fragment.requireActivity().isFinishing()) {
            return;
        }
        levelsRecyclerView.scrollToPosition(0);
        setFilter(LevelListSource.Filter.WON);
    }

    // re-applies the current filter to the loaded levels on the UI thread
    private void refreshLevels() {
        if (activityRef == null) {
            return;
        }
        if (((Activity) activityRef.get()).isFinishing()) {
            return;
        }
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = (LevelsFragment) fragmentRef.get();
        if (fragment == null) {
            return;
        }

        // setMode refilters the existing list with the new filter. notifyDataSetChanged then
        // redraws the whole grid, because the item set changes entirely.
        fragment.levelList.setMode(fragment.getContext(), fragment.filter);
        fragment.levelAdapter.notifyDataSetChanged();
        fragment.updateFilterTabs(fragment.filter);
        fragment.levelsLoaded = true;
        fragment.setLoading(false);
    }

    /**
     * Unlocks the host and shows the load error dialog with this fragment as its GameListener. It
     * is a no-op when the activity is gone or finishing.
     */
    @SuppressWarnings("RedundantCast")
    private void showLoadError() {
        if (activityRef == null) {
            return;
        }

        Activity activity = (Activity) activityRef.get();
        if (activity != null) {
            if (activity.isFinishing()) {
                return;
            }
            ((com.welnora.finddifference2.GameListener) hostRef.get()).onLockChanged(false);

            LevelsDialogs.showLoadErrorDialog(activity, (GameListener) fragmentRef.get());
        }
    }

    /**
     * UI-thread half of loadLevels. Going through fragmentRef drops the result if the fragment was
     * detached while the read ran.
     */
    private void deliverLevelList(@NonNull final LevelListAdapter newLevels) {
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment host = (LevelsFragment) fragmentRef.get();
        if (host == null) {
            return;
        }
        if (host.requireActivity().isFinishing()) {
            return;
        }

        host.applyLevelList(newLevels);
    }




    /**
     * Runs on the executor. If the read fails, readLevelList has already posted the error, so
     * nothing is delivered.
     */
    @SuppressWarnings({"DynamicRegexReplaceableByCompiledPattern", "RedundantCast"})
    private void loadLevels(final @NonNull LevelListSource.Filter filter) {
        WeakReference ref = activityRef;
        if (ref == null) {
            return;
        }

        Activity activity = (Activity) ref.get();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        LevelListAdapter levelList = readLevelList(activity, filter);
        if (levelList == null) {
            return;
        }
        activity.runOnUiThread(() -> deliverLevelList(levelList));






    }
    
    /**
     * Same as deliverLevelList, but launches the level afterwards, so that launchLevel finds it in
     * the fresh list.
     */
    private void deliverLevelsAndLaunch(@NonNull final LevelListAdapter newLevels, final int levelToLaunch) {
        if (fragmentRef == null) {
            return;
        }

        LevelsFragment host = (LevelsFragment) fragmentRef.get();
        if (host == null) {
            return;
        }
        if (host.requireActivity().isFinishing()) {
            return;
        }

        host.applyLevelList(newLevels);
        host.launchLevel(levelToLaunch);
    }

    /**
     * Background job queued by reloadLevelsAt; it reads the list as loadLevels does and launches
     * levelToLaunch once the list is applied.
     */
    @SuppressWarnings({"RedundantCast"})
    private void loadLevelsAndLaunch(final @NonNull LevelListSource.Filter filter, final int levelToLaunch) {
        WeakReference ref = activityRef;
        if (ref == null) {
            return;
        }

        Activity activity = (Activity) ref.get();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        LevelListAdapter levelList = readLevelList(activity, filter);
        if (levelList == null) {
            return;
        }

        activity.runOnUiThread(() -> deliverLevelsAndLaunch(levelList, levelToLaunch));
    }

    /**
     * Reads the offline levels into a list for the filter. A failed read is posted back as the
     * load error and gives null.
     */
    private LevelListAdapter readLevelList(Activity activity, LevelListSource.Filter filter) {
        ArrayList newLevels;

        try {
            newLevels = GamePrefs.getInstance(activity.getApplicationContext()).getOfflinePuzzles(activity.getApplicationContext());
        } catch (SQLiteDatabaseLockedException | IllegalStateException e) {
            Analytics.logException(e);
            activity.runOnUiThread(() -> showLoadError());
            return null;
        }

        // The list is built with the application context, so it holds no reference to the
        // activity.
        return new LevelListAdapter(newLevels, activity.getApplicationContext(), filter);
    }

    /**
     * On a fresh start the scroll and first-time values come from the launching intent's extras;
     * after recreation they come from saved state.
     */
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup ViewRoot = (ConstraintLayout) inflater.inflate(R.layout.fragment_mode_levels, container, false);

        if (savedInstanceState == null) {
            Bundle b = requireActivity().getIntent().getExtras();

            if (b != null) {
                scrollPosition = b.getInt("lv_scroll");
                firstTime = b.getBoolean("FIRST_TIME");
            } else {
                firstTime = false;
            }
        } else {
            scrollPosition = savedInstanceState.getInt("lv_scroll");
            firstTime = savedInstanceState.getBoolean("FIRST_TIME");
        }

        // Created here so that a load can be queued before onViewCreated calls reloadLevels.
        executor = Executors.newSingleThreadExecutor();
        activityRef = new WeakReference(requireActivity());

        levelsRecyclerView = (RecyclerView) ViewRoot.findViewById(R.id.levels_recycle_view);
        recyclerRef = new WeakReference(levelsRecyclerView);

        bindViews(ViewRoot);

        // An empty list lets the grid exist before any data arrives; the real list comes from the
        // reloadLevels call in onViewCreated.
        levelList = new LevelListAdapter();
        setupRecyclerView(levelList);



        // When lv_rank_msg is 3, the dialog shown depends on the device level. At 1000 the
        // all-levels-played dialog appears; otherwise the download offer appears, and dismissing
        // it requests a download for no particular level.
        if (savedInstanceState == null) {
            Bundle b = requireActivity().getIntent().getExtras();
            if (b != null) {
                int msg = b.getInt("lv_rank_msg");
                if (msg == 3) {

                    if (GamePrefs.getInstance(requireContext().getApplicationContext()).getDeviceLevel( requireContext().getApplicationContext()) == 1000) {
                        LevelsDialogs.showAllLevelsPlayedDialog(requireActivity());
                    } else {
                        LevelsDialogs.showDownloadLevelsDialog(requireActivity(), new LevelsDialogs.DismissAction() {
                            @Override
                            public void dismiss() {
                                requestLevelDownload(null);
                            }
                        });
                    }
                }
            }
        } else {
            // Same check as above, read from saved state after recreation.
            int msg = savedInstanceState.getInt("lv_rank_msg");

            if (msg == 3) {

                if (GamePrefs.getInstance(requireContext().getApplicationContext()).getDeviceLevel( requireContext().getApplicationContext()) == 1000) {
                    LevelsDialogs.showAllLevelsPlayedDialog(requireActivity());
                } else {
                    LevelsDialogs.showDownloadLevelsDialog(requireActivity(), new LevelsDialogs.DismissAction() {
                        @Override
                        public void dismiss() {
                            requestLevelDownload(null);
                        }
                    });
                }
            }
        }

        return ViewRoot;
    }



    /**
     * Stops the executor, which interrupts any running read. It then clears the weak references
     * and releases the adapter, list, decoration and downloader. A NullPointerException during
     * release is only logged, so the listener cleanup below still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // out of my understanding, im trying to interupt the thread here
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;

        try {

            if (hostRef != null) {
                hostRef.clear();
                hostRef = null;
            }

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            if (fragmentRef != null) {
                fragmentRef.clear();
                fragmentRef = null;
            }

            if (levelsRecyclerView != null) {
                recyclerRef.clear();
                recyclerRef = null;
            }

            if (levelAdapter != null) {
                levelAdapter.releaseReferences();
                levelAdapter = null;
            }

            if (levelList != null) {
                levelList.release();
                levelList = null;
            }

            if (spacingDecoration != null) {
                spacingDecoration.clearLevelSet();
                spacingDecoration = null;
            }

            if (levelList != null) {
                levelList.release();
                levelList = null;
            }
            if(downloader != null){
                downloader.release();
            }

        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("onDestroy: ", "could not clean up levels");
        }

        if (levelsRecyclerView != null) {
            levelsRecyclerView.setOnClickListener(null);
            levelsRecyclerView = null;
        }
        if (downloader != null) {
            downloader.release();
            downloader = null;
        }

        if (allFilterText != null) {
            allFilterText.setOnClickListener(null);
            allFilterText = null;
        }

        if (wonFilterText != null) {
            wonFilterText.setOnClickListener(null);
            wonFilterText = null;
        }

        if (unsolvedFilterText != null) {
            unsolvedFilterText.setOnClickListener(null);
            unsolvedFilterText = null;
        }
    }

    /**
     * Hides the Won tab when no level is finished and the Unsolved tab when none is unsolved, and
     * then bolds the matching tab. With nothing finished and filter WON, Won is hidden and All is
     * bolded. Only the highlight falls back; the filter field keeps its value.
     */
    public void updateFilterTabs(@NonNull final LevelListSource.Filter newFilter) {
        LevelListSource.Filter currentFilter = newFilter;
        if (levelList != null) {
            if (!levelList.hasFinished()) {
                wonFilterText.setVisibility(View.GONE);
                if (currentFilter == LevelListSource.Filter.WON) {
                    currentFilter = LevelListSource.Filter.ALL;
                }
            } else {
                wonFilterText.setVisibility(View.VISIBLE);
            }
            if (!levelList.hasUnsolved()) {
                unsolvedFilterText.setVisibility(View.GONE);
                if (currentFilter == LevelListSource.Filter.UNSOLVED) {
                    currentFilter = LevelListSource.Filter.ALL;
                }
            } else {
                unsolvedFilterText.setVisibility(View.VISIBLE);
            }
        }
        if (currentFilter == LevelListSource.Filter.ALL) {
            allFilterText.setTypeface(null, Typeface.BOLD);
            unsolvedFilterText.setTypeface(null, Typeface.NORMAL);
            wonFilterText.setTypeface(null, Typeface.NORMAL);
        } else if (currentFilter == LevelListSource.Filter.UNSOLVED) {
            allFilterText.setTypeface(null, Typeface.NORMAL);
            unsolvedFilterText.setTypeface(null, Typeface.BOLD);
            wonFilterText.setTypeface(null, Typeface.NORMAL);
        } else if (currentFilter == LevelListSource.Filter.WON) {
            allFilterText.setTypeface(null, Typeface.NORMAL);
            unsolvedFilterText.setTypeface(null, Typeface.NORMAL);
            wonFilterText.setTypeface(null, Typeface.BOLD);
        }
    }

    @SuppressWarnings({"RedundantCast", "unused"})
    void updateTitle() {
        // The title is the remaining count followed by the localized suffix, for example 12 and
        // then the levels_title_remaining string.
        int unplayed = levelList.getRemainingCount();
        ((com.welnora.finddifference2.GameListener) hostRef.get()).onTitleChanged(
                String.format("%s %s",
                        unplayed,requireContext().getApplicationContext().getResources().getString(
                                R.string.levels_title_remaining
                        )));
    }

    /**
     * The tutorial flag is read before any tap can reach launchLevel, so the first play goes to
     * the tutorial. The first load then starts, and the activity's stats button is shown if it
     * exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tutorialSeen = GamePrefs.getInstance(requireContext().getApplicationContext()).isTutorialDone(requireContext().getApplicationContext());
        reloadLevels();

        final AppCompatImageView btnStats = requireActivity().findViewById(R.id.levels_button_stats);
        if (btnStats != null) {
            btnStats.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View v, final int position) {
        // A tap stops any background read first, so a load still in progress cannot deliver over
        // the launch.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;

        if (!levelsLoaded) {
            return;
        }

        // A position can be a level, the more-levels item or the more-games item; each case is
        // checked on its own.
        LevelInfo i = levelAdapter != null ? levelAdapter.getLevelInfo(position) : null;

        if (i != null) {
            AudioController.getInstance().playClickSound(requireContext().getApplicationContext(), v);
            launchLevel(i.getNumber());
        }

        if (levelList.getMoreLevelsPosition() != null && position == levelList.getMoreLevelsPosition()) {
            requestLevelDownload(null);
        }

        if (levelList.getMoreGamesPosition() != null && position == levelList.getMoreGamesPosition()) {
           LevelsDialogs.openDeveloperMarket(requireActivity());
        }
    }

    @Override
    public void showMessage(String message) {
        ((com.welnora.finddifference2.GameListener) hostRef.get()).onMessageChanged(message);
    }

    /**
     * No connection shows a connection toast, and Wi-Fi or cellular starts the download. Any other
     * network type shows the pack error prefixed with DML.
     */
    public void requestLevelDownload(@Nullable final Integer level) {

        AppUtils.NetworkType accessType = AppUtils.getNetworkType(requireActivity());

        if (AppUtils.NetworkType.Offline == accessType) {
            AppUtils.showToastResourceWithDuration(requireContext().getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG);
        } else if (AppUtils.NetworkType.Wifi == accessType || AppUtils.NetworkType.CellularData == accessType) {
            startLevelDownload(level);
        } else {
            String msg = "DML - " + getString(R.string.error_downloading_pack);
            AppUtils.showToastWithDuration(requireContext().getApplicationContext(), msg, Toast.LENGTH_LONG);
        }






    }

    /**
     * The level argument is used only for the fallback. The first unsolved level in the list is
     * played if there is one; otherwise playNextLevel picks the level after it.
     */
    @Override
    public void showScore(int level) {
        if (levelList != null) {
            try {
                launchLevel(levelList.findFirstUnsolved().getNumber());
                return;
            } catch (NullPointerException | LevelNotFoundException e) {
                Log.e("playUnplayedLevel: ", "could not get level");
                Analytics.logException(e);
            }
        }
        playNextLevel(level);
    }




    /**
     * Loads the level's stored details and shows a dialog with the author, title and description.
     * Play launches the level, and the other buttons open the license or picture link.
     */
    @Override
    public void onItemLongClick(View v, int position) {
        if (!levelsLoaded) {
            return;
        }

        LevelInfo i = levelAdapter.getLevelInfo(position);

        if (levelList.getMoreGamesPosition() != null && position == levelList.getMoreGamesPosition()) {
            LevelsDialogs.openDeveloperMarket(requireActivity());
        }

        if (i != null) {
            final String finalLicenseURL;
            final String finalPicURL;
            int finalI = i.getNumber();

            String positive = getResources().getString(R.string.picture_info_play);
            String neutral = getResources().getString(R.string.picture_info_view_license);
            String negative = getResources().getString(R.string.picture_info_view_picture);

            String message;
            String title;
            try {
                final LevelDetails level = GamePrefs.getInstance(requireContext().getApplicationContext()).loadPuzzle(i.getNumber(),  requireContext().getApplicationContext());

                // Levels are numbered from 0 internally and shown from 1, so level 4 is titled as
                // level 5.
                title = String.format(getResources().getString(R.string.picture_info_level), (i.getNumber() + 1));
                message = getResources().getString(R.string.picture_info_author) + level.getAuthor();

                String title2 = level.getTitle();
                String description = level.getDescription();
                finalPicURL = level.getPictureUrl();
                finalLicenseURL = level.getLicenseType();
                String remark = getResources().getString(R.string.picture_info_changes_made);

                message += "\n\n" + title2 + "\n" + description + "\n\n" + remark;

                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onLongTapDialogClick(finalPicURL, finalLicenseURL, finalI, dialog, which);

                try {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
                    builder.setMessage(message);
                    builder.setTitle(title);
                    //noinspection ConstantConditions
                    builder.setPositiveButton(positive, dialogClickListener);
                    builder.setNeutralButton(neutral, dialogClickListener);
                    builder.setNegativeButton(negative, dialogClickListener);
                    builder.setCancelable(true);
                    builder.create().show();
                } catch (Exception e) {
                    Analytics.logException(e);
                    Log.e("longTap: ", "error building message");
                }
                AudioController.getInstance().playClickSound(requireContext().getApplicationContext(), v);
            } catch (LevelException e) {
                Log.e("longTap: ", "cant get data");
                Analytics.logException(e);
                ErrorDialogs.showDatabaseCreateError(requireActivity());
            }

        }
    }

    /**
     * Locks the host and marks the list as not loaded. The filter is captured now, so a tab change
     * during the read does not alter this load.
     */
    @Override
    public void reloadLevels() {
        if (destroyed == true) {
            return;
        }
        ((com.welnora.finddifference2.GameListener) hostRef.get()).onLockChanged(true);
        levelsLoaded = false;

        final LevelListSource.Filter filterFinal = this.filter;

        Runnable r = () -> loadLevels(filterFinal);

        // Each call creates a new single-thread executor, replacing any previous one, which ends
        // once its queued work is done.
        if (executor != null) {
            // shutdown lets an earlier read that is already queued finish and deliver before this
            // one.
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        executor.execute(r);
    }


    /**
     * Reloads in the background and launches index once the fresh list is applied. An existing
     * executor is reused, so this job queues behind any running load; a new one is made only when
     * it is null, as after onItemClick.
     */
    public void reloadLevelsAt(final int index) {

        setLoading(true);

        levelsLoaded = false;
        final LevelListSource.Filter filterFinal = this.filter;

        Runnable r = () -> loadLevelsAndLaunch(filterFinal, index);

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(r);
    }



    /**
     * Shows the 1-based level number. Early-pack levels skip the file check. Any other level needs
     * its image file, and a missing file or asset pack requests a download for that level instead
     * of playing. An IOException is only logged and the launch goes on.
     */
    public void playLevel(final int levelToPlay) {

        firstTime = false;
        showMessage(getResources().getString(R.string.levels_toast_level) + " " + (levelToPlay + 1));
        // no drawable directory, check the file system first
        Log.d("SARAZA","play: PLAY HERE!");
        if (!playBlocked) {
            FragmentActivity activity = requireActivity();

            if (!LevelDownloader.isEarlyPack(levelToPlay)) {
                Log.d("SARAZA","play: IS NOT DRAWABLE!");
                try {
                    String path = LevelDownloader.levelImagePath(AssetPackManagerFactory.getInstance(activity.getApplicationContext()), levelToPlay, "a");

                    if (!new File(path).exists()) {
                        requestLevelDownload(levelToPlay);
                        return;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    Analytics.logException(e);
                    requestLevelDownload(levelToPlay);
                    return;
                } catch (IOException e) {
                    Analytics.logException(e);
                    e.printStackTrace();
                }
            }
            Intent playGameIntent = new Intent(requireActivity(), GameSingleActivity.class);

            // Saves the first visible position so that the list can scroll back when it is shown
            // again; -1 means none was found and is not sent. The cast works because
            // GridLayoutManager extends LinearLayoutManager.
            int scrollpos = -1;
            if (recyclerRef != null) {
                try {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) ((RecyclerView) recyclerRef.get()).getLayoutManager();
                    scrollpos = Objects.requireNonNull(mLayoutManager).findFirstVisibleItemPosition();

                } catch (NullPointerException e) {
                    Log.e("playLevel", "couldnt save state sc");
                }
            }
            if (scrollpos != -1) playGameIntent.putExtra("lv_scroll", scrollpos);

            playGameIntent.putExtra("LEVEL_SELECTED", levelToPlay);
            playGameIntent.putExtra("lv_mode", GameModel.GameMode.Offline.getCode());

            // The host is locked and the grid hidden (which sets playBlocked) before this activity
            // finishes and the game starts.
            this.setLoading(true);

            setRecyclerVisible(false);
            activity.finish();
            activity.startActivity(playGameIntent);
        }
    }

    /**
     * Static, so it is shared by all instances. It holds the level chosen in launchLevel for the
     * argument-free reset and rating callbacks.
     */
    static int currentLevel;

    /**
     * Looks the level up in the loaded list first and falls back to its stored record; if neither
     * is found, an error dialog is shown. A finished level offers a reset; an unfinished one goes
     * to the tutorial on first play, and otherwise to the rating prompt and then playLevel.
     */
    public void launchLevel(final int levelToPlay) {
        currentLevel = levelToPlay;
        LevelInfo levelInfo = null;


        if (levelList != null && levelList.hasAnyLevels()) {
            try {
                levelInfo = levelList.findLevel(levelToPlay);
            } catch (LevelNotFoundException e) {
                Log.e("playLevel ", "cant get lvInfo");
            }
        }
        if (levelInfo == null) {
            try {
                levelInfo = GamePrefs.getInstance(requireContext().getApplicationContext()).loadRecord(levelToPlay, requireContext().getApplicationContext(), GameModel.GameMode.Offline);
            } catch (LevelException e) {
                Log.e("playLevel ", "cant play level");
                Analytics.logException(e);
                ErrorDialogs.showRestoringLevelError(requireActivity());
                return;
            }
        }

        boolean isLocked = levelInfo.isFinished();
        if (isLocked) {
            LevelsDialogs.showResetLevelDialog(requireActivity(), () -> resetCurrentLevel());

        } else {
            int gamesPlayed = GamePrefs.getInstance(requireContext().getApplicationContext()).getGamesPlayed( requireContext().getApplicationContext());

            // The tutorial is marked done before it starts. If play is blocked here, the flag
            // still stays set and the rating path below runs instead.
            if (!tutorialSeen) {
                tutorialSeen = true;
                // tutorial is never seen again once we get here
                GamePrefs.getInstance(requireContext().getApplicationContext()).setTutorialDone(true,  requireContext().getApplicationContext());
                if (!playBlocked) {
                    Analytics.logTutorialBegin(FirebaseAnalytics.getInstance(requireContext().getApplicationContext()));

                    Intent tutIntent = new Intent(requireActivity(), TutorialActivity.class);
                    tutIntent.putExtra("LEVEL_SELECTED", levelToPlay);
                    tutIntent.putExtra("lv_mode", GameModel.GameMode.Offline.getCode());
                    playBlocked = true;
                    setLoading(true);

                    // The grid is hidden and play blocked until the tutorial result returns
                    // through the activity's launcher.
                    setRecyclerVisible(false);
                    ((LevelsActivity) requireActivity()).tutorialLauncher.launch(tutIntent);
                    return;
                }

            }
            // Both outcomes of the rating prompt play the same level.
            LevelsDialogs.promptRatingFlow(gamesPlayed, requireActivity(),
                    () -> playCurrentLevelOnSuccess(),() -> playCurrentLevelOnDecline());
        }

    }

    private void playCurrentLevelOnSuccess() {
        playLevel(currentLevel);
    }
    private void playCurrentLevelOnDecline() {
        playLevel(currentLevel);
    }



    /**
     * Callback of the reset dialog; it resets and replays the level stored in currentLevel.
     */
    private  void resetCurrentLevel(){
        resetAndPlayLevel(currentLevel);
    }

    /**
     * If the list is missing or empty, it is rebuilt from storage on the calling thread. The next
     * level comes from the list, then from GamePrefs. If both give -1, the filter switches to All
     * and the all-played dialog is shown.
     */
    public void playNextLevel(final int level) {
        int levelToPlay = -1;

        if (levelList == null || !levelList.hasAnyLevels()) {
            ArrayList newLevels = GamePrefs.getInstance(requireContext().getApplicationContext()).getOfflinePuzzles( requireContext().getApplicationContext());
            levelList = new LevelListAdapter(newLevels,  requireContext().getApplicationContext(), filter);
        }
        try {
            LevelInfo linfo = levelList.findNextLevel((level));
            if (linfo != null) levelToPlay = linfo.getNumber();
        } catch (NullPointerException | LevelNotFoundException e) {
            Analytics.logException(e);
            Log.e("playNextLevel: ", "could not get level from lis");
        }
        if (levelToPlay == -1) {
            try {
                levelToPlay = GamePrefs.getInstance(requireContext().getApplicationContext()).getNextLevelId(requireContext().getApplicationContext(), level, GameModel.GameMode.Offline);
            } catch (LevelException e) {
                Log.e("playNextLevel: ", "could not get getFirstLevelNotPlayedOrNotFinish");
                Analytics.logException(e);
                // A storage error is shown as the load error, whose Try again reloads the list.
                showLoadError();
                return;
            }
        }

        if (levelToPlay > -1) {
            launchLevel(levelToPlay);
        } else {
            setFilter(LevelListSource.Filter.ALL);
            LevelsDialogs.showAllLevelsPlayedDialog(requireActivity());
        }

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement GameListener; any other context fails this cast when
        // attached.
        hostRef = new WeakReference((com.welnora.finddifference2.GameListener)context);
        // Set here, so the weak-reference checks in the callbacks pass only while the fragment is
        // attached.
        fragmentRef = new WeakReference(this);
    }



    /**
     * Resets the stored record first, then the in-memory entry, and launches the level. If the
     * list lacks the level or is null, the level is reloaded and launched in the background. A
     * plain reload runs only if scheduling that fails.
     */
    public void resetAndPlayLevel(final int level) {


        boolean reloadFlag = false;

        GamePrefs.getInstance(requireContext().getApplicationContext()).resetLevel(level,  requireContext().getApplicationContext(), true, GameModel.GameMode.Offline);
        try {
            levelList.resetLevel(level);

            launchLevel(level);
        } catch (LevelNotFoundException | NullPointerException e) {
            Log.e("resetAndPlayLevel", "error restoring level");
            Analytics.logException(e);
            reloadFlag = true;
        }
        if (reloadFlag) {
            try {
                reloadLevelsAt(level);
                reloadFlag = false;
            } catch (Exception e) {
                Log.e("resetAndPlayLevel", "error restoring level2");
                Analytics.logException(e);
            }
        }
        if (reloadFlag) {
            reloadLevels();
        }
    }

    /**
     * Looks up the grid through the activity when the field is null. Hiding the grid also blocks
     * play and showing it unblocks play, so the two always change together.
     */
    public void setRecyclerVisible(boolean visible) {
        if (levelsRecyclerView == null) {
            levelsRecyclerView = requireActivity().findViewById(R.id.levels_recycle_view);
        }
        if (visible) {
            levelsRecyclerView.setVisibility(View.VISIBLE);
            playBlocked = false;
        } else {
            levelsRecyclerView.setVisibility(View.INVISIBLE);
            playBlocked = true;
        }
    }

}
