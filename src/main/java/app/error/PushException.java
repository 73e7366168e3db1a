package app.error;

/**
 * PushException to notify error
 */
public class PushException extends Exception {
    /**
     * The message is passed unchanged to Exception.
     */
    public PushException(String message) {
        super(message);
    }
}
