/*
 * Models a login reply that comes in two shapes. Gson can fill the user from a data object, while
 * the static method of builds the result from an already parsed map and tells the shapes apart by
 * whether data is a map or a list. A list means a password reset is required and carries only
 * idUser. passwordResetRequired is false for the object shape and for instances built by Gson.
 */
package au.com.dallazo.net.media.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Login with Glue ID response. <br>
 * In case of reset required: <br>
 * <code>
 * "data": [
 *      {
 *      "idUser": ...
 *      }
 * ]
 * </code>
 * usual response:
 * <code>
 *     "data": {
 *         "id": ...,
 *         "idUser": ...,
 *         "token": ...
 *     }
 * </code>
 */
public class GlueUserLoginResponse {

    @SerializedName(value = "data")
    private MediaUser user;
    private boolean passwordResetRequired;

    /**
     * Numbers are read through Number.intValue, so a value parsed as a Double, such as 42.0,
     * becomes 42. A missing id or idUser throws NullPointerException, and data that is not a map
     * is cast to a list, so null data fails at get(0).
     */
    public static GlueUserLoginResponse of(Map<String, Object> data) {
        GlueUserLoginResponse result = new GlueUserLoginResponse();
        Object mediaUserMap = data.get("data");
        MediaUser mediaUser = new MediaUser();
        if (mediaUserMap instanceof Map) { // {id, idUser, token...}
            Map<String, Object> userMap = (Map<String, Object>) mediaUserMap;
            mediaUser.id = ((Number) userMap.get("id")).intValue();
            mediaUser.idUser = ((Number) userMap.get("idUser")).intValue();
            mediaUser.token = (String) userMap.get("token");
        } else { // {"data": [mapWith("idUser")]}
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) mediaUserMap;
            // Only the first list entry is read, and an empty list throws
            // IndexOutOfBoundsException.
            Map<String, Object> dataMap = dataList.get(0);
            result.passwordResetRequired = true;
            mediaUser.idUser = ((Number) dataMap.get("idUser")).intValue();
        }
        result.user = mediaUser;
        return result;
    }

    public boolean passwordResetRequired() {
        return passwordResetRequired;
    }

    public MediaUser getUser() {
        return user;
    }

    public static class MediaUser {

        @SerializedName(value = "id")
        private int id;
        @SerializedName(value = "idUser")
        private int idUser;
        @SerializedName(value = "token")
        private String token;

        public int getIdUser() {
            return idUser;
        }

        public int getId() {
            return id;
        }

        public String getToken() {
            return token;
        }
    }
}
