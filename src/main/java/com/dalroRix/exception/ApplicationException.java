package com.dalroRix.exception;

    /**
     * ApplicationException class
     *
     * This class is the exception that is thrown when an application error occurs.
     */

    public class ApplicationException extends Exception
{
    /**
     * Construct a new ApplicationException with the specified detail message.
     * (A detail message is a String that describes this particular exception.)
     * @param message detail message
     */
    public ApplicationException(String message)
    {
        // The message may begin with an error id and a ':'; Logger looks that id up in its message
        // file.
        super(message);
    }

}
