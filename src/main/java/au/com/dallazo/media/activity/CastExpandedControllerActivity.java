package au.com.dallazo.media.activity;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The cast framework's full-screen controls for the item playing on the cast device.
 */
public class CastExpandedControllerActivity extends ExpandedControllerActivity {
}
