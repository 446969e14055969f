/*
 * Shows the daily puzzles as a grid that can be filtered by the all, unsolved and won tabs, and
 * launches the game activity for the chosen day. reloadLevels queues loadLevelsForFilter on a
 * single-thread executor. That method reads a window of puzzles from GamePrefs and builds a
 * LevelListAdapter2 off the UI thread. It then posts the list to notifyLevelsReady and
 * onLevelsLoaded, which feed it to the adapter and spacing decoration. The hosting activity,
 * reached as a weak GameListener, receives the loading lock, titles and messages. Playing goes
 * through playLevel, then a rating or reset dialog, then playDailyLevel, which finishes this
 * activity and starts GameSingleActivity.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppUtils;

import com.welnora.finddifference2.data.LevelInfo;

import analytics.Analytics;
import exceptions.LevelException;
import exceptions.LevelNotFoundException;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import game.ui.GameListener;

/**
 * Serves as the listener for LevelAdapter item clicks and for the level dialogs; the hosting
 * activity itself must implement com.welnora.finddifference2.GameListener.
 */
public class DailyLevelsFragment extends Fragment implements GameListener, LevelAdapter.ItemClickListener {
    private LevelAdapter levelAdapter;
    private GridSpacingDecoration gridSpacingDecoration;
    RecyclerView recyclerView;
    AppCompatTextView allTab;
    AppCompatTextView wonTab;
    AppCompatTextView unsolvedTab;
    AppCompatSpinner difficultySpinner;
    private LevelListAdapter2 levelList;
    /**
     * The current tab filter; every load captures it when the load is scheduled, and refreshLevels
     * reapplies it to the list in memory.
     */
    private LevelListSource.Filter filterType = LevelListSource.Filter.ALL;
    /**
     * Points to the hosting activity as com.welnora.finddifference2.GameListener and is set in
     * onAttach. setLoading, titles and messages all read it without a null check, so those calls
     * assume the fragment is attached and onDestroy has not run.
     */
    private WeakReference host;
    /**
     * Single-thread executor for database loads; reloadLevels replaces it each time, and
     * onItemClick and onDestroy shut it down and set it to null.
     */
    ExecutorService executor;
    /**
     * Set by setRecyclerVisible; while it is true, playDailyLevel updates the title but returns
     * before launching anything.
     */
    boolean recyclerHidden = false;
    /**
     * Static, so it is shared by every instance. The play and reset callbacks read it, so they
     * replay whatever level playLevel last recorded.
     */
    static int currentLevel = 0;
    private WeakReference fragmentRef;
    private WeakReference<Activity> activityRef;
    /**
     * False while a load or filter change is in progress; onItemClick ignores taps until
     * onLevelsLoaded or refreshLevels sets it back to true.
     */
    boolean levelsLoaded = false;
    /**
     * Adapter position to restore after loading, taken from the intent or from saved state.
     * onLevelsLoaded clears it once it has scrolled there; -1 means no restore.
     */
    Integer scrollPosition = null;
    boolean firstTime = false;
    boolean tutorialSeen = false;
    /**
     * These four values come from the arguments in onCreate; when absent, onCreateView fills them
     * from GamePrefs, or uses 60 for maxDays.
     */
    Date date = null;
    Integer dailyCount = null;
    Integer maxDays = null;
    String dailyUrl = null;
    public DailyLevelsFragment() {
        // Required empty public constructor
    }
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * The column count is the screen width divided by 80dp, but never less than 5. For example, if
     * 80dp converts to 240px, a 1080px screen gives 1080/240 = 4 by integer division, which is
     * raised to 5.
     */
    private void setupRecycler(LevelListAdapter2 levelList) {
        int spanCount = Math.max(requireContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels / AppUtils.dpToPx(requireContext().getApplicationContext(), 80), 5);
        int spacingPx = AppUtils.dpToPx(requireContext().getApplicationContext(), 16);
        levelAdapter = new LevelAdapter(requireActivity(), this, levelList);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (levelAdapter != null) {
                    return levelAdapter.isPreviewPosition(position) ? levelAdapter.getSpanCount() : layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The decoration keeps its own reference to the list, so every new list must reach it
        // through setLevels as well as through the adapter.
        gridSpacingDecoration = new GridSpacingDecoration(spanCount, spacingPx, levelList);
        recyclerView.addItemDecoration(gridSpacingDecoration);
        recyclerView.setAdapter(levelAdapter);
    }
    /**
     * Runs on the UI thread with a freshly loaded list. onCreateView has already built the
     * recycler around an empty list, so normally the existing decoration and adapter are fed in
     * place; setupRecycler runs only if either one is missing.
     */
    private void onLevelsLoaded(LevelListAdapter2 newList) {
        // Cache adapter and decoration to avoid multiple field reads
        final LevelAdapter adapter = levelAdapter;
        final GridSpacingDecoration decoration = gridSpacingDecoration;

        if (adapter != null && decoration != null) {
            // Update existing recycler with new data
            decoration.setLevels(newList);
            adapter.updateLevels(newList);
        } else {
            // Create new recycler
            setupRecycler(newList);
        }

        // The field is swapped only after the adapter update, and the title and tab updates below
        // read this new list.
        levelList = newList;
        updateRemainingTitle();

        // updateFilterTabs may highlight All when the chosen tab has no levels, but it changes
        // only its own parameter, so filterType keeps its value.
        updateFilterTabs(filterType);

        setLoading(false);
        levelsLoaded = true;

        final Integer pos = scrollPosition;
        // The saved scroll is used only when it is set, is not -1 and is no more than the item
        // count. For example, with 30 items a saved 12 scrolls, while 40 is skipped and kept for a
        // later load, as is any value when no recycler exists.
        if (pos != null &&
                pos != -1 &&
                pos <= newList.getItemCount()) {

            final RecyclerView rv = recyclerView;
            if (rv != null) {
                rv.scrollToPosition(pos);
                scrollPosition = null;
            }
        }
    }
    /**
     * With a list already loaded, only the filter is reapplied in memory on the UI thread.
     * Otherwise a full database load starts through reloadLevels.
     */
    private void setFilter(LevelListSource.Filter filterType) {
        this.filterType = filterType;

        if (levelList != null) {
            setLoading(true);
            levelsLoaded = false;

            // runOnUiThread runs the refresh at once when already on the UI thread and posts it
            // otherwise; either way the loading lock above is set first.
            requireActivity().runOnUiThread(() -> {
                refreshLevels();
            });

        } else {
            // With no list yet, a full load is scheduled instead; it uses the new filter because
            // reloadLevels reads filterType when it schedules the task.
            reloadLevels();
        }
    }
    /**
     * Error path of loadLevelsForFilter, run on the UI thread: it unlocks the host and shows the
     * load error dialog with this fragment as listener. It does nothing once the activity is gone
     * or finishing.
     */
    private void dismissLoadingOnError() {
        if (activityRef == null) return;

        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        ((com.welnora.finddifference2.GameListener)host.get()).onLockChanged(false);
        LevelsDialogs.showLoadErrorDialog(activity, (GameListener) fragmentRef.get());
    }
    /**
     * Delivers a list loaded in the background through the weak fragment reference. The list is
     * dropped when the reference is cleared or collected, or when the activity is finishing.
     */
    private void notifyLevelsReady(LevelListAdapter2 list) {
        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();
        if (fragment == null || fragment.requireActivity().isFinishing()) return;

        fragment.onLevelsLoaded(list);
    }
    /**
     * Runs on the executor thread. A locked database or IllegalStateException is logged and routed
     * to dismissLoadingOnError, and no list is delivered.
     */
    private void loadLevelsForFilter(LevelListSource.Filter filterType) {
        final WeakReference<Activity> ref = activityRef;
        if (ref == null) return;

        final Activity activity = ref.get();
        if (activity == null || activity.isFinishing()) return;

        final ArrayList puzzles;

        try {
            // The window ends at dailyCount and covers at most maxDays days. With dailyCount 75
            // and maxDays 60 it starts at 15; with dailyCount 40 it starts at 0. Both Integer
            // fields are unboxed here, so they must be set before any load.
            int startIndex=Math.max(dailyCount-maxDays,0);
            puzzles = GamePrefs.getInstance(activity.getApplicationContext()).getDailyPuzzles(activity.getApplicationContext(), dailyCount, startIndex);
        } catch (SQLiteDatabaseLockedException|IllegalStateException ex) {
            Analytics.logException(ex);
            activity.runOnUiThread(this::dismissLoadingOnError);
            return;
        }
        final LevelListAdapter2 loaded =
                new LevelListAdapter2(puzzles,
                        activity.getApplicationContext(),
                        filterType, date, dailyCount);

        // The filtered list is built before the hop, so the UI thread only has to install it.
        activity.runOnUiThread(() -> notifyLevelsReady(loaded));
    }
    
    /**
     * Error path of loadLevelsForFilterAndPlay; it unlocks the host and shows the same load error
     * dialog.
     */
    private void dismissLoadingFallback() {
        if (activityRef == null) return;

        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        ((com.welnora.finddifference2.GameListener)host.get()).onLockChanged(false);
        LevelsDialogs.showLoadErrorDialog(activity, (GameListener) fragmentRef.get());
    }
    /**
     * Works like notifyLevelsReady, then plays levelId against the list it has just installed.
     */
    private void notifyLevelsReadyAndPlay(LevelListAdapter2 list, int levelId) {
        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();
        if (fragment == null || fragment.requireActivity().isFinishing()) return;

        fragment.onLevelsLoaded(list);

        fragment.playLevel(levelId);
    }
    /**
     * Executor-side counterpart of loadLevelsForFilter used by playLevelAsync. It reads the same
     * window of days and, on success, plays levelId once the list reaches the UI thread.
     */
    private void loadLevelsForFilterAndPlay(LevelListSource.Filter filterType,
                                            int levelId) {

        final WeakReference<Activity> ref = activityRef;
        if (ref == null) return;

        final Activity activity = ref.get();
        if (activity == null || activity.isFinishing()) return;

        final ArrayList puzzles;

        try {
            puzzles = GamePrefs.getInstance(activity.getApplicationContext())
                    .getDailyPuzzles(activity
                                    .getApplicationContext(),
                            dailyCount,
                            Math.max(dailyCount - maxDays, 0));
        } catch (SQLiteDatabaseLockedException | IllegalStateException ex) {
            Analytics.logException(ex);
            activity.runOnUiThread(this::dismissLoadingFallback);
            return;
        }

        final LevelListAdapter2 loaded =
                new LevelListAdapter2(puzzles,
                        activity.getApplicationContext(),
                        filterType, date, dailyCount);

        activity.runOnUiThread(
                () -> notifyLevelsReadyAndPlay(loaded, levelId));
    }
    /**
     * Both play callbacks replay the static currentLevel set by the last playLevel call.
     */
    private void playAfterRatingPrompt() {
        playDailyLevel(currentLevel);
    }
    private void playWithoutRatingPrompt() {
        playDailyLevel(currentLevel);
    }
    private void resetAndPlayCurrent() {
        // Confirm callback of the reset dialog shown by playLevel.
        resetAndPlayLevel(currentLevel);
    }
    /**
     * Error path of playNextLevel; it unlocks the host and shows the same load error dialog as the
     * loaders.
     */
    private void showLevelsError() {
        if (activityRef == null) return;

        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        ((com.welnora.finddifference2.GameListener)host.get()).onLockChanged(false);
        LevelsDialogs.showLoadErrorDialog(activity, (GameListener) fragmentRef.get());
    }
    /**
     * Each tab handler returns early when the recycler or fragment has been collected or the
     * activity is finishing. Otherwise it jumps to the top so the newly filtered list shows from
     * its first item, then changes the filter.
     */
    private void onAllTabClicked(View view) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) return;

        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();

