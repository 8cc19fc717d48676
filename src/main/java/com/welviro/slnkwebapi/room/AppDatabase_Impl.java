/*
 * Builds the SQLite open helper for Room. Its delegate creates, validates and drops the single
 * push_message table at schema version 3. The class also tracks that table for invalidation and
 * hands out one shared push message DAO. The delegate's onOpen stores the opened connection in the
 * shared mDatabase field that later queries and clearAllTables rely on.
 */
package com.welviro.slnkwebapi.room;

import java.util.HashMap;
import java.util.HashSet;

import dao.PushMessageDao;
import dao.PushMessageDao_Impl;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the unlocked first read in pushMessageDao sees a fully built DAO published by
     * another thread.
     */
    private volatile PushMessageDao pushMessageDao;
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 3 is the schema version; Room compares the hash strings passed after the delegate
        // with the value stored in room_master_table to detect a changed schema.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            public void createAllTables(SupportSQLiteDatabase db) {
                // timeStamp is the primary key, so a second message with the same timestamp
                // conflicts with the existing row; message and ringtone are the only nullable
                // columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `push_message` (`timeStamp` INTEGER NOT NULL, `message` TEXT, `messageType` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `volumeTag` INTEGER NOT NULL, `vibrate` INTEGER NOT NULL, `ringtone` TEXT, `duration` INTEGER NOT NULL, PRIMARY KEY(`timeStamp`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity under the fixed row id 42; INSERT OR REPLACE keeps a
                // single row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9d5f5d9ee67d9c85de1277e04dddc641\")");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db)
            {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback)AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase db) {
                // The connection and invalidation tracker are set up before user callbacks run, so
                // a callback that queries this database finds it ready.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback)AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            protected void validateMigration(SupportSQLiteDatabase db) {
                // Builds the expected table shape, where the boolean is NOT NULL and the last
                // argument is the primary key position, 1 only for timeStamp. It then compares
                // this with the table read from disk, and any difference throws instead of running
                // on a mismatched schema.
                final HashMap<String, TableInfo.Column> _columnsPushMessage = new HashMap<String, TableInfo.Column>(8);
                _columnsPushMessage.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 1));
                _columnsPushMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0));
                _columnsPushMessage.put("messageType", new TableInfo.Column("messageType", "INTEGER", true, 0));
                _columnsPushMessage.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
                _columnsPushMessage.put("volumeTag", new TableInfo.Column("volumeTag", "INTEGER", true, 0));
                _columnsPushMessage.put("vibrate", new TableInfo.Column("vibrate", "INTEGER", true, 0));
                _columnsPushMessage.put("ringtone", new TableInfo.Column("ringtone", "TEXT", false, 0));
                _columnsPushMessage.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPushMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPushMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPushMessage = new TableInfo("push_message", _columnsPushMessage, _foreignKeysPushMessage, _indicesPushMessage);
                final TableInfo _existingPushMessage = TableInfo.read(db, "push_message");
                if (! _infoPushMessage.equals(_existingPushMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle push_message(com.welviro.slnkwebapi.room.modal.PushMessageEntity).\n"
                            + " Expected:\n" + _infoPushMessage + "\n"
                            + " Found:\n" + _existingPushMessage);
                }
            }

            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used on destructive migration: only push_message is dropped, and createAllTables
                // then recreates it.
                db.execSQL("DROP TABLE IF EXISTS `push_message`");
            }

        }, "9d5f5d9ee67d9c85de1277e04dddc641", "fffd011e36f1dc4e0a781ff374c551c4");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "push_message");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete and VACUUM block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `push_message`");
            super.setTransactionSuccessful();
        } finally {
            // In finally so the transaction always ends; the WAL checkpoint flushes the deletion,
            // and VACUUM is skipped while an outer transaction is open because SQLite refuses it
            // inside one.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PushMessageDao pushMessageDao() {
        // Double-checked locking: the fast path skips the lock, and the synchronized recheck
        // ensures only one DAO is built.
        if (pushMessageDao != null) {
            return pushMessageDao;
        } else {
            synchronized(this) {
                if(pushMessageDao == null) {
                    pushMessageDao = new PushMessageDao_Impl(this);
                }
                return pushMessageDao;
            }
        }
    }
}
