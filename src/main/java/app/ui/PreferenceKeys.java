/*
 * Gathers the string names used as settings keys, grouped by topic: billing and server addresses,
 * game modes, interstitial ad rules, feedback and review prompts, game data, sound themes and ad
 * audio. The fields are public, static and not final, so assigning one changes the key for every
 * reader in the process.
 */
package app.ui;

public abstract class PreferenceKeys {

    /**
     * Field names and key strings are separate: renaming a field keeps the same key, while editing
     * a string makes every user of it look up a different name.
     */
    public static String billingKey = "billing";
    public static String dailyApiKey = "daily_api";
    public static String onlineUrlKey = "online_url";

    public static String modeDailyKey = "mode_daily";
    public static String modeOnlineKey = "mode_online";
    public static String modeOnlineMiKey = "mode_online_mi";

    public static String interstitialAltKey = "interstitial_alt_key";
    public static String interstitialNewKey = "interstitial_new_key";
    public static String interstitialDailyKey = "interstitial_daily_key";
    public static String interstitialOnlineKey = "interstitial_online_key";
    public static String interstitialGamesPlayedInterval = "interstitial_games_played_interval";
    public static String interstitialBackTimeIntervalMs = "interstitial_back_time_interval_ms";
    public static String interstitialOnBackButton = "interstitial_on_back_button";

    public static String getUrlKey = "get_url";
    public static String postUrlKey = "post_url";
    public static String feedbackRequestKey = "feedback_request";
    public static String feedbackSettingsKey = "feedback_settings";
    public static String feedbackLevelKey = "feedback_level";

    public static String gameDataKey = "game_data";

    public static String defaultMusicThemeKey = "default_music_theme";
    public static String defaultSoundThemeKey = "default_sound_theme";

    public static String adsMutedKey = "ads_muted";
    public static String adsSoundValueKey = "ads_sound_value";

    /**
     * These three keys share the feedback_request prefix but are separate entries from
     * feedbackRequestKey.
     */
    public static String feedbackRequestRepKey = "feedback_request_rep";
    public static String feedbackRequestRepValueKey = "feedback_request_rep_value";
    public static String feedbackRequestValuesKey = "feedback_request_values";

    public static String reviewDirectKey = "review_direct";
    public static String reviewInAppKey = "review_in_app";
    public static String reviewAskLikeKey = "review_ask_like";
    public static String gameButtonBackKey = "game_button_back";

    public static String reviewForceKey = "review_force";
    public static String tapConfirmKey = "tap_confirm";
}
