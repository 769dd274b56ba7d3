package au.com.dallazo.net.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import au.com.dallazo.net.media.model.CreateUserRequest;
import au.com.dallazo.net.media.model.CreateUserResponse;
import au.com.dallazo.net.media.model.GlueUserLoginResponse;
import au.com.dallazo.stub.mediaapi.MediaApiServer;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sign-up, sign-in and password reset against the media API stand-in, with the app's models.
 */
public class MediaApiAuthTest {

    /**
     * MediaApi's auth calls as it declares them; MediaApi itself is not built yet (it needs the
     * missing ProductRule), and this test should use it once it is.
     */
    interface AuthApi {
        @POST("v1/user")
        Observable<CreateUserResponse> createUser(@Body CreateUserRequest request);

        @POST("v1/user-session")
        Observable<Map<String, Object>> userLogin(@Body Map<String, String> loginForm);

        @POST("v2/user/temporaryToken")
        Observable<String> requestPasswordReset(@Body Map<String, String> passwordForm);
    }

    private AuthApi api;

    @Before
    public void startServer() throws Exception {
        api = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(MediaApiServer.start())
                .build()
                .create(AuthApi.class);
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void signUpSignInAndResetPassword() {
        String email = "ann@example.com";
        CreateUserResponse created = api.createUser(
                new CreateUserRequest("Ann Lee", email, email, "Secret12")).blockingFirst();
        assertNotNull(created.getToken());

        GlueUserLoginResponse login = GlueUserLoginResponse.of(
                api.userLogin(form("username", email, "password", "Secret12")).blockingFirst());
        assertFalse(login.passwordResetRequired());
        assertEquals(created.getMediaUserId(), login.getUser().getIdUser());
        assertNotNull(login.getUser().getToken());

        try {
            api.userLogin(form("username", email, "password", "Secret13")).blockingFirst();
            fail("a wrong password signed in");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }

        api.requestPasswordReset(form("type", "reset-password", "email", email)).blockingFirst();
        List<MediaApiServer.ResetRequest> resets = MediaApiServer.resetRequests();
        assertEquals(1, resets.size());
        assertEquals(email, resets.get(0).email);
        assertEquals(created.getMediaUserId(), resets.get(0).idUser);
    }

    private static Map<String, String> form(String key1, String value1, String key2, String value2) {
        Map<String, String> form = new HashMap<>();
        form.put(key1, value1);
        form.put(key2, value2);
        return form;
    }
}
