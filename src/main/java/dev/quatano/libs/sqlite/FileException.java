package dev.quatano.libs.sqlite;

/**
 * Exception indicating a problem while handling a database file.
 */
public class FileException extends Exception {

    /**
     * Checked, so every caller must catch or declare file-handling failures.
     */
    public FileException(String message) {
        super(message);
    }
}
