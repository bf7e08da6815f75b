/*
 * Uploads locally queued GPS positions to the pairing server and deletes each one only after the
 * server accepts it. It runs as a WorkManager job and reads pairing data, the tracker id and the
 * profile name from TokenStore, and it reads and deletes rows through the position DAO. When no
 * tracker id is stored, the first queued position goes to the "start" action, which returns the
 * id; later positions go to "position" with that id. A 404 or 409 reply ends tracking for good,
 * while other failures and exceptions ask WorkManager to retry with the queue intact.
 */
package org.lorrovio.resqforces.network;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.Instant;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.lorrovio.resqforces.data.AppDatabase;
import org.lorrovio.resqforces.data.Position;
import org.lorrovio.resqforces.location.LocationService;
import org.lorrovio.resqforces.security.TokenStore;

public class PositionUploadWorker extends Worker {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    public PositionUploadWorker(Context context, WorkerParameters params) { super(context, params); }
    @Override public Result doWork() {
        TokenStore store = new TokenStore(getApplicationContext());
        // Failure rather than retry, because nothing can be sent until a pairing exists.
        if (!store.isRegistered()) return Result.failure();
        try {
            // The DAO is asked for a batch with the argument 100, and the loop returns early on
            // the first error, so the rest stay queued for the next run.
            List<Position> positions = AppDatabase.get(getApplicationContext()).positionDao().oldest(100);
            for (Position position : positions) {
                JSONObject body = positionBody(position);
                // Read on every pass, so once the start branch saves an id, the next position in
                // the same batch goes the "position" route.
                String trackerId = store.trackerId();
                if (trackerId.isBlank()) {
                    // No tracker yet: the first position opens one on the server
                    body.put("name", store.trackerName());
                    try (Response response = client.newCall(request(store, "start", body)).execute()) {
                        if (!response.isSuccessful() || response.body() == null) {
                            // Both codes mean the server rejects this pairing, so retrying cannot
                            // help.
                            if (response.code() == 404 || response.code() == 409) {
                                endTracking(store);
                                return Result.failure();
                            }
                            return Result.retry();
                        }
                        // The response is parsed inside the try block because the body can only be
                        // read while the response is open.
                        trackerId = new JSONObject(response.body().string()).optString("tracker_id");
                    }
                    // A reply without an id keeps the position queued, so the next run sends it to
                    // "start" again.
                    if (trackerId.isBlank()) return Result.retry();
                    store.saveTrackerId(trackerId);
                    broadcastStatus("Ortung aktiv");
                    // The start request already carried this position, so it is removed here
                    // rather than sent a second time.
                    AppDatabase.get(getApplicationContext()).positionDao().delete(position);
                    continue;
                }
                body.put("tracker_id", trackerId);
                try (Response response = client.newCall(request(store, "position", body)).execute()) {
                    // Checked before isSuccessful, because both codes also count as unsuccessful
                    // and would otherwise only cause a retry.
                    if (response.code() == 404 || response.code() == 409) {
                        endTracking(store);
                        return Result.failure();
                    }
                    if (!response.isSuccessful()) {
                        return Result.retry();
                    }
                }
                // Deleted only after a successful reply, so a failure or crash before this point
                // leaves the position to be resent.
                AppDatabase.get(getApplicationContext()).positionDao().delete(position);
                broadcastStatus("Ortung aktiv");
            }
            return Result.success();
        } catch (Exception error) {
            broadcastStatus("Server nicht erreichbar – Position wird nachgesendet");
            return Result.retry();
        }
    }

    private JSONObject positionBody(Position position) throws Exception {
        // Timestamp is the epoch-millisecond value rendered by Instant.toString as an ISO-8601 UTC
        // string.
        return new JSONObject()
                .put("latitude", position.latitude)
                .put("longitude", position.longitude)
                .put("speed_kmh", 0)
                .put("heading", 0)
                .put("timestamp", Instant.ofEpochMilli(position.recordedAt).toString());
    }

    private Request request(TokenStore store, String action, JSONObject body) throws Exception {
        // Gives baseUrl + "/api/handy/<unitId>/<token>/<action>"; token() decrypts the token on
        // every call and may throw, which doWork catches.
        String url = store.baseUrl() + "/api/handy/" + store.unitId() + "/" + store.token() + "/" + action;
        return new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
    }

    // The server no longer accepts this pairing: drop it and stop tracking
    private void endTracking(TokenStore store) {
        Context context = getApplicationContext();
        // clearPairing leaves the ended_by_server flag untouched, so the mark set next survives
        // the wipe.
        store.clearPairing();
        store.markEndedByServer();
        context.stopService(new Intent(context, LocationService.class));
        // setPackage keeps this broadcast inside the app's own package.
        context.sendBroadcast(new Intent("org.lorrovio.resqforces.TRACKING_ENDED").setPackage(context.getPackageName()).putExtra("end_reason", "server"));
    }

    private void broadcastStatus(String status) {
        Context context = getApplicationContext();
        // Package-scoped like the end broadcast; the status text is carried as the "status" extra.
        context.sendBroadcast(new Intent("org.lorrovio.resqforces.TRACKING_STATUS").setPackage(context.getPackageName()).putExtra("status", status));
    }
}
