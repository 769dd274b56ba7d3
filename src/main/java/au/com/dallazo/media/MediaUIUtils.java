/*
 * Static helpers shared by media screens: RecyclerView snapping and spacing, Channel and Category
 * extras in Bundles and Intents, HTML text conversion, string-map Parcel serialisation and Glide
 * image loading. The offset helpers read a child's adapter position from its
 * RecyclerView.LayoutParams through adapterPosition, so they only work on views laid out by a
 * RecyclerView. The extra helpers use the keys "CHANNEL" and "category", which CalendarActivity
 * also checks with hasExtra, so those strings must stay in step. Image loading passes through
 * isContextAlive before Glide is called.
 */
package au.com.dallazo.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.adapter.CategoryParcelable;
import au.com.dallazo.media.adapter.ChannelParcelable;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.view.GridItemDecoration;
import au.com.dallazo.media.view.LinePagerIndicatorDecoration;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;

public class MediaUIUtils {

    private static final String TAG = "MediaUIUtils";

    public static void setupPagerSnap(RecyclerView recyclerView) {
        // Clears any existing fling listener first, because attachToRecyclerView throws
        // IllegalStateException when another OnFlingListener is already set.
        recyclerView.setOnFlingListener(null);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.getContext();
        recyclerView.addItemDecoration(new LinePagerIndicatorDecoration(recyclerView.getContext()));
    }

    /**
     * Left, right and bottom always get space. Top is set only for horizontal lists, or for
     * vertical lists when the view's adapter position is below spanCount. Otherwise it keeps whatever
     * value outRect already holds.
     */
    public static void getListItemOffsets(Rect outRect, View view, int spanCount, int space, int
            orientation) {
        if (orientation == RecyclerView.VERTICAL) {
            if (adapterPosition(view) < spanCount) outRect.top = space;
        } else if (orientation == RecyclerView.HORIZONTAL) {
            outRect.top = space;
        }
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
    }

    /**
     * Top is set only when the view's adapter position is 0 or negative.
     */
    public static void getVerticalItemOffsets(Rect outRect, View view, int space) {
        if (adapterPosition(view) <= 0) outRect.top = space;
        outRect.bottom = space;
    }

    /**
     * Left is set only when the view's adapter position is positive.
     */
    public static void getHorizontalItemOffsets(Rect outRect, View view, int space) {
        if (adapterPosition(view) > 0) outRect.left = space;
        outRect.right = space;
    }

    private static int adapterPosition(View view) {
        // The cast assumes the layout params come from a RecyclerView, otherwise a
        // ClassCastException is thrown. The position can be NO_POSITION, which is -1, while an
        // item is being removed.
        return ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
    }

    public static Channel getChannelExtra(final Bundle bundle) {
        if (bundle != null) {
            final ChannelParcelable intentExtra =
                    bundle.getParcelable("CHANNEL");
            // A null bundle and a missing key both yield null, so callers need only one null
            // check.
            return intentExtra != null ? intentExtra.channel : null;
        }
        return null;
    }

    public static Category getCategoryExtra(final Bundle bundle) {
        if (bundle != null) {
            final CategoryParcelable intentExtra = bundle.getParcelable("category");
            return intentExtra != null ? intentExtra.category : null;
        }
        return null;
    }

    public static Intent createCategoryIntent(final Category category, final Context context,
                                              final Class<? extends Activity> clazz) {
        final Intent intent = new Intent(context, clazz);
        intent.putExtra("category", new CategoryParcelable(category));
        return intent;
    }

    public static void setAccessVisibility(final MediaItem mediaItem, final ImageView view) {
        if (view != null) {
            // The view shows only when the access state equals 3. Every other state sets it GONE,
            // so it takes no layout space.
            if (mediaItem.accessLevel.getAccessState() == 3) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public static Spanned fromHtmlCompat(final String htmlString) {
        // A null string yields an empty Spanned, so callers can pass the result straight to a
        // TextView.
        if (htmlString == null) {
            return new SpannedString("");
        }
        // On API 24 and up, FROM_HTML_MODE_LEGACY gives the same output as the one-argument form
        // that older versions still use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    public static void writeStringMap(final Map<String, String> map,
                                      final Parcel parcel) {
        // The layout is a count followed by key and value string pairs, and readStringMap reads in
        // exactly this order, so the two must change together. An empty map writes just 0, and a
        // null map throws NullPointerException.
        parcel.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    public static Map<String, String> readStringMap(final Parcel parcel) {
        final Map<String, String> result = new HashMap<>();
        final int size = parcel.readInt();
        // For a map of "a" to "1" the parcel holds 1, "a", "1". put reads the key before the value
        // because Java evaluates arguments left to right.
        for (int x = 0; x < size; x++) {
            result.put(parcel.readString(), parcel.readString());
        }
        return result;
    }


    public static void loadImage(final ImageView imageView, final String url) {
        final Context context = imageView.getContext();
        // Skipping loads for a destroyed or finishing Activity keeps Glide from starting a request
        // for a view that is going away.
        if (isContextAlive(context)) {
            final RequestOptions glideOptions = new RequestOptions()
                    .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                    .transform(new CenterCrop())
                    .placeholder(R.color.ovo_light_blue);
            Glide.with(context)
                    .load(url)
                    .apply(glideOptions)
                    .into(imageView);
        }
    }

    public static boolean isContextAlive(final Context context) {
        if (context == null) return false;

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        // Contexts that are not an Activity, such as the application context, count as alive.
        return true;
    }


    public static void bindChannelImage(RecyclerView.ViewHolder viewHolder, final ImageView imageView,
                                        final Channel channel) {
        if (imageView != null) {
            if (channel != null) {
                imageView.setVisibility(View.VISIBLE);
                // Posting defers the load to a later main-thread message, by when layout has
                // usually run. That way getWidth and getHeight in loadChannelImage see measured
                // sizes rather than 0.
                viewHolder.itemView.post(() -> loadChannelImage(imageView, channel));
            }
        }
    }

    private static void loadChannelImage(ImageView imageView, Channel channel) {
        final String imageUrl = Channel.getChannelImageUrl(
                imageView.getWidth(),
                imageView.getHeight(),
                channel);
        if (imageUrl != null) {
            loadImage(imageView, imageUrl);
        } else {
            // When no URL fits this size, the image is hidden rather than left showing the
            // placeholder.
            imageView.setVisibility(View.GONE);
        }
    }

    public static void addGridDecoration(Context context, RecyclerView recyclerView) {
        final int spacing = context.getResources()
                .getDimensionPixelOffset(R.dimen.category_item_border_width);
        recyclerView.addItemDecoration(new GridItemDecoration(Math.round(spacing)));
    }
}
