/*
 * Carries the device and app details sent when an install is created, and turns them into a flat
 * key/value map for the request body. toEncodedMap writes each field under a snake_case key,
 * leaving out sdk_version when it is null. loadFrom reads the same keys back. The request URI uses
 * the access token held in PushVideoPreferences, fetched through ServiceBroker at the moment the
 * URI is built, and InstallResponse is named as the answer type.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.Map;

/**
 * This entity consists of the device and app parameters sent to the service when an install is created.
 * 
 *  The access token is sent as part of the uri and is not a part of the class.
 */
public class InstallRequest extends ApiRequest {

	// ------------------------------------------------------------------------
	// 1 - Fields
	// ------------------------------------------------------------------------

	private String projectKey;

	// device and account attribute fields
	private String deviceModel;
	private String deviceBrand;
	private String deviceId;
	private String locale;
	private int resolutionHeight;
	private int resolutionWidth;
	private String email;
	private String appId;
	private String appVersion;
	private String osVersion;
	private String sdkVersion;

	/**
	 * Sent as user_notification_permissions_ok; loadFrom unboxes it, so that key must be present
	 * when decoding.
	 */
	private boolean notificationPermissionsOk;

	// ------------------------------------------------------------------------
	// 2 - Constructors
	// ------------------------------------------------------------------------

	public InstallRequest(String projectKey, String deviceModel, String deviceBrand, String locale, int resolutionHeight,
	                      int resolutionWidth, String email, String appId, String appVersion, String osVersion,
						  String sdkVersion,
	                      String deviceId, boolean notificationPermissionsOk) {
		super();
		this.projectKey = projectKey;
		this.deviceModel = deviceModel;
		this.deviceBrand = deviceBrand;
		this.deviceId = deviceId;
		this.locale = locale;
		this.resolutionHeight = resolutionHeight;
		this.resolutionWidth = resolutionWidth;
		// A null or empty email becomes the literal "unknown", so this constructor never stores an
		// empty email; loadFrom does not apply this rule.
		this.email = (email == null || email.isEmpty()) ? "unknown" : email;
		this.appId = appId;
		this.appVersion = appVersion;
		this.osVersion = osVersion;
		this.sdkVersion = sdkVersion;
		this.notificationPermissionsOk = notificationPermissionsOk;
	}

	/**
	 * Leaves every field null, zero or false until loadFrom sets them.
	 */
	public InstallRequest() {
	}

	// ------------------------------------------------------------------------
	// 3 - Methods
	// ------------------------------------------------------------------------
	@Override
	public final EncodedMap<String, Object> toEncodedMap() {

		EncodedMap<String, Object> payload = new EncodedMap<>();
		payload.put("project_key", projectKey);
		payload.put("device_model", deviceModel);
		payload.put("device_brand", deviceBrand);
		payload.put("device_id", deviceId);
		payload.put("device_locale", locale);
		// Height and width go in as boxed Integers, which loadFrom casts back with (Integer).
		payload.put("resolution_height", resolutionHeight);
		payload.put("resolution_width", resolutionWidth);
		payload.put("email", this.email);
		payload.put("app_id", this.appId);
		payload.put("app_version", this.appVersion);
		payload.put("os_version", this.osVersion);

        // sdk_version is left out entirely when no SDK version is set; every other key is put even
        // when its value is null.
        if (this.sdkVersion != null) {
            payload.put("sdk_version", this.sdkVersion );
        }

		payload.put("user_notification_permissions_ok", this.notificationPermissionsOk);
		return payload;
	}

