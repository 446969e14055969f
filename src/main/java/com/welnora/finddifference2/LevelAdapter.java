/*
 * Feeds a RecyclerView of levels: headers, small headers, level previews, highlighted levels and a
 * more-games row, each with its own layout and holder. getItemViewType asks the level list what
 * sits at a position, onCreateViewHolder inflates the matching layout, and onBindViewHolder routes
 * by the holder's stored type to a bind routine. That routine fills in text, tint, star and medal
 * badges and a click handler. The activity, click listener and level list are held only weakly.
 * Once the list is gone or empty, the adapter reports no rows and binds show placeholders. Every
 * click is passed to the one ItemClickListener with the view and the bound position.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.ui.ColorPalette;

import com.welnora.finddifference2.data.LevelInfo;
import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Adapter class
 */
class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.SlotHolder> {
    /**
     * Backgrounds for preview thumbnails; one is picked at random on every bind, so a row's image
     * can change each time it is rebound.
     */
    int[] backgroundImages = new int[]{
            R.drawable.background_blur,
            R.drawable.background_daily,
            R.drawable.background_daily_2,
            R.drawable.background_blur_2
    };
    /**
     * Weak references keep the adapter from holding the activity, listener or list in memory; each
     * use re-reads them and must cope with a cleared reference.
     */
    private WeakReference<LevelListAdapter2> levelsRef;// Data of levels
    private final WeakReference<ItemClickListener> listenerRef;// Listener of levels
    private final WeakReference<Activity> activityRef;

    /**
     * Constructor
     */
    public LevelAdapter(Activity activity, ItemClickListener itemClickListener, LevelListAdapter2 levels) {
        this.activityRef = new WeakReference(activity);
        this.levelsRef = new WeakReference(levels);
        this.listenerRef = new WeakReference(itemClickListener);
    }

