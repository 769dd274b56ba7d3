/*
 * Shows the notification preferences layout with a close control that finishes the activity. It
 * has no presenter logic of its own and hands DummyPresenter to the base class.
 */
package au.com.dallazo.media.activity;

import android.os.Bundle;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.base.DummyPresenter;
import au.com.dallazo.config.ServiceLocator;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class NotificationPreferencesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_preferences);
        // Binding after setContentView attaches the close click handler.
        ButterKnife.bind(this);
    }

    /**
     * The binding class attaches this to notifications_preferences_close.
     */
    @OnClick(R.id.notifications_preferences_close)
    public void close() {
        finish();
    }

    @Override
    public BasePresenter getPresenter() {
        return DummyPresenter.getInstance(ServiceLocator.getInstance(this));
    }
}
