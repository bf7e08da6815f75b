package org.lorrovio.resqforces.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One GPS fix waiting in the queue until the server accepts it.
 */
@Entity
public class Position {
    @PrimaryKey(autoGenerate = true) public long id;
    public double latitude;
    public double longitude;
    // Epoch milliseconds
    public long recordedAt;

    public Position(double latitude, double longitude, long recordedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.recordedAt = recordedAt;
    }
}
