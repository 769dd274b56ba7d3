/*
 * Feeds a RecyclerView with a navigation list where position 0 is a header showing username and
 * each later position shows items[position - 1]. getItemViewType picks header or item by position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the label and one
 * icon. Clicks on item rows pass the NavItem under that row to the NavigationListener. With an
 * empty items list nothing is shown, not even the header.
 */
package au.com.dallazo.general.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public final class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Primary navigation list
    public List<NavItem> items = new ArrayList<>();

    private NavigationListener listener;

    // View Types
    private static final int HEADER_VIEW = 1;
    private static final int ITEM_VIEW = 2;

    /**
     * Read only when the header row is bound.
     */
    public String username;


    public interface NavigationListener {
        void onItemSelected(NavItem item);
    }

    public NavigationAdapter(NavigationListener listener,
                             String username) {
        this.listener = listener;
        this.username = username;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // default falls through to HEADER_VIEW, so any unknown view type inflates a header row.
        switch (viewType) {
            default:
            case HEADER_VIEW:
                return new NavHeaderVH(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_nav_header, parent, false));
            case ITEM_VIEW:
                return new NavItemVH(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_nav_item, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // bind
        if (holder instanceof NavItemVH) {
            NavItemVH navItemVH = (NavItemVH) holder;
            // Adjust for the header view shift
            final NavItem navItem = items.get(position - 1);

            navItemVH.mMenuItemLabel.setText(navItem.label);
            final int menuIconResId = navItem.menuIconResId;

            // The unused side is hidden outright; setNavIcon then shows or hides the used side.
            if (navItem.iconOnRight) {
                navItemVH.mLeftNavIcon.setVisibility(View.GONE);
                setNavIcon(menuIconResId, navItemVH.mRightNavIcon);
            } else {
                navItemVH.mRightNavIcon.setVisibility(View.GONE);
                setNavIcon(menuIconResId, navItemVH.mLeftNavIcon);
            }

        } else {
            ((NavHeaderVH) holder).tvUsername.setText(username);
        }
    }

    /**
     * android.R.color.transparent used as an icon ID means no icon and hides the view; any other
     * ID is shown. VISIBLE is set again because holders are recycled.
     */
    private static void setNavIcon(int menuIconResId, ImageView navIcon) {
        if (menuIconResId == android.R.color.transparent) {
            navIcon.setVisibility(View.GONE);
        } else {
            navIcon.setVisibility(View.VISIBLE);
            navIcon.setImageResource(menuIconResId);
        }
    }

    @Override
    public final int getItemCount() {
        // The header counts only when there is at least one item: 3 items give 4 rows, 0 items
        // give 0.
        if (items.size() > 0)
            return items.size() + 1;
        else
            return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position > 0)
            return ITEM_VIEW;
        return HEADER_VIEW;
    }

    public final class NavItemVH extends RecyclerView.ViewHolder {
        @BindView(R.id.left_nav_icon)
        ImageView mLeftNavIcon;
        @BindView(R.id.tv_name)
        TextView mMenuItemLabel;
        @BindView(R.id.right_nav_icon)
        ImageView mRightNavIcon;

        public NavItemVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Set once per holder; the position is read at click time, so a recycled holder
            // reports the item it currently shows.
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            final int position = getAdapterPosition();
            // NO_POSITION appears while the adapter is changing, e.g. after a row is removed; such
            // a click is dropped.
            if (position != RecyclerView.NO_POSITION) {
                // Adjust for the header view shift
                listener.onItemSelected(items.get(position - 1));
            }
        }

    }

    /**
     * Static because the header needs no adapter state, unlike NavItemVH, which reads items and
     * listener.
     */
    public final static class NavHeaderVH extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_username)
        TextView tvUsername;

        public NavHeaderVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
