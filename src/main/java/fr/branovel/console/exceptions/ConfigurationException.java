/*
 * Reports a fatal configuration problem as a BatchException subtype.
 */
package fr.branovel.console.exceptions;

/**
 * A fatal exception relative to application configuration
 *
 */
public class ConfigurationException extends BatchException {


    public ConfigurationException(final String message) {
        super(message);
    }

    /**
     * Passes the exception that caused the problem up to BatchException along with the message.
     */
    public ConfigurationException(final String message, final Exception parentException) {
        super(message, parentException);
    }
}
