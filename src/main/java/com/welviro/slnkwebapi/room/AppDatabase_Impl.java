package com.welviro.slnkwebapi.room;

import java.util.HashMap;
import java.util.HashSet;

import dao.PushMessageDao;
import dao.PushMessageDao_Impl;
import app.pool.f_2;
import app.pool.h_2;

public final class AppDatabase_Impl extends AppDatabase {
    private volatile PushMessageDao pushMessageDao;
    @Override
    protected o0.c_2 e(k0.a_2 configuration) {
        final h_2 _openCallback = new h_2(configuration, new h_2.a_2(3) {
            public void a(o0.b_2 db) {
                // timeStamp is the primary key, so two messages with the same timestamp cannot
                // both be stored.
                db.o("CREATE TABLE IF NOT EXISTS `push_message` (`timeStamp` INTEGER NOT NULL, `message` TEXT, `messageType` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `volumeTag` INTEGER NOT NULL, `vibrate` INTEGER NOT NULL, `ringtone` TEXT, `duration` INTEGER NOT NULL, PRIMARY KEY(`timeStamp`))");
                db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must match the one passed below; if the schema changes, both must be
                // updated together.
                db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9d5f5d9ee67d9c85de1277e04dddc641\")");
            }

            @Override
            protected void c(o0.b_2 db)
            {
                // Runs each registered callback in list order; nothing runs when the list is null.
                if (AppDatabase_Impl.this.g != null) {
                    int j = AppDatabase_Impl.this.g.size();
                    for (int i = 0; i < j; i++) {
                        ((f_2.b_2)AppDatabase_Impl.this.g.get(i)).a(db);
                    }
                }
            }

            public void d(o0.b_2 db) {
                // The handle is stored before the callbacks run, so they see this database.
                AppDatabase_Impl.this.a = db;
                AppDatabase_Impl.this.l(db);
                if (AppDatabase_Impl.this.g != null) {
                    int _size = AppDatabase_Impl.this.g.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f_2.b_2)AppDatabase_Impl.this.g.get(_i)).b(db);
                    }
                }
            }

            protected void e(o0.b_2 db) {
                // This map must match the CREATE TABLE statement: name, type, NOT NULL flag and
                // key position. For example, timeStamp is 1 as the first key column and the others
                // are 0.
                final HashMap<String, m0.a_2.a_3> _columnsPushMessage = new HashMap<String, m0.a_2.a_3>(8);
                _columnsPushMessage.put("timeStamp", new m0.a_2.a_3("timeStamp", "INTEGER", true, 1));
                _columnsPushMessage.put("message", new m0.a_2.a_3("message", "TEXT", false, 0));
                _columnsPushMessage.put("messageType", new m0.a_2.a_3("messageType", "INTEGER", true, 0));
                _columnsPushMessage.put("priority", new m0.a_2.a_3("priority", "INTEGER", true, 0));
                _columnsPushMessage.put("volumeTag", new m0.a_2.a_3("volumeTag", "INTEGER", true, 0));
                _columnsPushMessage.put("vibrate", new m0.a_2.a_3("vibrate", "INTEGER", true, 0));
                _columnsPushMessage.put("ringtone", new m0.a_2.a_3("ringtone", "TEXT", false, 0));
                _columnsPushMessage.put("duration", new m0.a_2.a_3("duration", "INTEGER", true, 0));
                final HashSet<m0.a_2.b_2> _foreignKeysPushMessage = new HashSet<m0.a_2.b_2>(0);
                final HashSet<m0.a_2.d_2> _indicesPushMessage = new HashSet<m0.a_2.d_2>(0);
                final m0.a_2 _infoPushMessage = new m0.a_2("push_message", _columnsPushMessage, _foreignKeysPushMessage, _indicesPushMessage);
                final m0.a_2 _existingPushMessage = m0.a_2.a(db, "push_message");
                // Any difference from the table found on disk throws, and the message shows both
                // schemas.
                if (! _infoPushMessage.equals(_existingPushMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle push_message(com.welviro.slnkwebapi.room.modal.PushMessageEntity).\n"
                            + " Expected:\n" + _infoPushMessage + "\n"
                            + " Found:\n" + _existingPushMessage);
                }
            }

            public void b(o0.b_2 db) {
                // Drops only push_message; the master table and its hash stay.
                db.o("DROP TABLE IF EXISTS `push_message`");
            }

        }, "9d5f5d9ee67d9c85de1277e04dddc641", "fffd011e36f1dc4e0a781ff374c551c4");
        final o0.c_2.b_2 _sqliteConfig = o0.c_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(_openCallback)
                .a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected k0.d_2 d() {
        return new k0.d_2(this, "push_message");
    }

    @Override
    public PushMessageDao pushMessageDao() {
        // Double-checked lazy creation. The volatile field makes sure only one DAO is built and
        // that every thread sees it.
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
