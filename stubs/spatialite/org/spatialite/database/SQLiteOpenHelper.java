// Stand-in for android-spatialite's org.spatialite.database.SQLiteOpenHelper: Android's SQLiteOpenHelper lifecycle
// (create/upgrade/downgrade inside one transaction, user_version, onOpen) over the SpatiaLite SQLiteDatabase stand-in.
package org.spatialite.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int newVersion;
    private boolean writeAheadLogging;
    private boolean initializing;
    private SQLiteDatabase database;

    /**
     * The cursor factory is not stored, so it never reaches the database, whereas Android's
     * SQLiteOpenHelper passes it on when it opens the database.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.context = context;
        this.name = name;
        this.newVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized void setWriteAheadLoggingEnabled(boolean enabled) {
        writeAheadLogging = enabled;
        if (database != null && database.isOpen()) applyJournalMode(database);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    // Android opens the same read/write database here unless that fails.
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    public synchronized void close() {
        if (initializing) throw new IllegalStateException("Closed during initialization");
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    private SQLiteDatabase getDatabase() {
        if (database != null && database.isOpen()) return database;
        if (initializing) throw new IllegalStateException("getDatabase called recursively");
        initializing = true;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile(), null);
            if (writeAheadLogging) applyJournalMode(db);
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) onCreate(db);
                    else if (version > newVersion) onDowngrade(db, version, newVersion);
                    else onUpgrade(db, version, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            database = db;
            return db;
        } finally {
            initializing = false;
            if (db != null && db != database) db.close();
        }
    }

    private String databaseFile() {
        if (name == null) return ":memory:";
        File file = new File(name).isAbsolute() ? new File(name) : context.getDatabasePath(name);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        return file.getPath();
    }

    private void applyJournalMode(SQLiteDatabase db) {
        db.rawQuery("PRAGMA journal_mode=" + (writeAheadLogging ? "WAL" : "TRUNCATE"), null).close();
    }
}
