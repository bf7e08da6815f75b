/*
 * Runs the tracking path end to end under Robolectric: LocationService fixes go through the Room
 * queue and PositionUploadWorker to a HandyServerStub on a MockWebServer, and ReportWorker posts
 * reports there. setUp gives each test its own WorkManager, an empty queue and a TokenStore paired
 * with that server. Workers start through run, which replaces one unique work named "test" and
 * polls with until and ended until it has finished or is waiting for a retry, so each test can
 * assert the State a worker chose. Database calls go through the background executor, since Room
 * refuses the test's main thread.
 */
package org.lorrovio.resqforces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkInfo.State;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrovio.resqforces.data.AppDatabase;
import org.lorrovio.resqforces.data.Position;
import org.lorrovio.resqforces.location.LocationService;
import org.lorrovio.resqforces.network.PositionUploadWorker;
import org.lorrovio.resqforces.network.ReportWorker;
import org.lorrovio.resqforces.security.TokenStore;
import org.lorrovio.resqforces.stubs.AndroidKeyStoreStub;
import org.lorrovio.resqforces.stubs.HandyServerStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Room refuses the main thread, which runs the tests
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final MockWebServer server = new MockWebServer();
    /**
     * The stub accepts only unit-7 with secret-token, the pair saved in setUp, so any other unit
     * gets 404.
     */
    private final HandyServerStub handy = new HandyServerStub("unit-7", "secret-token");
    private TokenStore store;
    private String baseUrl;

    @Before public void setUp() throws Exception {
        // Registered before the TokenStore below is created, so that a provider named
        // AndroidKeyStore exists when the token is saved.
        AndroidKeyStoreStub.install();
        // What the merged manifest's initializer does on a phone, anew for each test's app
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        // setDelegate makes WorkManager.getInstance return this instance, and the single-thread
        // executor runs workers one at a time.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        // get() blocks until the tables are cleared, so each test starts with an empty queue in
        // the AppDatabase singleton.
        background.submit(() -> AppDatabase.get(app).clearAllTables()).get();
        server.setDispatcher(handy);
        // Asking for the host and port starts the MockWebServer, so the URL saved below points at
        // a listening server.
        baseUrl = "http://" + server.getHostName() + ":" + server.getPort();
        store = new TokenStore(app);
        // The profile gives the name "Anna Berg (OG Nord)" that the tests expect the server to
        // receive.
        store.saveProfile("Anna Berg", "OG Nord");
        store.save(baseUrl, "unit-7", "secret-token");
    }

    @After public void tearDown() throws Exception { server.shutdown(); }

    @Test public void tracksAndUploadsPositions() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        fix(52.52, 13.40, 1_000);
        // The first run must end before the second fix, so that a new run uploads it after T1
        // exists; the size of 1 below expects that no second tracker was opened.
        until(() -> ended("position-upload") != null);
        fix(52.53, 13.41, 11_000);
        // The stub also keeps the start body in positions, so a size of 2 means the second fix
        // arrived.
        until(() -> handy.trackers.get("T1").positions.size() == 2 && ended("position-upload") != null);
        System.out.println("The server received: " + handy.trackers);

        assertEquals(1, handy.trackers.size());
        assertEquals("Anna Berg (OG Nord)", handy.trackers.get("T1").name);
        JSONObject second = handy.trackers.get("T1").positions.get(1);
        assertEquals("T1", second.getString("tracker_id"));
        assertEquals(52.53, second.getDouble("latitude"), 0);
        assertTrue(queued().isEmpty());
        assertEquals("T1", store.trackerId());
        assertEquals(13.41, store.lastLongitude(), 0);
        assertTrue(broadcast("org.lorrovio.resqforces.TRACKING_STATUS", "status", "Ortung aktiv"));
    }

    @Test public void reportCarriesTrackerAndLastPosition() throws Exception {
        openTracker();
        // Set directly so the report carries 48.1 and 11.5, not a position from a fix.
        store.saveLastPosition(48.1, 11.5);
        assertEquals(State.SUCCEEDED, report("Lage ruhig"));
        JSONObject report = handy.trackers.get("T1").reports.get(0);
        assertEquals("T1", report.getString("tracker_id"));
        assertEquals("Lage ruhig", report.getString("text"));
        assertEquals(48.1, report.getDouble("latitude"), 0);
        assertEquals(11.5, report.getDouble("longitude"), 0);
    }

    @Test public void pairingKeepsTokenEncryptedAndClearingKeepsProfile() throws Exception {
        assertEquals("secret-token", store.token());
        // The raw preference differs from the token, so TokenStore does not keep it as plain text.
        assertNotEquals("secret-token", app.getSharedPreferences("device-registration", 0).getString("token", ""));
        store.clearPairing();
        assertFalse(store.isRegistered());
        assertEquals("Anna Berg (OG Nord)", store.trackerName());
    }

    @Test public void serverRejectingPairingEndsTracking() throws Exception {
        openTracker();
        // From now on the stub answers 409 for any position or report sent for T1.
        handy.end("T1");
        queue(new Position(52.5, 13.4, 2_000));
        assertEquals(State.FAILED, upload());
        assertFalse(store.isRegistered());
        // The flag is read once: the second call gives false.
        assertTrue(store.consumeEndedByServer());
        assertFalse(store.consumeEndedByServer());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcast("org.lorrovio.resqforces.TRACKING_ENDED", "end_reason", "server"));

        // ReportWorker ends tracking too, here for a unit that the server does not know
        store.save(baseUrl, "unit-9", "secret-token");
        store.saveTrackerId("T1");
        store.saveLastPosition(52.5, 13.4);
        assertEquals(State.FAILED, report("Lage ruhig"));
        assertFalse(store.isRegistered());
        assertTrue(store.consumeEndedByServer());
    }

    @Test public void uploadKeepsPositionsUntilTheServerAcceptsATracker() throws Exception {
        queue(new Position(52.5, 13.4, 2_000));
        // Queued out of time order, to check the order in which the queue is read back.
        queue(new Position(52.6, 13.5, 1_000));
        // A start reply without tracker_id
        server.setDispatcher(new Dispatcher() {
            // A reply of {} has no tracker_id, so the worker gets an answer but no tracker, and
            // both positions must stay queued.
            @Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse().setBody("{}"); }
        });
        assertEquals(State.ENQUEUED, upload());
        assertEquals(2, queued().size());
        assertEquals("", store.trackerId());

        // Requests now fail to connect, and the worker is expected to retry and send the German
        // status broadcast.
        server.shutdown();
        assertEquals(State.ENQUEUED, upload());
        assertTrue(broadcast("org.lorrovio.resqforces.TRACKING_STATUS", "status", "Server nicht erreichbar – Position wird nachgesendet"));
        // oldest sorts by recordedAt, so the fix queued second, at 1 000 ms, comes first.
        assertEquals(1_000, queued().get(0).recordedAt);
        assertEquals(2_000, queued().get(1).recordedAt);
    }

    @Test public void workersFailOrWaitWithoutWhatTheyNeed() throws Exception {
        // No tracker and no position yet: the report waits
        assertEquals(State.ENQUEUED, report("Lage ruhig"));
        // Blank text fails at once, while a real text without tracker and position stays enqueued.
        assertEquals(State.FAILED, report(" "));
        store.clearPairing();
        assertEquals(State.FAILED, report("Lage ruhig"));
        assertEquals(State.FAILED, upload());
    }

    private void fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // Elapsed time moves with the fix time, so the fixes at 1 000 and 11 000 ms lie 10 s
        // apart, the minimum interval that LocationService asks for.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void openTracker() throws Exception {
        // The test expects this single upload to send a start request that opens T1 in the stub.
        queue(new Position(52.5, 13.4, 1_000));
        upload();
    }

    private void queue(Position position) throws Exception {
        background.submit(() -> AppDatabase.get(app).positionDao().insert(position)).get();
    }

    private List<Position> queued() throws Exception {
        // 100 is more than any test queues, so this returns the whole queue.
        return background.submit(() -> AppDatabase.get(app).positionDao().oldest(100)).get();
    }

    private State upload() throws Exception { return run(PositionUploadWorker.class, Data.EMPTY); }

    private State report(String text) throws Exception {
        return run(ReportWorker.class, new Data.Builder().putString("text", text).build());
    }

    private State run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        // REPLACE drops the previous "test" work, so ended sees only this run, and
        // getResult().get() waits until the request is enqueued.
        WorkManager.getInstance(app).enqueueUniqueWork("test", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(worker).setInputData(input).build()).getResult().get();
        until(() -> ended("test") != null);
        // ENQUEUED here means that the worker asked for a retry, since ended filters out runs that
        // have not started.
        return ended("test").getState();
    }

    // The named work once it has ended or waits for a retry, else null
    private WorkInfo ended(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        WorkInfo info = infos.isEmpty() ? null : infos.get(0);
        // A run attempt count above 0 separates a worker waiting for a retry from one that has not
        // run yet.
        boolean retrying = info != null && info.getState() == State.ENQUEUED && info.getRunAttemptCount() > 0;
        return info != null && (info.getState().isFinished() || retrying) ? info : null;
    }

    // WorkManager runs some of its steps on the main looper, which the test thread idles here
    private void until(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms allow about ten seconds before the final check fails with "timed
        // out".
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private boolean broadcast(String action, String key, String value) {
        // Robolectric records every intent the app broadcast, and a match needs the action and one
        // string extra.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getAction().equals(action) && value.equals(intent.getStringExtra(key)));
    }
}
