/*
 * Sorts LevelInfo records into incomplete, not-played and won lists, then flattens them into one
 * positional list for a sectioned level picker. The constructor runs loadLevels, which fills the
 * three lists and calls rebuildItems, and setMode calls rebuildItems again. rebuildItems lays out
 * items for the current Filter with header, more-levels and more-games entries, recording section
 * starts in sectionPositions and the more-games and more-levels positions. The displayed list
 * holds the same ListItem objects as the per-state lists, so lookups and resets see one state, and
 * release recycles them and nulls the lists.
 */
package com.welnora.finddifference2;

import android.content.Context;

import com.welnora.finddifference2.data.LevelInfo;

import exceptions.LevelNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelListAdapter extends LevelListSource {

    /**
     * Open-level counter, incremented once for each incomplete level and once for each not-played
     * level during loading.
     */
    private int openLevelCount;
    /**
     * Won levels counted while loading; getRemainingCount subtracts this from 1000.
     */
    private int wonLevelCount;
    private ArrayList incompleteLevels = new ArrayList<ListItem>();
    private ArrayList notPlayedLevels = new ArrayList<ListItem>();
    private ArrayList wonLevels = new ArrayList<ListItem>();
    private ArrayList moreGamesItems = new ArrayList<ListItem>();
    /**
     * Position of the MORE_GAMES item in items. Every rebuild sets it, because every mode adds a
     * more-games section.
     */
    private Integer moreGamesIndex = null;
    /**
     * Position of the MORE_LEVELS item, or null when that item is absent.
     */
    private Integer moreLevelsIndex = null;
    /**
     * Set to false once loadLevels finishes.
     */
    boolean loading;

    /**
     * Positions recorded by addMoreGamesSection and addMoreLevelsItem. Null until the first
     * rebuild and again after release.
     */
    private ArrayList headerPositions = null;
    /**
     * Flattened list that positions index into; each rebuild replaces it as a whole.
     */
    ArrayList items = new ArrayList<ListItem>();
    private boolean hasIncompleteLevels = false;
    private boolean hasNotPlayedLevels = false;
    private boolean hasWonLevels = false;
    /**
     * Section start positions in non-decreasing order, possibly with duplicates. getIndexInSection
     * relies on that order.
     */
    ArrayList sectionPositions = new ArrayList<Integer>();


    public LevelListAdapter() {
        // empty constructor
    }

    /**
     * Builds the full list for the given filter; inside rebuildItems the mode may fall back to
     * ALL.
     */
    public LevelListAdapter(List levelItems, Context context, final Filter filterType) {
        mode = filterType;
        openLevelCount = 0;
        wonLevelCount = 0;
        loadLevels(levelItems, context);
    }

    /**
     * Appends a LEVEL item for each level that isNotPlayed, in input order, and counts each one as
     * open.
     */
    private void addNotPlayedLevels(final ArrayList notPlayed, final List levelItems) {
        for (Object levelItem : levelItems) {
            LevelInfo levelInfo = (LevelInfo) levelItem;
            if (levelInfo.isNotPlayed()) {
                ListItem item = new ListItem(levelInfo, ListItem.ItemType.LEVEL);
                notPlayed.add(item);
                openLevelCount++;
            }
        }
    }

    /**
     * Appends a LEVEL item for each level that isFinished, in input order, and counts each one as
     * won.
     */
    private void addWonLevels(final ArrayList wonLevels, final List levelItems) {
        for (Object levelItem : levelItems) {
            LevelInfo levelInfo = (LevelInfo) levelItem;
            if (levelInfo.isFinished()) {
                ListItem item = new ListItem(levelInfo, ListItem.ItemType.LEVEL);
                wonLevels.add(item);
                wonLevelCount++;
            }
        }
    }

    /**
     * Builds the new lists locally and swaps them into items and sectionPositions at the end,
     * while headerPositions and moreLevelsIndex are reset in place first. The has* flags must be
     * set before the mode checks, because hasUnsolved and hasFinished read them.
     */
    private void rebuildItems(final Context context) {
        final ArrayList newItems = new ArrayList<>();
        ArrayList newSections = new ArrayList<>();
        this.headerPositions = new ArrayList<>();
        this.moreLevelsIndex = null;

        this.hasNotPlayedLevels = this.notPlayedLevels.size() > 0;
        this.hasIncompleteLevels = this.incompleteLevels.size() > 0;
        this.hasWonLevels = this.wonLevels.size() > 0;

        // A filter with nothing to show falls back to ALL, so a WON filter with no finished levels
        // shows every level. The mode stays changed afterwards.
        if (mode == Filter.UNSOLVED && !hasUnsolved()) {
            mode = Filter.ALL;
        }
        if (mode == Filter.WON && !hasFinished()) {
            mode = Filter.ALL;
        }

        if (mode == Filter.ALL) {
            // ALL mode has one header at position 0, so sectionPositions starts as [0].
            newSections.add(newItems.size());
            newItems.add(new ListItem(ListItem.ItemType.HEADER, context.getResources().getString(R.string.levels_selector_all)));
            newItems.addAll(this.incompleteLevels);
            newItems.addAll(this.notPlayedLevels);
            newItems.addAll(this.wonLevels);

            // Sorts the whole list, header included, by ListItem's natural order.
            Collections.sort(newItems);

            addMoreLevelsItem(context, newItems);
            addMoreGamesSection(newItems, newSections, this.moreGamesItems, context.getResources().getString(R.string.levels_section_more_games));
        } else if (mode == Filter.UNSOLVED) {
            addSection(newItems, newSections, this.incompleteLevels, context.getResources().getString(R.string.levels_section_title_incomplete));
            addSection(newItems, newSections, this.notPlayedLevels, context.getResources().getString(R.string.levels_section_title_not_played));

            addMoreLevelsItem(context, newItems);

            addMoreGamesSection(newItems, newSections, this.moreGamesItems, context.getResources().getString(R.string.levels_section_more_games));
        } else if (mode == Filter.WON) {
            addSection(newItems, newSections, this.wonLevels, context.getResources().getString(R.string.levels_section_title_finished));
            addMoreGamesSection(newItems, newSections, this.moreGamesItems, context.getResources().getString(R.string.levels_section_more_games));
        }
        this.items = newItems;
        this.sectionPositions = newSections;
    }

    /**
     * Each bucket is filled from the same input by its own predicate. A level matching more than
     * one predicate therefore lands in more than one list.
     */
    private void loadLevels(final List newItems, final Context context) {
        openLevelCount = 0;

        this.incompleteLevels = new ArrayList<>();
        this.notPlayedLevels = new ArrayList<>();
        this.wonLevels = new ArrayList<>();
        // Reset to empty and filled nowhere in this class, so the more-games section holds only
        // its header and the MORE_GAMES item.
        this.moreGamesItems = new ArrayList<>();

        addIncompleteLevels(this.incompleteLevels, newItems);
        addNotPlayedLevels(this.notPlayedLevels, newItems);
        addWonLevels(this.wonLevels, newItems);

        rebuildItems(context);
        loading = false;
    }

    /**
     * Adds a header at the current end, then the more-games entries, then one MORE_GAMES item.
     * With 12 items and 2 entries, the header sits at 12, the entries at 13 and 14, and the
     * MORE_GAMES item at 15, so moreGamesIndex becomes 15. Section positions get 12 twice,
     * and headerPositions gets 13. The section is added even when there are no entries.
     */
    private void addMoreGamesSection(final ArrayList newItems, final ArrayList sectionPositions, ArrayList moreGamesItems, final String headerLabel) {
        sectionPositions.add(newItems.size());
        newItems.add(new ListItem(ListItem.ItemType.HEADER, headerLabel));
        headerPositions.add(newItems.size());
        sectionPositions.add(newItems.size() - 1);
        newItems.addAll(moreGamesItems);
        moreGamesIndex = newItems.size();
        newItems.add(new ListItem(ListItem.ItemType.MORE_GAMES, headerLabel));
    }

    /**
     * Added only when GamePrefs reports the device level as below the maximum. Otherwise
     * moreLevelsIndex stays null, as rebuildItems left it.
     */
    private void addMoreLevelsItem(final Context context, final ArrayList newItems) {
        if (GamePrefs.getInstance(context).isDeviceLevelBelowMax(context)) {
            int startPosition = newItems.size();
            headerPositions.add(startPosition);
            newItems.add(new ListItem(ListItem.ItemType.MORE_LEVELS, "moreLevels"));
            moreLevelsIndex = startPosition;
        }
    }

    /**
     * Always records the current end as a section position. Only a non-empty part records it a
     * second time and adds a header and its items, so an empty part at size 5 adds just 5 to the
     * positions and nothing to the list.
     */
    private void addSection(final ArrayList targetItemsList, final ArrayList newSectionPositions, final ArrayList newPartItems, final String headerLabel) {
        newSectionPositions.add(targetItemsList.size());
        if (newPartItems.size() > 0) {
            newSectionPositions.add(targetItemsList.size());
            targetItemsList.add(new ListItem(ListItem.ItemType.HEADER, headerLabel));
            targetItemsList.addAll(newPartItems);
        }
    }

    /**
     * Appends a LEVEL item for each level that isIncomplete, counting each one as open.
     */
    private void addIncompleteLevels(final ArrayList incomplete, final List levelItems) {
        for (Object list : levelItems) {
            LevelInfo info = (LevelInfo) list;
            if (info.isIncomplete()) {
                openLevelCount++;
                ListItem item = new ListItem(info, ListItem.ItemType.LEVEL);
                incomplete.add(item);

            }
        }
    }

    //Set level as not started
    public boolean resetLevelItem(final int levelNumber, final ArrayList items) {
        // Keeps the last matching item, not the first. It then swaps in a new LevelInfo that keeps
        // the number and max stars and passes false, false and zeros for the rest. Because the
        // same ListItem sits both in items and in a bucket list, the change shows in both.
        ListItem toRemove = null;
        for (Object item : items) {
            ListItem listItem = (ListItem) item;
            if (listItem.isLevel() && listItem.getLevel().getNumber() == levelNumber) {
                toRemove = listItem;
            }
        }
        if (toRemove != null) {
            LevelInfo toReplace = toRemove.getLevel();
            LevelInfo newLevel = new LevelInfo(toReplace.getNumber(), false, false, 0, toReplace.getMaxStars(), 0);
            toRemove.setLevel(newLevel);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyLevels() {
        return hasFinished() || hasUnsolved();
    }

    @Override
    public boolean hasUnsolved() {
        return hasIncompleteLevels || hasNotPlayedLevels;
    }

    @Override
    public boolean hasFinished() {
        return hasWonLevels;
    }

    /**
     * Recycles every ListItem in the incomplete, not-played, more-games and displayed lists, then
     * clears and nulls them along with the position lists. Afterwards getItemCount returns 0 and
     * isHeader returns false.
     */
    @Override
    public void release() {
        if (this.incompleteLevels != null) {
            for (Object item : this.incompleteLevels) {
                ListItem listItem = (ListItem) item;
                listItem.recycle();
            }
            this.incompleteLevels.clear();
            this.incompleteLevels = null;
        }
        if (this.notPlayedLevels != null) {
            for (Object item : this.notPlayedLevels) {
                ListItem listItem = (ListItem) item;
                listItem.recycle();
            }
            this.notPlayedLevels.clear();
            this.notPlayedLevels = null;
        }
        if (this.moreGamesItems != null) {
            for (Object item : this.moreGamesItems) {
                ListItem listItem = (ListItem) item;
                listItem.recycle();
            }
            this.moreGamesItems.clear();
            this.moreGamesItems = null;
        }

        if (this.items != null) {
            for (Object item : this.items) {
                ListItem listItem = (ListItem) item;
                listItem.recycle();
            }
            this.items.clear();
            this.items = null;
        }
        if (this.sectionPositions != null) {
            this.sectionPositions.clear();
            this.sectionPositions = null;
        }
        if (this.headerPositions != null) {
            this.headerPositions.clear();
            this.headerPositions = null;
        }
    }

    @Override
    public ListItem getItem(final int position) {
        // Positions map straight onto items, headers included.
        return (ListItem) this.items.get(position);
    }

    @Override
    public LevelInfo findLevel(int levelNumber) throws LevelNotFoundException {
        // Checks the displayed list first, then each bucket, and returns the first level with that
        // number. The buckets matter when a filter leaves the level out of items.
        for (Object o : this.items) {
            ListItem item = (ListItem) o;
            if (item.isLevel() && item.getLevel().getNumber() == levelNumber)
                return item.getLevel();
        }
        for (Object o : this.notPlayedLevels) {
            ListItem item = (ListItem) o;
            if (item.isLevel() && item.getLevel().getNumber() == levelNumber)
                return item.getLevel();
        }
        for (Object o : this.incompleteLevels) {
            ListItem item = (ListItem) o;
            if (item.isLevel() && item.getLevel().getNumber() == levelNumber)
                return item.getLevel();
        }
        for (Object o : this.wonLevels) {
            ListItem item = (ListItem) o;
            if (item.isLevel() && item.getLevel().getNumber() == levelNumber)
                return item.getLevel();
        }
        throw new LevelNotFoundException();
    }

    // Returns the first not-played level after the given one, else the first other
    // not-played level, else the first other incomplete level; throws if none is left.
    @Override
    public LevelInfo findNextLevel(int levelNumber) throws LevelNotFoundException {
        // Throws at once unless both buckets exist and at least one is non-empty. With not-played
        // levels [3, 5, 8] in that order, level 5 gives 8, level 8 gives 3, and level 3 gives 5.
        if (this.notPlayedLevels == null ||
                this.incompleteLevels == null ||
                (this.notPlayedLevels.size() == 0 && this.incompleteLevels.size() == 0)) {
            throw new LevelNotFoundException();
        }
        LevelInfo firstNotPlayed = null;
        for (Object o : this.notPlayedLevels) {
            ListItem item = (ListItem) o;
            // The state is checked again because resetLevelItem can swap the LevelInfo inside a
            // listed item.
            if (item.getLevel().isNotPlayed()) {
                if (item.getLevel().getNumber() > levelNumber)
                    return item.getLevel();
                if (firstNotPlayed == null && item.getLevel().getNumber() != levelNumber) {
                    firstNotPlayed = item.getLevel();
                }
            }
        }
        if (firstNotPlayed != null) {
            return firstNotPlayed;
        }
        for (Object o : this.incompleteLevels) {
            ListItem item = (ListItem) o;
            if (item.getLevel().isIncomplete() && item.getLevel().getNumber() != levelNumber) {
                return item.getLevel();
            }
        }
        throw new LevelNotFoundException();
    }

    @Override
    Integer getMoreGamesPosition() {
        return this.moreGamesIndex;
    }

    @Override
    Integer getMoreLevelsPosition() {
        return this.moreLevelsIndex;
    }

    @Override
    public int getRemainingCount() {
        // 1000 minus the won levels counted at load time, so 40 won gives 960.
        return 1000 - wonLevelCount;
    }

    @Override
    public int getIndexInSection(final int position) {
        // Takes the last section position below the given one, which is the largest because
        // positions are appended in order, then counts the items after that header. With positions
        // [0, 0, 3, 3], position 5 yields 5 - 3 - 1 = 1 and position 4 yields 0.
        int sectionStart = 0;
        for (Object sectionPosition : this.sectionPositions) {
            int idx = (int) sectionPosition;
            if (idx < position)
                sectionStart = idx;
        }
        return (position - sectionStart - 1);
    }

    @Override
    public LevelInfo findFirstUnsolved() throws LevelNotFoundException {
        // Not-played levels come first, then incomplete ones, each in bucket order, so a
        // not-played level wins over any incomplete one.
        for (Object notPlayedLevel : this.notPlayedLevels) {
            ListItem item = (ListItem) notPlayedLevel;
            if (!item.isHeader() &&
                    item.getLevel().isNotPlayed()) {
                return item.getLevel();
            }
        }
        for (Object incompleteLevel : this.incompleteLevels) {
            ListItem item = (ListItem) incompleteLevel;
            if (!item.isHeader() &&
                    item.getLevel().isIncomplete()) {
                return item.getLevel();
            }
        }
        throw new LevelNotFoundException();
    }

    @Override
    public boolean isHeader(final int position) {
        // Out-of-range and null positions return false here instead of throwing.
        if (this.items == null || position >= this.items.size() || this.items.get(position) == null)
            return false;
        return ((ListItem) this.items.get(position)).isHeader();
    }

    @Override
    public boolean isHighlighted(final int position) {
        // Always false, so no item is ever highlighted.
        return false;
    }

    @Override
    public boolean isLevelItem(final int position) {
        if (this.items == null || this.items.get(position) == null)
            return false;
        return ((ListItem) this.items.get(position)).isLevel();
    }

    @Override
    public boolean isMoreGames(final int position) {
        if (this.items == null || this.items.get(position) == null)
            return false;
        return ((ListItem) this.items.get(position)).isMoreGames();
    }

    @Override
    public boolean isMoreLevels(final int position) {
        // True only for the MORE_LEVELS item.
        if (this.items == null || this.items.get(position) == null)
            return false;
        return ((ListItem) this.items.get(position)).isMoreLevels();
    }

    @Override
    public boolean isSubheader(final int position) {
        // True only for SUBHEADER items.
        if (this.items == null || this.items.get(position) == null)
            return false;
        return ((ListItem) this.items.get(position)).isSubheader();
    }

    @Override
    public void resetLevel(final int levelNumber) throws LevelNotFoundException {
        // Tries the shown items first, then the per-state lists, since a filtered mode leaves some
        // levels out of items. The list is not rebuilt, so the reset item stays in its current
        // section.
        boolean found = resetLevelItem(levelNumber, items);
        if (!found) {
            found = resetLevelItem(levelNumber, wonLevels) || resetLevelItem(levelNumber, incompleteLevels)
                    || resetLevelItem(levelNumber, notPlayedLevels);
        }

        if (!found) {
            throw new LevelNotFoundException();
        }
    }

    @Override
    public int getItemCount() {
        // Zero after release, when items is null.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    void setMode(final Context context, final Filter filterType) {
        // Rebuilds for the new filter. rebuildItems may replace an empty WON or UNSOLVED choice
        // with ALL.
        mode = filterType;
        rebuildItems(context);
    }
}
