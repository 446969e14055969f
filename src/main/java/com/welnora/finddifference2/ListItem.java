/*
 * One row of a level list: a type tag plus, depending on the constructor, a text, a level, or a
 * level with a date and a two-line label of day and month name. compareTo orders level rows by
 * level number.
 */
package com.welnora.finddifference2;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import com.welnora.finddifference2.data.LevelInfo;

import app.ui.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class ListItem implements Comparable {
    public enum ItemType {
        LEVEL, HIGHLIGHT, SUBHEADER, HEADER, MORE_GAMES, MORE_LEVELS,
    }

    AdView adView;
    ItemType type;
    private String dateLabel;
    private int day;
    private int month;
    private int year;
    private LevelInfo level = null;
    private String text;

    public ListItem(ItemType type, String text) {
        this.type = type;
        this.text = text;
    }

    public ListItem(LevelInfo level, ItemType type) {
        this.level = level;
        this.type = type;
    }

    public ListItem(LevelInfo level, ItemType type, int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;

        dateLabel = Integer.toString(day) + System.getProperty("line.separator") + AppUtils.getMonthName(month);

        this.level = level;
        this.type = type;
    }

    /**
     * Moves the given date forward by the level number in days, e.g. day 30 of a 31-day month with
     * level 3 lands on day 2 of the next month. Month is stored 1-based because Calendar.MONTH
     * counts from 0. The level must not be null.
     */
    public ListItem(LevelInfo level, ItemType type, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, level.getNumber());

        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);

        dateLabel = Integer.toString(day) + System.getProperty("line.separator") + AppUtils.getMonthName(month);

        this.level = level;
        this.type = type;
    }

    /**
     * Detaches the ad view from its parent before dropping the reference, and clears the level so
     * the row no longer holds it.
     */
    public void recycle() {
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
        level = null;
    }

    /**
     * Returns 0 unless both rows are LEVEL rows with non-null levels; then the higher number sorts
     * later, e.g. level 5 against level 3 gives 1.
     */
    public int compareLevels(ListItem item) { //sorted chronologically
        int result = 0;
        if (item.isLevel() && isLevel()) {
            if ((item.getLevel() != null) && (getLevel() != null)) {
                if (getLevel().getNumber() > item.getLevel().getNumber()) {
                    result = 1;
                } else if (getLevel().getNumber() < item.getLevel().getNumber()) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Throws ClassCastException when given anything other than a ListItem.
     */
    @Override
    public int compareTo(Object o) {
        return compareLevels((ListItem) o);
    }

    public String getDateLabel() {
        return dateLabel;
    }

    int getDay() {
        return day;
    }

    LevelInfo getLevel() {
        return level;
    }

    int getMonth() {
        return month;
    }

    String getText() {
        return text;
    }

    int getYear() {
        return year;
    }

    boolean isHeader() {
        return type == ItemType.HEADER;
    }

    boolean isHighlight() {
        return type == ItemType.HIGHLIGHT;
    }

    boolean isLevel() {
        return type == ItemType.LEVEL;
    }

    boolean isMoreGames() {
        return type == ItemType.MORE_GAMES;
    }

    boolean isMoreLevels() {
        return type == ItemType.MORE_LEVELS;
    }

    boolean isSubheader() {
        return type == ItemType.SUBHEADER;
    }

    public void setLevel(LevelInfo info) {
        level = info;
    }
}
