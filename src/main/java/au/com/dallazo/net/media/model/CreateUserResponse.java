/*
 * Exposes the token and id from the data object of a create-user reply. The id is returned as the
 * media user id, and both getters throw NullPointerException when the reply had no data object.
 */
package au.com.dallazo.net.media.model;

import com.google.gson.annotations.SerializedName;

public class CreateUserResponse {
    @SerializedName(value = "data")
    private Data mData;


    public String getToken() {
        return mData.getToken();
    }

    public int getMediaUserId() {
        return mData.getId();
    }

    static class Data {
        @SerializedName(value = "token")
        private String token;
        @SerializedName(value = "id")
        private int id;

        private Data() {}

        public int getId() {
            return id;
        }

        public String getToken() {
            return token;
        }
    }
}