    /**
     * Get the level for the position
     *
     * @param position is the position of the level
     * @return level
     */
    LevelInfo getLevel(int position) {
        // Positions the list reports as isHeader are header rows with no level, so they return null,
        // as does a missing or empty list.
        LevelListSource levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return null;
        }
        if (levels.isHeader(position)) {
            return null;
        }
        return levels.getItem(position).getLevel();
    }

    /**
     * Each preview takes a single column.
     */
    int getSpanCount() {
        return 1;
    }


    /**
     * Check if the position is for a level
     *
     * @param position is the position of the level
     * @return true if the position holds a level item, otherwise false
     */
    boolean isPreviewPosition(int position) {
        LevelListAdapter2 levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return false;
        }
        // With no list loaded this is false for every position, and getItemViewType then falls
        // through to its final preview default anyway.
        return levels.isLevelItem(position);
    }

    /**
     * Update levels
     *
     * @param levels is the levels to set
     */
    void updateLevels(LevelListAdapter2 levels) {
        // Only the reference is replaced; notifyDataSetChanged rebinds every visible row, which
        // also re-rolls the random backgrounds and rotations.
        this.levelsRef = new WeakReference(levels);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SlotHolder holder, int index) {
        LevelListSource levels = levelsRef.get();
        Activity activity = activityRef.get();
        // The type comes from the holder's own viewType field, set in its constructor, so each
        // holder is bound by the routine matching the class onCreateViewHolder built for it.
        if (holder.getViewType() == SlotHolder.TYPE_PREVIEW_ITEM) {
            bindPreviewSlot(activity, levels, holder, index);
        } else if (holder.getViewType() == SlotHolder.TYPE_HIGHLIGHT_ITEM) {
            bindHighlightSlot(activity, levels, holder, index);
        } else if (holder.getViewType() == SlotHolder.TYPE_HEADER) {
            bindHeader(levels, holder, index);
        } else if (holder.getViewType() == SlotHolder.TYPE_SMALL_HEADER) {
            bindSmallHeader(levels, holder, index);
        } else if (holder.getViewType() == SlotHolder.TYPE_MORE_GAMES) {
            bindMoreGamesSlot(holder, index);
        } else {
            bindPreviewSlot(activity, levels, holder, index);
        }
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch pairs a layout with the holder whose constructor looks up that layout's view
        // ids.
        if (viewType == SlotHolder.TYPE_PREVIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_daily_preview, parent, false);
            return new DailyPreviewHolder(view);
        } else if (viewType == SlotHolder.TYPE_HIGHLIGHT_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_daily_highlight, parent, false);
            return new DailyHighlightHolder(view);
        } else if (viewType == SlotHolder.TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_header, parent, false);
            return new HeaderHolder(view);
        } else if (viewType == SlotHolder.TYPE_SMALL_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_header_small, parent, false);
            return new SmallHeaderHolder(view);
        } else if (viewType == SlotHolder.TYPE_MORE_GAMES) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_more_games, parent, false);
            return new MoreGamesHolder(view);
        } else {
            // Any other view type inflates the plain preview layout but still wraps it in
            // DailyPreviewHolder, so that layout must carry the same daily-preview view ids for
            // the lookups to find views.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_preview, parent, false);
            return new DailyPreviewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        if (this.levelsRef == null) {
            return 0;
        }
        LevelListAdapter2 levels = levelsRef.get();
        // A cleared reference and an empty list both count as zero rows, so RecyclerView asks for
        // no binds.
        if (levels == null || levels.getItemCount() == 0) {
            return 0;
        }
        return levels.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters: a level-item position is a preview even if the list also flags it as
        // highlighted or more-games, and highlight is checked only after both header checks fail.
        if (this.isPreviewPosition(position)) {
            return SlotHolder.TYPE_PREVIEW_ITEM;
        }
        if (this.isHeaderPosition(position)) {
            return SlotHolder.TYPE_HEADER;
        }
        if (this.isSmallHeaderPosition(position)) {
            return SlotHolder.TYPE_SMALL_HEADER;
        }
        if (this.isHighlightPosition(position)) {
            return SlotHolder.TYPE_HIGHLIGHT_ITEM;
        }
        if (this.isMoreGamesPosition(position)) {
            return SlotHolder.TYPE_MORE_GAMES;
        }
        return SlotHolder.TYPE_PREVIEW_ITEM;
    }

    private void bindPreviewSlot(Activity activity, LevelListSource levels, SlotHolder holder, int index) {
        DailyPreviewHolder holder_ = (DailyPreviewHolder) holder;
        // With no data, placeholders are shown and the method returns before the text and click
        // listener are set, so a recycled holder keeps its earlier ones.
        if (levels == null || levels.getItemCount() == 0) {
            holder_.thumbnail.setImageResource(R.drawable.ic_image_white);
            holder_.stars.setImageResource(R.drawable.ic_image_white);
            holder_.medal.setImageResource(R.drawable.ic_image_white);
            return;
        }
        ListItem item = levels.getItem(index);
        LevelInfo level = item.getLevel();
        // Both branches set the typeface because holders are recycled: ALL shows the day number in
        // bold, any other filter the date label in normal weight.
        if (levels.getMode() == LevelListSource.Filter.ALL) {
            holder_.levelNumber.setText(Integer.toString(item.getDay()));
            holder_.levelNumber.setTypeface(null, Typeface.BOLD);
        } else {
            holder_.levelNumber.setText(item.getDateLabel());
            holder_.levelNumber.setTypeface(null, Typeface.NORMAL);
        }
        // The tint is the palette entry for the level number, parsed as a color string, so a level
        // gets the same hue on every bind.
        int color = Color.parseColor(ColorPalette.colorAt(level.getNumber()));
        // A new Random per bind picks one of the four backgrounds and, further down, a rotation.
        Random random = new Random();
        int background = backgroundImages[random.nextInt(backgroundImages.length)];
        // Glide is bound to the application context rather than the activity; the local drawable
        // is decoded at 128x128, center-cropped, not disk cached and shown without a fade.
        Glide.with(activity.getApplicationContext())
                .load(background)
                .override(128, 128)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.ic_icon_broken_image)
                .dontAnimate()
                .into(holder_.thumbnail);
        // nextFloat lies in [0, 1), so the rotation runs from 0 to just under 360 degrees; 0.25
        // turns the image 90 degrees.
        float position = random.nextFloat();
        holder_.thumbnail.setRotation(position * 360);
        // MULTIPLY scales the image's colors by the tint, so white areas show the exact level
        // color and dark areas stay dark.
        holder_.thumbnail.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        bindPreviewBadges(activity.getApplicationContext(), holder_, level.getStars(), level.getMaxStars(), level.getMedal());

        // The lambda captures the index given to this bind, so a click reports that position until
        // the row is bound again.
        holder_.container.setOnClickListener(view -> this.onPreviewClick(index, view));
    }

    /**
     * Same text handling as a preview, but no image is loaded and no rotation applied; only the
     * tint goes over whatever the layout's thumbnail already shows.
     */
    private void bindHighlightSlot(Activity activity, LevelListSource levels, SlotHolder holder, int index) {
        DailyHighlightHolder holder_ = (DailyHighlightHolder) holder;

        if (levels == null || levels.getItemCount() == 0) {
            holder_.thumbnail.setImageResource(R.drawable.ic_image_white);
            holder_.stars.setImageResource(R.drawable.ic_image_white);
            holder_.medal.setImageResource(R.drawable.ic_image_white);
            return;
        }
        ListItem item = levels.getItem(index);
        LevelInfo level = item.getLevel();
        if (levels.getMode() == LevelListSource.Filter.ALL) {
            holder_.levelNumber.setText(Integer.toString(item.getDay()));
            holder_.levelNumber.setTypeface(null, Typeface.BOLD);
        } else {
            holder_.levelNumber.setText(item.getDateLabel());
            holder_.levelNumber.setTypeface(null, Typeface.NORMAL);
        }

        // Thumbnail
        int color = Color.parseColor(ColorPalette.colorAt(level.getNumber()));
        holder_.thumbnail.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Stars and medal
        bindHighlightBadges(activity.getApplicationContext(), holder_, level.getStars(), level.getMaxStars(), level.getMedal());

        holder_.container.setOnClickListener(view -> this.onHighlightClick(index, view));

    }

    private void bindMoreGamesSlot(SlotHolder holder, int index) {
        MoreGamesHolder holder_ = (MoreGamesHolder) holder;

        // The icon is null when the inflated layout has no view with that id, and the row then
        // gets no click handler.
        if (holder_.moreGamesIcon != null) {
            holder_.moreGamesIcon.setOnClickListener(view -> this.onMoreGamesClick(index, view));
        }
    }

    private void bindHeader(LevelListSource levels, SlotHolder holder, int index) {
        HeaderHolder holder_ = (HeaderHolder) holder;
        // Without data a generic section title is shown; otherwise the text of the list item at
        // this position.
        if (levels == null || levels.getItemCount() == 0) {
            holder_.headerText.setText(R.string.levels_section_title);
        } else {
            holder_.headerText.setText(levels.getItem(index).getText());
        }
    }

    private void bindSmallHeader(LevelListSource levels, SlotHolder holder, int index) {
        SmallHeaderHolder holder_ = (SmallHeaderHolder) holder;
        if (levels == null || levels.getItemCount() == 0) {
            holder_.headerText.setText(R.string.levels_section_title);
        } else {
            holder_.headerText.setText(levels.getItem(index).getText());
        }
    }


    private void bindHighlightBadges(Context context, DailyHighlightHolder holder, int stars, int maxStars, int medal) {
        PreviewIconHelper.setStarIcon(holder.stars, stars, maxStars);
        // Stars are always set; the medal is drawn only in color mode and otherwise hidden with
        // GONE, so it takes no layout space.
        if (GamePrefs.getInstance(context).isColorMode(context)) {
            PreviewIconHelper.setMedalIcon(holder.medal, medal, stars);
        } else {
            holder.medal.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as bindHighlightBadges, applied to the preview holder's views.
     */
    private void bindPreviewBadges(Context context, DailyPreviewHolder holder, int stars, int maxStars, int medal) {
        PreviewIconHelper.setStarIcon(holder.stars, stars, maxStars);
        if (GamePrefs.getInstance(context).isColorMode(context)) {
            PreviewIconHelper.setMedalIcon(holder.medal, medal, stars);
        } else {
            holder.medal.setVisibility(View.GONE);
        }
    }


    private boolean isHeaderPosition(int position) {
        LevelListAdapter2 levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return false;
        }
        // Header rows are the positions the list reports as isHeader.
        return levels.isHeader(position);
    }

    private boolean isHighlightPosition(int position) {
        LevelListAdapter2 levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return false;
        }

        return levels.isHighlighted(position);
    }

    private boolean isMoreGamesPosition(int position) {
        LevelListAdapter2 levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return false;
        }
        // More-games rows are the positions the list reports as isMoreGames.
        return levels.isMoreGames(position);
    }

    private boolean isSmallHeaderPosition(int position) {
        LevelListAdapter2 levels = levelsRef.get();
        if (levels == null || levels.getItemCount() == 0) {
            return false;
        }
        // Small-header rows are the positions the list reports as isSubheader.
        return levels.isSubheader(position);
    }

    private void onPreviewClick(int position, View view) {
        // A collected listener means the click is dropped without any feedback.
        ItemClickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    /**
     * Highlight and more-games clicks reach the same onItemClick as previews, so the listener
     * tells them apart only by view or position.
     */
    private void onHighlightClick(int position, View view) {
        ItemClickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    private void onMoreGamesClick(int position, View view) {
        ItemClickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    /**
     * Item holder definition
     */
    abstract static class SlotHolder extends RecyclerView.ViewHolder {

        /**
         * Codes returned by getItemViewType and stored in each holder; the values only need to be
         * distinct.
         */
        static final int TYPE_PREVIEW_ITEM = 1;
        static final int TYPE_HIGHLIGHT_ITEM = 2;
        static final int TYPE_MORE_GAMES = 3;
        static final int TYPE_HEADER = 0;
        static final int TYPE_SMALL_HEADER = 5;
        /**
         * Set by each subclass constructor and read by onBindViewHolder to choose the bind
         * routine.
         */
        int viewType;

        SlotHolder(View itemView) {
            super(itemView);
        }

        int getViewType() {
            return viewType;
        }
    }

    private static class HeaderHolder extends SlotHolder {
        TextView headerText;

        HeaderHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.levels_slot_header_text);
            viewType = SlotHolder.TYPE_HEADER;
        }
    }

    private static class SmallHeaderHolder extends SlotHolder {
        TextView headerText;

        SmallHeaderHolder(View itemView) {
            super(itemView);
            // Both header holders look up the same view id, each inside its own layout.
            headerText = (TextView) itemView.findViewById(R.id.levels_slot_header_text);
            viewType = SlotHolder.TYPE_SMALL_HEADER;
        }
    }

    private static class MoreGamesHolder extends SlotHolder {
        public AppCompatImageView moreGamesIcon;

        MoreGamesHolder(View itemView) {
            super(itemView);
            moreGamesIcon = (AppCompatImageView) itemView.findViewById(R.id.level_slot_more_games);
            viewType = SlotHolder.TYPE_MORE_GAMES;
        }
    }


    /**
     * Also wraps the plain preview layout for view types onCreateViewHolder does not match.
     */
    private static class DailyPreviewHolder extends SlotHolder {
        TextView levelNumber;
        ConstraintLayout container;// the container of the level
        CircleImageView thumbnail;// Thumbnail
        AppCompatImageView stars;
        AppCompatImageView medal;

        DailyPreviewHolder(View itemView) {
            super(itemView);
            levelNumber = (TextView) itemView.findViewById(R.id.levels_slot_item_daily_preview_thumbnail_id);
            container = (ConstraintLayout) itemView.findViewById(R.id.levels_slot_item_daily_preview_container);
            thumbnail = (CircleImageView) itemView.findViewById(R.id.levels_slot_item_daily_preview_thumbnail);
            stars = (AppCompatImageView) itemView.findViewById(R.id.levels_slot_item_daily_preview_stars);
            medal = (AppCompatImageView) itemView.findViewById(R.id.levels_slot_item_daily_preview_medal);
            viewType = SlotHolder.TYPE_PREVIEW_ITEM;
        }
    }

    private static class DailyHighlightHolder extends SlotHolder {
        TextView levelNumber;
        ConstraintLayout container;// the container of the level
        CircleImageView thumbnail;// Thumbnail
        AppCompatImageView stars;
        AppCompatImageView medal;

        DailyHighlightHolder(View itemView) {
            super(itemView);
            levelNumber = (TextView) itemView.findViewById(R.id.levels_slot_item_daily_highlight_thumbnail_id);
            container = (ConstraintLayout) itemView.findViewById(R.id.levels_slot_item_daily_highlight);
            thumbnail = (CircleImageView) itemView.findViewById(R.id.levels_slot_item_daily_highlight_thumbnail);
            stars = (AppCompatImageView) itemView.findViewById(R.id.levels_slot_item_daily_highlight_stars);
            medal = (AppCompatImageView) itemView.findViewById(R.id.levels_slot_item_daily_highlight_medal);
            viewType = SlotHolder.TYPE_HIGHLIGHT_ITEM;
        }
    }

    /**
     * Called for preview, highlight and more-games rows alike, with the clicked view and the
     * adapter position captured when the row was bound.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);
    }

}
