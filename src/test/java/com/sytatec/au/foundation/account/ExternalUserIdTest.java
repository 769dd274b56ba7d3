package com.sytatec.au.foundation.account;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.activity.SignInWithEmailActivity;
import au.com.dallazo.stub.mediaapi.MediaApiServer;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import java.net.URI;

import org.robolectric.Robolectric;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** A sign-in in the app sends the user's id to the SDK server stand-in as the external user id (PUT 2/install). */
@RunWith(RobolectricTestRunner.class)
@Category(SdkStart.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class ExternalUserIdTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
        MediaApiServer.stop();
    }

    @Test
    public void signInSendsTheExternalUserId() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        SdkStart.startServer();
        Application app = SdkStart.startApp();

        SignInWithEmailActivity signIn = Robolectric.buildActivity(SignInWithEmailActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.signup_email)).setText("sam@example.com");
        ((EditText) signIn.findViewById(R.id.et_password)).setText("Viewer123");
        signIn.findViewById(R.id.btn_login).performClick();

        SdkStart.await(() -> SdkServer.installs().get(0).custom.has("external_user_id"));
        assertEquals(String.valueOf(ServiceLocator.getInstance(app).prefManager.getUserId()),
                SdkServer.installs().get(0).custom.get("external_user_id").getAsString());
    }
}
