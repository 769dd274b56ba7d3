package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Fills the inner holder's fields by id: thumbnail and title from media_item_thumbnail and
 * media_item_label, and the rest from category_label, premium_lock_icon and publish_date.
 */
public class MediaItemsAdapter$MediaItemViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.MediaItemViewHolder target;

    public MediaItemsAdapter$MediaItemViewHolder_ViewBinding(MediaItemsAdapter.MediaItemViewHolder target, View source) {
        this.target = target;

        target.mThumbnail = Utils.b(source, R.id.media_item_thumbnail, "field 'mThumbnail'", ImageView.class);
        target.mCategoryLabel = Utils.a(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
        target.mPremiumIcon = Utils.a(source, R.id.premium_lock_icon, "field 'mPremiumIcon'", ImageView.class);
        target.mTitle = Utils.b(source, R.id.media_item_label, "field 'mTitle'", TextView.class);
        target.mPublishDate = Utils.a(source, R.id.publish_date, "field 'mPublishDate'", TextView.class);
    }

}
