/*
 * Implements PushMessageDao over a RoomDatabase. The constructor prepares one adapter per kind of
 * write, each pairing its SQL with a bind routine, and every write then runs in a transaction of
 * its own that commits only when setTransactionSuccessful is reached before endTransaction. Reads
 * use a statement from RowBuffer.obtain and map the cursor by column name. All methods block and
 * refuse to run inside a suspending transaction.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welviro.slnkwebapi.room.modal.PushMessageEntity;

import java.util.ArrayList;
import java.util.List;

import app.pool.CachedHolder;
import app.pool.RowBuffer;

public final class PushMessageDao_Impl implements PushMessageDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<PushMessageEntity> __insertionAdapterOfPushMessageEntity;

    private final EntityDeletionOrUpdateAdapter<PushMessageEntity> __deletionAdapterOfPushMessageEntity;

    private final CachedHolder __preparedStmtOfDeleteAll;

    public PushMessageDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPushMessageEntity = new EntityInsertionAdapter<PushMessageEntity>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes placeholder positions 1 to 8, which bind must
                // follow; OR REPLACE removes a row with the same timeStamp before inserting.
                return "INSERT OR REPLACE INTO `push_message` (`timeStamp`,`message`,`messageType`,`priority`,`volumeTag`,`vibrate`,`ringtone`,`duration`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PushMessageEntity value) {
                stmt.bindLong(1, value.timestamp);
                // A null string is bound as SQL NULL explicitly, since bindString does not accept
                // null.
                if (value.message == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.message);
                }
                // int fields are widened to long for binding.
                stmt.bindLong(3, value.type);
                stmt.bindLong(4, value.priority);
                stmt.bindLong(5, value.volumeTag);
                final int _tmp;
                // SQLite has no boolean type: true is stored as 1 and false as 0.
                _tmp = value.vibrate ? 1 : 0;
                stmt.bindLong(6, _tmp);
                if (value.ringtone == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.ringtone);
                }
                stmt.bindLong(8, value.duration);
            }
        };
        this.__deletionAdapterOfPushMessageEntity = new EntityDeletionOrUpdateAdapter<PushMessageEntity>(__db) {
            @Override
            public String createQuery() {
                // Only the key is matched, so deleting an entity removes whichever row has its
                // time stamp, whatever the other fields hold.
                return "DELETE FROM `push_message` WHERE `timeStamp` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PushMessageEntity value) {
                // The key is the only placeholder.
                stmt.bindLong(1, value.timestamp);
            }
        };
        // Holds the fixed DELETE statement that deleteAll obtains with get and hands back with
        // release.
        this.__preparedStmtOfDeleteAll = new CachedHolder(__db) {
            @Override
            protected String createQuery() {
                final String _query = "DELETE FROM push_message";
                return _query;
            }
        };
    }

    @Override
    public void insert(final PushMessageEntity pushMessage) {
        // Room's guard against running these blocking calls inside a suspending transaction on
        // this thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPushMessageEntity.insert(pushMessage);
            // Without this mark endTransaction rolls back, which is what happens when the insert
            // throws.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final PushMessageEntity pushMessage) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A time stamp with no row deletes nothing and raises no error; the returned count is
            // unused.
            __deletionAdapterOfPushMessageEntity.handle(pushMessage);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final List<PushMessageEntity> pushMessages) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All deletions share one transaction, so if one throws, none of the listed rows is
            // removed.
            __deletionAdapterOfPushMessageEntity.handleMultiple(pushMessages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Obtained before the transaction and released in finally after endTransaction, so the
        // statement goes back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.get();
        __db.beginTransaction();
        try {
            // The number of rows deleted is returned but discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<PushMessageEntity> getAll() {
        final String _sql = "SELECT * FROM push_message";
        // 0 arguments, since the query has no placeholders.
        final RowBuffer _statement = RowBuffer.obtain(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Indexes are looked up by name once, so the mapping does not depend on column order;
            // a missing column throws IllegalArgumentException.
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfVolumeTag = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeTag");
            final int _cursorIndexOfVibrate = CursorUtil.getColumnIndexOrThrow(_cursor, "vibrate");
            final int _cursorIndexOfRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtone");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            // Sized from the row count so the list need not grow during the loop.
            final List<PushMessageEntity> _result = new ArrayList<PushMessageEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PushMessageEntity _item;
                _item = new PushMessageEntity();
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                // getString yields null for SQL NULL, restoring a null message.
                _item.message = _cursor.getString(_cursorIndexOfMessage);
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.priority = _cursor.getInt(_cursorIndexOfPriority);
                _item.volumeTag = _cursor.getInt(_cursorIndexOfVolumeTag);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfVibrate);
                // Any non-zero stored value reads as true, not only 1.
                _item.vibrate = _tmp != 0;
                _item.ringtone = _cursor.getString(_cursorIndexOfRingtone);
                _item.duration = _cursor.getInt(_cursorIndexOfDuration);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Both are released even when mapping a row throws, the cursor first, then the
            // statement.
            _cursor.close();
            _statement.release();
        }
    }
}
