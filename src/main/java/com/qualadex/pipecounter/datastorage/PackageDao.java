/*
 * Declares Room queries on the package table, and Room generates their bodies. The LiveData
 * methods give results that Room refreshes when the table changes. The Sync methods and the write
 * methods return or act directly.
 */
package com.qualadex.pipecounter.datastorage;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PackageDao {
    /**
     * Returns the new row ids in argument order. ABORT makes an insert whose package_id already
     * exists fail instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    List<Long> insertAll(Package... packages);

    @Delete
    void deleteAll(Package... packages);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void updateOne(Package packageItem);

    @Query("SELECT * FROM package order by create_date")
    LiveData<List<Package>> getAll();

    @Query("SELECT * FROM package order by create_date")
    List<Package> getAllSync();

    /**
     * Ids with no row are skipped, so the list can be shorter than the array.
     */
    @Query("SELECT * FROM package WHERE package_id IN (:packageIds)")
    LiveData<List<Package>> loadAllByIds(int[] packageIds);

    @Query("SELECT * FROM package WHERE package_id = :packageId")
    LiveData<Package> loadOneById(int packageId);

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM package WHERE package_id = :packageId")
    Package loadOneByIdSync(int packageId);
}
