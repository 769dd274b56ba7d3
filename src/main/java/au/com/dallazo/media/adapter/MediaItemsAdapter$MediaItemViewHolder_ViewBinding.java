/*
 * Fills the five view fields of MediaItemsAdapter's nested holder from the row and clears them in
 * unbind. The thumbnail and title are required and throw when absent. The category label, access
 * icon and publish date may be missing and are then left null. A second unbind throws
 * IllegalStateException.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MediaItemsAdapter$MediaItemViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.MediaItemViewHolder target;

    public MediaItemsAdapter$MediaItemViewHolder_ViewBinding(MediaItemsAdapter.MediaItemViewHolder target, View source) {
        this.target = target;

        target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.media_item_thumbnail, "field 'mThumbnail'", ImageView.class);
        target.mCategoryLabel = Utils.findOptionalViewAsType(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
        target.mPremiumIcon = Utils.findOptionalViewAsType(source, R.id.premium_lock_icon, "field 'mPremiumIcon'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.media_item_label, "field 'mTitle'", TextView.class);
        target.mPublishDate = Utils.findOptionalViewAsType(source, R.id.publish_date, "field 'mPublishDate'", TextView.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.MediaItemViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before the fields are cleared is what makes a repeat unbind fail the
        // check.
        this.target = null;

        target.mThumbnail = null;
        target.mCategoryLabel = null;
        target.mPremiumIcon = null;
        target.mTitle = null;
        target.mPublishDate = null;
    }
}
