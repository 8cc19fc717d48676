/*
 * Holds one lazily built Room database file, WebAPI-DB, that exposes the push message DAO; callers
 * obtain it through getInstance and reuse that instance.
 */
package com.welviro.slnkwebapi.room;

import android.content.Context;

import dao.PushMessageDao;
import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract PushMessageDao pushMessageDao();

    public static AppDatabase getInstance(Context context) {
        if ( instance == null ) {
            // Destructive fallback drops and recreates the tables when no migration path exists,
            // losing stored rows.
            instance = Room.databaseBuilder(context,
                    AppDatabase.class,
                    "WebAPI-DB")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
