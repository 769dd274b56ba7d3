package au.com.dallazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.dallazo.stub.mediaapi.MediaApiServer;

import com.sytatec.stub.sdkserver.SdkServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app as its host here does (not a test; surefire's patterns leave it out):
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the media API and SDK server stand-ins where the app's settings point, creates the manifest's
 * Application on the Device (with its shadows in the Config), launches the manifest's launcher
 * activity, follows each screen to the one it opens and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class AppStart {

    private static final long WAIT_MS = 5000;

    @Test
    public void start() throws Exception {
        // the build names a free port of this machine in the app's setting
        String api = MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        System.out.println("media API stand-in at " + api);
        String sdk = SdkServer.start(URI.create(System.getProperty("sdk.api.url")).getPort());
        System.out.println("SDK server stand-in at " + sdk);
        try {
            Application app = Device.startApp();
            System.out.println("application: " + app.getClass().getName());
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (next == null) {
                System.out.println("the manifest names no launcher activity");
                return;
            }
            while (next != null) {
                String name = next.getComponent().getClassName();
                Class<?> screenClass;
                try {
                    screenClass = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    System.out.println("reached " + name + " (" + next + "), which is not in the build yet");
                    return;
                }
                Activity screen = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), next)
                        .setup().get();
                next = nextStarted(app);
                System.out.println("screen " + name + " shows " + visibleTexts(screen.getWindow().getDecorView()));
            }
        } finally {
            SdkServer.stop();
            MediaApiServer.stop();
        }
    }

    /** Runs the screen's work until it starts the next activity, which it returns, or null after WAIT_MS. */
    private static Intent nextStarted(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
