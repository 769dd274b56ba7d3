/*
 * Tracks wired headset plugging by listening for ACTION_HEADSET_PLUG broadcasts through one lazily
 * created instance that registers itself. getHeadsetState reports -1 until that instance exists
 * and has received a broadcast, and the last state after that, capped at 1.
 */
package com.sytatec.au.foundation.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.sytatec.au.foundation.tool.LogIncoming;

public class HeadSetContext extends BroadcastReceiver {

    private static final String TAG = HeadSetContext.class.getName();
    /**
     * Holds -1 until the first broadcast arrives.
     */
    private int headsetState = -1;
    private static HeadSetContext instance;

    /**
     * Creating the instance also subscribes it; register guards the constructor, so only one
     * receiver is ever registered.
     */
    private HeadSetContext(Context context) {
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public static int getHeadsetState(){
        if(instance != null){
            return instance.headsetState;
        }
        return -1;
    }

    public static void register(Context context){
        if(instance == null){
            instance = new HeadSetContext(context);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        headsetState = intent.getIntExtra("state", -1);

        // Any state above 1 is clamped to 1, and a missing extra yields -1, so callers see at most
        // 1.
        if(headsetState > 1 ) {
            headsetState = 1;
        }

        String name = intent.getStringExtra("name");
        LogIncoming.logDebug(TAG, headsetState + " headset name " + name);
    }
}
