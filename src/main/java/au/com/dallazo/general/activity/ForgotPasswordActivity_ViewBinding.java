/*
 * Binds ForgotPasswordActivity's five view fields and its reset button from the layout, failing at
 * once if any id is missing or has the wrong type, and undoes it all on unbind.
 */
package au.com.dallazo.general.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
	private ForgotPasswordActivity target;

	private View resetButtonView;

	public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target, View source) {
		this.target = target;

		target.mainContainer = Utils.findRequiredView(source, R.id.main_container, "field 'mainContainer'");
		target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
		target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
		target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_forgotten_password, "field 'tvTitle'", TextView.class);
		target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
		// The reset button has no field of its own, so the binding keeps it to detach its listener
		// later.
		resetButtonView = Utils.findRequiredView(source, R.id.btn_reset_password, "method 'onResetClicked'");
		resetButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				target.onResetClicked();
			}
		});
	}

	@Override
	public void unbind() {
		// The local copy keeps the activity reachable for clearing its fields after the binding's
		// own reference is dropped; a second call throws.
		ForgotPasswordActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mainContainer = null;
		target.etEmail = null;
		target.tvMessage = null;
		target.tvTitle = null;
		target.tvDescription = null;

		resetButtonView.setOnClickListener(null);
		resetButtonView = null;
	}
}
