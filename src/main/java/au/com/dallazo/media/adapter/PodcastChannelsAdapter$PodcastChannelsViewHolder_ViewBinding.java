/*
 * Wires a podcast channel row's thumbnail and category label into the view holder's fields by id
 * lookup in the row view, and clears both fields on unbind.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PodcastChannelsAdapter$PodcastChannelsViewHolder_ViewBinding implements Unbinder {
  private PodcastChannelsAdapter.PodcastChannelsViewHolder target;

  public PodcastChannelsAdapter$PodcastChannelsViewHolder_ViewBinding(
      PodcastChannelsAdapter.PodcastChannelsViewHolder target, View source) {
    this.target = target;

    // Construction throws if the thumbnail view is missing or is not an ImageView.
    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'mThumbnail'", ImageView.class);
    // Bound as optional, unlike mThumbnail. The adapter checks this field for null before using
    // it.
    target.mCategoryLabel = Utils.findOptionalViewAsType(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    PodcastChannelsAdapter.PodcastChannelsViewHolder target = this.target;
    if (target == null) {
      return;
    }
    // Nulling target first makes a repeated unbind return early without touching the holder.
    this.target = null;

    target.mThumbnail = null;
    target.mCategoryLabel = null;
  }
}
