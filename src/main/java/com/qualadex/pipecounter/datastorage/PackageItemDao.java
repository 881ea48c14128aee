/*
 * Declares Room queries over the packageItem table. Items can be read by item id or by owning
 * packageId, each in a LiveData form that re-emits on table changes and a Sync form that queries
 * once. The interface also covers insert, delete and update, plus the average radius and
 * manual-item count per package.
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
public interface PackageItemDao {
    @Query("SELECT * FROM packageItem")
    LiveData<List<PackageItem>> getAll();

    @Query("SELECT * FROM packageItem WHERE packageItemId IN (:packageItemIds)")
    LiveData<List<PackageItem>> loadAllByIds(int[] packageItemIds);

    @Query("SELECT * FROM packageItem WHERE packageItemId IN (:packageItemIds)")
    List<PackageItem> loadAllByIdsSync(Integer[] packageItemIds);

    @Query("SELECT * FROM packageItem WHERE packageId=:packageId")
    LiveData<List<PackageItem>> loadAllByPackage(int packageId);

    @Query("SELECT * FROM packageItem WHERE packageId=:packageId")
    List<PackageItem> loadAllByPackageSync(int packageId);

    /**
     * With ABORT, a key clash throws and undoes the insert. The ids come back in the order of the
     * arguments.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    List<Long> insertAll(PackageItem... packageItems);

    @Delete
    void deleteAll(PackageItem... packageItems);

    /**
     * avg returns NULL for a package with no items, so the Integer can be null and unboxing it
     * without a check would throw.
     */
    @Query("SELECT avg(radius) FROM packageItem where packageId=:packageId")
    LiveData<Integer> getAvgRadius(int packageId);

    @Query("SELECT avg(radius) FROM packageItem where packageId=:packageId")
    Integer getAvgRadiusSync(int packageId);

    /**
     * count(*) is never NULL; a package with no manual items gives 0.
     */
    @Query("SELECT count(*) FROM packageItem where packageId=:packageId and isManual=1")
    LiveData<Integer> getManualCount(int packageId);

    @Query("SELECT count(*) FROM packageItem where packageId=:packageId and isManual=1")
    Integer getManualCountSync(int packageId);

    @Query("SELECT * FROM packageItem WHERE packageItemId=:packageItemId")
    PackageItem loadOneByIdSync(int packageItemId);

    /**
     * The row is matched by packageItemId; if no row has that id, nothing changes.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(PackageItem packageItem);
}
