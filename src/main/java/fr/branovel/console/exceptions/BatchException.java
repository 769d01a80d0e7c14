package fr.branovel.console.exceptions;

/**
 * A fatal exception that stops the batch before it starts
 *
 */
public class BatchException extends Exception {

    public BatchException(final String message) {
        super(message);
    }

    public BatchException(final String message, final Exception parentException) {
        super(message, parentException);
    }

    /**
     * Takes the cause's message as its own, so callers see it without unwrapping.
     */
    public BatchException(final Exception e) {
        super(e.getMessage(), e);
    }
}
