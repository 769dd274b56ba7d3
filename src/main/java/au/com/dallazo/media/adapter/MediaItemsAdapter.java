/*
 * Binds a list of media items into rows of a layout chosen by the caller, using the nested holder.
 * Each row gets a title, a thumbnail loaded asynchronously, a publish date when the layout has
 * one, a category label when enabled, and the access icon. A tap runs the caller's listener if one
 * was given; otherwise it opens the item's video detail screen. updateItems replaces the contents
 * of the held list in place.
 */
package au.com.dallazo.media.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.model.media.MediaItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

/**
 * Displays a list of media items, doesn't contain anything else - basic display of data.
 */
public class MediaItemsAdapter extends RecyclerView.Adapter {

    private final List<MediaItem> items;
    /**
     * Every row uses this layout, which must contain media_item_thumbnail and media_item_label
     * because the binding requires both.
     */
    private final int layoutResId;
    private final boolean showCategory;
    private final View.OnClickListener clickListener;

    public MediaItemsAdapter(
            final List<MediaItem> items,
            final int layoutResId) {

        // The short constructor turns category labels off and falls back to opening the video
        // detail screen on tap.
        this(items, layoutResId, false, null);
    }

    public MediaItemsAdapter(
            final List<MediaItem> items,
            final int layoutResId,
            final boolean showCategory,
            final View.OnClickListener clickListener) {

        this.items = items;
        this.layoutResId = layoutResId;
        this.showCategory = showCategory;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view = inflater.inflate(layoutResId, parent, false);
        return new MediaItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItemViewHolder mediaItemViewHolder = (MediaItemViewHolder) holder;

        MediaItem item = items.get(position);

        String title = item.title;
        // A null title becomes empty text, so a recycled row does not keep the previous title.
        if (title == null) {
            title = "";
        }

        mediaItemViewHolder.mTitle.setText(title);

        // Thumbnail mode 3 is used for every row of this adapter.
        VideoAdapter.bindThumbnailAsync(item, mediaItemViewHolder.mThumbnail, mediaItemViewHolder.itemView, 3);

        // A supplied listener is shared by all rows and receives only the tapped view; the
        // fallback lambda captures this row's item.
        View.OnClickListener listener = clickListener;
        if (listener == null) {
            listener = (v) -> openSummary(item, v);
        }

        mediaItemViewHolder.itemView.setOnClickListener(listener);

        // The publish date view may be missing from the layout.
        if (mediaItemViewHolder.mPublishDate != null) {
            mediaItemViewHolder.mPublishDate.setText(MediaItem.formatDisplayDate(item));
        }

        // When showCategory is false the label is not touched at all on bind.
        if (showCategory) {
            VideoAdapter.setCategoryLabel(item, mediaItemViewHolder.mCategoryLabel);
        }

        MediaUIUtils.setAccessVisibility(item, mediaItemViewHolder.mPremiumIcon);
    }

    private static void openSummary(
            final MediaItem item,
            final View view) {

        MediaSummaryActivity.launchVideoDetail(item, view.getContext());
    }

    /**
     * Holds the row's views; the publish date, category label and access icon are null when the
     * layout lacks them.
     */
    class MediaItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.media_item_thumbnail)
        ImageView mThumbnail;

        @BindView(R.id.media_item_label)
        TextView mTitle;

        @BindView(R.id.publish_date)
        TextView mPublishDate;

        @BindView(R.id.category_label)
        TextView mCategoryLabel;

        @BindView(R.id.premium_lock_icon)
        ImageView mPremiumIcon;

        MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Clears the held list and copies the new items into it, so the list given to the constructor
     * must be modifiable. No change notification is sent from here.
     */
    public final void updateItems(final List<MediaItem> items) {
        this.items.clear();

        this.items.addAll(items);
    }
}
