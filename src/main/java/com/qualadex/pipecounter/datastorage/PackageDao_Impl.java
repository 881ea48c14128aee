/*
 * Implements PackageDao on Room for the Package table. Three statement adapters are built once in
 * the constructor and write rows. Each read method runs a SELECT and copies the cursor columns
 * into new Package objects. insertAll, deleteAll and updateOne each run in their own transaction,
 * which rolls back if the adapter throws. Each LiveData read hands a Callable to the invalidation
 * tracker, which re-runs it whenever the package table changes, while each Sync read queries once
 * on the calling thread. Dates pass through TimestampConverter in both directions, and the
 * nullable isSended flag is stored as 1, 0 or NULL.
 */
package com.qualadex.pipecounter.datastorage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PackageDao_Impl implements PackageDao {
  // Database that every adapter and query runs against; the write methods also use it to open and
  // close their transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Package> __insertionAdapterOfPackage;

  private final EntityDeletionOrUpdateAdapter<Package> __deletionAdapterOfPackage;

  private final EntityDeletionOrUpdateAdapter<Package> __updateAdapterOfPackage;

  // Builds the three write adapters once; they hold only __db and are reused by every later write
  // call.
  public PackageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPackage = new EntityInsertionAdapter<Package>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0, the default for a new Package's int field, into NULL so the
        // database can choose the key. OR ABORT makes a constraint clash throw and undo this
        // statement.
        return "INSERT OR ABORT INTO `Package` (`package_id`,`create_date`,`modification_date`,`code`,`width`,`height`,`hash`,`image_path`,`is_sended`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Package value) {
        // Parameter positions must match the column list in createQuery: 1 id, 2 create_date, 3
        // modification_date, 4 code, 5 width, 6 height, 7 hash, 8 image_path, 9 is_sended.
        stmt.bindLong(1, value.packageId);
        final String _tmp;
        // Dates are stored as the text TimestampConverter produces; a null result is bound as SQL
        // NULL instead of being passed to bindString.
        _tmp = TimestampConverter.dateToTimestamp(value.createDate);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = TimestampConverter.dateToTimestamp(value.modificationDate);
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.code);
        }
        // width and height are primitive ints, so they are always bound as numbers and never as
        // NULL.
        stmt.bindLong(5, value.width);
        stmt.bindLong(6, value.height);
        if (value.hash == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.hash);
        }
        if (value.imagePath == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.imagePath);
        }
        // The Boolean maps true to 1, false to 0 and null to NULL, which matches the reverse
        // mapping in the read methods.
        final Integer _tmp_2;
        if (value.isSended == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isSended ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
      }
    };
    // Delete adapter, used by deleteAll.
    this.__deletionAdapterOfPackage = new EntityDeletionOrUpdateAdapter<Package>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by package_id, so every other field of the passed Package is
        // ignored.
        return "DELETE FROM `Package` WHERE `package_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Package value) {
        stmt.bindLong(1, value.packageId);
      }
    };
    // Update adapter, used by updateOne.
    this.__updateAdapterOfPackage = new EntityDeletionOrUpdateAdapter<Package>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites every column, package_id included, but the WHERE clause looks the
        // row up by that same id, so the key value itself stays unchanged.
        return "UPDATE OR ABORT `Package` SET `package_id` = ?,`create_date` = ?,`modification_date` = ?,`code` = ?,`width` = ?,`height` = ?,`hash` = ?,`image_path` = ?,`is_sended` = ? WHERE `package_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Package value) {
        stmt.bindLong(1, value.packageId);
        final String _tmp;
        _tmp = TimestampConverter.dateToTimestamp(value.createDate);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = TimestampConverter.dateToTimestamp(value.modificationDate);
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.code);
        }
        stmt.bindLong(5, value.width);
        stmt.bindLong(6, value.height);
        if (value.hash == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.hash);
        }
        if (value.imagePath == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.imagePath);
        }
        final Integer _tmp_2;
        if (value.isSended == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isSended ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
        // Parameter 10 feeds the WHERE clause. If it were left unbound it would act as NULL, and
        // package_id = NULL matches no row.
        stmt.bindLong(10, value.packageId);
      }
    };
  }

  @Override
  public List<Long> insertAll(final Package... packages) {
    // Room rejects this blocking transactional call when it is made from inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All packages are inserted inside one transaction, so a row that aborts undoes the rows
      // already written by this call. The returned ids follow the order of the arguments.
      List<Long> _result = __insertionAdapterOfPackage.insertAndReturnIdsList(packages);
      // Success is marked only after the adapter returns. endTransaction then commits, or rolls
      // back if an exception skipped this line.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final Package... packages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per package, matching on its id. A package with no matching row is
      // skipped without error, and all the deletions commit together.
      __deletionAdapterOfPackage.handleMultiple(packages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOne(final Package packageItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Changes the row whose package_id equals packageItem.packageId. If no such row exists,
      // nothing changes and no error is raised.
      __updateAdapterOfPackage.handle(packageItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Package>> getAll() {
    // Rows are ordered by create_date as stored text, so the order follows the string form that
    // TimestampConverter writes.
    final String _sql = "SELECT `Package`.`package_id` AS `package_id`, `Package`.`create_date` AS `create_date`, `Package`.`modification_date` AS `modification_date`, `Package`.`code` AS `code`, `Package`.`width` AS `width`, `Package`.`height` AS `height`, `Package`.`hash` AS `hash`, `Package`.`image_path` AS `image_path`, `Package`.`is_sended` AS `is_sended` FROM package order by create_date";
    // The statement takes no arguments. It must outlive this method because the Callable re-runs
    // it on every invalidation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches the package table, and any write to it re-runs call() and pushes a fresh
    // list to observers. The false flag means each run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"package"}, false, new Callable<List<Package>>() {
      @Override
      public List<Package> call() throws Exception {
        // Each run opens a new cursor and closes it in finally, while _statement stays open for
        // the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run; a missing column throws here
          // rather than reading the wrong field.
          final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfModificationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modification_date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfIsSended = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sended");
          // getCount sizes the list in advance; an empty table yields an empty list, not null.
          final List<Package> _result = new ArrayList<Package>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Package _item;
            _item = new Package();
            _item.packageId = _cursor.getInt(_cursorIndexOfPackageId);
            final Date _tmp;
            _tmp = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfCreateDate));
            _item.createDate = _tmp;
            final Date _tmp_1;
            _tmp_1 = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfModificationDate));
            _item.modificationDate = _tmp_1;
            _item.code = _cursor.getString(_cursorIndexOfCode);
            _item.width = _cursor.getInt(_cursorIndexOfWidth);
            _item.height = _cursor.getInt(_cursorIndexOfHeight);
            _item.hash = _cursor.getString(_cursorIndexOfHash);
            _item.imagePath = _cursor.getString(_cursorIndexOfImagePath);
            final Integer _tmp_2;
            // NULL is tested first because getInt cannot report NULL; without this check an unset
            // flag would come back as a number.
            if (_cursor.isNull(_cursorIndexOfIsSended)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsSended);
            }
            // Any non-zero value reads as true, so a stored 1 gives true and 0 gives false, while
            // NULL stays null.
            _item.isSended = _tmp_2 == null ? null : _tmp_2 != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this Callable is finalized, since the
        // LiveData may re-run the query at any point before then.
        _statement.release();
      }
    });
  }

  @Override
  public List<Package> getAllSync() {
    // Same query and ordering as getAll, but it runs once on the calling thread and returns a
    // plain list.
    final String _sql = "SELECT `Package`.`package_id` AS `package_id`, `Package`.`create_date` AS `create_date`, `Package`.`modification_date` AS `modification_date`, `Package`.`code` AS `code`, `Package`.`width` AS `width`, `Package`.`height` AS `height`, `Package`.`hash` AS `hash`, `Package`.`image_path` AS `image_path`, `Package`.`is_sended` AS `is_sended` FROM package order by create_date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfModificationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modification_date");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfIsSended = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sended");
      final List<Package> _result = new ArrayList<Package>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Package _item;
        _item = new Package();
        _item.packageId = _cursor.getInt(_cursorIndexOfPackageId);
        final Date _tmp;
        _tmp = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfCreateDate));
        _item.createDate = _tmp;
        final Date _tmp_1;
        _tmp_1 = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfModificationDate));
        _item.modificationDate = _tmp_1;
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.hash = _cursor.getString(_cursorIndexOfHash);
        _item.imagePath = _cursor.getString(_cursorIndexOfImagePath);
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsSended)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsSended);
        }
        _item.isSended = _tmp_2 == null ? null : _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Because the query is one-shot, the statement goes back to the pool as soon as the cursor
      // is closed.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Package>> loadAllByIds(final int[] packageIds) {
    // The IN list is built at call time with one placeholder per id.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    // SELECT * relies on the table still having the nine columns read by name below;
    // getColumnIndexOrThrow fails if one of them is gone.
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM package WHERE package_id IN (");
    final int _inputSize = packageIds.length;
    // For packageIds {3, 7} the SQL ends in IN (?,?). Duplicate ids such as {3, 3} still return
    // row 3 only once.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No other parameters exist, so the argument count equals the number of ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound now, before the LiveData exists, so later edits to the caller's array do not
    // change which rows the query selects. For {3, 7}, 3 goes to parameter 1 and 7 to parameter 2.
    for (int _item : packageIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"package"}, false, new Callable<List<Package>>() {
      @Override
      public List<Package> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfModificationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modification_date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfIsSended = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sended");
          final List<Package> _result = new ArrayList<Package>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Package _item;
            _item = new Package();
            _item.packageId = _cursor.getInt(_cursorIndexOfPackageId);
            final Date _tmp;
            _tmp = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfCreateDate));
            _item.createDate = _tmp;
            final Date _tmp_1;
            _tmp_1 = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfModificationDate));
            _item.modificationDate = _tmp_1;
            _item.code = _cursor.getString(_cursorIndexOfCode);
            _item.width = _cursor.getInt(_cursorIndexOfWidth);
            _item.height = _cursor.getInt(_cursorIndexOfHeight);
            _item.hash = _cursor.getString(_cursorIndexOfHash);
            _item.imagePath = _cursor.getString(_cursorIndexOfImagePath);
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfIsSended)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsSended);
            }
            _item.isSended = _tmp_2 == null ? null : _tmp_2 != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Package> loadOneById(final int packageId) {
    final String _sql = "SELECT `Package`.`package_id` AS `package_id`, `Package`.`create_date` AS `create_date`, `Package`.`modification_date` AS `modification_date`, `Package`.`code` AS `code`, `Package`.`width` AS `width`, `Package`.`height` AS `height`, `Package`.`hash` AS `hash`, `Package`.`image_path` AS `image_path`, `Package`.`is_sended` AS `is_sended` FROM package WHERE package_id = ?";
    // The single id parameter is bound here, before the LiveData is created, and stays fixed for
    // every re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, packageId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"package"}, false, new Callable<Package>() {
      @Override
      public Package call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfModificationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modification_date");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
          final int _cursorIndexOfIsSended = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sended");
          final Package _result;
          // Only the first row is read and any further rows are ignored. When no row has the id,
          // the result is null and the LiveData emits null.
          if(_cursor.moveToFirst()) {
            _result = new Package();
            _result.packageId = _cursor.getInt(_cursorIndexOfPackageId);
            final Date _tmp;
            _tmp = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfCreateDate));
            _result.createDate = _tmp;
            final Date _tmp_1;
            _tmp_1 = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfModificationDate));
            _result.modificationDate = _tmp_1;
            _result.code = _cursor.getString(_cursorIndexOfCode);
            _result.width = _cursor.getInt(_cursorIndexOfWidth);
            _result.height = _cursor.getInt(_cursorIndexOfHeight);
            _result.hash = _cursor.getString(_cursorIndexOfHash);
            _result.imagePath = _cursor.getString(_cursorIndexOfImagePath);
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfIsSended)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsSended);
            }
            _result.isSended = _tmp_2 == null ? null : _tmp_2 != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement bound above, once the Callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Package loadOneByIdSync(final int packageId) {
    final String _sql = "SELECT `Package`.`package_id` AS `package_id`, `Package`.`create_date` AS `create_date`, `Package`.`modification_date` AS `modification_date`, `Package`.`code` AS `code`, `Package`.`width` AS `width`, `Package`.`height` AS `height`, `Package`.`hash` AS `hash`, `Package`.`image_path` AS `image_path`, `Package`.`is_sended` AS `is_sended` FROM package WHERE package_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, packageId);
    // Queries once on the calling thread; unlike loadOneById, nothing re-runs it after later
    // writes.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageId = CursorUtil.getColumnIndexOrThrow(_cursor, "package_id");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfModificationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modification_date");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfIsSended = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sended");
      final Package _result;
      // With no matching row this returns null, so callers must check for null before reading
      // fields.
      if(_cursor.moveToFirst()) {
        _result = new Package();
        _result.packageId = _cursor.getInt(_cursorIndexOfPackageId);
        final Date _tmp;
        _tmp = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfCreateDate));
        _result.createDate = _tmp;
        final Date _tmp_1;
        _tmp_1 = TimestampConverter.fromTimestamp(_cursor.getString(_cursorIndexOfModificationDate));
        _result.modificationDate = _tmp_1;
        _result.code = _cursor.getString(_cursorIndexOfCode);
        _result.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.hash = _cursor.getString(_cursorIndexOfHash);
        _result.imagePath = _cursor.getString(_cursorIndexOfImagePath);
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsSended)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsSended);
        }
        _result.isSended = _tmp_2 == null ? null : _tmp_2 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released right after the single use, in the same finally block that
      // closes the cursor.
      _statement.release();
    }
  }
}
