package org.lorrovio.resqforces.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorrovio.resqforces.data.AppDatabase;
import org.lorrovio.resqforces.data.Position;
import org.lorrovio.resqforces.network.PositionUploadWorker;
import org.lorrovio.resqforces.security.TokenStore;

/**
 * Records GPS fixes while tracking runs: each fix becomes the last position and is queued for
 * PositionUploadWorker.
 */
public class LocationService extends Service implements LocationListener {
    // Room refuses the main thread, so the queue is written here, one fix after another
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000, 0, this);
        return START_STICKY;
    }

    @Override public void onLocationChanged(Location location) {
        Context context = getApplicationContext();
        new TokenStore(context).saveLastPosition(location.getLatitude(), location.getLongitude());
        Position position = new Position(location.getLatitude(), location.getLongitude(), location.getTime());
        queue.execute(() -> {
            AppDatabase.get(context).positionDao().insert(position);
            // A run that is still pending takes this position too, so that run is kept
            WorkManager.getInstance(context).enqueueUniqueWork("position-upload", ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.from(PositionUploadWorker.class));
        });
    }

    @Override public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
