package au.com.dallazo.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push service keeps the signed-in user's FCM token in Firestore. */
@RunWith(RobolectricTestRunner.class)
public class OvoFirebaseMessagingServiceTest {

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void newTokenIsStoredForTheSignedInUser() {
        Map<String, Object> params = new HashMap<>();
        params.put("boomUserId", 502);
        params.put("token", "session-of-502");
        FirebaseFunctions.getInstance().getHttpsCallable("getFirebaseCustomTokenWithBoomToken").call(params)
                .onSuccessTask(result -> FirebaseAuth.getInstance()
                        .signInWithCustomToken((String) ((Map<?, ?>) result.getData()).get("token")));
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildService(OvoFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");

        List<Object> tokens = new ArrayList<>();
        for (QueryDocumentSnapshot device : FirebaseFirestore.getInstance().collection("users").document("502")
                .collection("fcm").get().getResult()) {
            tokens.add(device.getData().get("token"));
        }
        assertEquals("[fcm-token-1]", tokens.toString());
    }
}
