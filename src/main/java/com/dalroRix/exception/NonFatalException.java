package com.dalroRix.exception;

/**
 * NonFatalException class
 *
 * This class is the exception that is thrown when a non-fatal error occurs.
 */

public class NonFatalException extends Exception
{
    /**
     * Construct a new NonFatalException exception instance with the specified detail message.
     * (A detail message is a String that describes this particular exception.)
     * @param message detail message
     */
    public NonFatalException(String message)
    {
        // Logger and PropertiesFileHandeler throw this when a file cannot be opened, read or
        // stored.
        super(message);
    }

}
