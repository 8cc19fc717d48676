/*
 * Room access to push_message in which rows are addressed only by their time stamp: an entity
 * passed to delete needs only that field set, and deleteAll empties the table without reading it.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.welviro.slnkwebapi.room.modal.PushMessageEntity;

import java.util.List;

@Dao
public interface PushMessageDao {

    /**
     * No ORDER BY, so rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM push_message")
    List<PushMessageEntity> getAll();

    // The time stamp is the key: a second message with the same time stamp replaces the first
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PushMessageEntity pushMessage);

    @Delete
    void delete(PushMessageEntity pushMessage);

    @Delete
    void delete(List<PushMessageEntity> pushMessages);

    @Query("DELETE FROM push_message")
    void deleteAll();
}
