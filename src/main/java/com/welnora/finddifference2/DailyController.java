/*
 * Fetches the daily descriptor over the network and stores its start date, day count and base url
 * in GamePrefs. Everything else reads those stored values back to build level and image urls and
 * day titles. Only loadDailyInfo and getDailyLevel, through StoreLoader, reach the network. The
 * date helpers work on plain values, so they can be used without a stored date.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.util.Xml;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ui.PreferenceKeys;
import store.StoreLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The daily puzzles: day n is the level of the n-th day after the start date, served as
 * level_<n>.dat with its images from the daily base url. The start date, the day count and the
 * base url come from the daily info file at the Remote Config url daily_api:
 * {@code <daily date="15-09-21" count="3" url="."/>} (date dd-MM-yy; url relative to the info file
 * or absolute).
 */
public final class DailyController {
    private static final String DATE_PATTERN = "dd-MM-yy";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Reads the daily info from the level server and stores it in GamePrefs. Runs off the main
     * thread.
     */
    public static void loadDailyInfo(Context context) throws IOException, XmlPullParserException {
        // The info url is read from Remote Config at call time. A malformed value throws
        // MalformedURLException, which is an IOException.
        URL infoUrl = new URL(FirebaseRemoteConfig.getInstance().getString(PreferenceKeys.dailyApiKey));
        URLConnection connection = infoUrl.openConnection();
        // Both timeouts are 15 seconds, so a stalled server fails this call instead of holding its
        // thread.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // nextTag skips the prolog and whitespace, and require then throws
            // XmlPullParserException unless the first element is daily.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "daily");
            String date = parser.getAttributeValue(null, "date");
            String count = parser.getAttributeValue(null, "count");
            String url = parser.getAttributeValue(null, "url");
            // Resolving against infoUrl makes a relative url such as "." point to the info file's
            // folder, which ends in a slash that is then dropped so paths can be joined with "/".
            // An absolute url is kept as it is.
            String baseUrl = new URL(infoUrl, url).toString();
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            GamePrefs prefs = GamePrefs.getInstance(context);
            // A missing or non-numeric count throws NumberFormatException here, before any pref is
            // written, so the stored values stay as they were.
            prefs.setDailyCount(context, Integer.parseInt(count));
            prefs.setDailyDate(context, date);
            prefs.setDailyUrl(context, baseUrl);
        }
    }

    public static GameModel getDailyLevel(Context context, int day) throws XmlPullParserException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Day 3 loads <base>/level_3.dat. The mode is set after loading, so the caller always gets
        // a Daily level.
        GameModel level = StoreLoader.loadLevel(context, day, dailyUrl(context) + "/level_" + day + ".dat");
        level.setMode(GameModel.GameMode.Daily);
        return level;
    }

    /**
     * The url of a day's image: "a" (the picture, jpg) or "b" (the differences, png).
     */
    public static String levelImagePath(Context context, int day, String image) {
        // Any name other than "a" gets .png, so "b" for day 3 gives <base>/level_3b.png.
        String extension = image.equals("a") ? ".jpg" : ".png";
        return dailyUrl(context) + "/level_" + day + image + extension;
    }

    /**
     * Parses a start date as stored (dd-MM-yy); null when it is not one.
     */
    public static Date parseDate(String text) {
        // The ParsePosition overload returns null instead of throwing. A two-digit year is placed
        // within a century around the present.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text, new ParsePosition(0));
    }

    /**
     * The date of the day'th day after the start, e.g. "September 17, 2021".
     */
    public static String formatDayTitle(Date start, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Day 0 is the start date itself. add rolls over into months and years, so day 2 after 30
        // September is 2 October. The long format follows the device locale.
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
    }

    public static String getLevelLabel(Context context, int day) {
        return formatDayTitle(parseDate(GamePrefs.getInstance(context).getDailyDate(context)), day);
    }

    private static String dailyUrl(Context context) {
        return GamePrefs.getInstance(context).getDailyUrl(context);
    }
}
