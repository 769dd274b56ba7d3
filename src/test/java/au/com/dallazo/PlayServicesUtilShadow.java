package au.com.dallazo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part, beside PlayServicesShadow: the device has Google Play services installed and
 * current, as answered to the older GooglePlayServicesUtil check too.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesUtilShadow {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
