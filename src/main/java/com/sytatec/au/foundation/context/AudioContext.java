package com.sytatec.au.foundation.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * This class contains utility functions that relate to audio, which is played
 * by the device or external devices connected to the device.
 */
public class AudioContext {
	/**
	 * One shared instance; only the Context passed on the first getInstance call is used.
	 */
	private static AudioContext instance;
	private TelephonyManager telephonyManager;
	private AudioManager audioManager;
	private ServiceBroker serviceBroker;

	public static AudioContext getInstance(Context context) {
		if (instance == null)
			instance = new AudioContext(context);

		return instance;
	}

	private AudioContext(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The call state is sampled only when the screen turns on, not on every phone state
		// change; a ringing call at that moment records its time.
		context.registerReceiver(callReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		serviceBroker = ServiceBroker.getInstance();
	}

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads through the static instance that owns this receiver.
			if (instance.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				LogIncoming.logDebug(AudioContext.class.getName(),
						"IncomingCall!");
				// The preference write runs on its own thread, not on the thread that delivers
				// onReceive.
				new Thread() {
					@Override
					public void run() {
						PushVideoPreferences
								preferences = serviceBroker.getService(PushVideoPreferences.class);
						// The time is taken before the preferences are opened, so it records when
						// the ringing was seen.
						long currentTime = System.currentTimeMillis();
						preferences.openPreferences("PREFS_INCOMING");
						LogIncoming.logDebug(
								PushVideoPreferences.TAG,
								"setLastIncomingCall");
						preferences.editor.putLong(
								"LAST_INCOMING_CALL_TIME",
								currentTime);
						preferences.editor.apply();
					};
				}.start();
			}
		}
	};

	/*
	 * Locates output device used for audio playback
	 * 
	 * @param context static Context of the application
	 * 
	 * @return the only output device, or the first sink that is not a built-in
	 * speaker; null if none was found or on Android versions below 6.0
	 */
	static AudioDeviceInfo findOutputDevice(Context context) {
		AudioDeviceInfo ret = null;
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AudioDeviceInfo[] deviceInfo = audioManager
						.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				// A lone output is returned even if it is built in. With several, the first sink
				// whose type is not classed as builtInSpeaker wins; earpiece counts as
				// builtInSpeaker. If none qualifies, the result is null.
				if (deviceInfo.length == 1)
					ret = deviceInfo[0];
				else if (deviceInfo.length > 1)
					for (AudioDeviceInfo i : deviceInfo)
						if (i.isSink()
								&& !"builtInSpeaker".equals(getDeviceTypeName(i
										.getType()))) {
							ret = i;
							break;
						}
			}
		}
		return ret;
	}

	/*
	 * Determines audio playback device type
	 * 
	 * @param devInfo - audio device info obtained from AudioManager via
	 * findOutputDevice method
	 * 
	 * @return device type name or "unknown" if type is not known or devInfo is
	 * null, the method always returns "unknown" on Android versions below 6.0
	 */
	static String getDeviceType(AudioDeviceInfo devInfo) {
		// AudioDeviceInfo exists only from API 23, hence the version check.
		return (devInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? getDeviceTypeName(devInfo
				.getType()) : "unknown";
	}

	/*
	 * Determines audio playback device name
	 * 
	 * @param devInfo - audio device info obtained from AudioManager via
	 * findOutputDevice method
	 * 
	 * @return device name on Android 6.0+ or null in other cases
	 */
	static String getDeviceProductName(AudioDeviceInfo devInfo) {
		return (devInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? devInfo
				.getProductName().toString() : null;
	}

	/*
	 * Determines ratio between current volume of MUSIC stream and its' maximum
	 * volume
	 * 
	 * @param context static Context of the application
	 * 
	 * @return double value between 0.0 and 1.0 inclusive representing current
	 * volume ratio or -1.0 in case of error
	 */
	static double getMusicVolumeRatio(Context context) {
		double ret = -1.0;
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Volume 7 of a maximum 15 gives about 0.467.
		if (audioManager != null)
			ret = (double) audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return ret;
	}

	/*
	 * Determines whether any audio playback is currently active
	 * 
	 * @param context static Context of the application
	 * 
	 * @return true if audio is playing at the moment, false otherwise
	 */
	static boolean isMusicActive(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
			return audioManager.isMusicActive();
		else
			return false;
	}

	private static String getDeviceTypeName(int type) {
		String ret = null;
		// Several platform types collapse to one name; findOutputDevice depends on the exact
		// "builtInSpeaker" string.
		switch (type) {
		case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
		case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
			ret = "bluetooth";
			break;
		case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
		case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
			ret = "builtInSpeaker";
			break;
		case AudioDeviceInfo.TYPE_HDMI:
		case AudioDeviceInfo.TYPE_HDMI_ARC:
			ret = "HDMI";
			break;
		case AudioDeviceInfo.TYPE_USB_DEVICE:
		case AudioDeviceInfo.TYPE_USB_ACCESSORY:
			ret = "usb";
			break;
		case AudioDeviceInfo.TYPE_DOCK:
			ret = "dockConnector";
			break;
		case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
		case AudioDeviceInfo.TYPE_LINE_ANALOG:
		case AudioDeviceInfo.TYPE_AUX_LINE:
			ret = "analogJack";
			break;
		case AudioDeviceInfo.TYPE_WIRED_HEADSET:
			ret = "headset";
			break;
		case AudioDeviceInfo.TYPE_UNKNOWN:
		case AudioDeviceInfo.TYPE_LINE_DIGITAL:
		case AudioDeviceInfo.TYPE_FM:
		case AudioDeviceInfo.TYPE_BUILTIN_MIC:
		case AudioDeviceInfo.TYPE_FM_TUNER:
		case AudioDeviceInfo.TYPE_TV_TUNER:
		case AudioDeviceInfo.TYPE_TELEPHONY:
		case AudioDeviceInfo.TYPE_IP:
		case AudioDeviceInfo.TYPE_BUS:
			ret = "unknown";
			break;
		default:
			// An unlisted type is reported as its numeric code on API 24 and above, e.g. 99
			// becomes "99".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				ret = String.valueOf(type);
			else
				ret = "unknown";
			break;
		}
		return ret;
	}

	/**
	 * Uses the managers set in the constructor, so it requires the instance from getInstance.
	 */
	public final boolean isAvailableForCall() {
		int phoneCallState = telephonyManager.getCallState();
		int audioManagerMode = audioManager.getMode();

		boolean isPhoneCallIDLE = phoneCallState == TelephonyManager.CALL_STATE_IDLE;
		// Audio mode also reveals calls that telephony state does not show, such as VoIP sessions
		// in communication mode.
		boolean isSkypeIDLE = ((audioManagerMode & AudioManager.MODE_IN_CALL) == 0)
				&& ((audioManagerMode & AudioManager.MODE_RINGTONE) == 0)
				&& ((audioManagerMode & AudioManager.MODE_IN_COMMUNICATION) == 0);

		if (!isSkypeIDLE) {
			LogIncoming.logDebug(AudioContext.class.getName(),
					"audio busy with call");
		}

		if (!isPhoneCallIDLE) {
			LogIncoming.logDebug(AudioContext.class.getName(),
					"telephone busy with call");
		}

		// Available only when both telephony and audio mode show no call.
		return isPhoneCallIDLE && isSkypeIDLE;
	}

}
