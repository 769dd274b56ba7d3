package au.com.dallazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {

    private static HttpException httpError(int code, String body) {
        return new HttpException(Response.error(code,
                ResponseBody.create(MediaType.get("application/json"), body)));
    }

    @Test
    public void httpErrorKeepsStatusAndServerText() {
        ErrorHelper error = AppUtils.toErrorHelper(httpError(400, "{\"message\":\"Email already registered\"}"));
        assertEquals(400, error.errorCode);
        assertEquals("Email already registered", error.errorMessage);

        ErrorHelper bare = AppUtils.toErrorHelper(httpError(401, "not json"));
        assertEquals(401, bare.errorCode);
        assertNull(bare.errorMessage);
    }

    @Test
    public void networkFailureIsCodeOne() {
        assertEquals(1, AppUtils.toErrorHelper(new IOException("unreachable")).errorCode);
        assertEquals(0, AppUtils.toErrorHelper(new IllegalStateException()).errorCode);
    }

    @Test
    public void emailValidation() {
        assertTrue(AppUtils.isValidEmail("sam@example.com"));
        assertFalse(AppUtils.isValidEmail(""));
        assertFalse(AppUtils.isValidEmail(null));
        assertFalse(AppUtils.isValidEmail("sam@"));
    }
}