	@Override
	public final void loadFrom(Map<String, Object> payload) {
		this.projectKey = (String) payload.get("project_key");
		this.deviceModel = (String) payload.get("device_model");
		this.deviceBrand = (String) payload.get("device_brand");
		this.deviceId = (String) payload.get("device_id");
		this.locale = (String) payload.get("device_locale");
		// The (Integer) and (Boolean) casts unbox, so a payload missing resolution_height,
		// resolution_width or user_notification_permissions_ok throws a NullPointerException;
		// missing String keys simply become null.
		this.resolutionHeight = (Integer) payload.get("resolution_height");
		this.resolutionWidth = (Integer) payload.get("resolution_width");
		this.email = (String) payload.get("email");
		this.appId = (String) payload.get("app_id");
		this.appVersion = (String) payload.get("app_version");
		this.osVersion = (String) payload.get("os_version");
		// A missing sdk_version reads back as null, matching the case that toEncodedMap omits.
		this.sdkVersion = (String) payload.get("sdk_version");
		this.notificationPermissionsOk = (Boolean) payload.get("user_notification_permissions_ok");
	}

	@Override
	public final Class<? extends ApiResponse> getResponseClass() {
		return InstallResponse.class;
	}

	@Override
	public final IncomingURIBuilder createUriBuilder() {

		// The token is read from preferences when the URI is built, not stored on the request, so
		// a token saved after this object was created is still used.
		PushVideoPreferences preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
		String accessToken = preferences.getAccessToken();

        IncomingURIBuilder builder = new IncomingURIBuilder( IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken );
        builder.addInstall();
        return builder;
	}

	@Override
	public final int getMethod() {
		// Same method and install path as InstallUpdateRequest, with its own event types.
		return 1;
	}

	@Override
	public final int getFailureEventType() {
		return 1;
	}

	/**
	 * Success and failure are reported as event types 0 and 1, the same pair CampaignRequest uses.
	 */
	@Override
	public final int getSuccessEventType() {
		return 0;
	}

	@Override
	public String toString() {
		return "InstallRequest{" +
				"mProjectKey='" + projectKey + '\'' +
				", mDeviceModel='" + deviceModel + '\'' +
				", mDeviceBrand='" + deviceBrand + '\'' +
				", mDeviceId='" + deviceId + '\'' +
				", mLocale='" + locale + '\'' +
				", mResolutionHeight=" + resolutionHeight +
				", mResolutionWidth=" + resolutionWidth +
				", mEmail='" + email + '\'' +
				", mAppId='" + appId + '\'' +
				", mAppVersion='" + appVersion + '\'' +
				", mOsVersion='" + osVersion + '\'' +
				", mSDKVersion='" + sdkVersion + '\'' +
				", mNotificationPermissionActive=" + notificationPermissionsOk +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InstallRequest that = (InstallRequest) o;

		// Primitive fields are compared first, then each String with a null-safe check; sdkVersion
		// comes last and its result is returned directly.
		if (resolutionHeight != that.resolutionHeight) return false;
		if (resolutionWidth != that.resolutionWidth) return false;
		if (notificationPermissionsOk != that.notificationPermissionsOk) return false;
		if (projectKey != null ? !projectKey.equals(that.projectKey) : that.projectKey != null)
			return false;
		if (deviceModel != null ? !deviceModel.equals(that.deviceModel) : that.deviceModel != null)
			return false;
		if (deviceBrand != null ? !deviceBrand.equals(that.deviceBrand) : that.deviceBrand != null)
			return false;
		if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
			return false;
		if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
		if (email != null ? !email.equals(that.email) : that.email != null) return false;
		if (appId != null ? !appId.equals(that.appId) : that.appId != null) return false;
		if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null)
			return false;
		if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null)
			return false;

        return sdkVersion != null ? sdkVersion.equals(that.sdkVersion) : that.sdkVersion == null;

    }

    @Override
    public int hashCode() {
        int result = projectKey != null ? projectKey.hashCode() : 0;
        // Each field is folded in with the usual 31 * result + h step. For example, a project key
        // hash of 5 and a device model hash of 7 give 31 * 5 + 7 = 162 before the brand is added.
        result = 31 * result + (deviceModel != null ? deviceModel.hashCode() : 0);
        result = 31 * result + (deviceBrand != null ? deviceBrand.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        result = 31 * result + resolutionHeight;
        result = 31 * result + resolutionWidth;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        // The boolean adds 1 for true and 0 for false.
        result = 31 * result + (notificationPermissionsOk ? 1 : 0);
        return result;
    }
}
