package au.com.dallazo;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part: the device's download manager, which fetches each enqueued request's URL into
 * its destination file on a thread of its own, then marks it successful (or failed) and broadcasts
 * DOWNLOAD_COMPLETE with its id to the app, as Android's does. Robolectric's records the request
 * but never fetches it.
 */
@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        Application app = RuntimeEnvironment.getApplication();
        new Thread(() -> {
            int status = DownloadManager.STATUS_SUCCESSFUL;
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                File file = new File(download.getDestination().getPath());
                file.getParentFile().mkdirs();
                download.setTotalSize(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
            } catch (Exception e) {
                status = DownloadManager.STATUS_FAILED;
            }
            download.setStatus(status);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }).start();
        return id;
    }
}
