/*
 * Holds the server's answer to an install: the install id, an access token and, when present, a
 * Policy. loadFrom reads the id and token from the nested 'install' map. It builds a Policy only
 * when the top level has a 'policy' key. toEncodedMap writes 'install' back and merges the
 * policy's own encoded entries into the top level.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.policy.Policy;

import java.util.Map;

public class InstallResponse extends ApiResponse {

	// ------------------------------------------------------------------------
	// 1 - Fields
	// ------------------------------------------------------------------------

	long installId;
	String accessToken;
	Policy policy;

	// ------------------------------------------------------------------------
	// 2 - Methods
	// ------------------------------------------------------------------------

	@Override
	public final EncodedMap<String, Object> toEncodedMap() {

		EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
		EncodedMap<String, Object> installMap = new EncodedMap<String, Object>();
		installMap.put("install_id", this.installId);
		installMap.put("access_token", this.accessToken);
		payload.put("install", installMap);
		if (policy != null) {
			payload.putAll(policy.toEncodedMap());
		}
		return payload;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void loadFrom(Map<String, Object> map) {
		// The 'install' map must be present, since access_token is read from it directly.
		Map<String, Object> installMap = (Map<String, Object>) map.get("install");
		installId = EncodingUtils.getLong(installMap, "install_id");
		accessToken = (String) installMap.get("access_token");
		// load the policy if it is specified
		if (map.containsKey("policy")) {
			policy = new Policy();
			// Policy is given the whole top-level map rather than the value stored under 'policy'.
			policy.loadFrom(map);
		}
	}

	@Override
	public String toString() {
		return "InstallResponse [mInstallId=" + installId + ", mAccessToken=" + accessToken + ", mPolicy=" + policy
				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
		// installId is added as a long and the sum is cast to int, which keeps only its low 32
		// bits; an id of 2^32 + 5 therefore contributes the same as 5.
		result = (int) (prime * result + installId);
		result = prime * result + ((policy == null) ? 0 : policy.hashCode());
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
		InstallResponse other = (InstallResponse) obj;
		if (accessToken == null) {
			if (other.accessToken != null) {
				return false;
			}
		} else if (!accessToken.equals(other.accessToken)) {
			return false;
		}
		if (installId != other.installId) {
			return false;
		}
		if (policy == null) {
			if (other.policy != null) {
				return false;
			}
		} else if (!policy.equals(other.policy)) {
			return false;

		}
		return true;
	}
}
