package au.com.dallazo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.dallazo.android.R;
import au.com.dallazo.general.presenter.DialogDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OVOMessageDialogTest {

    @Test
    public void showsTheDescriptorAndReportsOkWithItsTag() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(R.string.error_title)
                .setMessage("The user name or password is incorrect.")
                .useOkButton()
                .setCancelable(false)
                .build();
        List<String> actions = new ArrayList<>();
        OVOMessageDialog dialog = OVOMessageDialog.create(activity, descriptor, false, false);
        dialog.actionClickListener = actions::add;
        dialog.show(activity.getSupportFragmentManager(), "signin");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = dialog.getDialog();
        assertEquals("Error", ((TextView) shown.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("The user name or password is incorrect.",
                ((TextView) shown.findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals("OK", ((TextView) shown.findViewById(R.id.tv_action)).getText().toString());
        // not an error: no warning icon; no dismiss button asked for
        assertEquals(View.GONE, shown.findViewById(R.id.iv_warning).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.tv_action_dismiss).getVisibility());

        shown.findViewById(R.id.tv_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, actions.size());
        assertEquals("signin", actions.get(0));
        assertFalse(dialog.isAdded());
    }
}
