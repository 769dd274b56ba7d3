/*
 * Email sign-in screen. Tapping login trims both fields and passes them, with the fixed string
 * "unknown", to the sign-in presenter from AuthPresenterFactory. The outcome returns as an Otto
 * SignInMessage, and type 1 opens the media summary. Forgot password opens the reset screen, and
 * any menu item closes this one.
 */
package au.com.dallazo.general.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.presenter.AbstractSignInPresenter;
import au.com.dallazo.general.presenter.AuthPresenterFactory;
import au.com.dallazo.util.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

public class SignInWithEmailActivity extends BaseActivity {

    @BindView(R.id.signup_email)
    EditText etUsername;
    @BindView(R.id.et_password)
    EditText etPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour is only set on API 21 and up, where the call exists.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.ovoLoginBlue));
        }
        setContentView(R.layout.activity_signin);
        ButterKnife.bind(this);
        setToolbarTitle(R.string.sign_in, true).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        finish();
        return true;
    }

    @OnClick
    public void onLoginClicked() {
        String username = etUsername.getText().toString().trim();
        // Trimming also strips leading and trailing spaces from the password before it is sent.
        String password = etPassword.getText().toString().trim();
        AuthPresenterFactory.getSignInPresenter(ServiceLocator.getInstance(this)).signIn(username, password, "unknown");
    }

    @OnClick
    public void onForgotPasswordClicked() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    @Subscribe
    public void onSignInMessage(AbstractSignInPresenter.SignInMessage message) {
        // The base class gets first chance at the message; if it returns true nothing else runs,
        // and only type 1 is acted on.
        if (handleMessage(message))
            return;
        switch (message.type) {
            case 1:
                AppUtils.openMediaSummary(SignInWithEmailActivity.this);
                break;
        }
    }

    @Override
    public final BasePresenter getPresenter() {
        return AuthPresenterFactory.getSignInPresenter(ServiceLocator.getInstance(this));
    }
}
