/*
 * Holds one user record as Gson parses it from JSON, mapping each key named in SerializedName onto
 * an m-prefixed field and exposing read-only getters. A key absent from the JSON leaves its field
 * at the Java default of false, 0 or null. The dates are kept as the raw strings the server sends,
 * with no parsing.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

public class MediaUser {
    @SerializedName("isAdmin")
    private boolean mIsAdmin;
    @SerializedName("id")
    private int mId;
    @SerializedName("uuid")
    private String mUuid;
    /**
     * Filled from the JSON key "idLocale", a numeric id rather than a locale string.
     */
    @SerializedName("idLocale")
    private int mLocale;
    @SerializedName("name")
    private String mName;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("username")
    private String mUsername;
    @SerializedName("displayName")
    private String mDisplayName;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("isEmailConfirmed")
    private boolean mIsEmailConfirmed;
    @SerializedName("mustChangePassword")
    private boolean mMustChangePassword;
    /**
     * The three date fields are plain strings, so any comparison or formatting is up to callers.
     */
    @SerializedName("dateCreated")
    private String mDateCreated;
    @SerializedName("dateModified")
    private String mDateModified;
    @SerializedName("dateActive")
    private String mDateActive;

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public int getId() {
        return mId;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getLocale() {
        return mLocale;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isEmailConfirmed() {
        return mIsEmailConfirmed;
    }

    public boolean isMustChangePassword() {
        return mMustChangePassword;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public String getDateModified() {
        return mDateModified;
    }

    public String getDateActive() {
        return mDateActive;
    }

    /**
     * Prints every field, including name, email and username.
     */
    @Override
    public String toString() {
        return "MediaUser{" +
                "mIsAdmin=" + mIsAdmin +
                ", mId=" + mId +
                ", mUuid='" + mUuid + '\'' +
                ", mLocale=" + mLocale +
                ", mName='" + mName + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mIsEmailConfirmed=" + mIsEmailConfirmed +
                ", mMustChangePassword=" + mMustChangePassword +
                ", mDateCreated='" + mDateCreated + '\'' +
                ", mDateModified='" + mDateModified + '\'' +
                ", mDateActive='" + mDateActive + '\'' +
                '}';
    }
}
