/*
 * Sourse subclass built from a context alone; checkPermissions reads two strategy values from
 * stored preferences and passes them to configure.
 */
package com.sytatec.pvnsdkimpl;

import android.content.Context;

import co.valnoren.pvnsdk.Sourse;

import com.sytatec.au.foundation.preference.PushVideoPreferences;

public class PushVideoInternal extends Sourse {

    public PushVideoInternal(Context context) {
        super(context, null, null);
    }

    public final void checkPermissions() {
        PushVideoPreferences pref = new PushVideoPreferences(context);
        // Keys that are absent fall back to 2 and 0.
        super.configure(null, pref.getInt("CONTENT_SELECTION_STRATEGY", 2), pref.getInt("CONTENT_PRESENTATION_STRATEGY", 0));
    }
}
