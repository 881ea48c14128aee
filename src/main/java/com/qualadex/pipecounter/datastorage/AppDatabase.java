/*
 * Declares the Room database over the Package and PackageItem tables, converting Date columns
 * through TimestampConverter, and hands out one DAO per table.
 */
package com.qualadex.pipecounter.datastorage;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {Package.class, PackageItem.class}, version = 1, exportSchema = false)
@TypeConverters({TimestampConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    public abstract PackageDao packageDao();

    public abstract PackageItemDao packageItemDao();
}
