/*
 * Creates and fills the SQLite levels database once per install. getHelper hands out one shared
 * helper bound to the application context. The first database open runs onCreate, which makes the
 * five tables and then runs the seed statements through fillOfflineLevels. Offline levels keep
 * size, credits and progress in levels, found flags in diffs and outline points in points; daily
 * progress lives in levels_daily and diffs_daily.
 */
package database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnora.finddifference2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The levels database: the offline levels with their differences and outline points, and the
 * progress of the daily puzzles. The offline levels come from res/raw/offline_levels.sql when the
 * database is created.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "levels.db";
    /**
     * Stays 1 while onUpgrade is empty; SQLiteOpenHelper calls onUpgrade on existing installs when
     * this number rises.
     */
    private static final int VERSION = 1;
    private static DatabaseHelper helper;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * The one helper of the process, on the application context.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // Any context is first reduced to its application context, so no activity is held. A new
        // helper is built only when a different application context arrives.
        if (helper == null || helper.context != appContext) {
            helper = new DatabaseHelper(appContext);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New offline rows start unplayed with 3 lives, re_lives_time 7000 and the other counters
        // 0, so seed inserts need only give the level data.
        db.execSQL("CREATE TABLE levels (id INTEGER PRIMARY KEY, width INTEGER, height INTEGER, "
                + "source TEXT, attribution TEXT, url TEXT, license TEXT, license_type TEXT, "
                + "played INTEGER DEFAULT 0, finish INTEGER DEFAULT 0, diff_found INTEGER DEFAULT 0, "
                + "diff_total INTEGER, cu_lives INTEGER DEFAULT 3, c_us_hints INTEGER DEFAULT 0, "
                + "c_us_lives INTEGER DEFAULT 0, re_hints_time REAL DEFAULT 0, re_lives_time REAL DEFAULT 7000, "
                + "time_elapsed REAL DEFAULT 0, RANK INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE diffs (level INTEGER, id INTEGER, type INTEGER, found INTEGER DEFAULT 0, "
                + "PRIMARY KEY (level, id))");
        // Outline points are read without ORDER BY, so they are stored in outline order; the index
        // keeps that (rowid) order within one difference.
        db.execSQL("CREATE TABLE points (level INTEGER, diff INTEGER, x INTEGER, y INTEGER)");
        db.execSQL("CREATE INDEX points_diff ON points (level, diff)");
        // The daily tables have no defaults, so the code that inserts a day must write every
        // column.
        db.execSQL("CREATE TABLE levels_daily (id INTEGER PRIMARY KEY, played INTEGER, finish INTEGER, "
                + "diff_found INTEGER, diff_total INTEGER, cu_lives INTEGER, c_us_hints INTEGER, "
                + "c_us_lives INTEGER, re_hints_time REAL, re_lives_time REAL, time_elapsed REAL, RANK INTEGER)");
        db.execSQL("CREATE TABLE diffs_daily (level INTEGER, id INTEGER, found INTEGER, PRIMARY KEY (level, id))");
        fillOfflineLevels(db);
    }

    /**
     * Runs the statements of the seed file, each ending with ';' at the end of a line.
     */
    private void fillOfflineLevels(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.offline_levels), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines, and lines starting with "--" in the first column, are skipped and
                // never join a statement.
                if (line.trim().isEmpty() || line.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                // A statement may span lines: "INSERT INTO levels VALUES (1," and "800, 600);" are
                // joined with a newline and run together once the second line ends in ';'. A ';'
                // in the middle of a line does not split.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            // SQLException is unchecked, so the failure leaves onCreate; SQLiteOpenHelper runs
            // onCreate inside a transaction, which is then rolled back.
            throw new SQLException("could not read the offline levels", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema
    }
}
