package au.com.dallazo.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.dialog.OVOProgressDialog;
import au.com.dallazo.general.activity.AuthenticationActivity;
import au.com.dallazo.general.presenter.DialogDescriptor;

import com.squareup.otto.Bus;

import icepick.Icepick;

/**
 * Base of every screen. Its fields kept with icepick survive the screen being recreated. From its
 * creation until it pauses, and again while resumed, the screen is registered on the bus, so that
 * what it posts while being created reaches it; while resumed its presenter is registered and
 * active too. handleMessage shows the generic messages (progress, errors, dialogs).
 */
public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity {

    private static final String PROGRESS_TAG = "progress";

    private boolean registered;

    public abstract BasePresenter getPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setRegistered(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bus bus = ServiceLocator.getInstance(this).bus;
        setRegistered(true);
        BasePresenter presenter = getPresenter();
        if (presenter != null) {
            bus.register(presenter);
            presenter.setActive(true);
        }
    }

    @Override
    protected void onPause() {
        Bus bus = ServiceLocator.getInstance(this).bus;
        BasePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.setActive(false);
            bus.unregister(presenter);
        }
        setRegistered(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        setRegistered(false);
        super.onDestroy();
    }

    private void setRegistered(boolean register) {
        if (register != registered) {
            registered = register;
            if (register) {
                ServiceLocator.getInstance(this).bus.register(this);
            } else {
                ServiceLocator.getInstance(this).bus.unregister(this);
            }
        }
    }

    /**
     * Consumes the generic messages: -1 shows progress, -2 ends it, -3 shows an error and -4 a
     * dialog. Returns false for a screen's own types.
     */
    public boolean handleMessage(BaseMessage message) {
        switch (message.type) {
            case -1:
                showProgressDialog(message.id);
                return true;
            case -2:
                hideProgressDialog();
                return true;
            case -3:
                hideProgressDialog();
                showDialog(new DialogDescriptor.Builder()
                        .setTitleResId(R.string.error_title)
                        .setMessage(message.text != null ? message.text : getString(message.id))
                        .useOkButton()
                        .setCancelable(true)
                        .build(), "error");
                return true;
            case -4:
                hideProgressDialog();
                showDialog(message.descriptor, "message");
                return true;
            default:
                return false;
        }
    }

    public void showProgressDialog(@StringRes int messageResId) {
        hideProgressDialog();
        OVOProgressDialog.newInstance(messageResId).show(getSupportFragmentManager(), PROGRESS_TAG);
    }

    public void hideProgressDialog() {
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }
    }

    private void showDialog(DialogDescriptor descriptor, String tag) {
        OVOMessageDialog.create(this, descriptor, false, false).show(getSupportFragmentManager(), tag);
    }

    /**
     * Makes the layout's toolbar the action bar; with showHome its navigation icon is homeIcon.
     */
    public Toolbar initToolbar(boolean showHome, @DrawableRes int homeIcon) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(showHome);
        if (showHome && homeIcon != 0) {
            toolbar.setNavigationIcon(homeIcon);
        }
        return toolbar;
    }

    public Toolbar setToolbarTitle(@StringRes int titleResId, boolean showHome) {
        return setToolbarTitle(getString(titleResId), showHome);
    }

    public Toolbar setToolbarTitle(String title) {
        return setToolbarTitle(title, true);
    }

    private Toolbar setToolbarTitle(String title, boolean showHome) {
        Toolbar toolbar = initToolbar(showHome, R.drawable.ic_back);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        return toolbar;
    }

    /**
     * Tells that the content needs an account; its OK goes to the activity when it listens.
     */
    public void showRegistrationDialog(Activity activity) {
        OVOMessageDialog dialog = OVOMessageDialog.create(this, new DialogDescriptor.Builder()
                .setTitleResId(R.string.registration_title)
                .setMessageResId(R.string.registration_message)
                .useOkButton()
                .setCancelable(false)
                .build(), true, true);
        if (activity instanceof OVOMessageDialog.OnActionClickListener) {
            dialog.actionClickListener = (OVOMessageDialog.OnActionClickListener) activity;
        }
        dialog.show(getSupportFragmentManager(), "registration");
    }

    public void openAuthentication() {
        startActivity(new Intent(this, AuthenticationActivity.class));
    }
}
