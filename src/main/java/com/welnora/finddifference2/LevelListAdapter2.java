/*
 * Builds the flat row list for a level picker from a list of LevelInfo. Levels are split into
 * incomplete, not-played and finished lists, and rebuildItems turns those lists into items:
 * headers, subheaders, a highlighted entry, level rows and a trailing more-games section, chosen
 * by the Filter mode. sectionStarts records the indices where sections begin, and under ALL also
 * where month and year subheaders begin; getIndexInSection measures positions from these. Most
 * level rows in items are the same ListItem objects held in the category lists, so lookups and
 * resets search items first and then fall back to the category lists. setMode rebuilds from the
 * kept lists without reloading, and release recycles every list and leaves the adapter empty.
 */
package com.welnora.finddifference2;

import android.content.Context;

import com.welnora.finddifference2.data.LevelInfo;

import exceptions.LevelNotFoundException;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LevelListAdapter2 extends LevelListSource {
    private ArrayList levels = new ArrayList();
    private ArrayList incompleteLevels = new ArrayList();
    private ArrayList notPlayedLevels = new ArrayList();
    private ArrayList finishedLevels = new ArrayList();
    private ArrayList moreGamesItems = new ArrayList();
    /**
     * Index of the trailing MORE_GAMES item in items, overwritten each time addMoreGamesSection
     * runs.
     */
    private Integer moreGamesPosition = null;
    private Integer moreLevelsPosition = null;
    private ArrayList headerPositions = null;

    private boolean hasIncomplete = false;
    private boolean hasNotPlayed = false;
    private boolean hasFinished = false;
    /**
     * Counts both incomplete and not-played levels, because both adders increment it.
     */
    private int incompleteCount;
    /**
     * Number of finished levels found while loading; getRemainingCount subtracts it from
     * totalLevels.
     */
    private int finishedCount;
    int totalLevels;
    boolean initialized;



    /**
     * Rows in display order; replaced as a whole at the end of rebuildItems.
     */
    ArrayList items = new ArrayList();
    /**
     * Item indices where sections begin, appended in ascending order; under ALL it also holds
     * every year and month subheader index.
     */
    ArrayList sectionStarts = new ArrayList();
    ArrayList selectableItems = new ArrayList();

    public LevelListAdapter2() {

    }
    /**
     * mode is stored before loading because rebuildItems reads it and may change it to ALL.
     */
    public LevelListAdapter2(List levels, Context activity, LevelListSource.Filter mode, Date today, int totalLevels){
        this.totalLevels = totalLevels;
        this.mode = mode;
        this.incompleteCount = 0;
        this.finishedCount = 0;
        loadLevels(levels,activity,today);
        this.initialized =false;
    }

    private void addNotPlayedLevels(ArrayList dest, List levels, Date today) {
        for (LevelInfo l : (List<LevelInfo>) levels
        ) {
            if (l.isNotPlayed()) {
                dest.add(new ListItem(l, ListItem.ItemType.LEVEL, today));
                incompleteCount++;
            }
        }
    }

    private void addFinishedLevels(ArrayList dest, List levels, Date today) {
        for (LevelInfo l : (List<LevelInfo>) levels
        ) {
            if (l.isFinished()) {
                dest.add(new ListItem(l, ListItem.ItemType.LEVEL, today));
                finishedCount++;
            }
        }
    }


    /**
     * Sorts ascending by day, and equal days compare as 0; Collections.sort is stable, so same-day
     * levels keep their incoming order.
     */
    private static int compareByDay(ListItem a, ListItem b) {
        if (a.getDay() > b.getDay()) {
            return 1;
        } else if (a.getDay() < b.getDay()) {
            return -1;
        } else {
            return 0;
        }

    }

    /**
     * Groups levels by year, newest first, then by month, latest first, and sorts each month by
     * day ascending. Every month gets a SUBHEADER, but years get one only when more than one year
     * is present. Header indices are written to headers as positions in the final list, which is
     * firstList followed by the returned list. An empty lvls returns an empty list and adds no
     * headers.
     */
    private ArrayList buildGroupedList(ArrayList firstList, ArrayList lvls, ArrayList headers) {
        ArrayList list = new ArrayList();
        ArrayList yearsKeys = new ArrayList();
        ArrayList monthKeys = new ArrayList();
        for (ListItem lvl : (ArrayList<ListItem>) lvls
        ) {
            if (!yearsKeys.contains(lvl.getYear())) {
                yearsKeys.add(lvl.getYear());
            }
            if (!monthKeys.contains(lvl.getMonth())) {
                monthKeys.add(lvl.getMonth());
            }
        }
        Collections.sort(yearsKeys);
        Collections.sort(monthKeys);

        // A TreeMap keyed by year; each year's inner HashMap is created up front so the second
        // pass can look it up without a null check.
        Map<Integer, Map<Integer, ArrayList>> groupedList = new TreeMap<Integer, Map<Integer, ArrayList>>();

        for (int j = 0; j < yearsKeys.size(); j++) {
            groupedList.put((int) yearsKeys.get(j), new HashMap<Integer, ArrayList>());
        }

        for (ListItem lvl : (ArrayList<ListItem>) lvls
        ) {
            Map<Integer, ArrayList> monthUnits = groupedList.get(lvl.getYear());
            if (monthUnits.containsKey(lvl.getMonth())) {
                ArrayList units = monthUnits.get(lvl.getMonth());
                units.add(lvl);
            } else {
                ArrayList newMonth = new ArrayList();
                newMonth.add(lvl);
                monthUnits.put(lvl.getMonth(), newMonth);
            }
        }

        //now display them
        ArrayList yearKeys = new ArrayList(groupedList.keySet());
        Collections.sort(yearKeys, Collections.reverseOrder());
        for (Integer year : (ArrayList<Integer>) yearKeys
        ) {
            Map<Integer, ArrayList> monthGroup = groupedList.get(year);

            //only show year headings when there is more than one year
            if (groupedList.size() > 1) {
                // Offset by firstList.size() because the returned list is appended after it; for
                // example, with firstList holding a header and a highlight (size 2) and list still
                // empty, the first subheader index is 2.
                int separatorPosition = firstList.size() + list.size(); // position in items array
                headers.add(separatorPosition);
                // generate year heading
                list.add(new ListItem(ListItem.ItemType.SUBHEADER, Integer.toString(year)));
            }

            ArrayList monthKeys2 = new ArrayList(monthGroup.keySet());
            Collections.sort(monthKeys2, Collections.reverseOrder());
            for (Integer month : (ArrayList<Integer>) monthKeys2
            ) {
                int separatorPosition = firstList.size() + list.size(); // position in items array
                headers.add(separatorPosition);

                // generate month heading
                list.add(new ListItem(ListItem.ItemType.SUBHEADER, AppUtils.getMonthName(month)));
                ArrayList units = monthGroup.get(month);
                // Within a month, levels are ordered by day through compareByDay.
                Collections.sort(units, (a, b) -> compareByDay((ListItem) a, (ListItem) b));
                list.addAll(units);
            }
        }

        return list;
    }

    /**
     * Falls back to ALL when UNSOLVED or WON would show nothing, then builds rows for the
     * resulting mode into new lists and swaps them in at the end. headerPositions is reset first
     * because addMoreGamesSection appends to it.
     */
    private void rebuildItems(Context activity) {


        ArrayList itemsNew = new ArrayList();
        ArrayList sectionStartsNew = new ArrayList();
        headerPositions = new ArrayList();

        // These flags drive hasUnsolved and hasFinished, including the fallback checks just below.
        hasNotPlayed = notPlayedLevels.size() > 0;
        hasIncomplete = incompleteLevels.size() > 0;
        hasFinished = finishedLevels.size() > 0;

        if (mode == Filter.UNSOLVED && !hasUnsolved()) {
            mode = Filter.ALL;
        }

        if (mode == Filter.WON && !hasFinished()) {
            mode = Filter.ALL;
        }

        if (mode == Filter.ALL) {

            // Under ALL, the top header starts the first section at index 0.
            sectionStartsNew.add(itemsNew.size());
            itemsNew.add(new ListItem(ListItem.ItemType.HEADER, activity.getResources().getString(R.string.levels_section_title_today)));

            ArrayList allLevels = new ArrayList();
            allLevels.addAll(incompleteLevels);
            allLevels.addAll(notPlayedLevels);
            allLevels.addAll(finishedLevels);

            if (allLevels.size() > 0) {

                // Find the highest level
                ListItem highestLevel = (ListItem) allLevels.get(0);
                for (ListItem lvl : (ArrayList<ListItem>) allLevels
                ) {
                    if (lvl.getLevel().getNumber() > highestLevel.getLevel().getNumber()) {
                        highestLevel = lvl;
                    }
                }

                // Show the highest level as the highlighted entry
                allLevels.remove(highestLevel);
                itemsNew.add(new ListItem(highestLevel.getLevel(), ListItem.ItemType.HIGHLIGHT, highestLevel.getDay(), highestLevel.getMonth(), highestLevel.getYear()));
            }
            // Subheader indices go into sectionStartsNew, so under ALL getIndexInSection counts
            // from the nearest month or year heading.
            itemsNew.addAll(buildGroupedList(itemsNew, allLevels, sectionStartsNew));
            addMoreGamesSection(itemsNew, sectionStartsNew, moreGamesItems, activity.getResources().getString(R.string.levels_section_more_games));

        } else if (mode == LevelListSource.Filter.UNSOLVED) {

            // Incomplete levels come before not-played ones; an empty list still records a section
            // start but adds no header.
            addLevelSection(itemsNew, sectionStartsNew, incompleteLevels, activity.getResources().getString(R.string.levels_section_title_incomplete));
            addLevelSection(itemsNew, sectionStartsNew, notPlayedLevels, activity.getResources().getString(R.string.levels_section_title_not_played));
            addMoreGamesSection(itemsNew, sectionStartsNew, moreGamesItems, activity.getResources().getString(R.string.levels_section_more_games));

        } else if (mode == LevelListSource.Filter.WON) {

            addLevelSection(itemsNew, sectionStartsNew, finishedLevels, activity.getResources().getString(R.string.levels_section_title_finished));
            addMoreGamesSection(itemsNew, sectionStartsNew, moreGamesItems, activity.getResources().getString(R.string.levels_section_more_games));
        }

        items = itemsNew;
        sectionStarts = sectionStartsNew;
    }


    /**
     * Each category is filled by its own pass over levels2, so every list keeps the input order
     * that findNextLevel and findFirstUnsolved depend on.
     */
    private void loadLevels(List levels2, Context activity, Date today) {
        incompleteCount = 0;
        this.incompleteLevels = new ArrayList();
        this.notPlayedLevels = new ArrayList();
        this.finishedLevels = new ArrayList();
        this.moreGamesItems = new ArrayList();

        addIncompleteLevels(incompleteLevels, levels2, today);
        addNotPlayedLevels(notPlayedLevels, levels2, today);
        addFinishedLevels(finishedLevels, levels2, today);


        rebuildItems(activity);
    }

    /**
     * Records the header's index as a section start twice. headerPositions gets the
     * index just past the header, and moreGamesPosition is the index of the trailing MORE_GAMES
     * item. Example: with 10 items and no more-games entries, the header is at 10 and the footer
     * at 11. headerPositions must be non-null, which rebuildItems ensures.
     */
    private void addMoreGamesSection(ArrayList items, ArrayList sections, ArrayList moreGames, String title) {
        sections.add(items.size()); // start a new hero section
        items.add(new ListItem(ListItem.ItemType.HEADER, title));
        headerPositions.add(items.size());
        sections.add(items.size() - 1);
        items.addAll(moreGames);
        moreGamesPosition = items.size();
        items.add(new ListItem(ListItem.ItemType.MORE_GAMES, title));
    }

    /**
     * Always records items.size() as a section start. If levels is non-empty, it records the same
     * index again for the header and then appends the header and the levels. Example: an empty
     * incomplete list at index 0 followed by three not-played levels gives sections [0, 0, 0],
     * with the header at 0 and the levels at 1 to 3.
     */
    private void addLevelSection(ArrayList items, ArrayList sections, ArrayList levels, String title) {
        sections.add(items.size()); // start a new hero section

        if (levels.size() > 0) {
            sections.add(items.size());
            items.add(new ListItem(ListItem.ItemType.HEADER, title));
            items.addAll(levels);
        }
    }



    private void addIncompleteLevels(ArrayList dest, List levels, Date today) {
        for (LevelInfo l : (List<LevelInfo>) levels
        ) {
            if (l.isIncomplete()) {
                dest.add(new ListItem(l, ListItem.ItemType.LEVEL, today));
                incompleteCount++;
            }
        }
    }

    /**
     * Scans all of dest and keeps the last level row with that number, then swaps in a new
     * LevelInfo that keeps only the number and max stars, with the other arguments false or zero.
     * Because setLevel changes the ListItem in place, a row shared by items and a category list is
     * reset in both. Returns whether a row was found.
     */
    public  boolean resetLevelIn(int level, ArrayList dest){
        ListItem found = null;
        for(ListItem l : (ArrayList<ListItem>)dest){
            if((l.isLevel() && l.getLevel().getNumber() == level)) {
                found = l;
            }
        }
        if(found!= null){
            LevelInfo lvl = found.getLevel();
            found.setLevel(new LevelInfo(lvl.getNumber(),false,false,0, lvl.getMaxStars(),0));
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
        return hasIncomplete || hasNotPlayed;
    }
    @Override
    public boolean hasFinished() {
        return hasFinished;
    }

    /**
     * Recycles the entries of every list and nulls the lists. Afterwards getItemCount returns 0,
     * the is-checks return false, and findNextLevel throws LevelNotFoundException through its null
     * check.
     */
    @Override
    public void release() {
        if (incompleteLevels != null) {
            for (ListItem r : (ArrayList<ListItem>) incompleteLevels
            ) {
                r.recycle();
            }
            incompleteLevels.clear();
            incompleteLevels = null;
        }
        if (notPlayedLevels != null) {
            for (ListItem r : (ArrayList<ListItem>) notPlayedLevels
            ) {
                r.recycle();
            }
            notPlayedLevels.clear();
            notPlayedLevels = null;
        }
        if (finishedLevels != null) {
            for (ListItem r : (ArrayList<ListItem>) finishedLevels
            ) {
                r.recycle();
            }
            finishedLevels.clear();
            finishedLevels = null;
        }
        if (moreGamesItems != null) {
            for (ListItem r : (ArrayList<ListItem>) moreGamesItems
            ) {
                r.recycle();
            }
            moreGamesItems.clear();
            moreGamesItems = null;
        }
        if (items != null) {
            for (ListItem r : (ArrayList<ListItem>) items
            ) {
                r.recycle();
            }
            items.clear();
            items = null;
        }
        if (sectionStarts != null) {
            sectionStarts.clear();
            sectionStarts = null;
        }
        if (headerPositions != null){
            headerPositions.clear();
            headerPositions = null;
        }
    }

    @Override
    public ListItem getItem(int position) {
        return (ListItem) items.get(position);
    }

    /**
     * items is searched first; the category lists follow because under UNSOLVED or WON a level may
     * be missing from items entirely.
     */
    @Override
    public LevelInfo findLevel(int number) throws LevelNotFoundException {
        for (ListItem item : (ArrayList<ListItem>) items
        ) {
            if (item.isLevel() && item.getLevel().getNumber() == number) {
                return item.getLevel();
            }
        }
        for (ListItem item : (ArrayList<ListItem>) notPlayedLevels
        ) {
            if (item.isLevel() && item.getLevel().getNumber() == number) {
                return item.getLevel();
            }
        }

        for (ListItem item : (ArrayList<ListItem>) incompleteLevels
        ) {
            if (item.isLevel() && item.getLevel().getNumber() == number) {
                return item.getLevel();
            }
        }

        for (ListItem item : (ArrayList<ListItem>) finishedLevels
        ) {
            if (item.isLevel() && item.getLevel().getNumber() == number) {
                return item.getLevel();
            }
        }

        throw new LevelNotFoundException();
    }

    @Override
    Integer getMoreGamesPosition() {
        return moreGamesPosition;
    }

    @Override
    Integer getMoreLevelsPosition() {
        return moreLevelsPosition;
    }

    /**
     * Prefers the first not-played level numbered above currentLevel, in list order. Failing that,
     * it wraps to the first not-played level with a different number, and then to the first
     * incomplete level other than currentLevel. Example: with not-played [2, 5] and current 3 it
     * returns 5; with current 5, it remembers 2 and returns it. Throws when both lists are empty
     * or released.
     */
    @Override
    public LevelInfo findNextLevel(int currentLevel) throws LevelNotFoundException {
        LevelInfo next = null;
        if (notPlayedLevels == null || incompleteLevels == null
                || notPlayedLevels.size() == 0 && incompleteLevels.size() == 0) {
            throw new LevelNotFoundException();
        }

        for (ListItem item : (ArrayList<ListItem>) notPlayedLevels
        ) {
            if (item.getLevel().isNotPlayed()) {
                if (item.getLevel().getNumber() > currentLevel) {
                    return item.getLevel();
                } else {
                    if (next == null && item.getLevel().getNumber() != currentLevel) {
                        next = item.getLevel();
                    }
                }
            }
        }
        if (next != null) {
            return next;
        }
        for (ListItem item : (ArrayList<ListItem>) incompleteLevels
        ) {
            if (item.getLevel().isIncomplete() && item.getLevel().getNumber() != currentLevel) {
                return item.getLevel();
            }
        }

        throw new LevelNotFoundException();
    }

    /**
     * Example: 100 total levels with 30 finished gives 70.
     */
    @Override
    public int getRemainingCount() {
        return totalLevels - finishedCount;
    }

    /**
     * Takes the last section start below itemIndex, which is the largest because starts are
     * appended in ascending order, and returns the offset past that header. Example: a header at 5
     * and itemIndex 7 give 1; itemIndex 0 gives -1.
     */
    @Override
    public int getIndexInSection(int itemIndex) {
        //Find preceding section
        int nearest = 0;
        for (Integer pos : (ArrayList<Integer>) sectionStarts
        ) {
            if (pos < itemIndex) {
                nearest = pos;
            }
        }
        return itemIndex - nearest - 1;
    }

    /**
     * Not-played levels are checked before incomplete ones, each in list order.
     */
    @Override
    public LevelInfo findFirstUnsolved() throws LevelNotFoundException {


        for (ListItem item : (ArrayList<ListItem>) notPlayedLevels
        ) {

            if (!item.isHeader() && item.getLevel().isNotPlayed()) {
                return item.getLevel();
            }
        }

        for (ListItem item : (ArrayList<ListItem>) incompleteLevels
        ) {

            if (!item.isHeader() && item.getLevel().isIncomplete()) {
                return item.getLevel();
            }
        }

        throw new LevelNotFoundException();
    }

    /**
     * Only a null items list is guarded; a position outside items makes ArrayList.get throw.
     */
    @Override
    public boolean isHeader(int position) {

        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isHeader();
        }
        return false;
    }

    @Override
    public boolean isHighlighted(int position) {
        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isHighlight();
        }
        return false;
    }

    @Override
    public boolean isLevelItem(int position) {
        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isLevel();
        }
        return false;
    }

    @Override
    public boolean isMoreGames(int position) {
        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isMoreGames();
        }
        return false;
    }

    @Override
    public boolean isMoreLevels(int position) {
        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isMoreLevels();
        }
        return false;
    }

    @Override
    public boolean isSubheader(int position) {
        if(items!= null && items.get(position)!=null){
            return ((ListItem)items.get(position)).isSubheader();
        }
        return false;
    }

    @Override
    public void resetLevel(int level) throws LevelNotFoundException {
        boolean found;
        found = resetLevelIn(level,items);
        if(!found) {
            // The category lists are searched when items lacks the level, as under a filter or
            // for the highlighted level under ALL.
            found = resetLevelIn(level, finishedLevels) || resetLevelIn(level, incompleteLevels)
                    || resetLevelIn(level, notPlayedLevels);
        }
        if(!found){
            throw new LevelNotFoundException();
        }

      }


    @Override
    public  int getItemCount(){
        if(items!=null) {
            return items.size();
        }
        else{
            return 0;
        }
    }

    /**
     * Rebuilds from the kept category lists without reloading; rebuildItems may switch mode to
     * ALL, so getMode can differ from the filter passed in.
     */
    @Override
    void setMode(Context activity, Filter mode){
        this.mode = mode;
        rebuildItems(activity);
    }
}
