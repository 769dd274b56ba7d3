/*
 * Feeds a vertical RecyclerView of carousel rows, where each Carousel's numeric type doubles as
 * its view type: onCreateViewHolder picks a layout and decoration per type, and onBindViewHolder
 * casts the carousel at that position to the subclass the type expects and hangs a fresh inner
 * adapter on the row's horizontal list. The constructor also starts a Firestore read of the
 * signed-in user's document; when it completes, the most-viewed channel id goes into topChannelId
 * and the whole list is rebound so the channel list row scrolls to it. Row clicks post messages on
 * ServiceLocator's bus or open the channel screen.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.model.carousel.CalendarCarousel;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.carousel.CategoryCarousel;
import au.com.dallazo.media.model.carousel.ChannelListCarousel;
import au.com.dallazo.media.model.carousel.PodcastChannelsCarousel;
import au.com.dallazo.media.model.carousel.VideoCarousel;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.presenter.CategoryPresenter;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;
import au.com.dallazo.media.view.ListItemDecoration;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.sytatec.au.foundation.tool.Hardware;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CarouselsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CarouselsAdapter";
    /**
     * Types 7, 6, 9 and 4, whose title underline hideUnderline turns invisible; any other type
     * keeps the underline as its layout has it.
     */
    private static final List<Integer> underlinedTypes = Arrays.asList(7, 6, 9, 4);
    /**
     * Id of the user's most-viewed channel, or -1 until onUserDataLoaded finds one; type 5 rows
     * scroll to this channel's index when bound.
     */
    private int topChannelId = -1;
    private final Context context;
    private final Bus bus;
    private final SharedPrefManager prefManager;
    /**
     * Stored as passed and read directly, so getItemCount and getItemViewType follow this list's
     * size and each element's type, and any change to it needs a notify call to show.
     */
    private List<? extends Carousel> carousels;

    public CarouselsAdapter(Context context, List<? extends Carousel> carousels, Bus bus,
        SharedPrefManager prefManager) {
        super();
        this.context = context;
        this.carousels = carousels;
        this.bus = bus;
        this.prefManager = prefManager;
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // getUid is null when no one is signed in; then no read starts and topChannelId stays -1.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            firestore
                .collection("users")
                .document(uid)
                .get(Source.DEFAULT)
                .addOnCompleteListener(this::onUserDataLoaded);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view type is the carousel's type field, so each case here must agree with the holder
        // and carousel casts made for the same value in onBindViewHolder.
        switch (viewType) {
            case 0:
            // Types 0 and 8 share the plain carousel layout with the item spacing that
            // createItemsHolder adds.
            case 8: {
                View v = inflater.inflate(R.layout.carousel, parent, false);
                return createItemsHolder(v);
            }
            case 1: {
                // The hero layout gets MediaUIUtils' pager snap setup and, unlike
                // createItemsHolder rows, no spacing decoration.
                View v = inflater.inflate(R.layout.hero_carousel, parent, false);
                CarouselItemsViewHolder holder = new CarouselItemsViewHolder(v);
                MediaUIUtils.setupPagerSnap(holder.mHorizontalCarouselRecyclerView);
                return holder;
            }
            case 2: {
                View v = inflater.inflate(R.layout.media_summary_account_item, parent, false);
                return new SigninPromptViewHolder(v);
            }
            case 3:
                return null;
            case 4: {
                View v = inflater.inflate(R.layout.grid_carousel, parent, false);
                // Type 4 is a grid on the blue background with a grid decoration from
                // MediaUIUtils; binding later puts a category adapter on its list.
                v.setBackgroundColor(v.getResources().getColor(R.color.ovoLoginBlue));
                CarouselItemsViewHolder gridHolder = new CarouselItemsViewHolder(v);
                MediaUIUtils.addGridDecoration(context, gridHolder.mHorizontalCarouselRecyclerView);
                return gridHolder;
            }
            case 5: {
                View v = inflater.inflate(R.layout.carousel, parent, false);
                v.setBackgroundColor(v.getResources().getColor(R.color.ovoLoginBlue));
                return createItemsHolder(v);
            }
            // Types 6 and 7 both get bottom padding from applyNavBarPadding; type 7 also gets the
            // blue background.
            case 6: {
                View v = inflater.inflate(R.layout.carousel, parent, false);
                applyNavBarPadding(v);

                return createItemsHolder(v);
            }
            case 7: {
                View v = inflater.inflate(R.layout.carousel, parent, false);
                v.setBackgroundColor(v.getResources().getColor(R.color.ovoLoginBlue));

                applyNavBarPadding(v);

                return createItemsHolder(v);
            }
            case 9: {
                View v = inflater.inflate(R.layout.carousel, parent, false);
                View list = v.findViewById(R.id.package_list);
                // Type 9 fixes the inner list's height to a dimension resource, changed in place
                // on its layout params before the view is first laid out.
                list.getLayoutParams().height = list.getResources()
                    .getDimensionPixelSize(R.dimen.channel_carousel_background_size);
                return createItemsHolder(v);
            }
            case 10: {
                View v = inflater.inflate(R.layout.calendar_item, parent, false);
                CalendarViewHolder calendarViewHolder = new CalendarViewHolder(v);
                // The calendar list's spacing is rounded from its own dimension resource and
                // passed with a second argument of 1, where carousel rows pass 0.
                ListItemDecoration decoration = new ListItemDecoration(
                    Math.round(context.getResources().getDimension(R.dimen.channel_calendar_item_spacing)),
                    1);
                calendarViewHolder.mCalendarRv.addItemDecoration(decoration);
                return calendarViewHolder;
            }
            default:
                // Any type outside 0 to 10 fails here, at holder creation, before binding is
                // reached.
                throw new RuntimeException("Unknown view type: " + viewType);
        }
    }

    private static void applyNavBarPadding(final View v) {
        // Left, top and right padding become 0, overriding any the layout gave the row, and the
        // bottom gets the pixel size Hardware.getFiftyDpSize returns.
        int navbarSize = Hardware.getFiftyDpSize(v.getContext());
        v.setPadding(0, 0, 0, navbarSize);
    }

    private RecyclerView.ViewHolder createItemsHolder(final View v) {
        CarouselItemsViewHolder holder = new CarouselItemsViewHolder(v);
        // getDimension returns a float pixel size; rounding gives the whole-pixel gap for
        // ListItemDecoration, e.g. 7.5 px becomes 8.
        float mediaListSpacing = context.getResources().getDimension(R.dimen.media_item_spacing);
        holder.mHorizontalCarouselRecyclerView.addItemDecoration(new ListItemDecoration(Math.round(mediaListSpacing), 0));
        return holder;
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Each case casts the holder and the carousel to the classes its type implies; a carousel
        // whose type does not match its class throws ClassCastException here.
        switch (holder.getItemViewType()) {
            case 0:
            case 1:
            case 6:
            case 8: {
                CarouselItemsViewHolder videoHolder = (CarouselItemsViewHolder) holder;
                VideoCarousel videoCarousel = (VideoCarousel) carousels.get(position);
                List<MediaItem> mediaItems = videoCarousel.items;
                VideoAdapter videoAdapter = new VideoAdapter(context, mediaItems, videoCarousel.type, videoCarousel);
                // Type 6 rows always get the blue background and no title click; other video rows
                // make the title open the channel when one is set, or fall back to the medium blue
                // background when none is.
                if (videoCarousel.type == 6) {
                    videoHolder.itemView.setBackgroundColor(videoHolder.itemView.getResources().getColor(R.color.ovoLoginBlue));
                }
                else {
                    Channel channel = videoCarousel.channel;
                    if (channel != null) {
                        videoHolder.mCarouselTitle.setOnClickListener(v -> openChannel(channel, v));
                    }
                    else {
                        videoHolder.itemView.setBackgroundColor(
                            videoHolder.itemView.getResources().getColor(R.color.ovo_medium_blue));
                    }
                }
                setupCarouselRow(videoHolder, videoCarousel, videoAdapter);
                return;
            }
            case 2: {
                SigninPromptViewHolder viewHolder = (SigninPromptViewHolder) holder;
                // The count comes from the singleton, not the prefManager field; the message is
                // set again from remote config only when the count exceeds 2, so on launch 3 but
                // not on launch 2.
                if (SharedPrefManager.getInstance(context).getLaunchCount() > 2) {
                    viewHolder.mSignInMessage
                        .setText(AppUtils.getRemoteConfigString("registration_home_message"));
                }
                return;
            }
            case 3: {
                carousels.get(position);
                return;
            }
            case 4: {
                CarouselItemsViewHolder viewHolder = (CarouselItemsViewHolder) holder;
                CategoryCarousel carousel = (CategoryCarousel) carousels.get(position);
                List<CategoryWithPreference> items = carousel.categories;
                // The category grid gets the bus given to this adapter's constructor, while the
                // holders' own clicks post on ServiceLocator's bus.
                CategoriesAdapter adapter = new CategoriesAdapter(0, items, bus);
                viewHolder.mHorizontalCarouselRecyclerView.setAdapter(adapter);
                viewHolder.mHorizontalCarouselRecyclerView.setHasFixedSize(true);
                viewHolder.mCarouselTitle.setVisibility(View.VISIBLE);
                viewHolder.mCarouselTitle.setText(carousel.getTitle());
                hideUnderline(viewHolder, carousel);
                return;
            }
            case 5: {
                CarouselItemsViewHolder viewHolder = (CarouselItemsViewHolder) holder;
                ChannelListCarousel carousel = (ChannelListCarousel) carousels.get(position);
                List<Channel> channels = carousel.channels;
                ChannelItemsAdapter channelsAdapter = new ChannelItemsAdapter(channels);
                viewHolder.mCarouselTitle.setVisibility(View.VISIBLE);
                viewHolder.mCarouselTitle.setText(carousel.getTitle());
                viewHolder.mHorizontalCarouselRecyclerView.setAdapter(channelsAdapter);
                // Type 5 keeps whatever layout manager its layout declares; the cast assumes a
                // LinearLayoutManager, and when none is set the scroll is skipped.
                final LinearLayoutManager layoutManager = (LinearLayoutManager)
                    viewHolder.mHorizontalCarouselRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // The index is taken from topChannelId as it stands now; when onUserDataLoaded
                    // changes it later, notifyDataSetChanged rebinds this row and the index is
                    // computed again.
                    final int channelIndex = carousel.indexOfChannel(topChannelId);
                    // Posting defers the scroll until pending layout work has run, so the list
                    // width read in scrollToChannel is the measured one.
                    viewHolder.mHorizontalCarouselRecyclerView.post(
                        () -> scrollToChannel(viewHolder, layoutManager, channelIndex));
                }
                bindCarouselHeader(viewHolder, carousel);
                return;
            }
            case 7: {
                CarouselItemsViewHolder viewHolder = (CarouselItemsViewHolder) holder;
                PodcastChannelsCarousel carousel = (PodcastChannelsCarousel) carousels.get(position);
                List<Channel> channels = carousel.channels;
                PodcastChannelsAdapter channelsAdapter = new PodcastChannelsAdapter(channels);
                viewHolder.mCarouselTitle.setVisibility(View.VISIBLE);
                viewHolder.mCarouselTitle.setText(carousel.getTitle());
                bindCarouselHeader(viewHolder, carousel);
                viewHolder.mHorizontalCarouselRecyclerView.setAdapter(channelsAdapter);

                return;
            }
            case 9: {
                CarouselItemsViewHolder videoHolder = (CarouselItemsViewHolder) holder;
                VideoCarousel videoCarousel = (VideoCarousel) carousels.get(position);
                // Type 9 needs both a channel and items; if either is missing, the bind throws
                // IllegalArgumentException here rather than failing later in the inner adapter.
                if (videoCarousel.channel == null) {
                    throw new IllegalArgumentException("Channel is not set");
                }
                if (videoCarousel.items == null) {
                    throw new IllegalArgumentException("Media items not set");
                }
                RecyclerView.Adapter adapter = new CompoundChannelCarouselAdapter(videoCarousel.channel,
                    videoCarousel.items);
                setupCarouselRow(videoHolder, videoCarousel, adapter);
                return;
            }
            case 10: {
                CalendarViewHolder calendarViewHolder = (CalendarViewHolder) holder;
                CalendarCarousel carousel = (CalendarCarousel) carousels.get(position);
                calendarViewHolder.mCarouselTitle.setVisibility(View.VISIBLE);
                calendarViewHolder.mCarouselTitle.setText(carousel.getTitle());
                // The holder keeps the category so a tap on the full-calendar link can post it;
                // with no category the tap does nothing.
                calendarViewHolder.category = carousel.category;
                calendarViewHolder.itemView.setBackgroundColor(
                    calendarViewHolder.itemView.getResources().getColor(R.color.ovo_medium_blue));
                List<MediaItem> items = carousel.items;
                // MediaApiHelper.toCalendarPair converts the flat media items into the input that
                // CalendarAdapter's constructor takes.
                CalendarAdapter calendarAdapter = new CalendarAdapter(MediaApiHelper.toCalendarPair(items));
                calendarViewHolder.mCalendarRv.setAdapter(calendarAdapter);
                // The carousel's visible flag decides whether the full-calendar link shows; GONE
                // also frees the space it would take.
                if (carousel.visible) {
                    calendarViewHolder.mFullCalendarView.setVisibility(View.VISIBLE);
                }
                else {
                    calendarViewHolder.mFullCalendarView.setVisibility(View.GONE);
                }
                return;
            }
            default:
                throw new RuntimeException("Unknown view item type: " + holder.getItemViewType());
        }
    }

    private void openChannel(final Channel channel, final View v) {
        // Builds the channel screen intent from the channel and starts it with the adapter's
        // context.
        Intent intent = ChannelSummaryActivity.createIntent(channel, context, ChannelSummaryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shared by video rows (types 0, 1, 6, 8) and type 9: shows the title, applies header styling,
     * then on every bind gives the list a new horizontal LinearLayoutManager and the given
     * adapter.
     */
    private void setupCarouselRow(final CarouselItemsViewHolder holder, final VideoCarousel carousel,
        final RecyclerView.Adapter adapter) {
        holder.mCarouselTitle.setVisibility(View.VISIBLE);
        holder.mCarouselTitle.setText(carousel.getTitle());
        bindCarouselHeader(holder, carousel);

        holder.mHorizontalCarouselRecyclerView.setHasFixedSize(true);
        // This local hides the context field, so the layout manager uses the list's own context.
        final Context context = holder.mHorizontalCarouselRecyclerView.getContext();
        LinearLayoutManager viewManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        holder.mHorizontalCarouselRecyclerView.setLayoutManager(viewManager);
        holder.mHorizontalCarouselRecyclerView.setAdapter(adapter);
    }

    /**
     * Styles the title by type: hides the underline for listed types, shrinks type 9 titles to 14
     * sp on their own background, and gives type 5 titles a top padding from resources while
     * keeping the other three sides.
     */
    private void bindCarouselHeader(final CarouselItemsViewHolder holder, final Carousel carousel) {
        hideUnderline(holder, carousel);
        TextView carouselTitle = holder.mCarouselTitle;
        if (carouselTitle != null) {
            if (carousel.type == 9) {
                carouselTitle.setTextSize(14f);
                carouselTitle
                    .setBackgroundColor(context.getResources().getColor(R.color.carousel_small_font_background));
            }
            if (carousel.type == 5) {
                int paddingLeft = carouselTitle.getPaddingLeft();
                int paddingTop = carouselTitle.getResources()
                    .getDimensionPixelSize(R.dimen.channel_list_title_padding);
                int paddingRight = carouselTitle.getPaddingRight();
                int paddingBottom = carouselTitle.getPaddingBottom();
                carouselTitle.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }

    private static void hideUnderline(final CarouselItemsViewHolder holder, final Carousel carousel) {
        // The underline may be null because its binding is optional; INVISIBLE keeps its space in
        // the layout, so the title does not shift.
        if (underlinedTypes.contains(carousel.type) && holder.mTitleUnderline != null) {
            holder.mTitleUnderline.setVisibility(View.INVISIBLE);
        }
    }

    //Scrolling to the center of recycler view
    private void scrollToChannel(final CarouselItemsViewHolder carouselHolder, final LinearLayoutManager manager, final int position) {
        // Half an item's full width, size plus padding: 100 px and 20 px give 60, and a 1080 px
        // wide list gives an offset of 540 - 60 = 480, putting the item's left edge 480 px in so
        // its middle sits at 540.
        int mediaItemWidth = (int) ((
            context.getResources().getDimensionPixelOffset(R.dimen.channel_carousel_item_size)
                + context.getResources().getDimensionPixelOffset(R.dimen.channel_carousel_item_padding)) / 2.0F);
        final int offset = carouselHolder.mHorizontalCarouselRecyclerView.getWidth() / 2 - mediaItemWidth;
        manager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public final int getItemViewType(final int position) {
        // Tying the view type to each carousel's type is what links holder creation in
        // onCreateViewHolder to the matching branch in onBindViewHolder.
        return carousels.get(position).type;
    }

    @Override
    public final int getItemCount() {
        return carousels.size();
    }

    /**
     * Calendar row holder; as an inner class it reaches the adapter's context to find
     * ServiceLocator's bus when the link is tapped.
     */
    class CalendarViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.carousel_title)
        TextView mCarouselTitle;
        @BindView(R.id.carousel_title_underline)
        View mTitleUnderline;
        @BindView(R.id.view_full_calendar)
        TextView mFullCalendarView;
        @BindView(R.id.channel_calendar_rv)
        RecyclerView mCalendarRv;

        private Category category;

        public CalendarViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.view_full_calendar)
        public void onViewFullCalendarClicked() {
            if (category != null) {
                ServiceLocator.getInstance(context).bus.post(new CategoryPresenter.CategoryMessage(2,
                    category));
            }
        }
    }

    /**
     * Holder for every list-style row; each layout it is used with must have the title and list
     * ids, while the underline is optional.
     */
    public class CarouselItemsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.package_list)
        RecyclerView mHorizontalCarouselRecyclerView;
        @BindView(R.id.carousel_title)
        TextView mCarouselTitle;
        @BindView(R.id.carousel_title_underline)
        View mTitleUnderline;

        public CarouselItemsViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class SigninPromptViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.media_summary_signin)
        TextView mSignInButton;

        @BindView(R.id.media_summary_sign_in_message)
        TextView mSignInMessage;

        SigninPromptViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Button and message text come from remote config each time a holder is built.
            mSignInButton.setText(AppUtils.getRemoteConfigString("registration_home_button"));
            mSignInMessage.setText(AppUtils.getRemoteConfigString("registration_home_message"));
        }

        @OnClick(R.id.media_summary_signin)
        public void onSignIn() {
            String tag = TAG;

            // The tap is passed on as a MediaSummaryMessage with code 5 on ServiceLocator's bus,
            // not on the bus given to this adapter.
            ServiceLocator.getInstance(context).bus.post(new MediaSummaryPresenter.MediaSummaryMessage(5));
        }
    }

    /**
     * Runs when the Firestore user read completes; a failed task, a missing document, or a missing
     * or empty channelViews map leaves topChannelId unchanged.
     */
    private void onUserDataLoaded(Task task) {
        if (task.isSuccessful()) {
            DocumentSnapshot document = (DocumentSnapshot) task.getResult();
            if (document != null && document.exists()) {
                Map<String, Object> data = document.getData();
                if (data != null && data.containsKey("channelViews")) {
                    // channelViews is read as a map from channel id strings to view counts;
                    // Firestore returns whole numbers as Long.
                    Map<String, Long> viewMap = (Map<String, Long>) data.get("channelViews");
                    if (viewMap != null && !viewMap.isEmpty()) {
                        // The largest count is found first, then the loop takes the first entry
                        // holding it in the map's iteration order, so with {"12": 5, "40": 9}
                        // topChannelId becomes 40, and on a tie the earlier entry wins.
                        Long maxValue = Collections.max(viewMap.values());
                        // The most viewed channel becomes the one the channel list scrolls to
                        for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                            if (entry.getValue().equals(maxValue)) {
                                // The key must parse as an int; the rebind lets type 5 rows
                                // recompute their scroll target, and the break stops after the
                                // first match.
                                topChannelId = Integer.valueOf(entry.getKey());
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


}
