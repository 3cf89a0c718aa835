/*
 * Each method runs one or two SQL statements on the database opened in the constructor. Once it is
 * closed, insert and delete do nothing and read returns null. Insert and read both stamp the row's
 * time with the current milliseconds.
 */
package com.renvinor.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

/**
 * SQLite table of tile data keyed by tile id, with the time of last access.
 */
public final class PersistentStore {
  private SQLiteDatabase database;

  public PersistentStore(String dbPath) {
    // Creates missing parent folders so openOrCreateDatabase can create the file at dbPath.
    new File(dbPath).getParentFile().mkdirs();
    
    // Open or create the database
    database =
        SQLiteDatabase.openOrCreateDatabase(dbPath, null);

    SQLiteStatement stmt =
        database.compileStatement("CREATE TABLE IF NOT EXISTS persistent_cache"
            + " (tileId INTEGER NOT NULL PRIMARY KEY, compressed BLOB, time INTEGER)");
    stmt.execute();
  }
  
  public final void insert(long key, byte[] value) {
    if (database.isOpen()) {
      // Because tileId is the primary key, a repeated key replaces the old blob and time instead
      // of failing.
      SQLiteStatement insert =
          database.compileStatement("INSERT OR REPLACE INTO persistent_cache VALUES (?, ?, ?)");
      insert.bindLong(1, key);
      insert.bindBlob(2, value);
      insert.bindLong(3, System.currentTimeMillis());
      insert.executeInsert();
    }
  }
  
  public final byte[] read(long key) {
    // Fetch the compressed container
    byte[] result = null;
    if (database.isOpen()) {
      Cursor cursor =
          database.rawQuery(
              String.format("SELECT compressed FROM persistent_cache WHERE tileId = %d", key),
              null);
      // At most one row can match; on a hit the time is refreshed before the blob is copied out
      // and the cursor is closed.
      if (cursor.moveToNext()) {
        // Refresh the access time
        SQLiteStatement update =
            database.compileStatement("UPDATE persistent_cache SET time = ? WHERE tileId = ?");
        update.bindLong(1, System.currentTimeMillis());
        update.bindLong(2, key);
        update.execute();
        result = cursor.getBlob(0);
        cursor.close();
      } else if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }
  
  public final void delete(long key) {
    if (database.isOpen()) {
      SQLiteStatement delete =
          database.compileStatement("DELETE FROM persistent_cache WHERE tileId = ?");
      delete.bindLong(1, key);
      delete.execute();
    }
  }
  
  public final void close() {
    if (database != null && database.isOpen()) {
      database.close();
    }
  }
}
