/*
 * Connects a ChannelItemViewHolder's three view fields to views found by id in the row.
 * Construction fails if any view is missing or has the wrong type, and unbind clears the fields
 * again. Unbinding works once; a second call throws IllegalStateException.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ChannelItemViewHolder_ViewBinding implements Unbinder {
    private ChannelItemViewHolder target;

    public ChannelItemViewHolder_ViewBinding(ChannelItemViewHolder target, View source) {
        this.target = target;

        target.mChannelLabel = Utils.findRequiredViewAsType(source, R.id.channel_list_label, "field 'mChannelLabel'", TextView.class);
        target.mPremiumLabel = Utils.findRequiredViewAsType(source, R.id.channel_list_premium_label, "field 'mPremiumLabel'", TextView.class);
        target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.channel_list_thumbnail, "field 'mThumbnail'", ImageView.class);
    }

    @Override
    public void unbind() {
        ChannelItemViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields is what makes a repeat unbind fail the check above.
        this.target = null;

        target.mChannelLabel = null;
        target.mPremiumLabel = null;
        target.mThumbnail = null;
    }
}
