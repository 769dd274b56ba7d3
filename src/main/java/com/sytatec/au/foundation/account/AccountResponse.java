/*
 * Holds an account response: account id, email, access token and a map of Project settings keyed
 * by project key. loadFrom reads the nested 'account', 'session' and 'projects' maps of a decoded
 * payload. toEncodedMap writes the same three top-level keys back, with projects left as Project
 * objects rather than maps. equals and hashCode cover all four fields.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccountResponse extends ApiResponse {

    private long accountId;
    private String email;
    private String accessToken;

    // projects as returned by the server
    Map<String, Project> projects;

    @Override
    public final EncodedMap<String, Object> toEncodedMap() {

        EncodedMap<String, Object> payload = new EncodedMap<String, Object>();

        EncodedMap<String, Object> accountMap = new EncodedMap<String, Object>();
        // account_id goes in as a long, and loadFrom casts it back with (Long), so a decoded
        // payload must give this key as a Long, not an Integer.
        accountMap.put("account_id", this.accountId);
        accountMap.put("email", this.email);
        payload.put("account", accountMap);

        EncodedMap<String, Object> sessionMap = new EncodedMap<String, Object>();
        sessionMap.put("access_token", this.accessToken);
        payload.put("session", sessionMap);

        payload.put("projects", projects);

        return payload;
    }

    @Override
    public final void loadFrom(Map<String, Object> payload) {

        @SuppressWarnings("unchecked")
        Map<String, Object> accountMap = (Map<String, Object>) payload.get("account");
        // Account and session are optional: a missing map leaves those fields at their current
        // values.
        if (accountMap != null) {
            if (accountMap.containsKey("account_id")) {
                this.accountId = (Long) accountMap.get("account_id");
            }
            if (accountMap.containsKey("email")) {
                this.email = (String) accountMap.get("email");
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sessionMap = (Map<String, Object>) payload.get("session");
        if (sessionMap != null) {
            // A session without access_token sets the token to null.
            this.accessToken = (String) sessionMap.get("access_token");
        }

        // projects is replaced on each load, not merged. The 'projects' map is required, since
        // keySet is called on it directly.
        this.projects = new HashMap<String, Project>();
        @SuppressWarnings("unchecked")
        Map<String, Object> projectsMap = (Map<String, Object>) payload.get("projects");
        Set<String> projectKeys = projectsMap.keySet();
        for (String projectKey : projectKeys) {
            Project settings = new Project();
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) projectsMap.get(projectKey);
            // Each entry's value must itself be a map, from which Project reads its own fields.
            settings.loadFrom(map);
            System.out.println(settings);
            projects.put(projectKey, settings);
        }

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
        // Folds the 64-bit id into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (accountId ^ (accountId >>> 32));
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((projects == null) ? 0 : projects.hashCode());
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
        AccountResponse other = (AccountResponse) obj;
        if (accessToken == null) {
            if (other.accessToken != null) {
                return false;
            }
        } else if (!accessToken.equals(other.accessToken)) {
            return false;
        }

        if (accountId != other.accountId) {
            return false;
        }
        if (email == null) {
            if (other.email != null) {
                return false;
            }
        } else if (!email.equals(other.email)) {
            return false;
        }
        if (projects == null) {
            if (other.projects != null) {
                return false;
            }
        } else if (!projects.equals(other.projects)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AccountResponse [mAccountId=" + accountId + ", mEmail=" + email + ", mAccessToken="
                + accessToken + ", mProjects=" + projects + "]";
    }

}
