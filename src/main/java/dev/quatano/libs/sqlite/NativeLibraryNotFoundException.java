package dev.quatano.libs.sqlite;

/**
 * Exception indicating that the (JNI) native library could not be provided.
 */
public class NativeLibraryNotFoundException extends Exception {

    /**
     * Checked exception; the message is the only detail it carries to callers.
     */
    public NativeLibraryNotFoundException(String message) {
        super(message);
    }
}
