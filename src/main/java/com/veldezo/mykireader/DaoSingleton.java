/*
 * Opens the app's writable SQLite database lazily, on the first getSingletonInstance call, and
 * keeps one DaoSession over it from which callers get the user and card DAOs. Later calls reuse
 * that session whatever context they pass.
 */
package com.veldezo.mykireader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldezo.mykireader.gen.DaoMaster;
import com.veldezo.mykireader.gen.DaoSession;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.UserDao;

/**
 * Holds the one DaoSession of the app, over the database that DaoMaster.DevOpenHelper opens.
 */
public class DaoSingleton {

    private static final String DATABASE_NAME = "mykiplus-db";

    /**
     * Static, so it lives as long as the process; the test base clears it by reflection between
     * tests.
     */
    private static DaoSingleton mInstance;

    private final DaoSession mDaoSession;

    private DaoSingleton(Context context) {
        // The application context is passed instead of the caller's, so the helper does not hold
        // on to an activity.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DATABASE_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        mDaoSession = new DaoMaster(db).newSession();
    }

    public static synchronized DaoSingleton getSingletonInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DaoSingleton(context);
        }
        return mInstance;
    }

    public UserDao getUserDao() {
        return mDaoSession.getUserDao();
    }

    public MykiCardDao getMykiCardDao() {
        return mDaoSession.getMykiCardDao();
    }
}
