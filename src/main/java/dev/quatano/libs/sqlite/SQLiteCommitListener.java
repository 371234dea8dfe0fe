package dev.quatano.libs.sqlite;

/**
 * <p>
 * Listener that is notified when a transaction has been committed or rolled
 * back.
 * </p>
 * 
 */
public interface SQLiteCommitListener {

    /**
     * Notification about a new, committed transaction.
     */
    public void onCommit();

    /**
     * Notification about a rolled back transaction.
     */
    public void onRollback();
}
