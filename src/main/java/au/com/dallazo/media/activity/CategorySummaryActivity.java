/*
 * Shows a category as a vertical list of carousels with pull-to-refresh. onCreate takes the
 * category from the intent extras, then from the saved state bundle. Failing both, it asks the
 * presenter to look the category up by the id in the intent's URI. Replies come through
 * onCategoryMessage: type 3 delivers a looked-up category into loadCategory, type 4 closes the
 * screen, type 1 fills the list and type 2 opens the category calendar.
 */
package au.com.dallazo.media.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.CarouselsAdapter;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.presenter.CategoryPresenter;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.util.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.util.List;

public class CategorySummaryActivity extends CastActivity implements SwipeRefreshLayout
        .OnRefreshListener {

    private static final String TAG = "CategorySummaryActivity";
    @BindView(R.id.vertical_carousels)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private Category category;
    /**
     * Per-instance and created on first use by getCategoryPresenter, which getPresenter also
     * returns.
     */
    private CategoryPresenter categoryPresenter;
    private CarouselsAdapter carouselsAdapter;

    @Override
    public final void onCastStateChanged(int newState) {
        super.onCastStateChanged(newState);
    }

    @Override
    public final BasePresenter getPresenter() {
        return getCategoryPresenter();
    }

    private CategoryPresenter getCategoryPresenter() {
        if (categoryPresenter == null) {
            ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
            categoryPresenter = new CategoryPresenter(serviceLocator.bus,
                    serviceLocator.mediaApi,
                    serviceLocator.mediaApiHelper);
        }
        return categoryPresenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_summary);
        ButterKnife.bind(this);
        // The spinner starts before any request, so the first load, by category or by id, shows
        // progress until a type 1 reply turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        category = MediaUIUtils.getCategoryExtra(getIntent().getExtras());
        if (category == null) {
            category = MediaUIUtils.getCategoryExtra(savedInstanceState);
        }
        if (category != null) {
            loadCategory(category);
        } else {
            int categoryId = AppUtils.getMediaIdFromUri(getIntent().getData());
            getCategoryPresenter().loadCategoryById(categoryId);
        }
    }

    private void loadCategory(Category category) {
        this.category = category;
        // A null here can come from a type 3 reply without a category. The screen closes instead
        // of calling setupViews, which dereferences category.
        if (this.category == null) {
            //we have no category, bye
            finish();
        } else {
            setupViews();
            getCategoryPresenter().loadCategory(this.category);
        }
    }


    private void setupViews() {
        setToolbarTitle(category.getDisplayName());
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
    }

    @Override
    public final void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Reloads the stored category, and the type 1 reply then rebuilds the list.
        getCategoryPresenter().loadCategory(category);
    }

    @Subscribe
    public void onCategoryMessage(CategoryPresenter.CategoryMessage msg) {
        if (!handleMessage(msg)) {
            switch (msg.type) {
                case 1:
                    mSwipeRefreshLayout.setRefreshing(false);
                    List<Carousel> carouselList =
                            msg.carousels;
                    RecyclerView recyclerView =
                            findViewById(R.id.vertical_carousels).
                                    findViewById(R.id.carousel_recycler_view);
                    LinearLayoutManager layoutManager =
                            new LinearLayoutManager(this,
                                    LinearLayoutManager.VERTICAL, false);
                    // Each type 1 reply installs a new layout manager and a new CarouselsAdapter,
                    // so a refresh replaces the whole list rather than updating the old adapter.
                    recyclerView.setLayoutManager(layoutManager);
                    ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
                    carouselsAdapter =
                            new CarouselsAdapter(this, carouselList, serviceLocator.bus,
                                    serviceLocator.prefManager);
                    recyclerView.setAdapter(carouselsAdapter);
                    break;
                case 2:
                    // The intent stores the category under the "category" extra key, which
                    // CalendarActivity checks in onCreate to take its category route.
                    Intent calendarIntent = MediaUIUtils.createCategoryIntent(msg.category,
                            this,
                            CalendarActivity.class);
                    startActivity(calendarIntent);
                    break;
                case 3:
                    loadCategory(msg.category);
                    break;
                case 4:
                    //category not found, exit
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
