package au.com.dallazo.media.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Bus;

import java.util.List;

/**
 * Shows categories as tiles. Mode 0 (home carousel): a tap posts a MediaSummaryMessage that opens
 * the category. Mode 1 (content preferences grid): a tap toggles the category's preference, and
 * the selector marks the selected ones.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {

    /**
     * Read back by ContentPreferencesActivity when the preferences are saved.
     */
    public List<CategoryWithPreference> categories;
    private final int mode;
    private final Bus bus;

    public CategoriesAdapter(int mode, List<CategoryWithPreference> categories, Bus bus) {
        this.mode = mode;
        this.categories = categories;
        this.bus = bus;
    }

    @NonNull
    @Override
    public final CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryWithPreference item = categories.get(position);
        String name = item.category.getDisplayName();
        holder.mCategoryLabel.setText(name == null ? "" : name);
        bindSelection(holder, item);
        holder.itemView.setOnClickListener(v -> onCategoryClicked(holder, item));
    }

    private void onCategoryClicked(CategoryViewHolder holder, CategoryWithPreference item) {
        if (mode == 0) {
            bus.post(new MediaSummaryPresenter.MediaSummaryMessage(item.category));
        } else {
            item.preference.selected = !item.preference.selected;
            bindSelection(holder, item);
        }
    }

    private void bindSelection(CategoryViewHolder holder, CategoryWithPreference item) {
        holder.mPrefSelector.setVisibility(mode == 1 && item.isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.category_label)
        TextView mCategoryLabel;
        @BindView(R.id.category_thumb)
        ImageView mThumbnail;
        @BindView(R.id.category_pref_selection)
        ImageView mPrefSelector;

        CategoryViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
