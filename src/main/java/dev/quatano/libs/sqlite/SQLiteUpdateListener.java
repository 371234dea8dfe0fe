package dev.quatano.libs.sqlite;

/**
 * <p>
 * Listener that is notified about inserted, deleted or updated rows.
 * </p>
 * 
 */
public interface SQLiteUpdateListener {

    /**
     * Kind of row change passed to onUpdate with database, table and rowid.
     */
    enum Type {
        INSERT, DELETE, UPDATE
    }

    /**
     * Notification about a changed row.
     */
    public void onUpdate(Type type, String database, String table, long rowId);
}
