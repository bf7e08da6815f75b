/*
 * Sends one free-text report, given as the "text" input, to the server's "report" action together
 * with the last stored position. It needs a registered pairing, a tracker id created by
 * PositionUploadWorker and a last position saved in TokenStore. Missing text or pairing fails the
 * job outright. A missing tracker or position makes the job retry until they exist. A 404 or 409
 * reply clears the pairing and stops LocationService in the same way PositionUploadWorker does.
 */
package org.lorrovio.resqforces.network;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.lorrovio.resqforces.location.LocationService;
import org.lorrovio.resqforces.security.TokenStore;

public class ReportWorker extends Worker {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();

    public ReportWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        // Null when the enqueuer passed no "text" key, which the next check turns into a permanent
        // failure.
        String text = getInputData().getString("text");
        TokenStore store = new TokenStore(getApplicationContext());
        if (text == null || text.isBlank() || !store.isRegistered()) return Result.failure();
        // Wait until a tracker exists and a position is known
        if (store.trackerId().isBlank() || !store.hasLastPosition()) return Result.retry();
        try {
            JSONObject json = new JSONObject()
                    .put("tracker_id", store.trackerId()).put("text", text)
                    .put("latitude", store.lastLatitude()).put("longitude", store.lastLongitude());
            // Same URL shape as the position uploads, built from the decrypted token, so a
            // decryption error lands in the catch below.
            String url = store.baseUrl() + "/api/handy/" + store.unitId() + "/" + store.token() + "/report";
            Request request = new Request.Builder().url(url).post(RequestBody.create(json.toString(), JSON)).build();
            try (Response response = client.newCall(request).execute()) {
                // The server no longer knows this pairing; ended_by_server is set after the wipe
                // so the UI can later report why tracking stopped.
                if (response.code() == 404 || response.code() == 409) {
                    store.clearPairing();
                    store.markEndedByServer();
                    Context context = getApplicationContext();
                    context.stopService(new Intent(context, LocationService.class));
                    context.sendBroadcast(new Intent("org.lorrovio.resqforces.TRACKING_ENDED")
                            .setPackage(context.getPackageName())
                            .putExtra("end_reason", "server"));
                    return Result.failure();
                }
                // Any other non-2xx reply is treated as temporary and the report is kept for a
                // later attempt.
                return response.isSuccessful() ? Result.success() : Result.retry();
            }
        } catch (Exception error) {
            // Network, JSON and keystore errors all lead to a retry, since the input data is
            // unchanged and can be sent again.
            return Result.retry();
        }
    }
}
