/*
 * Carries custom attributes, a user interval pair, targets and the notification permission flag
 * for an install, together with the access token. toEncodedMap puts targets and custom only when
 * they are non-null and writes the interval through EncodedMap.putPair. It always includes
 * access_token, token_health and the permission flag. The URI uses the same install path and
 * method code as InstallRequest, but takes the token passed to the constructor instead of reading
 * preferences. The answer is read as JSONResponse, and decoding this request is not supported.
 */
package com.sytatec.au.foundation.account;

import android.util.Pair;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.util.Map;

public class InstallUpdateRequest extends ApiRequest {
	// ------------------------------------------------------------------------
	// 1 - Fields
	// ------------------------------------------------------------------------

	private String accessToken;

	private Map<String, String> customAttributes;

	private Pair<Integer, Integer> userInterval;

	private Map<String, ?> targets;

	private boolean tokenHealth;

	private boolean notificationPermissionsOk;

    // ------------------------------------------------------------------------
	// 2 - Constructors
	// ------------------------------------------------------------------------

	InstallUpdateRequest(String accessToken, Map<String, String> customAttributes, Pair<Integer, Integer> userInterval,
						 Map<String, ?> target, boolean notificationPermissionsOk) {
		// The constructor is package-private, so only classes in the account package can build
		// one. token_health always starts false, and no method of this class changes it.
		this.accessToken = accessToken;
		this.customAttributes = customAttributes;
		this.userInterval = userInterval;
		this.targets = target;
		tokenHealth = false;
		this.notificationPermissionsOk = notificationPermissionsOk;
	}

	// ------------------------------------------------------------------------
	// 3 - Methods
	// ------------------------------------------------------------------------

	@Override
	public final EncodedMap<String, Object> toEncodedMap() {

		EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
		if (targets != null) {
			payload.put("targets", targets);
		}

		// The interval is handed to EncodedMap.putPair under 'user_interval' even when it is null,
		// so any null handling happens inside putPair.
		EncodedMap.putPair(userInterval, payload, "user_interval");

		if (customAttributes != null) {
			payload.put("custom", customAttributes);
		}

		// The token is sent both in the body here and through the URI builder's constructor.
		payload.put("access_token", accessToken);
		payload.put("token_health", tokenHealth);

		payload.put("user_notification_permissions_ok", this.notificationPermissionsOk);

		return payload;
	}

	@Override
	public final void loadFrom(Map<String, Object> payload) {
		// decode not supported on the client for this message
		throw new RuntimeException("Decode not supported");
	}

	@Override
	public final IncomingURIBuilder createUriBuilder() {
		IncomingURIBuilder builder = new IncomingURIBuilder( IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken );
		builder.addInstall();
		return builder;
	}

	@Override
	public final Class<? extends ApiResponse> getResponseClass() {
		return JSONResponse.class;
	}

	@Override
	public final int getMethod() {
		return 1;
	}

	@Override
	public final int getFailureEventType() {
		return 3;
	}

	@Override
	public final int getSuccessEventType() {
		// Events 2 and 3 tell an update's answer from InstallRequest's, which uses 0 and 1.
		return 2;
	}

	@Override
	public String toString() {
		return "InstallUpdateRequest{" +
				"mAccessToken='" + accessToken + '\'' +
				", mCustomAttributes=" + customAttributes +
				", mUserInterval=" + userInterval +
				", mTarget=" + targets +
				", mHealthCheck=" + tokenHealth +
				", mNotificationPermissionActive=" + notificationPermissionsOk +
				'}';
	}
}
