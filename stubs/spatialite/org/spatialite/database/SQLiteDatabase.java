// Stand-in for android-spatialite's org.spatialite.database.SQLiteDatabase: Android's SQLiteDatabase API as the app
// calls it, run on a JDBC connection (org.xerial:sqlite-jdbc) with the real SpatiaLite extension loaded
// (Debian's libsqlite3-mod-spatialite). Query results come back as android.database.MatrixCursor.
package org.spatialite.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.os.CancellationSignal;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.SQLiteConfig;

public final class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final String path;
    private final Connection conn;
    // Android binds a transaction to the thread that began it; other threads wait until it ends.
    private final ReentrantLock lock = new ReentrantLock();
    private int txDepth;
    private boolean txMarked;
    private boolean txFailed;

    private SQLiteDatabase(String path, Connection conn) {
        this.path = path;
        this.conn = conn;
    }

    /**
     * The cursor factory is ignored and every query gives a MatrixCursor in this stub, while
     * Android's SQLiteDatabase uses a non-null factory to create the cursors its queries return.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory) {
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.enableLoadExtension(true);
            Connection conn = config.createConnection("jdbc:sqlite:" + path);
            loadSpatialite(conn);
            return new SQLiteDatabase(path, conn);
        } catch (SQLException e) {
            throw new SQLiteException("Cannot open database " + path + ": " + e.getMessage(), e);
        }
    }

    // The bare name is found through the loader's system path (/usr/lib/<triplet>/ on Debian, any architecture);
    // -Dspatialite.lib=<file> or a /usr/lib/*/mod_spatialite.so found on disk serve as fallbacks.
    private static void loadSpatialite(Connection conn) throws SQLException {
        List<String> candidates = new ArrayList<>();
        if (System.getProperty("spatialite.lib") != null) candidates.add(System.getProperty("spatialite.lib"));
        candidates.add("mod_spatialite");
        File[] dirs = new File("/usr/lib").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File so = new File(dir, "mod_spatialite.so");
            if (so.isFile()) candidates.add(so.getPath());
        }
        SQLException last = null;
        for (String lib : candidates) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT load_extension(?)")) {
                ps.setString(1, lib);
                ps.execute();
                return;
            } catch (SQLException e) {
                last = e;
            }
        }
        throw last;
    }

    public String getPath() {
        return path;
    }

    public boolean isOpen() {
        try {
            return !conn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The JDBC connection is shut at once, so any later call fails with a wrapped SQLiteException;
     * Android's SQLiteDatabase counts references on close and throws IllegalStateException when a
     * closed database is used.
     */
    public void close() {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int getVersion() {
        try (Cursor c = rawQuery("PRAGMA user_version", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        // The signal is checked just once, before the query starts; Android's rawQuery can also
        // cancel a query while it is executing.
        if (cancellationSignal != null) cancellationSignal.throwIfCanceled();
        return rawQuery(sql, selectionArgs);
    }

    /**
     * Every row is read into memory under the lock before the cursor is returned; Android's
     * SQLiteCursor instead fills a window of rows on demand as the cursor moves.
     */
    public Cursor rawQuery(String sql, Object[] bindArgs) {
        lock.lock();
        try (PreparedStatement ps = prepare(sql, bindArgs)) {
            if (!ps.execute()) return new MatrixCursor(new String[0]);
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] columns = new String[md.getColumnCount()];
                for (int i = 0; i < columns.length; i++) columns[i] = md.getColumnLabel(i + 1);
                MatrixCursor cursor = new MatrixCursor(columns);
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw error(e, sql);
        } finally {
            lock.unlock();
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * The limit text is appended as given in this stub; Android's query matches it against a
     * pattern and throws IllegalArgumentException for an invalid LIMIT clause.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        sql.append(" FROM ").append(table);
        appendClause(sql, " WHERE ", selection);
        appendClause(sql, " GROUP BY ", groupBy);
        appendClause(sql, " HAVING ", having);
        appendClause(sql, " ORDER BY ", orderBy);
        appendClause(sql, " LIMIT ", limit);
        return rawQuery(sql.toString(), selectionArgs);
    }

    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        executeUpdate(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, "");
        } catch (SQLiteException e) {
            return -1;
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, " OR REPLACE");
        } catch (SQLiteException e) {
            return -1;
        }
    }

    private long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, String conflict) {
        StringBuilder sql = new StringBuilder("INSERT").append(conflict).append(" INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        if (values == null || values.isEmpty()) {
            sql.append(nullColumnHack);
            marks.append("NULL");
        } else {
            for (String column : values.keySet()) {
                String sep = args.isEmpty() ? "" : ",";
                sql.append(sep).append(column);
                marks.append(sep).append('?');
                args.add(values.get(column));
            }
        }
        sql.append(") VALUES (").append(marks).append(')');
        lock.lock();
        try {
            executeUpdate(sql.toString(), args.toArray());
            try (Cursor c = rawQuery("SELECT last_insert_rowid()", null)) {
                return c.moveToFirst() ? c.getLong(0) : -1;
            }
        } finally {
            lock.unlock();
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null || values.isEmpty()) throw new IllegalArgumentException("Empty values");
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (String column : values.keySet()) {
            sql.append(args.isEmpty() ? "" : ",").append(column).append("=?");
            args.add(values.get(column));
        }
        if (whereArgs != null) args.addAll(List.of((Object[]) whereArgs));
        appendClause(sql, " WHERE ", whereClause);
        return executeUpdate(sql.toString(), args.toArray());
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        appendClause(sql, " WHERE ", whereClause);
        return executeUpdate(sql.toString(), whereArgs);
    }

    public void beginTransaction() {
        begin("BEGIN EXCLUSIVE");
    }

    public void beginTransactionNonExclusive() {
        begin("BEGIN IMMEDIATE");
    }

    private void begin(String sql) {
        lock.lock();
        if (txDepth == 0) {
            try {
                execSQL(sql);
            } catch (RuntimeException e) {
                lock.unlock();
                throw e;
            }
            txFailed = false;
        }
        txDepth++;
        txMarked = false;
    }

    /**
     * Repeated marking goes unchecked here, and a nested begin after marking just clears the mark;
     * Android throws IllegalStateException when setTransactionSuccessful is called twice or a
     * transaction is begun after the current one was marked successful.
     */
    public void setTransactionSuccessful() {
        checkTransaction();
        txMarked = true;
    }

    // Nested transactions as on Android: the outermost end commits only if every level was marked successful.
    public void endTransaction() {
        checkTransaction();
        if (!txMarked) txFailed = true;
        txMarked = false;
        try {
            if (--txDepth == 0) execSQL(txFailed ? "ROLLBACK" : "COMMIT");
        } finally {
            lock.unlock();
        }
    }

    public boolean inTransaction() {
        return txDepth > 0 && lock.isHeldByCurrentThread();
    }

    // A single connection serves all threads, so there is never a contending writer to yield to.
    public boolean yieldIfContendedSafely() {
        checkTransaction();
        return false;
    }

    private void checkTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
        }
    }

    private int executeUpdate(String sql, Object[] bindArgs) {
        lock.lock();
        try (PreparedStatement ps = prepare(sql, bindArgs)) {
            ps.execute();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT changes()")) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw error(e, sql);
        } finally {
            lock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] bindArgs) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        int count = ps.getParameterMetaData().getParameterCount();
        if (bindArgs != null && bindArgs.length > count) {
            ps.close();
            throw new IllegalArgumentException("Too many bind arguments.  " + bindArgs.length
                    + " arguments were provided but the statement needs " + count + " arguments.");
        }
        for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
            Object v = bindArgs[i];
            if (v == null) ps.setNull(i + 1, Types.NULL);
            else if (v instanceof byte[]) ps.setBytes(i + 1, (byte[]) v);
            else if (v instanceof Double || v instanceof Float) ps.setDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Number) ps.setLong(i + 1, ((Number) v).longValue());
            else if (v instanceof Boolean) ps.setLong(i + 1, (Boolean) v ? 1 : 0);
            else ps.setString(i + 1, v.toString());
        }
        return ps;
    }

    private static void appendClause(StringBuilder sql, String name, String clause) {
        if (clause != null && !clause.isEmpty()) sql.append(name).append(clause);
    }

    private static SQLiteException error(SQLException e, String sql) {
        return new SQLiteException(e.getMessage() + ", while compiling: " + sql, e);
    }
}
