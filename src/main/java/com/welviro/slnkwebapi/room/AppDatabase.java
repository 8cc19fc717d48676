package com.welviro.slnkwebapi.room;

import android.content.Context;

import dao.PushMessageDao;
import app.pool.e_2;
import app.pool.f_2;

public abstract class AppDatabase extends f_2 {

    private static AppDatabase instance;

    public abstract PushMessageDao pushMessageDao();

    public static AppDatabase getInstance(Context context) {
        // Built on the first call; every later call returns that same instance, whatever context
        // is passed.
        if ( instance == null ) {
            instance = (AppDatabase) e_2.a(context,
                    AppDatabase.class,
                    "WebAPI-DB")
                    .b()
                    .a();
        }
        return instance;
    }
}
