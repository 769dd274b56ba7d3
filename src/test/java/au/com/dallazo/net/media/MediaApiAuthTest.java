package au.com.dallazo.net.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import au.com.dallazo.net.media.model.CreateUserRequest;
import au.com.dallazo.net.media.model.CreateUserResponse;
import au.com.dallazo.net.media.model.GlueUserLoginResponse;
import au.com.dallazo.stub.mediaapi.MediaApiServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.HttpException;

/**
 * Sign-up, sign-in and password reset through the app's MediaApi, built as ServiceLocator builds
 * it, against the media API stand-in.
 */
public class MediaApiAuthTest {

    private MediaApi api;

    @Before
    public void startServer() throws Exception {
        api = new MediaApiClient(MediaApiServer.start()).setIsDebug(false).mediaInterface();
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
                api.userLogin(MediaApiClient.buildLoginPayload(email, "Secret12")).blockingFirst());
        assertFalse(login.passwordResetRequired());
        assertEquals(created.getMediaUserId(), login.getUser().getIdUser());
        assertNotNull(login.getUser().getToken());

        try {
            api.userLogin(MediaApiClient.buildLoginPayload(email, "Secret13")).blockingFirst();
            fail("a wrong password signed in");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }

        api.requestPasswordReset(MediaApiClient.buildUserInitiatedPasswordResetPayload(email)).blockingFirst();
        List<MediaApiServer.ResetRequest> resets = MediaApiServer.resetRequests();
        assertEquals(1, resets.size());
        assertEquals(email, resets.get(0).email);
        assertEquals(created.getMediaUserId(), resets.get(0).idUser);
    }
}
