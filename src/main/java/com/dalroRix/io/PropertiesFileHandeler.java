/*
 * Loads a properties file into memory when built, reads and changes its key/value pairs in that
 * copy, and writes the whole set back to the same path on request. The constructor either loads
 * the file or logs a warning and throws NonFatalException, so a built instance always holds loaded
 * data. Changes made with putValue stay in memory until savePropertiesFile rewrites the file.
 */
package com.dalroRix.io;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * PropertiesFileHandeler class
 *
 * This class used to hold property name value pairs
 */

public class PropertiesFileHandeler {

    /**
     * Java Properties object to hold actual data
     */
   private Properties propertiesFile = null;
   /**
    * Kept so that savePropertiesFile writes back to the path that was loaded.
    */
   private String filename;

   public PropertiesFileHandeler(String filename)  throws NonFatalException {

      try {

          this.filename = filename;
          // A missing file throws FileNotFoundException here, which the first catch below turns
          // into a NonFatalException.
          FileInputStream fop = new FileInputStream(filename);
          this.propertiesFile = new Properties();

          if (this.propertiesFile == null) {
              Logger.log("Problems encountered with Properties file", Logger.WARNING);
              throw new NonFatalException("Error in PropertiesFileHandeler's constructor");
          }

          // Parses the key=value lines into the object that getValue and putValue then read and
          // change.
          this.propertiesFile.load(fop);
          fop.close();

      } catch (FileNotFoundException fnfe) {
          // Each failure is logged as a warning and rethrown with the original message, so a
          // caller such as Logger can go on without the file.
          Logger.log("File : " + filename + " Not Found", Logger.WARNING);
          throw new NonFatalException(fnfe.getMessage());
      } catch (IOException ioe) {
          Logger.log("Error reading from file " + filename, Logger.WARNING);
          throw new NonFatalException(ioe.getMessage());
      }
  }

   /** getValue method.
     *
     * Used to retrive a value for a particular key from Properties object
     * @param key String
     * @return String
     */
    public String getValue(String key) throws ApplicationException {

        if (propertiesFile == null) {
            throw new ApplicationException("IO0003");
        }

        // Returns null when the key is absent; Logger treats that null as an unknown error id.
        return this.propertiesFile.getProperty(key);

    }

    public void putValue(String key,String value) throws ApplicationException {

        if (propertiesFile == null) {
            throw new ApplicationException("IO0003");
        }

        // Changes only the in-memory copy; nothing reaches disk until savePropertiesFile.
        this.propertiesFile.setProperty(key, value);
    }

    /** savePropertiesFile method.
      *
      * Used to store the Properties into the properties file.
      */
     public void savePropertiesFile() throws NonFatalException {

         try {

             // FileOutputStream truncates the file, and store then writes the header as a comment,
             // a timestamp comment and every entry, so comments and ordering from the loaded file
             // are not kept.
             FileOutputStream fop = new FileOutputStream(filename);
             this.propertiesFile.store(fop,"## Properties file for DalroRix Utility.");
             fop.close();

         } catch (FileNotFoundException fnfe) {
             Logger.log("File : " + filename + " Not Found", Logger.WARNING);
             throw new NonFatalException(fnfe.getMessage());
         } catch (IOException ioe) {
             Logger.log("Error reading from file " + filename, Logger.WARNING);
             throw new NonFatalException(ioe.getMessage());
         }

     }

}
