package com.qualadex.pipecounter.datastorage;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One photo of a bundle of pipes; its circles are the PackageItem rows with this packageId.
 */
@Entity
public class Package {
    /**
     * A packageId of 0 on insert lets Room assign a new id.
     */
    @PrimaryKey(autoGenerate=true) @ColumnInfo(name = "package_id") public int packageId;
    /**
     * Stored as UTC text to the second through TimestampConverter, so a read-back date has no
     * milliseconds.
     */
    @ColumnInfo(name = "create_date") public Date createDate;
    @ColumnInfo(name = "modification_date") public Date modificationDate;
    @ColumnInfo() public String code;
    @ColumnInfo() public int width;
    @ColumnInfo() public int height;
    @ColumnInfo() public String hash;
    @ColumnInfo(name = "image_path") public String imagePath;
    /**
     * True once the package has been sent to КИС.
     */
    @ColumnInfo(name = "is_sended") public Boolean isSended;
}
