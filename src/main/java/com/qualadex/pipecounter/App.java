/*
 * Exposes the running Application through a static getter so that code without a Context can reach
 * the Room database it owns.
 */
package com.qualadex.pipecounter;

import android.app.Application;

import androidx.room.Room;

import com.qualadex.pipecounter.datastorage.AppDatabase;

/**
 * The application: builds the one database when the app starts.
 */
public class App extends Application {
    private static App instance;

    private AppDatabase database;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate runs, the static field holds null, so getInstance must not be called
        // earlier.
        instance = this;
        database = Room.databaseBuilder(this, AppDatabase.class, "pipecounter").build();
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
