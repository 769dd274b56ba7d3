/*
 * Password-reset screen. Tapping reset sends the trimmed email to the forgotten-password
 * presenter, and its replies arrive as Otto events in onForgotPasswordMessage. There the base
 * class's handleMessage gets first look, and type 1 shows message.id in tvMessage. Setup colours
 * the status bar, installs a back toolbar and writes the container's measured height into its
 * layout params.
 */
package au.com.dallazo.general.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.presenter.ForgottenPasswordPresenter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

public class ForgotPasswordActivity extends BaseActivity {

	@BindView(R.id.et_email)
	EditText etEmail;
	@BindView(R.id.tv_message)
	TextView tvMessage;
	@BindView(R.id.tv_forgotten_password)
	TextView tvTitle;
	@BindView(R.id.tv_description)
	TextView tvDescription;
	@BindView(R.id.main_container)
	View mainContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from API 21, so older devices keep the default colour.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.ovoLoginBlue));
		}
		setContentView(R.layout.activity_forgot_password);
		ButterKnife.bind(this);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back);

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Posted so it runs after the container has been measured; called directly here,
		// getMeasuredHeight would still be 0.
		mainContainer.post(this::syncContainerHeight);
	}

	/**
	 * Tied to the reset button by the binding class.
	 */
	@OnClick
	public void onResetClicked() {
		final String email = etEmail.getText().toString().trim();
		ForgottenPasswordPresenter.getInstance(ServiceLocator.getInstance(this)).requestPasswordReset(email);
	}

	// Pins the container to its measured height
	private void syncContainerHeight() {
		final ViewGroup.LayoutParams lps = mainContainer.getLayoutParams();
		lps.height = mainContainer.getMeasuredHeight();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		onBackPressed();
		return true;
	}

	@Subscribe
	public void onForgotPasswordMessage(ForgottenPasswordPresenter.ForgotPasswordMessage message) {
		// Stops here when the base class handles the message; types other than 1 are ignored.
		if (handleMessage(message))
			return;
		switch (message.type) {
			case 1:
				tvMessage.setText(message.id);
				break;
		}
	}

	@Override
	public final BasePresenter getPresenter() {
		return ForgottenPasswordPresenter.getInstance(ServiceLocator.getInstance(this));
	}
}
