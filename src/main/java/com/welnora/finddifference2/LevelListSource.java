/*
 * Abstract contract for the level list: a Filter mode, position queries for row kinds, lookups
 * that throw LevelNotFoundException, counts, and setMode to switch filters. LevelListAdapter2
 * implements it.
 */
package com.welnora.finddifference2;

import android.content.Context;

import com.welnora.finddifference2.data.LevelInfo;

import exceptions.LevelNotFoundException;

abstract class LevelListSource {

    /**
     * An implementation may change this to ALL when the chosen category is empty, so getMode
     * reports the filter in effect.
     */
    Filter mode;


    abstract boolean hasAnyLevels();

    abstract boolean hasUnsolved();
    abstract boolean hasFinished();

    abstract void release();

    abstract ListItem getItem(int position);

    abstract LevelInfo findLevel(int number) throws LevelNotFoundException;

    public Filter getMode() {
        return mode;
    }

    abstract Integer getMoreGamesPosition();

    abstract Integer getMoreLevelsPosition();

    abstract LevelInfo findNextLevel(int currentLevel) throws LevelNotFoundException;

    abstract int getRemainingCount();

    abstract int getIndexInSection(int itemIndex);

    abstract LevelInfo findFirstUnsolved() throws LevelNotFoundException;

    abstract boolean isHeader(int position);

    abstract boolean isHighlighted(int position);

    abstract boolean isLevelItem(int position);
    abstract boolean isMoreGames(int position);
    abstract boolean isMoreLevels(int position);
    abstract boolean isSubheader(int position);
    abstract void resetLevel(int level) throws LevelNotFoundException;

    /**
     * In LevelListAdapter2, ALL groups every level, UNSOLVED shows incomplete and not-played
     * levels, and WON shows finished ones.
     */
    public enum Filter {
        ALL, UNSOLVED, WON
    }

    public abstract int getItemCount();

    abstract void setMode(Context activity, Filter filter);
}
