package co.valnoren.pvnsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.Cursor;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import au.com.dallazo.Device;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start with the SDK server stand-in, for the tests that start the SDK. They are of this
 * category, which surefire runs in a JVM of their own each, as WorkManager starts once per JVM;
 * each such test class runs with LazyApplication ON and the Device's shadows.
 */
public final class SdkStart {

    private SdkStart() {
    }

    /** Starts the SDK server stand-in where the app's setting points; returns its base URL. */
    public static String startServer() throws Exception {
        return SdkServer.start(URI.create(System.getProperty("sdk.api.url")).getPort());
    }

    /** Starts the app on the Device and waits until the SDK's install is registered. */
    public static Application startApp() throws Exception {
        Application app = Device.startApp();
        await(() -> SdkServer.requests().contains("GET 2/campaign"));
        return app;
    }

    /** Fires the SDK's alarm for this action and waits until the PVNWorker it starts has run. */
    public static void fireAlarm(Application app, String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                Set<UUID> before = workIds(action);
                alarms.fireAlarm(alarm);
                awaitWork(action, before);
                return;
            }
        }
        fail("no alarm set for " + action);
    }

    /** Waits until a PVNWorker for this task type, not among those before, has run. */
    public static void awaitWork(String taskType, Set<UUID> before) throws Exception {
        await(() -> {
            for (WorkInfo work : workInfos(taskType)) {
                if (!before.contains(work.getId()) && work.getState().isFinished()) {
                    return true;
                }
            }
            return false;
        });
    }

    public static Set<UUID> workIds(String taskType) {
        Set<UUID> ids = new HashSet<>();
        for (WorkInfo work : workInfos(taskType)) {
            ids.add(work.getId());
        }
        return ids;
    }

    private static List<WorkInfo> workInfos(String taskType) {
        try {
            return WorkManager.getInstance().getWorkInfosForUniqueWork(taskType).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for a complete sensation stored by the SDK that matches, and returns its data. */
    public static JSONObject awaitSensation(Predicate<JSONObject> matches) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject sensation : readSensations()) {
                found[0] = matches.test(sensation) ? sensation : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The complete sensations stored by the SDK, as their data. */
    public static List<JSONObject> sensations() throws Exception {
        List<JSONObject> sensations = new ArrayList<>();
        await(() -> sensations.addAll(readSensations()) || true);
        return sensations;
    }

    private static List<JSONObject> readSensations() {
        List<JSONObject> sensations = new ArrayList<>();
        Cursor cursor = ServiceBroker.getInstance().getService(DataService.class).queryTable("newsensation", null, null);
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndex("end_data"));
                if (data != null) {
                    sensations.add(new JSONObject(data));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return sensations;
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's threads do their work. The
     * condition is asked on its own thread, so that a database read waiting for an SDK thread never
     * stops the main looper that SDK thread may be waiting on.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        ExecutorService asker = Executors.newSingleThreadExecutor();
        try {
            long deadline = System.currentTimeMillis() + 30000;
            Future<Boolean> answer = asker.submit(condition::getAsBoolean);
            while (!answer.isDone() || !answer.get()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out; the server received " + SdkServer.requests());
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                if (answer.isDone() && !answer.get()) {
                    answer = asker.submit(condition::getAsBoolean);
                }
            }
        } finally {
            asker.shutdownNow();
        }
    }
}
