package com.sytatec.au.foundation.context;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.sytatec.au.foundation.tool.LogIncoming;

public class PowerContext {
	private static final String tag = PowerContext.class.getSimpleName();
	
	public static int[] getBatteryStatus(Context context) {
		// A null receiver returns the sticky battery intent without registering anything.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// Holds {charge percent, charging flag}. Without a battery intent both stay 0, not -1.
		int result[] = new int[2];
		if (batteryIntent != null) {
			int status = batteryIntent
					.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			int scale = batteryIntent
					.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Float division keeps the fraction; for example level 45 with scale 50 gives 90.
			int fullCharge = (int) (((float) level / (float) scale) * 100);
            // Only CHARGING gives 1. Any other known status, including full, gives 0.
            int charging = status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0;
            if (level == -1) {
                fullCharge = -1;
            }

            if (status == -1) {
                charging = -1;
            }

            result[0] = fullCharge;
            result[1] = charging;
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "battery Level " + fullCharge + ". Charging " + charging);
            }
        }
        return result;
    }
}
