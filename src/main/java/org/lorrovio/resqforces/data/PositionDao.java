/*
 * Gives Room access to the upload queue: insert a fix, read the oldest by recordedAt then id,
 * delete.
 */
package org.lorrovio.resqforces.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PositionDao {
    @Insert void insert(Position position);
    @Query("SELECT * FROM Position ORDER BY recordedAt, id LIMIT :limit") List<Position> oldest(int limit);
    @Delete void delete(Position position);
}
