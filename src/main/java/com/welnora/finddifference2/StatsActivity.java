/*
 * Fills the statistics list in two steps. onCreate first shows an empty StatsAdapter, then a
 * single-thread executor reads LevelStatistics through GamePrefs and posts the result back to the
 * main looper. There buildItems turns it into header and row items, each row made by one of the
 * two row overloads, which format counts and averages differently. onDestroy releases the adapter
 * and clears the field, and the posted callback checks that field before touching the list.
 */
package com.welnora.finddifference2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnora.finddifference2.data.LevelStatistics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the offline statistics through StatsAdapter: headers and rows built from
 * GamePrefs.getStatistics, which is read off the main thread.
 */
public class StatsActivity extends BaseMusicActivity {
    /**
     * Null after onDestroy; the main-thread callback tests it, so a read that finishes after the
     * screen closed changes nothing.
     */
    StatsAdapter adapter;
    ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        RecyclerView list = findViewById(R.id.stats_recycle_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StatsAdapter(this, new ArrayList<>());
        list.setAdapter(adapter);
        // The statistics are read on the executor thread, but the adapter may only be changed on
        // the main thread, so the result comes back through this handler.
        Handler main = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The application context is used because the task can still be running after the
            // activity is gone.
            LevelStatistics stats = GamePrefs.getInstance(getApplicationContext()).getStatistics(getApplicationContext());
            main.post(() -> {
                if (adapter != null) adapter.setItems(buildItems(stats));
            });
        });
        // shutdown lets the one queued read run to the end, then stops the thread and refuses
        // further tasks.
        executor.shutdown();
    }

    /**
     * Builds three sections in a fixed order, each a header followed by its rows: totals,
     * averages, medals. The getter's return type picks the row overload, so averages show one
     * decimal and counts none. The medal rows read rank3 for gold and rank1 for bronze.
     */
    static ArrayList<StatsAdapter.StatsItem> buildItems(LevelStatistics stats) {
        ArrayList<StatsAdapter.StatsItem> items = new ArrayList<>();
        items.add(new StatsAdapter.StatsItem(R.string.stats_header_levels, StatsAdapter.ItemType.HEADER));
        items.add(row(R.string.stats_title_lv_played, stats.getTotalTried(), R.drawable.stats_icon_levels));
        items.add(row(R.string.stats_title_games_won, stats.getGamesPlayed(), R.drawable.stats_icon_won));
        items.add(row(R.string.stats_title_games_lost, stats.getGamesLost(), R.drawable.stats_icon_lost));
        items.add(row(R.string.stats_title_found, stats.getGamesTotalFound(), R.drawable.stats_icon_found));
        items.add(row(R.string.stats_title_lives_used, stats.getTotalLivesUsed(), R.drawable.stats_icon_lives));
        items.add(row(R.string.stats_title_hints_used, stats.getTotalHintUsed(), R.drawable.stats_icon_hints));
        items.add(new StatsAdapter.StatsItem(R.string.stats_header_averages, StatsAdapter.ItemType.HEADER));
        items.add(row(R.string.stats_title_avg_time, stats.getAvgTime(), R.drawable.stats_icon_time));
        items.add(row(R.string.stats_title_avg_time_diff, stats.getAvgTimePerDiff(), R.drawable.stats_icon_time));
        items.add(row(R.string.stats_title_avg_hints, stats.getAvgHints(), R.drawable.stats_icon_hints));
        items.add(row(R.string.stats_title_avg_lives, stats.getAvgLives(), R.drawable.stats_icon_lives));
        items.add(new StatsAdapter.StatsItem(R.string.stats_header_medals, StatsAdapter.ItemType.HEADER));
        items.add(row(R.string.stats_title_medal_gold, stats.getRank3(), R.drawable.stats_icon_gold));
        items.add(row(R.string.stats_title_medal_silver, stats.getRank2(), R.drawable.stats_icon_silver));
        items.add(row(R.string.stats_title_medal_bronze, stats.getRank1(), R.drawable.stats_icon_bronze));
        return items;
    }

    /**
     * Counts show as plain integers, for example 42 as "42".
     */
    private static StatsAdapter.StatsItem row(int titleRes, int value, int imageRes) {
        return new StatsAdapter.StatsItem(titleRes, Integer.toString(value), imageRes, StatsAdapter.ItemType.ITEM);
    }

    /**
     * Locale.US keeps the decimal point a dot on every device; 12.345f becomes "12.3" and 0
     * becomes "0.0".
     */
    private static StatsAdapter.StatsItem row(int titleRes, float value, int imageRes) {
        return new StatsAdapter.StatsItem(titleRes, String.format(Locale.US, "%.1f", value), imageRes, StatsAdapter.ItemType.ITEM);
    }

    @Override
    protected void onDestroy() {
        // Released and nulled here, so a callback still pending sees null and skips setItems.
        adapter.release();
        adapter = null;
        super.onDestroy();
    }
}
