/*
 * Carries the four sign-up values (name, email, username and password), which Gson writes under
 * lowercase JSON keys; they are set only in the constructor and have no getters.
 */
package au.com.dallazo.net.media.model;

import com.google.gson.annotations.SerializedName;

public class CreateUserRequest {
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "email")
    private String mEmail;
    @SerializedName(value = "username")
    private String mUsername;
    @SerializedName(value = "password")
    private String mPassword;

    public CreateUserRequest(String name, String email, String username, String password) {
        mName = name;
        mEmail = email;
        mUsername = username;
        mPassword = password;
    }




}