        if (fragment == null) return;

        final Activity activity = fragment.requireActivity();
        if (activity.isFinishing()) return;

        recyclerView.scrollToPosition(0);
        setFilter(LevelListSource.Filter.ALL);
    }
    /**
     * Same guards as onAllTabClicked; this one selects UNSOLVED.
     */
    private void onUnsolvedTabClicked(View view) {

        final RecyclerView rv = recyclerRef.get();
        if (rv == null) return;

        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();

        if (fragment == null) return;

        final Activity activity = fragment.requireActivity();
        if (activity.isFinishing()) return;

        recyclerView.scrollToPosition(0);
        fragment.setFilter(LevelListSource.Filter.UNSOLVED);
    }
    /**
     * Same guards as onAllTabClicked; this one selects WON.
     */
    private void onWonTabClicked(View view) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) return;

        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();

        if (fragment == null) return;

        final Activity activity = fragment.requireActivity();
        if (activity.isFinishing()) return;

        recyclerView.scrollToPosition(0);
        setFilter(LevelListSource.Filter.WON);
    }
    /**
     * Reapplies filterType to the loaded list in memory without touching the database, redraws the
     * whole grid, restyles the tabs and clears the loading lock. It needs activityRef to hold a
     * live activity and levelList and levelAdapter to be set, as they are after onCreateView.
     */
    private void refreshLevels() {
        if (activityRef == null ||
                activityRef.get().isFinishing()) return;

        if (fragmentRef == null) return;

        final DailyLevelsFragment fragment =
                (DailyLevelsFragment) fragmentRef.get();
        if (fragment == null) return;

        fragment.levelList.setMode(fragment.getContext(),
                fragment.filterType);
        fragment.levelAdapter.notifyDataSetChanged();

        fragment.updateFilterTabs(fragment.filterType);
        fragment.levelsLoaded = true;
        fragment.setLoading(false);
    }
    /**
     * Stores only the non-null values, under the keys that onCreate reads back.
     */
    public static DailyLevelsFragment newInstance(Date dailyDate, Integer dailyCount,Integer maxDays, String dailyUrl) {
        DailyLevelsFragment fragment = new DailyLevelsFragment();
        Bundle args = new Bundle();

        if (dailyDate != null) {
            args.putLong("DAILY_DATE", dailyDate.getTime());
        }
        if (dailyCount != null) {
            args.putInt("DAILY_COUNT", dailyCount);
        }
        if (maxDays != null) {
            args.putInt("DAILY_MAX_DAYS", maxDays);
        }
        if (dailyUrl != null) {
            args.putString("DAILY_URL", dailyUrl);
        }

        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Static launcher usable from any activity: it finishes the caller and then starts the game in
     * Daily mode for levelId. Unlike playDailyLevel, it saves no scroll position and sets no
     * loading state.
     */
    public static void openDailyLevel(Activity callingActivity, int levelId) {
        Intent intent = new Intent(callingActivity, GameSingleActivity.class);
        intent.putExtra("LEVEL_SELECTED", levelId);
        intent.putExtra("lv_mode", GameModel.GameMode.Daily.getCode());
        callingActivity.finish();
        callingActivity.startActivity(intent);
    }
    /**
     * Connects the three filter tabs to their handlers and fills the difficulty spinner from
     * R.array.difficulty_array.
     */
    private void bindViews(ViewGroup rootView) {
        allTab = rootView.findViewById(R.id.levels_text_selector_all);
        allTab.setOnClickListener(this::onAllTabClicked);

        unsolvedTab = rootView.findViewById(R.id.levels_text_selector_unsolved);
        unsolvedTab.setOnClickListener(this::onUnsolvedTabClicked);

        wonTab = rootView.findViewById(R.id.levels_text_selector_won);
        wonTab.setOnClickListener(this::onWonTabClicked);

        difficultySpinner = rootView.findViewById(R.id.levels_text_selector_difficulty);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext().getApplicationContext(),
                R.array.difficulty_array,
                R.layout.levels_selector
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        difficultySpinner.setAdapter(adapter);

        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getLong and getInt return 0 for a missing key, so once any arguments exist,
            // date and dailyCount are never null. Only maxDays is guarded with containsKey.
            long ts = getArguments().getLong("DAILY_DATE");
            date = new Date(ts);
            dailyCount=getArguments().getInt("DAILY_COUNT");
            if (getArguments().containsKey("DAILY_MAX_DAYS")) {
                maxDays=getArguments().getInt("DAILY_MAX_DAYS");
            }
            dailyUrl=getArguments().getString("DAILY_URL");
        }
    }
    /**
     * Hides the grid with INVISIBLE rather than GONE, so it keeps its layout space. If the view
     * has not yet bound the recycler, it is looked up in the activity.
     */
    public void setRecyclerVisible(boolean visible) {
        if (recyclerView == null) {
            recyclerView = requireActivity().findViewById(R.id.levels_recycle_view);
        }
        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerHidden = false;
        } else {
            recyclerView.setVisibility(View.INVISIBLE);
            recyclerHidden = true;
        }
    }
    /**
     * Passes the flag straight to the host's onLockChanged; host must already have been set by
     * onAttach.
     */
    public void setLoading(boolean loading) {
        ((com.welnora.finddifference2.GameListener)host.get()).onLockChanged(loading);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout rootView =(ConstraintLayout) inflater.inflate(R.layout.fragment_mode_levels, container, false);

        // On a fresh start, the scroll position and first-time flag come from the launching
        // intent, where playDailyLevel stores lv_scroll; on recreation they come from saved state.
        // A missing lv_scroll reads back as 0, not null.
        if (savedInstanceState == null) {
            Bundle extras = requireActivity().getIntent().getExtras();
            if (extras == null) {
                firstTime = false;
            } else {
                scrollPosition = extras.getInt("lv_scroll");
                firstTime = extras.getBoolean("FIRST_TIME");
            }
        } else {
            scrollPosition = savedInstanceState.getInt("lv_scroll");
            firstTime = savedInstanceState.getBoolean("FIRST_TIME");
        }

        // The first reloadLevels call, from onViewCreated, shuts this executor down and replaces
        // it.
        executor = Executors.newSingleThreadExecutor();
        activityRef = new WeakReference<>(requireActivity());

        recyclerView = rootView.findViewById(R.id.levels_recycle_view);
        recyclerRef = new WeakReference<>(recyclerView);
        bindViews(rootView);

        // An empty list and adapter are installed at once, so the grid exists before the
        // background load arrives, and onLevelsLoaded can then update them in place.
        LevelListAdapter2 emptyList = new LevelListAdapter2();
        levelList=emptyList;
        setupRecycler(emptyList);

        // These defaults must be set before onViewCreated calls reloadLevels, because the load unboxes
        // dailyCount and maxDays.
        if (dailyCount == null) {
            dailyCount = GamePrefs.getInstance(requireContext().getApplicationContext()).getDailyCount(requireContext().getApplicationContext());
        }
        if (maxDays == null) {
            maxDays = 60;
        }
        if (date == null) {
            date=DailyController.parseDate(GamePrefs.getInstance(requireContext().getApplicationContext()).getDailyDate(requireContext().getApplicationContext()));
        }
        if (dailyUrl == null) {
            dailyUrl=GamePrefs.getInstance(requireContext().getApplicationContext()).getDailyUrl(requireContext().getApplicationContext());
        }

        if (savedInstanceState == null) {
            Bundle extras = requireActivity().getIntent().getExtras();
            if (extras != null) {
                extras.getInt("lv_rank_msg");
            }
        }

        return rootView;
    }
    /**
     * Stops any pending load first, then clears the weak references, releases the level list and
     * empties the decoration. A NullPointerException in that block is logged, and the view
     * listeners are still removed afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running load. A load whose result is already posted reaches
            // notifyLevelsReady, which returns because fragmentRef is null by then.
            executor.shutdownNow();
        }
        executor = null;

        try {
            if (host != null) {
                host.clear();
                host = null;
            }

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            if (fragmentRef != null) {
                fragmentRef.clear();
                fragmentRef = null;
            }

            if (recyclerView != null) {
                recyclerRef.clear();
                recyclerRef = null;
            }

            if (levelList != null) {
                levelList.release();
                levelList = null;
            }

            if (gridSpacingDecoration != null) {
                gridSpacingDecoration.clearLevels();
                gridSpacingDecoration = null;
            }

            if (levelList != null) {
                levelList.release();
                levelList = null;
            }
        } catch (NullPointerException ex) {
            Analytics.logException(ex);
            Log.e("onDestroy: ", "could not clean up levels");

        }

        if (recyclerView != null) {recyclerView.setOnClickListener(null);recyclerView=null;}
        if(allTab!=null){allTab.setOnClickListener(null);allTab=null;}
        if(wonTab!=null){wonTab.setOnClickListener(null);wonTab=null;}
        if(unsolvedTab!=null){unsolvedTab.setOnClickListener(null);unsolvedTab=null;}
    }
    /**
     * Hides the Won tab when no level is finished and the Unsolved tab when none is unsolved. A
     * filter whose tab is hidden counts as ALL for the bold highlight only; for example, with
     * filterType WON and nothing finished, Won is hidden and All is bold.
     */
    public void updateFilterTabs(LevelListSource.Filter filterType) {
        int hidden = View.GONE;
        int normal = View.VISIBLE;
        if (levelList != null) {
            if (!levelList.hasFinished()) {
                wonTab.setVisibility(hidden);
                if (filterType == LevelListSource.Filter.WON)
                    filterType = LevelListSource.Filter.ALL;
            } else {
                wonTab.setVisibility(normal);
            }
            if (!levelList.hasUnsolved()) {
                unsolvedTab.setVisibility(hidden);
                if (filterType == LevelListSource.Filter.UNSOLVED)
                    filterType = LevelListSource.Filter.ALL;
            } else {
                unsolvedTab.setVisibility(normal);
            }
        }

        if (filterType == LevelListSource.Filter.ALL) {
            allTab.setTypeface(null, Typeface.BOLD);
            unsolvedTab.setTypeface(null, Typeface.NORMAL);
            wonTab.setTypeface(null, Typeface.NORMAL);

        } else if (filterType == LevelListSource.Filter.UNSOLVED) {
            allTab.setTypeface(null, Typeface.NORMAL);
            unsolvedTab.setTypeface(null, Typeface.BOLD);
            wonTab.setTypeface(null, Typeface.NORMAL);
        } else if (filterType == LevelListSource.Filter.WON) {
            allTab.setTypeface(null, Typeface.NORMAL);
            unsolvedTab.setTypeface(null, Typeface.NORMAL);
            wonTab.setTypeface(null, Typeface.BOLD);

        }
    }
    /**
     * Sends the text "remaining count, then the remaining label" to the host as its message;
     * levelList must be non-null.
     */
    void updateRemainingTitle() {


        String titleText = String.format("%s %s", levelList.getRemainingCount(), requireContext().getApplicationContext().getResources().getString(R.string.levels_title_remaining));
        ((com.welnora.finddifference2.GameListener)host.get()).onMessageChanged(titleText);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // By this point onCreate and onCreateView have set the daily values that the load below
        // unboxes.
        tutorialSeen = GamePrefs.getInstance(requireContext().getApplicationContext()).isTutorialDone(requireContext().getApplicationContext());



        reloadLevels();

        // Hides the activity's stats button when the layout has one.
        Object obj = requireActivity().findViewById(R.id.levels_button_stats);
        if (obj != null) {
            ((AppCompatImageView)obj).setVisibility(View.GONE);
        }


        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onItemClick(View view, int clickedPosition) {
        // Shuts down the executor and sets it to null, so a later playLevelAsync creates a fresh
        // one.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;

        if (!levelsLoaded) return;



        // A level position plays that level. The more-games check below still runs afterwards, and
        // a match opens the developer store page.
        LevelInfo level = (levelAdapter != null) ? levelAdapter.getLevel(clickedPosition) : null;
        if ((level != null) ) {
            AudioController.getInstance().playClickSound(requireContext().getApplicationContext(),view);
            playLevel(level.getNumber());


        }
        // getMoreGamesPosition can be null when the list has no such entry; it is checked first
        // because the comparison with an int unboxes it.
        if (levelList.getMoreGamesPosition() != null && clickedPosition == levelList.getMoreGamesPosition()) {
            LevelsDialogs.openDeveloperMarket(requireActivity());

            return;
        }

    }
    /**
     * Sends the text to the host's onTitleChanged, not to onMessageChanged.
     */
    @Override
    public void showMessage(String message) {


        ((com.welnora.finddifference2.GameListener)host.get()).onTitleChanged(message);
    }
    /**
     * After a game, plays the first unsolved level in the loaded list. If there is none, or the
     * lookup hits a null, it falls back to playNextLevel with the finished levelId.
     */
    @Override
    public void showScore(int levelId) {
        boolean played = false;
        if (levelList != null) {
            try{


                playLevel(levelList.findFirstUnsolved().getNumber());
                played = true;
            } catch ( NullPointerException | LevelNotFoundException err) {
                Log.e("playUnplayedLevel: ", "could not get level");
                Analytics.logException(err);


            }
        }
        if (!played) {
            playNextLevel(levelId);
        }

    }
    /**
     * Locks the host and schedules a database load with the filter read now, so a later filter
     * change does not alter this load.
     */
    @Override
    public void reloadLevels() {
        ((com.welnora.finddifference2.GameListener)host.get()).onLockChanged(true);
        levelsLoaded = false;

        LevelListSource.Filter filter = filterType;

        Runnable task = () -> {
            loadLevelsForFilter(filter);
        };

        // A previous executor ends once its queued work is done.
        if (executor != null) {
            executor.shutdown();
        }
        // After each reload only the newest executor accepts work, although a load already running
        // on an older one may still finish and deliver its list.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
    }
    /**
     * Same as reloadLevels, but plays levelId once the list arrives; an existing executor is reused.
     */
    public void playLevelAsync(int levelId) {

        setLoading(true);
        levelsLoaded = false;

        LevelListSource.Filter filter = filterType;

        Runnable task = () -> {
            loadLevelsForFilterAndPlay(filter, levelId);
        };

        // onItemClick and onDestroy leave executor null, so one is created here when needed.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(task);

    }
    /**
     * Sets the title, then launches GameSingleActivity in Daily mode for day and finishes this
     * activity. The first visible grid position goes along as lv_scroll, so onCreateView can
     * restore it on return.
     */
    public void playDailyLevel(int day) {
        firstTime = false;
        showMessage(DailyController.formatDayTitle(date, day));

        final int SCROLL_NONE = -1;

        if (recyclerHidden) return;
        Intent intent = new Intent(requireActivity(),GameSingleActivity.class);
        {
            // GridLayoutManager is a subclass of LinearLayoutManager, so the cast holds for the
            // grid built in setupRecycler. A null anywhere along the chain leaves SCROLL_NONE, and
            // then no lv_scroll extra is added.
            int firstVisible = SCROLL_NONE;
            Reference ref = this.recyclerRef;
            if (ref != null) {
                try {
                    Object obj = this.recyclerRef.get();
                    Object manager = ((RecyclerView)obj).getLayoutManager();
                    Objects.requireNonNull(manager);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
                    firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                } catch (NullPointerException e) {
                    Log.e("playLevel", "couldnt save state sc");
                    firstVisible = SCROLL_NONE;
                }
            }

            if (firstVisible != SCROLL_NONE) {
                intent.putExtra("lv_scroll", firstVisible);
            }
        }
        // Locks the host and hides the grid, which sets recyclerHidden so that this fragment
        // blocks any further launch.
        setLoading(true);
        setRecyclerVisible(false);
        intent.putExtra("LEVEL_SELECTED", day);
        intent.putExtra("lv_mode", GameModel.GameMode.Daily.getCode());




        requireActivity().finish();
        requireActivity().startActivity(intent);
    }
    /**
     * Records currentLevel before any lookup so the play callbacks target this level even if
     * loading fails below. The in-memory list is tried first, then GamePrefs.
     */
    public void playLevel(int levelId) {

        currentLevel = levelId;
        LevelInfo level = null;
        // findLevel is tried only on a non-empty list; a miss is logged and falls through to the
        // GamePrefs lookup.
        if (levelList != null && levelList.hasAnyLevels()) {
            try {
                level = levelList.findLevel(levelId);
            } catch (LevelNotFoundException err) {
                //handled below if level is null or not
                Log.e("playLevel ", "cant get lvInfo");
            }
        }

        try {
            if (level == null) {
                // When this lookup throws LevelException, the restore error dialog is shown and
                // nothing is played; currentLevel still holds levelId.
                level = GamePrefs.getInstance(requireContext().getApplicationContext()).loadRecord(levelId, requireContext().getApplicationContext(), GameModel.GameMode.Daily);
            }
        } catch (LevelException err) {
            Log.e("playLevel ", "cant play level");
            Analytics.logException(err);
            ErrorDialogs.showRestoringLevelError(requireActivity());
            return;


        }


        // An unfinished level goes through the rating prompt, and both of its outcomes play
        // currentLevel. A finished level asks for a reset first, and confirming it replays the
        // level through resetAndPlayCurrent.
        if (!level.isFinished()) {
            LevelsDialogs.promptRatingFlow(
                    (GamePrefs.getInstance(requireContext().getApplicationContext()).getGamesPlayed(requireContext().getApplicationContext())
                    ),
                    requireActivity(),
                    this::playAfterRatingPrompt,
                    this::playWithoutRatingPrompt
            );
        } else {

            LevelsDialogs.showResetLevelDialog(requireActivity(), this::resetAndPlayCurrent);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement GameListener; otherwise this cast throws during
        // attach.
        host = new WeakReference((com.welnora.finddifference2.GameListener)context);

        // Lets background callbacks and dialogs reach this fragment without holding a strong
        // reference; onDestroy clears it.
        fragmentRef = new WeakReference<>(this);


    }
    /**
     * Finds the level after levelId, first in the list in memory and then through
     * GamePrefs.getNextLevelId. If the list is missing or empty, it is first loaded synchronously
     * on the calling thread, over the same window of days as the background loads.
     */
    public void playNextLevel(int levelId) {
        if (levelList == null || !levelList.hasAnyLevels()) {
            FragmentActivity activity = requireActivity();
            ArrayList puzzles;
            try {
                puzzles= GamePrefs.getInstance(activity.getApplicationContext()).getDailyPuzzles(activity.getApplicationContext(), dailyCount, Math.max(dailyCount - maxDays, 0));
            } catch (SQLiteDatabaseLockedException err) {
                Analytics.logException(err);


                // On the UI thread, runOnUiThread runs showLevelsError at once; from another
                // thread it posts it.
                requireActivity().runOnUiThread(this::showLevelsError);
                return;
            } catch (IllegalStateException err) {
                Analytics.logException(err);


                requireActivity().runOnUiThread(this::showLevelsError);
                return;
            }




            levelList = new LevelListAdapter2(puzzles, requireContext().getApplicationContext(), filterType, date, dailyCount);
        }
        int nextIndex=-1;
        try {
            LevelInfo nextLevel = levelList.findNextLevel(levelId);
            // If no more levels in the filtered list, check for unplayed levels


            if (nextLevel != null) {
                nextIndex = nextLevel.getNumber();
            }
        } catch (NullPointerException|LevelNotFoundException err) {
            Analytics.logException(err);
            Log.e("playNextLevel: ","could not get level from lis");
        }
        // -1 means the list gave no next level or its lookup failed, so GamePrefs is asked
        // directly.
        if (nextIndex == -1) {
            try {
                nextIndex= GamePrefs.getInstance(requireContext().getApplicationContext()).getNextLevelId(requireContext().getApplicationContext(), levelId, GameModel.GameMode.Daily);
            }catch (LevelException err) {
                Log.e("playNextLevel: ","could not getFirstLevelNotPlayedOrNotFinish");
                Analytics.logException(err);
                showLevelsError();
                return;
            }
        }
        if (nextIndex > -1) {
            playLevel(nextIndex);
        } else {
            // No more unplayed levels, revert to ALL filter
            setFilter(LevelListSource.Filter.ALL);


            LevelsDialogs.showAllLevelsPlayedDialog(requireActivity());
        }
    }
    /**
     * Three fallbacks in order: reset and play from the in-memory list, then reload on the
     * executor and play, then a plain reload through reloadLevels.
     */
    public void resetAndPlayLevel(int levelId) {
        boolean error = false;
        boolean error2 = false;
        // The stored record is reset first, so every fallback below plays the reset level.
        GamePrefs.getInstance(requireContext().getApplicationContext()).resetLevel(levelId, requireContext().getApplicationContext(), true, GameModel.GameMode.Daily);
        try {
            // A missing list or level throws here and switches to the async path; playLevel
            // catches its own lookup failures.
            levelList.resetLevel(levelId);
            playLevel(levelId);
        } catch(LevelNotFoundException|NullPointerException error1){
            error = true;
            Log.e("resetAndPlayLevel","error restoring level");
            Analytics.logException(error1);
        }
        if (error) {
            try {
                // Only an exception thrown while scheduling reaches the last fallback, for example
                // a shut-down executor rejecting the task.
                playLevelAsync(levelId);
            } catch (Exception error1) {
                error2 = true;
                Log.e("resetAndPlayLevel","error restoring level2");
                Analytics.logException(error1);
            }
        }
        if (error2) {
            reloadLevels();
        }
    }
}
