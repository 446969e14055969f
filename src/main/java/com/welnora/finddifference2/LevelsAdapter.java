/*
 * Adapts a LevelListSource to a RecyclerView with four item kinds: section headers, level
 * previews, a more-levels card and a more-games icon. getItemViewType asks the source what each
 * position is, onCreateViewHolder inflates the matching layout, and bindViewHolder dispatches on
 * the holder's stored type. Level thumbnails come from bundled drawables for early levels or from
 * image files in a Play asset pack, loaded through Glide. The activity, source, listener and
 * asset-pack manager are held only weakly; clicks go to the listener with the bound position, and
 * releaseReferences drops every reference.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.play.core.assetpacks.AssetPackManager;

import app.download.LevelDownloader;
import com.welnora.finddifference2.data.LevelInfo;
import analytics.Analytics;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

class LevelsAdapter extends RecyclerView.Adapter {
    /**
     * Held weakly so the adapter does not keep the source, activity, asset-pack manager or
     * listener alive; each use reads through get().
     */
    private WeakReference levelsRef;
    private WeakReference activityRef;
    private WeakReference assetPackRef;
    private WeakReference<ItemClickListener> listenerRef;


    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    LevelsAdapter(Activity context, ItemClickListener itemClickListener, LevelListSource levelSet) {
        this.activityRef = new WeakReference<>(context);
        this.levelsRef = new WeakReference<>(levelSet);
        this.listenerRef = new WeakReference<>(itemClickListener);
        this.assetPackRef = new WeakReference<>(com.google.android.play.core.assetpacks.AssetPackManagerFactory.getInstance(context.getApplicationContext()));
    }

    /**
     * Always 1: one span per item whatever its type.
     */
    int getSpanCount(){
        return 1;
    }

    void setLevels(LevelListSource levelSet) {
        this.levelsRef = new WeakReference<>(levelSet);
        // Rebinds every item, since the whole source may have changed.
        notifyDataSetChanged();
    }

    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        LevelListSource levelSet = (LevelListSource) levelsRef.get();
        Activity context = (Activity) activityRef.get();
        // Dispatches on the type code the holder set in its constructor, which matches
        // getItemViewType: 0 header, 1 preview, 2 more levels, 3 more games; any other value is
        // bound as a preview.
        if (viewHolder.getViewType() ==1){
            bindPreview(context, levelSet, viewHolder, position);
        }
        else if (viewHolder.getViewType() == 0){
            bindHeader(levelSet, viewHolder, position);
        }
        else if (viewHolder.getViewType() == 2){
            bindMoreLevels(viewHolder, position);
        }
        else if (viewHolder.getViewType() == 3){
            bindMoreGames(viewHolder, position);
        }
        else {
            bindPreview(context, levelSet, viewHolder, position);
        }
    }
    private void bindHeader(LevelListSource levelSet, BaseViewHolder viewHolder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder)viewHolder;
        // With no source or an empty one, the header shows the default section title.
        if (levelSet == null || levelSet.getItemCount() == 0) {
            holder.titleText.setText(R.string.levels_section_title);
        } else {
            holder.titleText.setText(levelSet.getItem(position).getText());
        }
    }
    private void bindMoreGames(BaseViewHolder viewHolder, int position) {
        MoreGamesViewHolder holder = (MoreGamesViewHolder) viewHolder;
        if (holder.moreGamesIcon != null) {
            // The position is captured at bind time, so clicks report the position this holder was
            // last bound to; the long click returns true and is consumed.
            holder.moreGamesIcon.setOnClickListener(s -> onMoreGamesClick(position, s));
            holder.moreGamesIcon.setOnLongClickListener(s -> onMoreGamesLongClick(position, s));
        }
    }

    private void bindPreview(Activity context, LevelListSource levelSet, BaseViewHolder viewHolder, int position) {
        PreviewViewHolder holder = (PreviewViewHolder)viewHolder;
        boolean isLevelEmpty = (levelSet == null) || (levelSet.getItemCount() == 0);
        // A missing or empty source shows placeholder images and attaches no click listeners.
        if (isLevelEmpty) {
            holder.thumbnail.setImageResource(R.drawable.ic_image_white);
            holder.starsView.setImageResource(R.drawable.ic_image_white);
            holder.medalView.setImageResource(R.drawable.ic_image_white);
        } else {
            LevelInfo info = levelSet.getItem(position).getLevel();
            // Level numbers start at zero, so the label adds one: level 0 shows "1".
            String number = String.valueOf(info.getNumber()+1);
            holder.numberText.setText(number);
            int levelNumber =info.getNumber();
            // Early-pack levels ship as drawables named level_<n>a, so level 4 loads level_4a;
            // other levels load their "a" image file from the asset pack.
            if (LevelDownloader.isEarlyPack(levelNumber) ){
                // Bundled drawable
                try {
                    // The drawable is looked up by name at run time; Glide scales it to 128x128,
                    // skips the disk cache and shows the broken-image icon if the load fails.
                    int imgId = context.getResources().getIdentifier(
                            "level_" + levelNumber + "a",
                            "drawable", context.getPackageName());
                    com.bumptech.glide.Glide.with(context.getApplicationContext())
                            .load(imgId)
                            .override(128, 128)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(R.drawable.ic_icon_broken_image)
                            .dontAnimate()
                            .into(holder.thumbnail)
                    ;
                }
                catch (IllegalStateException ise) {
                    Log.e("Binding adapter", "glide exception");
                    Analytics.logException(ise);
                }
            }
            else {
                // Image file from the asset pack
                try {
                    // The path is resolved through the asset-pack manager read from its weak
                    // reference.
                    String imgPath = LevelDownloader.levelImagePath((AssetPackManager) assetPackRef.get(), levelNumber, "a");
                    com.bumptech.glide.Glide.with(context.getApplicationContext())

                            .load(Uri.fromFile(new File(imgPath)))
                            .override(128, 128)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .dontAnimate()
                            .into(holder.thumbnail)
                    ;
                }
                catch (IllegalStateException | IOException ise) {
                    ise.printStackTrace();
                    Log.e("IOe adapter", "glide exception");
                    Analytics.logException(ise);
                } catch (PackageManager.NameNotFoundException e) {
                    // When levelImagePath throws NameNotFoundException, a plain light color fills
                    // the thumbnail, and the level number is logged.
                    com.bumptech.glide.Glide.with(context.getApplicationContext())
                            .load(R.color.color_almost_white_img)
                            .override(128, 128)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.color_almost_white_img)
                            .dontAnimate()
                            .into(holder.thumbnail)
                    ;
                    Log.e("PackageNF adapter", "glide exception "+ levelNumber );
                    Analytics.logException(e);
                }
            }

            // Stars are always set from the level's stars and maximum.
            PreviewIconHelper.setStarIcon(holder.starsView, info.getStars(), info.getMaxStars());

            // The medal is set only in color mode; in any other mode the medal view is hidden with
            // GONE.
            if (GamePrefs.getInstance(context.getApplicationContext()).isColorMode(context.getApplicationContext())){
                PreviewIconHelper.setMedalIcon(holder.medalView, info.getMedal(), info.getStars());
            } else {
                holder.medalView.setVisibility(View.GONE);
            }

            // Listeners are attached again on every bind so they carry the current position.
            holder.container.setOnClickListener(view -> onPreviewClick(position, view));
            holder.container.setOnLongClickListener(s -> onPreviewLongClick(position, s));
        }
    }

    private void bindMoreLevels(BaseViewHolder viewHolder, int position){
        MoreLevelsViewHolder holder = (MoreLevelsViewHolder) viewHolder;
        if (holder != null){
            holder.moreLevelsCard.setOnClickListener(s -> onMoreLevelsClick(position, s));
        }
    }

    @Override
    public
    BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each type code to its layout; unknown codes get the preview layout, matching the
        // fallback in bindViewHolder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.levels_slot_item_preview, parent,false);
            return new PreviewViewHolder(view);
        }
        else if (viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.levels_slot_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else if (viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.levels_slot_more_levels, parent, false);
            return new MoreLevelsViewHolder(view);
        }
        else if (viewType == 3){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.levels_slot_more_games , parent , false);
            return new MoreGamesViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.levels_slot_item_preview, parent,false);
            return new PreviewViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // After releaseReferences levelsRef is null, so the list reports no items.
        if (levelsRef == null){
            return 0;
        }
        LevelListSource levelSet = (LevelListSource) levelsRef.get();
        boolean isLevelEmpty = (levelSet == null);
        // A collected or empty source also yields zero items.
        if (isLevelEmpty || levelSet.getItemCount() == 0){
            return 0;
        }
        else {
            return levelSet.getItemCount();
        }
    }
    /**
     * Returns false for a missing or empty source, as the other position checks do; otherwise it
     * returns the source's isLevelItem.
     */
    boolean isPreviewAt(int position) {
        LevelListSource list = (LevelListSource) levelsRef.get();
        if (list == null || list.getItemCount() ==0) {
            return false;
        }
        return list.isLevelItem(position);
    }

    /**
     * Header positions are those for which the source's isHeader returns true.
     */
    private boolean isHeaderAt(int position){
        LevelListSource list = (LevelListSource) levelsRef.get();
        if (list == null || list.getItemCount() ==0) {
            return false;
        }
        return list.isHeader(position);
    }

    /**
     * More-levels positions are those for which the source's isMoreLevels returns true.
     */
    private boolean isMoreLevelsAt(int position){
        LevelListSource list = (LevelListSource) levelsRef.get();
        if (list == null || list.getItemCount() ==0) {
            return false;
        }
        return list.isMoreLevels(position);
    }

    /**
     * More-games positions are those for which the source's isMoreGames returns true.
     */
    private boolean isMoreGamesAt(int position){
        LevelListSource list = (LevelListSource) levelsRef.get();
        if (list == null || list.getItemCount() ==0) {
            return false;
        }
        return list.isMoreGames(position);
    }

    private void onMoreGamesClick(int position, View view) {
        // If the listener has been collected the click is ignored.
        ItemClickListener listener = this.listenerRef.get();
        if (listener != null){
            listener.onItemClick(view, position);
        }
    }

    private boolean onMoreGamesLongClick(int position, View view) {
        ItemClickListener listener = this.listenerRef.get();
        if (listener != null){
            listener.onItemLongClick(view, position);
        }
        // Returns true so the long click is consumed even when no listener is left.
        return true;
    }

    private void onMoreLevelsClick(int position, View view) {
        ItemClickListener listener = this.listenerRef.get();
        if (listener != null){
            listener.onItemClick(view, position);
        }
    }

    @Override
    public int getItemViewType(int position){
        // Checks run in this order, so a position that is both a level item and a header counts as
        // a preview. Positions matching no check, and every position of a missing or empty source,
        // get type 1.
        if (isPreviewAt(position)){
            return 1;
        }
        else if (isHeaderAt(position)){
            return 0;
        }
        else if (isMoreLevelsAt(position)){
            return 2;
        }
        else if (isMoreGamesAt(position)){
            return 3;
        }else {
            return 1;
        }
    }

    private void onPreviewClick(int position, View view) {
        ItemClickListener listener = this.listenerRef.get();
        if (listener != null){
            listener.onItemClick(view, position);
        }
    }
    private boolean onPreviewLongClick(int position, View view) {
        ItemClickListener listener = this.listenerRef.get();
        if (listener != null){
            listener.onItemLongClick(view, position);
        }
        return true;
    }

    /**
     * Clears and nulls each reference so nothing can be read through them afterwards; getItemCount
     * then returns 0.
     */
    void releaseReferences() {
        try{
            if (this.levelsRef != null) {
                this.levelsRef.clear();
                this.levelsRef = null;
            }
            if (this.activityRef != null) {
                this.activityRef.clear();
                this.activityRef = null;
            }
            if (this.listenerRef != null) {
                this.listenerRef.clear();
                this.listenerRef = null;
            }
            if (this.assetPackRef != null) {
                this.assetPackRef.clear();
                this.assetPackRef = null;
            }
        }
        catch (NullPointerException npe){
            Log.e("cleanUp: " , "adapter lv");
            Analytics.logException(npe);
        }
    }

    /**
     * Returns null for a missing or empty source and for header (isHeader) positions, so callers
     * must check for null.
     */
    LevelInfo getLevelInfo(int position){
        LevelListSource list = (LevelListSource)levelsRef.get();
        if (list == null) {
            return null;
        }
        else if (list.getItemCount()==0){
            return null;
        }
        else if (list.isHeader(position)){
            return null;
        }

        else{
            // Any other position, including more-levels and more-games items, is read through
            // getItem(...).getLevel().
            return list.getItem(position).getLevel();
        }
    }
    /**
     * Holder for a level preview from levels_slot_item_preview; its type code 1 matches
     * getItemViewType.
     */
    private static class PreviewViewHolder extends BaseViewHolder {
        TextView numberText;
        ConstraintLayout container;
        CircleImageView thumbnail;
        AppCompatImageView starsView;
        AppCompatImageView medalView;
        PreviewViewHolder(View view) {
            super(view);
            numberText = (TextView)view.findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            container = (ConstraintLayout) view.findViewById(R.id.level_slot_item_preview_container);
            thumbnail  = (CircleImageView)view.findViewById(R.id.levels_slot_item_preview_thumbnail);
            starsView  = (AppCompatImageView)view.findViewById(R.id.levels_slot_item_preview_stars);
            medalView = (AppCompatImageView)view.findViewById(R.id.levels_slot_item_preview_medal);
            viewType = 1;
        }
    }

    private static class HeaderViewHolder extends BaseViewHolder{
        TextView titleText ;

        HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView)view.findViewById(R.id.levels_slot_header_text);
            viewType = 0;
        }
    }

    private static  class MoreLevelsViewHolder extends BaseViewHolder{
        CardView moreLevelsCard;
        MoreLevelsViewHolder(View view){
            super(view);
            moreLevelsCard  = (CardView)view.findViewById(R.id.levels_slot_more_levels_container);

            viewType = 2;
        }
    }

    private static class MoreGamesViewHolder extends BaseViewHolder{
        AppCompatImageView moreGamesIcon;
        MoreGamesViewHolder(View view){
            super(view);
            moreGamesIcon = (AppCompatImageView) view.findViewById(R.id.level_slot_more_games);
            viewType = 3;
        }
    }

    /**
     * Stores the type code each subclass sets in its constructor; bindViewHolder uses it to choose
     * the binder and the cast.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        int viewType;

        BaseViewHolder(View view) {
            super(view);
        }

        int getViewType(){ return viewType; }

    }
}
