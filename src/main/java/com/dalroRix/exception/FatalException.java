package com.dalroRix.exception;

    /**
     * FatalException class
     *
     * This class is the exception that is thrown when a fatal error occurs.
     */

    public class FatalException extends Exception
{
    /**
     * Construct a new FatalException with the specified detail message.
     * (A detail message is a String that describes this particular exception.)
     * @param message detail message
     */
    public FatalException(String message)
    {
        // Only the detail message is kept. No cause is passed to the superclass.
        super(message);
    }


}
