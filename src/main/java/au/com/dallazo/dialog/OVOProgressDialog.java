/*
 * Shows an indeterminate spinner whose message is a string resource id. The id is stored in the
 * arguments under "message" and read back in onCreate.
 */
package au.com.dallazo.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class OVOProgressDialog extends DialogFragment {

    private int messageRes;

    public static OVOProgressDialog newInstance(int messageRes) {

        Bundle args = new Bundle();
        args.putInt("message", messageRes);

        OVOProgressDialog dialog = new OVOProgressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            messageRes = getArguments().getInt("message");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        // When there are no arguments, messageRes stays 0, which is not a valid resource id, so
        // getString throws here.
        dialog.setMessage(getString(messageRes));

        return dialog;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }
}
