/*
 * Base type for decoded API replies, with a helper that copies install targets out of a raw
 * response into preferences.
 */
package com.sytatec.au.foundation.encodable;

import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.Map;

/**
 * Represents the data received from an api call.
 */
public abstract class ApiResponse implements Encodable {
	public String label;

	public ApiResponse() {
	}

	/**
	 * Reads responseObject.install.targets as a string map and saves it under
	 * PREF_INSTALL_SEGMENTATION_VALUES. Nothing is stored when there is no install entry or no
	 * ServiceBroker instance.
	 */
	public static void storeInstallTargets(Map<String, Object> responseObject) {
		Map<String, Object> installDict = (Map<String, Object>) responseObject.get("install");
		if (installDict != null) {
			Map<String, String> targetsDict = (Map<String, String>) installDict.get("targets");

			ServiceBroker serviceBroker = ServiceBroker.getInstance();
			if (serviceBroker == null) {
				return;
			}
			serviceBroker.getService(SessionService.class);

			PushVideoPreferences preferenceService = serviceBroker.getService(PushVideoPreferences.class);
			preferenceService.setMap("PREF_INSTALL_SEGMENTATION_VALUES", targetsDict);
		}
	}
}
