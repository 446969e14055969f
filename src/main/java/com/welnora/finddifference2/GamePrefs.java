/*
 * Keeps the game's settings, counters and rating-prompt state in the default SharedPreferences,
 * with most values mirrored in static nullable fields that act as a process-wide cache. Level,
 * daily-puzzle and statistics storage is passed through to a SQLite-backed repository. getInstance
 * builds the single instance, and on first creation it starts a thread that fills every cached
 * field at once through loadPreferences. Each getter also fills its own field when it is still
 * null, so reads work before that thread finishes. Setters update the cache first and then persist
 * the value, while Remote Config values decide when the rating and feedback prompts fire.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.ui.DebugMenu;
import app.ui.PreferenceKeys;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.finddifference2.data.DailyPuzzle;
import com.welnora.finddifference2.data.LevelDetails;
import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.data.LevelStatistics;
import exceptions.LevelException;
import analytics.Analytics;
import store.LevelRepository;
import store.SqliteLevelStore;

import java.util.ArrayList;
import java.util.List;

public final class GamePrefs {
    /**
     * Fallback special levels, checked in isSpecialLevel only when the remote repeat flag is off,
     * alongside every multiple of 100.
     */
    public static final int[] specialLevels = {50, 150};
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance without
     * taking the lock on every call.
     */
    private static volatile GamePrefs instance;
    public static boolean globalFlag = false;

    /**
     * Static caches shared by every instance: null means the preference has not been read yet in
     * this process, so a getter reads SharedPreferences once and reuses the value afterwards. The
     * loaded flag marks that loadPreferences has filled them all.
     */
    private static Boolean soundSetting = null, musicSetting = null, vibrationSetting = null
            , cmodeStored = null, colorMode = null, doubleTap = null, userUnderage = null,
            feedbackGiven = null, tutorialDone = null, notRanked = null, ranked = null, ahiFlag = null, loaded = null;
    private static Integer levelAsked = null;
    private static Integer lastPlayedLevel = null;
    private static Integer gamesPlayed = null;
    private static Integer gamesLost = null;
    private static Boolean adsEnabled = null;
    private static Boolean gpReviewed = null;
    private static Boolean settingsRated = null;
    public static Integer musicTheme = null, soundTheme = null;
    private static Integer deviceLevel = null;
    private static Boolean packCanceled = null;
    private static Integer shortSizePx = null, longSizePx = null;
    private static String dailyDate = null;

    private static Integer dailyCount = null, dailyMaxDays = null;
    private static String dailyUrl = null;

    /**
     * Each instance owns its repository, and all level, daily-puzzle and statistics storage goes
     * through it. This class itself handles only preferences.
     */
    private final LevelRepository repository = new SqliteLevelStore();

    /**
     * The context argument is not kept; every method takes its own context instead.
     */
    private GamePrefs(Context context){
    }

    /**
     * Uses the application context, so the same default preference file is returned whatever
     * context the caller passes.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static void loadPreferencesInBackground(Context context) {
            loadPreferences(context);
    }

     /**
      * Reads every cached preference in one pass, using the same keys and defaults as the lazy
      * getters, so a value looks the same whether it came from here or from a getter. When no
      * theme is stored, the theme defaults come from Remote Config.
      */
     public static void loadPreferences(Context context) {
         if (loaded != null) return;
        SharedPreferences prefs = getPrefs(context);
        doubleTap = prefs.getBoolean( "dbl_tap", false);
        userUnderage = prefs.getBoolean( "user_underage", false);
        feedbackGiven = prefs.getBoolean("feedback", false);
        tutorialDone = prefs.getBoolean( "tutorial", false);
        notRanked = prefs.getBoolean("not_rank", false);
        ranked = prefs.getBoolean("ranked", false);
        ahiFlag = prefs.getBoolean("ahi", false);
        levelAsked = prefs.getInt("lv_asked", 0);
        lastPlayedLevel = prefs.getInt( "lv_last_played", 0);
        gamesPlayed = prefs.getInt("gamesPlayed", 0);
        gamesLost = prefs.getInt("gamesLoosed", 0);
        musicSetting = prefs.getBoolean("music_setting",true);
        soundSetting = prefs.getBoolean("sound_setting",true);
        vibrationSetting = prefs.getBoolean("vibration_setting", false);
        gpReviewed = prefs.getBoolean("gp_rev",false);
        settingsRated = prefs.getBoolean("settings_rate",false);
        // both flags are stored under the same key, with different defaults
        cmodeStored = prefs.getBoolean("cmode",false);
        colorMode= prefs.getBoolean("cmode",true);
        deviceLevel = prefs.getInt("lvdevice",200);
        packCanceled = prefs.getBoolean("pack_canceled", false);
        musicTheme = prefs.getInt( "musicthemepref", (int) FirebaseRemoteConfig.getInstance().getLong(PreferenceKeys.defaultMusicThemeKey));
        soundTheme = prefs.getInt("soundthemepref", (int) FirebaseRemoteConfig.getInstance().getLong(PreferenceKeys.defaultSoundThemeKey));
        longSizePx = prefs.getInt("longsizepx", 0);
        shortSizePx = prefs.getInt("shortsizepx", 0);
        dailyCount = prefs.getInt ("daily_count", 0);
        dailyMaxDays = prefs.getInt("daily_mdays", 60);
        dailyDate = prefs.getString( "daily_date", "15-09-21");
        dailyUrl = prefs.getString("daily_url", "");
        adsEnabled = prefs.getBoolean("ADS", false);
        // Set last, so loaded is only seen as set after every field above has been assigned, and
        // later calls return at the guard.
        loaded = true;
     }

    /**
     * Persists asynchronously with apply. The null check skips the write instead of throwing.
     */
    private void saveBoolean(String key, boolean val, Context context){
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, val).apply();
        }
    }

    private boolean getBooleanPref (String key, Context context, boolean defaultVal) {
        return getPrefs(context).getBoolean( key, defaultVal);
    }

    /**
     * With the remote flag on, a level is special if it appears in the remote dash list or is a
     * multiple of the remote repeat value. Otherwise the fixed rules below apply.
     */
    public static boolean isSpecialLevel(int levelNumber) {
        boolean hasRemote = FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.feedbackRequestRepKey);
        boolean defaultResult = false;
        if (hasRemote) {
            try {
                // Expects dash-separated integers, such as "10-25-40", where level 25 matches. Any
                // entry that is not a number throws NumberFormatException, which the catch logs
                // and reports, leaving the result false unless the repeat rule matches.
                String[] levelString = FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.feedbackRequestValuesKey).split("-");
                List<Integer> levels = new ArrayList<>();
                boolean hasZero = false;
                for (String s : levelString) {
                    int parsedVal = Integer.parseInt(s);
                    if (parsedVal == 0) hasZero = true;
                    levels.add(parsedVal);
                }
                // a zero entry skips the level list check
                if (!hasZero) {
                    for (int i = 0; i < levels.size(); i++) {
                        if (levels.get(i) == levelNumber) defaultResult = true;
                    }
                }
            } catch(Exception e){
                Log.e("DC", "feedask err: ");
                Analytics.logException(e);
            }
            // Runs even when the list failed to parse. The remote double is truncated, so 20.0
            // becomes 20 and levels 40 or 60 qualify. A value of 0 turns the repeat rule off.
            int ratingRepeatValue = (int) FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.feedbackRequestRepValueKey);
            if (ratingRepeatValue != 0) {
                defaultResult = levelNumber % ratingRepeatValue == 0 ? true : defaultResult;
            }
            return defaultResult;
        }
        // Without the remote flag, every hundredth level plus the fixed list qualify: 200 and 150
        // match, 75 does not.
        if ((levelNumber % 100) == 0) return true;
        for (int level : specialLevels) {
            if (level == levelNumber) return true;
        }
        return false;
    }


    /**
     * Decides whether to ask for a rating after levelNumber, and on a true result records that
     * level so the next call for it returns false. With the remote repeat flag on, only the exact
     * configured level qualifies. Otherwise any multiple of it does, so a value of 10 matches
     * levels 10, 20 and 30.
     */
    public static boolean shouldAskForRating(Context context, int levelNumber){
        if (levelNumber == 0) return false;
        if (FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.feedbackRequestRepKey)) {
            int reqValue = (int) FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.feedbackRequestKey);
            if (levelNumber < reqValue || levelNumber > reqValue) return false;
        } else {
            if ((levelNumber % ((int) FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.feedbackRequestKey))) != 0) return false;
        }
        // A user who declined ranking is skipped unless Remote Config forces the review request.
        if (GamePrefs.getInstance(context).isNotRanked(context) && !FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewForceKey)) {
            return false;
        }
        // Once feedback is given the prompt never returns. Otherwise the stored asked level stops
        // repeats for the same level.
        if (GamePrefs.getInstance(context).isFeedbackGiven(context)) return false;
        else if (GamePrefs.getInstance(context).getLevelAsked(context) != levelNumber) {
            GamePrefs.getInstance(context).setLevelAsked(context, levelNumber);
            return true;
        } else return false;
    }

    /**
     * Double-checked locking: the volatile read outside the lock makes the common path lock-free,
     * and the second read inside it keeps two threads from both creating an instance.
     */
    public static GamePrefs getInstance(Context context) {

        GamePrefs inst = instance;
        if (inst == null) {
            synchronized (GamePrefs.class) {
                inst = instance;
                if (inst == null) {
                    instance = new GamePrefs(context.getApplicationContext());
                    // Starts the bulk preference load on a separate thread, and only together with
                    // the first instance. Getters do not wait for it, because each falls back to
                    // its own lazy read.
                    if (loaded == null) new Thread(() -> loadPreferencesInBackground(context)).start();
                }
            }
        }
        return instance;
    }

    /**
     * Works like shouldAskForRating, but it is gated by isSpecialLevel instead of the request
     * interval, and it also stops once the user has ranked. A true result sets the asked level, so
     * it too fires once per level.
     */
    public static boolean shouldAskAfterLevel(Context context, int levelNumber) {
        if (!isSpecialLevel(levelNumber)) return false;
        if (getInstance(context).isRanked(context)) return false;
        if (getInstance(context).isNotRanked(context) && !FirebaseRemoteConfig.getInstance().getBoolean(PreferenceKeys.reviewForceKey)) {
            return false;
        }
        if (GamePrefs.getInstance(context).getLevelAsked(context) != levelNumber) {
            GamePrefs.getInstance(context).setLevelAsked(context, levelNumber);
            return true;
        } else return false;
    }

    /**
     * True when the user has not ranked and the played-games counter has reached the Remote Config
     * threshold, compared as a double. With a threshold of 5.0, 5 games give true and 4 give
     * false.
     */
    public static boolean shouldShowRankPrompt(Context context) {
        boolean result;
        boolean firstCondition = !GamePrefs.getInstance(context).isRanked(context);
        result = GamePrefs.getInstance(context).getGamesPlayed(context) >= FirebaseRemoteConfig.getInstance().getDouble(PreferenceKeys.feedbackLevelKey);
        return firstCondition && result;
    }

    /**
     * Same lazy pattern as the other getters: read once with the default used by loadPreferences,
     * then return the cached value.
     */
    public boolean isColorMode(Context context) {
        colorMode = (colorMode == null) ? getPrefs(context).getBoolean("cmode", true) : colorMode;
        return colorMode;
    }

    boolean isMusicEnabled(Context context) {
        musicSetting = (musicSetting == null) ? getBooleanPref("music_setting",context, true) : musicSetting;
        return musicSetting;
    }

    public int getMusicTheme(Context context) {
        musicTheme = (musicTheme == null) ? getPrefs(context).getInt("musicthemepref", (int) FirebaseRemoteConfig.getInstance().getLong(PreferenceKeys.defaultMusicThemeKey)) : musicTheme;
        return musicTheme;
    }

    /**
     * The stored value is cached first. The debug override then forces true without changing the
     * cache or the stored preference.
     */
    public boolean isAdsEnabled(Context context) {
        adsEnabled = (adsEnabled == null) ? getPrefs(context).getBoolean("ADS", false) : adsEnabled;
        if(DebugMenu.overrideNoAds) return true;
        return adsEnabled;
    }


    public boolean isNotRanked(Context context) {
        notRanked = (notRanked == null) ? getBooleanPref("not_rank",context, false) : notRanked;
        return notRanked;
    }
    /**
     * Level content comes from the repository through the application context, and failures
     * surface as LevelException.
     */
    public LevelDetails loadPuzzle(int levelNumber, Context context) throws LevelException {
        return repository.getLevelDetails(levelNumber, context.getApplicationContext());
    }

    boolean isSoundEnabled(Context context) {
        soundSetting = (soundSetting == null) ? getBooleanPref("sound_setting",context, true) : soundSetting;
        return soundSetting;
    }

    public int getSoundTheme(Context context) {
        soundTheme = (soundTheme == null) ? getPrefs(context).getInt("soundthemepref", (int) FirebaseRemoteConfig.getInstance().getLong(PreferenceKeys.defaultSoundThemeKey)) : soundTheme;
        return soundTheme;
    }

    boolean isVibrationEnabled(Context context) {
        vibrationSetting = (vibrationSetting == null) ? getBooleanPref("vibration_setting",context, false) : vibrationSetting;
        return vibrationSetting;
    }

    public boolean isTutorialDone(Context context) {
        tutorialDone = (tutorialDone == null) ? getPrefs(context).getBoolean( "tutorial", false) : tutorialDone;
        return tutorialDone;
    }
    /**
     * Clears all level progress in the repository, then zeroes the last-played level and both game
     * counters in one editor. commit writes synchronously, unlike the apply used by the other
     * setters, so the reset is on disk when the method returns.
     */
    public void resetGameStats(Context context){
        repository.resetAllLevels(context);
        SharedPreferences.Editor editor = getPrefs(context)
                .edit()
                .putInt("lv_last_played", 0);
        lastPlayedLevel = 0;
        editor.putInt("gamesPlayed", 0);
        gamesPlayed = 0;
        editor.putInt("gamesLoosed", 0);
        gamesLost = 0;
        editor.commit();
    }

    void resetLevel(int levelNumber, Context context, boolean resetFoundDiffs, GameModel.GameMode mode) {
        repository.resetLevel(levelNumber, context.getApplicationContext(),resetFoundDiffs,mode);
    }
    /**
     * Caches first so readers in this process see the new value at once, then persists
     * asynchronously. The setters below follow the same order.
     */
    public void setRanked(boolean ranked, Context context) {
        this.ranked = ranked;
        getPrefs(context).edit().putBoolean("ranked", ranked).apply();
    }
    /**
     * Writes the same cmode key as setColorMode but refreshes only cmodeStored, so the colorMode
     * cache keeps its value until it is set directly or the process restarts.
     */
    public void setColorModeStored(boolean val, Context context) {
        this.cmodeStored = val;
        saveBoolean("cmode", val,context);
    }
    void setDailyCount(Context context, int val) {
        this.dailyCount = val;
        getPrefs(context).edit().putInt("daily_count", dailyCount).apply();
    }
    void setDailyDate(Context context, String dailyDate) {
        this.dailyDate = dailyDate;
        getPrefs(context).edit().putString("daily_date", dailyDate).apply();
    }
    void setDailyUrl(Context context, String val) {
        this.dailyUrl = val;
        getPrefs(context).edit().putString("daily_url", dailyUrl).apply();
    }
    public void setShortSizePx(int shortSize, Context context) {
        this.shortSizePx = shortSize;
        getPrefs(context).edit().putInt("shortsizepx", shortSize).apply();
    }

    public void setLongSizePx(int longSize, Context context) {
        this.longSizePx = longSize;
        getPrefs(context).edit().putInt("longsizepx", longSize).apply();
    }
    public void setDoubleTap(boolean val, Context context) {
        this.doubleTap = val;
        saveBoolean("dbl_tap",val, context);
    }
    public void setFeedbackGiven(boolean val, Context context) {
        this.feedbackGiven = val;
        getPrefs(context).edit().putBoolean( "feedback", val).apply();
    }

    /**
     * Goes through the getter, so a counter not yet cached is read from storage before adding one:
     * a stored 3 becomes 4 in both cache and storage.
     */
    public void incrementGamesLost(Context context) {
        this.gamesLost= getGamesLost(context) + 1;
        getPrefs(context).edit().putInt("gamesLoosed",gamesLost).apply();
    }

    /**
     * Same read-then-add pattern as incrementGamesLost. shouldShowRankPrompt compares this count
     * against its threshold.
     */
    public void incrementGamesPlayed(Context context) {
        this.gamesPlayed = getGamesPlayed(context) + 1;
        getPrefs(context).edit().putInt("gamesPlayed",gamesPlayed).apply();
    }

    /**
     * Raises the level by 100 and caps it at 1000, so 200 becomes 300 and 950 becomes 1000. It
     * reads the cached field directly, so the value must already be loaded.
     */
    public void increaseDeviceLevel(Context context) {
        this.deviceLevel = java.lang.Math.min( deviceLevel + 100, 1000);
        getPrefs(context).edit().putInt("lvdevice", deviceLevel).apply();
    }
    public void setGpReviewed(boolean val, Context context){
        this.gpReviewed = val;
        getPrefs(context).edit().putBoolean("gp_rev",val).apply();
    }
    /**
     * Only the exact cap of 1000 counts as the maximum, and increaseDeviceLevel never goes above
     * it.
     */
    public boolean isDeviceLevelBelowMax(Context context) {
        deviceLevel = deviceLevel == null ? getPrefs(context).getInt("lvdevice", 200) : deviceLevel;
        return deviceLevel != 1000;
    }

    /**
     * The asked level is what keeps both rating prompts from repeating for the same level.
     */
    public void setLevelAsked(Context context, int levelNumber) {
        this.levelAsked = levelNumber;
        getPrefs(context).edit().putInt("lv_asked", levelNumber).apply();
    }
    public void setLastPlayedLevel(Context context, int levelNumber) {
        this.lastPlayedLevel = levelNumber;
        getPrefs(context).edit().putInt("lv_last_played", levelNumber).apply();
    }

    public boolean isColorModeStored(Context context) {
        cmodeStored = (cmodeStored == null) ? getPrefs(context).getBoolean("cmode", false) : cmodeStored;
        return cmodeStored;
    }
    public void setColorMode(boolean val, Context context) {
        this.colorMode = val;
        saveBoolean("cmode",colorMode, context);
    }
    public int getDailyCount(Context context) {
        dailyCount = (dailyCount == null) ? getPrefs(context).getInt ("daily_count", 0) : dailyCount;
        return dailyCount;
    }
    void setMusicEnabled(boolean val, Context context) {
        this.musicSetting = val;
        saveBoolean("music_setting",val, context);
    }
    String getDailyDate(Context context) {
        dailyDate = (dailyDate == null) ? getPrefs(context).getString( "daily_date", "15-09-21") : dailyDate;
        return dailyDate;
    }
    void setMusicTheme(int val, Context context) {
        this.musicTheme = val;
        getPrefs(context).edit().putInt("musicthemepref", musicTheme).apply();
    }
    public int getDailyMaxDays(Context context) {
        dailyMaxDays = (dailyMaxDays == null) ? getPrefs(context).getInt ("daily_mdays", 60) : dailyMaxDays;
        return dailyMaxDays;
    }
    public void setAdsEnabled(Context context, boolean val) {
        adsEnabled = val;
        getPrefs(context).edit().putBoolean("ADS", val).apply();
    }
    String getDailyUrl(Context context) {
        dailyUrl = (dailyUrl == null) ? getPrefs(context).getString( "daily_url", "") : dailyUrl;
        return dailyUrl;
    }
    public void setNotRanked(Context context, boolean val) {
        notRanked = val;
        saveBoolean("not_rank", val,context);
    }
    public int getShortSizePx(Context context) {
        shortSizePx = (shortSizePx == null) ? getPrefs(context).getInt("shortsizepx", 0) : shortSizePx;
        return shortSizePx;
    }

    public void setPackCanceled(boolean val, Context context) {
        packCanceled = val;
        saveBoolean("pack_canceled",val, context);
    }
    public int getLongSizePx(Context context) {
        longSizePx = (longSizePx == null) ? getPrefs(context).getInt("longsizepx", 0) : longSizePx;
        return longSizePx;
    }

    public void setSettingsRated(boolean val, Context context){
        settingsRated = val;
        getPrefs(context).edit().putBoolean("settings_rate",val).apply();
    }

    boolean isDoubleTap(Context context) {
        doubleTap = (doubleTap == null) ? getBooleanPref("dbl_tap",context, false) : doubleTap;
        return doubleTap;
    }

    void setSoundEnabled(boolean val, Context context) {
        soundSetting = val;
        saveBoolean("sound_setting", val,context);
    }

    /**
     * Level ordering per game mode comes from the repository.
     */
    int getFirstLevelId(Context context, GameModel.GameMode mode) {
        return repository.getFirstLevelId(context.getApplicationContext(),mode);
    }

    void setSoundTheme(int val, Context context) {
        this.soundTheme = val;
        getPrefs(context).edit().putInt("soundthemepref", val).apply();
    }

    /**
     * Fails with LevelException when the repository cannot give a following level for this id and
     * mode.
     */
    int getNextLevelId(Context context, int currentId, GameModel.GameMode mode) throws LevelException {
        return repository.getNextLevelId(context.getApplicationContext(), currentId, mode);
    }

    public void setTutorialDone(boolean val, Context context) {
        this.tutorialDone = val;
        getPrefs(context).edit().putBoolean("tutorial", val).apply();
    }
    LevelStatistics getStatistics(Context context) {
        return repository.getStatistics(context);
    }
    public void setVibrationEnabled(boolean val, Context context) {
        this.vibrationSetting = val;
        saveBoolean("vibration_setting", val,context);
    }

    public int getGamesLost(Context context) {
        gamesLost= (gamesLost == null) ? getPrefs(context).getInt("gamesLoosed",0) : gamesLost;
        return gamesLost;
    }

    public int getGamesPlayed(Context context) {
        gamesPlayed = (gamesPlayed == null) ? getPrefs(context).getInt("gamesPlayed",0) : gamesPlayed;
        return gamesPlayed;
    }

    int getLevelAsked(Context context) {
        levelAsked = (levelAsked == null) ? getPrefs(context).getInt("lv_asked", 0) : levelAsked;
        return levelAsked;
    }
    public int getLastPlayedLevel(Context context) {
        lastPlayedLevel = (lastPlayedLevel == null) ? getPrefs(context).getInt("lv_last_played", 0) : lastPlayedLevel ;
        return lastPlayedLevel;
    }

    /**
     * Saves the level state first, then records its number as the last played level.
     */
    void saveGame(GameModel model, Context context){
        repository.saveLevel(model, context);
        setLastPlayedLevel(context, model.getLevelNumber());
    }

    public GameModel loadGame(int levelNumber, Context context,GameModel.GameMode mode) throws LevelException {
        return repository.loadLevelData(levelNumber, context.getApplicationContext(), mode);
    }

    /**
     * Daily puzzles store their record id in the same last-played preference that regular levels
     * use.
     */
    void saveDaily(DailyPuzzle record, Context context) {
        repository.saveRecord(record, context);
        setLastPlayedLevel(context, record.getId());
    }

    LevelInfo loadRecord(int levelNumber, Context context, GameModel.GameMode mode) throws LevelException {
        return repository.getSummary(levelNumber, context.getApplicationContext(),mode);
    }

    /**
     * Writes the whole list in one repository batch call. The list is raw-typed, so its element
     * type is not checked here.
     */
    public void savePuzzleList(ArrayList pzList, Context context) {
        repository.saveStatsBatch(pzList, context.getApplicationContext());
    }

    /**
     * Summaries for the Daily mode, starting from the given year and day.
     */
    public  ArrayList getDailyPuzzles(Context context, int initialYear, int startDay) {
        return repository.getSummaries(initialYear, startDay, context, GameModel.GameMode.Daily);
    }


    public boolean isRanked(Context context) {
        ranked = (ranked == null) ? getPrefs(context).getBoolean("ranked", false) : ranked;
        return ranked;
    }


    /**
     * Passes the device level as the first argument and 0 as the second, in Offline mode, so the
     * summaries returned follow the device level.
     */
    public ArrayList getOfflinePuzzles(Context context) {
        return repository.getSummaries (getDeviceLevel(context),0, context, GameModel.GameMode.Offline);
    }
    public boolean isFeedbackGiven(Context context) {
        feedbackGiven = (feedbackGiven == null) ? getPrefs(context).getBoolean("feedback", false) : feedbackGiven;
        return feedbackGiven;
    }
    public ArrayList getAllPuzzles(Context context) {
        return repository.getAllLevels(context.getApplicationContext());
    }
    public boolean isGpReviewed(Context context){
        gpReviewed = (gpReviewed == null) ? getPrefs(context).getBoolean("gp_rev", false) : gpReviewed;
        return gpReviewed;
    }
    /**
     * Defaults to 200 when nothing is stored, the same starting value loadPreferences uses.
     * increaseDeviceLevel moves it in steps of 100.
     */
    public int getDeviceLevel(Context context) {
        deviceLevel = deviceLevel == null ? getPrefs(context).getInt("lvdevice", 200) : deviceLevel;
        return deviceLevel;
    }
    public boolean isSettingsRated(Context context){
        settingsRated = (settingsRated == null) ? getPrefs(context).getBoolean("settings_rate",false) : settingsRated;
        return settingsRated;
    }

}
