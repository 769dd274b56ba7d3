/*
 * Lets the user pick category preferences in a grid. onCreate attaches an empty adapter and asks
 * the presenter to load preferences, and onContentPreferencesMessage replaces the adapter with the
 * loaded categories. Closing saves an empty list and confirming saves the current adapter's
 * categories; both then finish the activity. The presenter is built once per activity instance
 * from the service locator's bus, media API helper, Firestore wrapper and preference manager.
 */
package au.com.dallazo.media.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.CategoriesAdapter;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.presenter.ContentPreferencesPresenter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

public class ContentPreferencesActivity extends BaseActivity {

  private static final String TAG = "ContentPreferencesActivity";

  @BindView(R.id.category_carousel)
  RecyclerView mCategoryCarousel;

  private ContentPreferencesPresenter presenter;
  private CategoriesAdapter categoriesAdapter;

  @Override
  public final BasePresenter getPresenter() {
    return obtainPresenter();
  }

  private ContentPreferencesPresenter obtainPresenter() {
    if (presenter == null) {
      final ServiceLocator locator = ServiceLocator.getInstance(this);
      presenter = new ContentPreferencesPresenter(locator.bus,
          locator.mediaApiHelper,
          locator.firestoreWrapper,
          locator.prefManager);
    }

    return presenter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_content_preferences);
    ButterKnife.bind(this);

    // The empty adapter gives the carousel an adapter before any data arrives; the same bus is
    // handed to every adapter created here.
    categoriesAdapter = new CategoriesAdapter(1, Collections.<CategoryWithPreference>emptyList(), ServiceLocator.getInstance(this).bus);
    mCategoryCarousel.setAdapter(categoriesAdapter);
    MediaUIUtils.addGridDecoration(this, mCategoryCarousel);

    obtainPresenter().loadPreferences();
  }

  @OnClick(R.id.content_preferences_close)
  public void close() {
    // Save empty category list
    obtainPresenter().savePreferences(Collections.<CategoryWithPreference>emptyList(), false);
    // Unlike confirmPrefs, this passes false as the save flag and ignores any choices made in the
    // grid.
    finish();
  }

  @OnClick(R.id.confirm_content_preferences)
  public void confirmPrefs() {
    // Saves the categories of the adapter last attached by onContentPreferencesMessage, wrapped
    // read-only, or the empty initial list if no load has arrived.
    if (categoriesAdapter != null) {
      obtainPresenter().savePreferences(Collections.unmodifiableList(categoriesAdapter.categories), true);
    }
    finish();
  }

  @Subscribe
  public void onContentPreferencesMessage(ContentPreferencesPresenter.ContentPreferencesMessage message) {
    if (handleMessage(message)) {
      return;
    }

    // Only type 1 carries categories; the newly built adapter becomes the one confirmPrefs reads.
    if (message.type == 1) {
      final List<CategoryWithPreference> categories = message.categories;

      // Category carousel
      categoriesAdapter.categories = categories;
      categoriesAdapter.notifyDataSetChanged();
      categoriesAdapter = new CategoriesAdapter(1, categories, ServiceLocator.getInstance(this).bus);
      mCategoryCarousel.setAdapter(categoriesAdapter);
    }
  }
}
