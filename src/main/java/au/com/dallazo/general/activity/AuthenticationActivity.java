/*
 * Entry screen for account access. Button clicks, wired by AuthenticationActivity_ViewBinding,
 * open email sign-in, open sign-up or show the social sign-in dialog. A transparent toolbar with a
 * close icon sits on top, and any menu selection finishes the screen.
 */
package au.com.dallazo.general.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.base.DummyPresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.util.AppUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class AuthenticationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        ButterKnife.bind(this);
        // The toolbar is made transparent so the layout's own background shows behind it.
        initToolbar(true, R.drawable.ic_close).setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item finishes the activity, whatever its id.
        finish();
        return true;
    }

    @OnClick(R.id.sign_in)
    public void onSignInClicked() {
        startActivity(new Intent(this, SignInWithEmailActivity.class));
    }

    @OnClick(R.id.auth_create_account)
    public void onCreateAccountClicked() {
        startActivity(new Intent(this, SignupWithEmailActivity.class));
    }

    @OnClick(R.id.social_auth_hint)
    public void onSocialAuthHintClicked() {
        AppUtils.showSocialAuthRemovalDialog(this);
    }

	@Override
	public final BasePresenter getPresenter() {
        return DummyPresenter.getInstance(ServiceLocator.getInstance(this));
    }
}
