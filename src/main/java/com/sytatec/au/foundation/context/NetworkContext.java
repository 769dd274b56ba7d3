package com.sytatec.au.foundation.context;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.tool.StringUtil;

/**
 * Utility class that collects data from the network contexts (wifi, cell and connectivity).
 */
public class NetworkContext {
	private static final String tag = NetworkContext.class.getName();

	/**
	 * Returns an empty string when there is no connection info, whereas getSsid returns null in
	 * that case.
	 */
	static String getBssid(Context context)  {

            WifiManager manager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info != null)
                return info.getBSSID();
		return "";
	}
	
	static String getSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info != null) {
            String ssid = info.getSSID();
            if (ssid != null) {
                // Callers compare and store this md5Hex form, never the raw name. Values from
                // getTopSsid must be in the same form to match.
                ssid = StringUtil.md5Hex(ssid);
                return ssid;
            }
        }
		return null;
	}

    /**
     * Unhashed SSID, exactly as WifiInfo reports it.
     */
    static String getRawSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info != null) {
            String ssid = info.getSSID();
            return ssid;
        }
        return null;
    }

	static String getCellId(Context context) {
        ContextCollectionService collectionService = ServiceBroker.getInstance().getService(ContextCollectionService.class);
        // Returns null when location access is disabled, before touching TelephonyManager.
        if (!collectionService.isLocationAccessEnabled())
            return null;

        // initialize to known invalid values
        String cellId = null;
        int mcc = -1;
        int mnc = -1;
		TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// get the MCC (mobile country code)
		String networkOperator = tel.getNetworkOperator();
		// GSM only, and the operator string must be longer than 3 characters. The first 3 digits
		// are the MCC and the rest is the MNC; for example "23415" gives 234 and 15.
		if (tel.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM && networkOperator != null && networkOperator.length() > 3) {
				mcc = Integer.parseInt(networkOperator.substring(0, 3));
				mnc = Integer.parseInt(networkOperator.substring(3));
                CellLocation cellLocation = tel.getCellLocation();
                if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation location = (GsmCellLocation) cellLocation;
                    int lac = location.getLac();
                    int cid = location.getCid();
                    // Format is "mcc:mnc:lac:cid", for example "234:15:1234:5678".
                    cellId = mcc + ":" + mnc + ":" + lac + ":" + cid;
                } else {
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(tag, "Couldn't get CellLocation");
                    }
                }
		}
		return cellId;
	}
	
	static String getOperatorName(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getNetworkOperatorName(); 
	}
	
	static String getSimOperatorName(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The name is read only when the SIM is ready, otherwise null.
		if (tel.getSimState() == TelephonyManager.SIM_STATE_READY)
			return tel.getSimOperatorName();
		return null;
	}
	
	static int getMobileNetworkStatus(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// -1 means no info for this network type, 3 means connected, and 1 means present but not
		// connected.
		if (info == null) return -1;
		else if (info.isConnected()) return 3;
		else return 1;
	}
	
	
	static int getWifiNetworkStatus(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info == null)
			return -1;
		else if (info.isConnected())
			return 3;
		else
			return 1;
	}

    
    /**
     * Network context, gets the type of network available.
     * @param context the application context of the client
     * @return an instance of the 2 numbers, type and generation, that rpresents the network context. NULL type and generation
     * are represented with -1.
     */
    public static TypeGen getTypeGen(Context context) {
    	// Type 0 is returned for GPRS, EDGE, UMTS, HSPA variants and LTE. Type 1 is returned for
    	// CDMA, 1xRTT, iDEN, EVDO and eHRPD. Generation runs from 20 to 40.
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	int networkType = tm.getNetworkType();
        switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return new TypeGen(0,20);
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return new TypeGen(0,25);
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return new TypeGen(0, 30);
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return new TypeGen(1, 25);
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return new TypeGen(1, 30);
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return new TypeGen(0, 35);
            case TelephonyManager.NETWORK_TYPE_LTE:
                return new TypeGen(0, 40);
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return new TypeGen(1, 35);
            default:
                // Any network type not listed, including unknown, gives (-1, -1).
                return new TypeGen(-1,-1);
        }
    }
    
    /**
     * Wrapper class for a network's Technology type and its Generation.
     */
    public static class TypeGen {
        final int type;
        final int generation;

        @Override
        public String toString() {
            return "TypeGen [mType=" + type + ", mGen=" + generation + "]";
        }

        public TypeGen(int type, int generation) {
            this.type = type;
            this.generation = generation;
        }

        @Override
        public int hashCode() {
            // hashCode and equals both use type and generation, so equal pairs match as map keys.
            final int prime = 31;
            int result = 1;
            result = prime * result + generation;
            result = prime * result + type;
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TypeGen other = (TypeGen) obj;
            if (generation != other.generation)
                return false;
            if (type != other.type)
                return false;
            return true;
        }
    }
}
