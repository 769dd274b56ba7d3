/*
 * Builds the HTTP client for the media service and holds static helpers that shape request
 * payloads and decode simple responses. mediaInterface asks getRestAdapter for a Retrofit
 * instance, which is built once on first use from a Gson configured with the model type adapters,
 * an OkHttp client with 30-second timeouts, and the endpoint given to the constructor. One logging
 * interceptor is shared by the client and setIsDebug, so a later change of the debug flag also
 * affects requests on the client already built.
 */
package au.com.dallazo.net.media;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MediaApiClient {

    /**
     * Appended to the plain password by makeMediaApiUserPassword before hashing, so changing it
     * changes every derived password.
     */
    @Deprecated
    private static final String AUTH_PW_SALT = "AUTH_PW_SALT_PLACEHOLDER";

    /**
     * Each timeout is in seconds, as applied in okHttpClient.
     */
    private static final int CONNECT_TIMEOUT = 30;
    private static final int WRITE_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 30;

    /**
     * One interceptor instance is created per client and added to the OkHttp client, so setting
     * its level later takes effect on the existing client without a rebuild.
     */
    private HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
    private Retrofit retrofit;
    private boolean isDebug;
    /**
     * Base URL handed to Retrofit; Retrofit's builder rejects a null or malformed value when
     * getRestAdapter first runs.
     */
    private final String mMediaApiEndpoint;

    public MediaApiClient(final String mediaApiEndpoint) {
        mMediaApiEndpoint = mediaApiEndpoint;
    }

    /**
     * Before the adapter exists only the flag is stored, and getRestAdapter applies it when it
     * builds; afterwards the interceptor level is switched at once to BODY for true or NONE for
     * false.
     */
    public MediaApiClient setIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
        if (this.retrofit != null) {
            this.httpLoggingInterceptor.setLevel(
                    isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        }
        return this;
    }

    private OkHttpClient okHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    /**
     * Builds Retrofit only on the first call; on later calls retrofitBuilder stays null, so the
     * blocks below are skipped and the cached instance is returned unchanged.
     */
    private Retrofit getRestAdapter() {
        Retrofit.Builder retrofitBuilder = null;

        // The Gson adapter factories registered here decide how category, list, channel, video and
        // asset-detail JSON is parsed by every service call.
        if (retrofit == null) {
            retrofitBuilder = new Retrofit.Builder();
            final GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapterFactory(new CategoriesWrapper.CategoriesWrapperTypeAdapterFactory())
                    .registerTypeAdapterFactory(new ListTypeAdapterFactory())
                    .registerTypeAdapterFactory(new Channel.ChannelTypeAdapterFactory())
                    .registerTypeAdapterFactory(new VideoResponse.VideoResponseAdapterTypeFactory())
                    .registerTypeAdapterFactory(new VideoAssetDetailResponse.VideoDetailAssetTypeConverter());
            final Gson gson = gsonBuilder.create();

            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(mMediaApiEndpoint)
                    .client(okHttpClient());
        }

        // The log level is set from isDebug at build time so a flag set before the first call is
        // honoured.
        if (retrofitBuilder != null) {
            this.retrofit = retrofitBuilder.build();
            this.httpLoggingInterceptor.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        }

        if (isDebug && retrofitBuilder != null) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return this.retrofit;
    }

    /**
     * Each call creates a new service proxy, but all of them share the one Retrofit instance and
     * HTTP client.
     */
    public MediaApi mediaInterface() {
        return getRestAdapter().create(MediaApi.class);
    }

    /**
     * Returns the negation of the "data" value, so a response of data=false gives true; a missing
     * or null "data" makes the unboxing throw NullPointerException.
     */
    public static boolean decodeCheckUserExistsResponse(final Map<String, Boolean> checkUserExistsResponse) {
        return !(boolean) checkUserExistsResponse.get("data");
    }

    /**
     * Builds a fresh mutable map with "username" and "password" keys; values are stored as given,
     * including null.
     */
    public static Map<String, String> buildLoginPayload(final String username,
                                                        final String password) {
        final Map<String, String> payload = new HashMap<>();
        payload.put("username", username);
        payload.put("password", password);
        return payload;
    }

    /**
     * The key differs by provider: "id_token" here and "accessToken" in the Facebook payload
     * below.
     */
    public static Map<String, Object> buildGoogleOAuthLoginPayload(final String idToken) {
        final Map<String, Object> payload = new HashMap<>();
        payload.put("id_token", idToken);
        return payload;
    }

    public static Map<String, Object> buildFacebookOAuthLoginPayload(final String accessToken) {
        final Map<String, Object> payload = new HashMap<>();
        payload.put("accessToken", accessToken);
        return payload;
    }

    /**
     * Both reset payloads carry type "reset-password"; this one identifies the account by "email",
     * the forced one by numeric "idUser".
     */
    public static Map<String, String> buildUserInitiatedPasswordResetPayload(final String email) {
        final Map<String, String> payload = new HashMap<>();
        payload.put("type", "reset-password");
        payload.put("email", email);
        return payload;
    }

    public static Map<String, Object> buildForcedPasswordResetPayload(final int userId) {
        final Map<String, Object> payload = new HashMap<>();
        payload.put("type", "reset-password");
        payload.put("idUser", userId);
        return payload;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes; if MD5 is unavailable
     * the exception is swallowed and hashword keeps its initial value.
     */
    private static String md5(String s) {
        String hashword = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0F gives 31 hex
            // digits and the loop below pads it back to 32.
            hashword = new BigInteger(1, digest.digest()).toString(16);
            //pad with 0's
            while (hashword.length() < 32) {
                hashword = "0" + hashword;
            }
        } catch (NoSuchAlgorithmException nsae) {
            // ignore
        }
        return hashword;
    }

    /**
     * Salt is appended after the password, then hashed, so the same password always yields the
     * same 32-character hex string.
     */
    public static String makeMediaApiUserPassword(final String password) {
        return md5(password + AUTH_PW_SALT);
    }

    /**
     * Builds a path with the size segment before the image path; for example width 320, height 180
     * and "a.jpg" end in "/320x180/a.jpg".
     */
    public static String getImageUrl(final int width, final int height, final String imageUrl) {
        return "https://play-images.example/" + width + "x" + height + "/" + imageUrl;
    }
}
