package fr.branovel.console.exceptions;

/**
 * A fatal exception related to application arguments.
 * 
 */
public class ArgumentException extends BatchException {


    public ArgumentException(String message) {
        super(message);
    }
    
    /**
     * Accepts any checked or runtime exception and reports it as an argument failure.
     */
    public ArgumentException(Exception e) {
        super(e);
    }
}
