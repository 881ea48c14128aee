/*
 * One row per item of a package: packageId links the item to its package, positionX, positionY and
 * radius give its place and size, and isManual may be null.
 */
package com.qualadex.pipecounter.datastorage;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class PackageItem {
    @PrimaryKey(autoGenerate=true) public int packageItemId;
    @ColumnInfo() public int packageId;
    @ColumnInfo() public int positionX;
    @ColumnInfo() public int positionY;
    @ColumnInfo() public int radius;
    @ColumnInfo() public Boolean isManual;

}
