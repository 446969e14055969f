/*
 * Fills a RecyclerView of statistics in which section headers and value rows share one list.
 * getItemViewType maps each StatsItem to 1 for a header or 0 for a row, and onCreateViewHolder
 * inflates the matching layout. bindItem writes the title resource, the value text and the icon,
 * loading the icon with Glide against the owning StatsActivity. setItems swaps the whole list and
 * rebinds every row; release drops both the activity and the list.
 */
package com.welnora.finddifference2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

class StatsAdapter extends RecyclerView.Adapter {
    enum ItemType {
        ITEM,HEADER
    }

    public static class StatsItem {
        ItemType type;
        int titleRes;
        String value;
        int image;

        /**
         * Header constructor: value stays null and image stays 0, which bindItem never reads for a
         * header.
         */
        public StatsItem(int titleRes, ItemType type) {
            this.titleRes = titleRes;
            this.type = type;
        }

        public StatsItem(int titleRes, String value, int image, ItemType type) {
            this.titleRes = titleRes;
            this.value = value;
            this.image = image;
            this.type = type;
        }

        public int getImage() {
            return image;
        }

        public String getValue() {
            return value;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public boolean isHeader() {
            return type == ItemType.HEADER;
        }
    }
    StatsActivity activity;
    ArrayList<StatsItem> items;

    StatsAdapter(StatsActivity activity, ArrayList<StatsItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    @Override
    public int getItemViewType(int position) {
        // The numbers returned here must match the check in onCreateViewHolder: 1 inflates
        // stats_header, and any other value inflates stats_item.
        StatsItem info = items.get(position);
        if (info.isHeader()) {
            return 1;

        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only returns StatsViewHolder subclasses, so this cast holds for
        // holders made by this adapter.
        StatsViewHolder viewHolder = (StatsViewHolder) holder;
        bindItem(viewHolder, position);
    }

    abstract static class StatsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by each subclass constructor; bindItem reads it to decide which cast is valid.
         */
        ItemType type;
        StatsViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        ItemType getType() {
            return type;
        }
    }

    // items that have a body
    private static class ItemViewHolder extends StatsViewHolder {
        public AppCompatTextView getValueText() {
            return valueText;
        }

        AppCompatTextView titleText;
        AppCompatTextView valueText;
        AppCompatImageView icon;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.type = ItemType.ITEM;
            titleText = itemView.findViewById(R.id.stats_item_text_title);

            valueText = itemView.findViewById(R.id.stats_item_text_number);
            icon = itemView.findViewById(R.id.stats_item_image);
        }

        public AppCompatImageView getIcon() {
            return icon;
        }

        public AppCompatTextView getTitleText() {
            return titleText;
        }

    }

    // headers
    private static class HeaderViewHolder extends StatsViewHolder {
        AppCompatTextView headerText;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            this.type = ItemType.HEADER;

            headerText = itemView.findViewById(R.id.stats_header_text);
        }
        public AppCompatTextView getHeaderText() {
            return headerText;
        }
    }

    /**
     * Afterwards getItemCount returns 0 because items is null, and the adapter no longer refers to
     * the activity.
     */
    void release() {
        activity = null;
        items = null;
    }

    void setItems(ArrayList<StatsItem> items) {
        this.items = items;
        // A whole-list notification: every visible row is rebound, with no per-item change
        // information.
        notifyDataSetChanged();
    }

    public void bindItem(StatsViewHolder item, int position) {
        // A HEADER type always comes from a HeaderViewHolder and ITEM from an ItemViewHolder,
        // since each constructor sets its own type. For headers, titleRes is used as a string
        // resource id.
        if (item.getType() == ItemType.HEADER) {
            ((HeaderViewHolder) item).getHeaderText().setText(items.get(position).titleRes);
        } else {
            ItemViewHolder holder = (ItemViewHolder) item;

            holder.getTitleText().setText(items.get(position).getTitleRes());
            holder.getValueText().setText(items.get(position).getValue());

            // The image field is handed to Glide as a resource id. Disk caching is turned off, and
            // dontAnimate makes the icon appear without a transition when a row is rebound.
            RequestBuilder drawRequest = Glide.with(activity).load(items.get(position).getImage());
            // With the raw RequestBuilder type, each chained call's result has to be cast back
            // before the next call.
            drawRequest = (RequestBuilder) drawRequest.centerCrop();
            drawRequest = (RequestBuilder) drawRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            drawRequest = (RequestBuilder) drawRequest.dontAnimate();
            drawRequest.into(holder.getIcon());
        }
    }

    @NonNull
    @Override
    public StatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stats_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stats_item, parent, false);
            return new ItemViewHolder(v);
        }
    }

}
