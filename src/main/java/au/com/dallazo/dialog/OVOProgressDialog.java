package au.com.dallazo.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class OVOProgressDialog extends DialogFragment {

    /**
     * String resource id read from the "message" argument; stays 0 when no Bundle was given.
     */
    private int messageRes;

    public static OVOProgressDialog newInstance(int messageRes) {

        Bundle args = new Bundle();
        args.putInt("message", messageRes);

        OVOProgressDialog dialog = new OVOProgressDialog();
        dialog.e(args);
        return dialog;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (p != null) {
            messageRes = p.getInt("message");
        }
    }

    @Override
    public final Dialog f() {

        ProgressDialog dialog = new ProgressDialog(l());
        // Indeterminate, since no progress value is ever set.
        dialog.setIndeterminate(true);
        dialog.setMessage(a(messageRes));

        return dialog;
    }

    @Override
    public final void w() {
        super.w();
    }
}
