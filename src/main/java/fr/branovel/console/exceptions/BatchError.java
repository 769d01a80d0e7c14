package fr.branovel.console.exceptions;

/**
 * A fatal error related to a batch process
 *
 */
public class BatchError extends Error {

    public BatchError(final String message) {
        super(message);
    }

    /**
     * Extending Error means catch (Exception) blocks never intercept this, so it ends the batch.
     */
    public BatchError(final Throwable cause) {
        super(cause);
    }

}
