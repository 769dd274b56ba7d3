/*
 * Builds a message dialog from a DialogDescriptor, holding its title, message, button text and
 * three display flags in the fragment arguments so they survive the fragment being recreated.
 * create decides by descriptor.type which descriptor fields are resource ids and which are ready
 * strings. newInstance packs the values into a Bundle, onCreate copies them into fields, and
 * onCreateDialog inflates dialog_error and applies them to its views. The OK and dismiss views are
 * wired by ButterKnife to onOkClicked and onCancelClicked, and the OK path reports the fragment's
 * tag to actionClickListener before dismissing.
 */
package au.com.dallazo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.com.dallazo.android.R;
import au.com.dallazo.general.presenter.DialogDescriptor;

import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Settings are put into a Bundle in newInstance and read back from the arguments in onCreate, not
 * passed through the constructor.
 */
public class OVOMessageDialog extends DialogFragment {

    /**
     * Only decides whether iv_warning stays visible; when false, onCreateDialog sets the icon to
     * GONE.
     */
    private boolean isError;
    private boolean leftJustify;
    private boolean showDismiss;

    private String message;
    private String title;
    private String okButtonText;

    /**
     * Set by the caller after create. onDetach sets it back to null, so a listener set before
     * detachment is not kept.
     */
    public OnActionClickListener actionClickListener;

    /**
     * Types 1 and 3 read the title from titleResId, and type 1 also reads the message from
     * messageResId. Types 3 and 4 always pass false for leftJustify and showDismiss, whatever the
     * caller gives. Type 2 takes every string straight from the descriptor, including buttonText.
     * For example, type 4 with leftJustify true still shows the message with the layout's own
     * gravity.
     */
    public static OVOMessageDialog create(Context androidContext,
                                          DialogDescriptor descriptor,
                                          boolean leftJustify,
                                          boolean showDismiss) {

        switch (descriptor.type) {

            case 1:
                return newInstance(androidContext.getString(descriptor.titleResId),
                        androidContext.getString(descriptor.messageResId),
                        androidContext.getString(descriptor.buttonResId),
                        descriptor.cancelable,
                        leftJustify,
                        showDismiss);

            case 3:
                return newInstance(androidContext.getString(descriptor.titleResId),
                        descriptor.message,
                        androidContext.getString(descriptor.buttonResId),
                        descriptor.cancelable,
                        false,
                        false);

            case 4:
                return newInstance(descriptor.title,
                        descriptor.message,
                        androidContext.getString(descriptor.buttonResId),
                        descriptor.cancelable,
                        false,
                        false);

            case 2:
                return newInstance(descriptor.title,
                        descriptor.message,
                        descriptor.buttonText,
                        descriptor.cancelable,
                        leftJustify,
                        showDismiss);
        }

        // Reached for any type other than 1 to 4, so callers get null instead of a dialog and must
        // check for it.
        return null;
    }

    private static OVOMessageDialog newInstance(String title, String message,
                                                String okButtonText,
                                                boolean isError,
                                                boolean leftJustify,
                                                boolean showDismiss) {

        Bundle args = new Bundle();

        // Keys must match the ones read in onCreate; a renamed key reads back as null or false.
        args.putString("mMessage", message);
        args.putString("mTitle", title);
        args.putString("mOkButtonText", okButtonText);
        args.putBoolean("error", isError);
        args.putBoolean("left_justify", leftJustify);
        args.putBoolean("show_dismiss", showDismiss);

        OVOMessageDialog dialog = new OVOMessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are no arguments, every field keeps its default: the strings stay null and
        // the flags stay false.
        Bundle p = getArguments();
        if (p != null) {
            message = p.getString("mMessage");
            title = p.getString("mTitle");
            okButtonText = p.getString("mOkButtonText");
            isError = p.getBoolean("error");
            leftJustify = p.getBoolean("left_justify");
            showDismiss = p.getBoolean("show_dismiss");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The view is inflated with no parent, and is then handed to the builder below as the
        // dialog's content.
        View view = inflater.inflate(R.layout.dialog_error, null, false);

        // Binding click handlers
        ButterKnife.bind(this, view);

        // Setting up views
        TextView tvErrorTitle = view.findViewById(R.id.tv_dialog_title);

        TextView tvErrorMessage = view.findViewById(R.id.tv_dialog_message);
        TextView tvActionOk = view.findViewById(R.id.tv_action);

        ImageView ivWarning = view.findViewById(R.id.iv_warning);

        tvErrorTitle.setText(title);
        tvErrorMessage.setText(message);
        // When leftJustify is false, the gravity set in the layout is kept.
        if (leftJustify) {
            tvErrorMessage.setGravity(Gravity.START);
        }
        tvActionOk.setText(okButtonText);

        if (!isError) {
            ivWarning.setVisibility(View.GONE);
        }

        // The dismiss action and its spacer are only ever made visible here, never hidden, so
        // their state when showDismiss is false comes from the layout.
        if (showDismiss) {
            view.findViewById(R.id.tv_action_dismiss).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_action_spacer).setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        Dialog dialog = builder.create();
        // Asked for on the created dialog before it is returned, so no title bar is added above
        // the custom view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public final void onDetach() {
        actionClickListener = null;
        super.onDetach();
    }

    @OnClick
    public void onOkClicked() {

        if (actionClickListener != null) {
            // The tag is the one the fragment was shown with, which lets a single listener tell
            // several dialogs apart.
            actionClickListener.onAction(getTag());
        }
        dismiss();
    }

    @OnClick
    public void onCancelClicked() {
        dismiss();
    }

    public interface OnActionClickListener {
        void onAction(String tag);
    }
}
