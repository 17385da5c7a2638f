package com.dalroRix.io;

import com.dalroRix.exception.ApplicationException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * FileOutput class
 *
 * This class is used to create, write to, close, and retrieve
 * the writer of an output file.
 */

public class FileOutput
{
    /** Output File. */
    private PrintWriter outputFile = null;

    /**
     * With append true, existing content is kept and new text goes at the end. An IOException
     * becomes an ApplicationException whose id is the text before the first ':'.
     */
    public FileOutput(String fileName, boolean append) throws ApplicationException  {
      try {
              this.outputFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, append)));
      } catch (IOException ioe) {
              throw new ApplicationException("IO0001:, " + ioe.getMessage() );
      }
    }

    /**
     * This method ahandles writing to the output file.
    * @param text The String to write to output file
    */
  public void write(String text) throws ApplicationException  {

    if (outputFile == null) {
        throw new ApplicationException("IO0003:");
    }

  outputFile.print(text);

        // PrintWriter never throws IOException. checkError flushes and reports any earlier write
        // failure, so failures surface here instead.
        if (outputFile.checkError()) {
            throw new ApplicationException( "IO0002:" );
        }
    }

    public void writeln(String text) throws ApplicationException  {

        if (outputFile == null) {
            throw new ApplicationException("IO0003:");
        }

        outputFile.println(text);

        if (outputFile.checkError()) {
            throw new ApplicationException("IO0002:");
        }
    }


    // Close the output file.
    public void close() {
        outputFile.close();
      }

    /**
     * This method allows access to the underline PrintWriter.
     * @return PrintWriter
     */
    public PrintWriter getWriter() {

        return outputFile;
    }


}
