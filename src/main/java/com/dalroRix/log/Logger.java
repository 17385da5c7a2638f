/*
 * Writes timestamped messages to a daily log file, and expands any message whose text before the
 * first ':' is a known error id into Exception ID, Message, Cause and Resolution lines looked up
 * in an error-message properties file. setLogFile opens the log, moving a file last changed on an
 * earlier day aside under a dated name, writes a session header and loads the message file; log
 * calls it itself when no log is open yet. All state is static and shared by every caller. A write
 * that fails is printed to standard output instead.
 */
package com.dalroRix.log;

import com.dalroRix.Constants;
import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.FileOutput;
import com.dalroRix.io.PropertiesFileHandeler;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Logger class
 *
 * This class is used to output messages to a log file.
 *
 */

public class Logger{
    /**
     * Output file for error messages.
     */
    private static FileOutput logFile = null;
    /**
     * Null when the message file could not be loaded; every message is then written as one plain
     * line.
     */
    private static PropertiesFileHandeler errorMessages = null;
    /**
     * sdf decides whether the existing log is from today and forms the dated name; stf stamps the
     * time of day on each line.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    private static SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");

    /**
     * Default log file name.
     */
    public static String defaultFileName = new String (Constants.todayPath + File.separator + "ErrorLog.txt");

    /**
     * A relative name, so it is resolved against the working directory.
     */
    public static String defaultErrorMessageFile = new String ("errormsg.txt");

    /**
     * These values index both levelName and levelNumber.
     */
    public static final int INFO = 0;
    public static final int DEBUG = 1;
    public static final int WARNING = 2;
    public static final int FATAL = 3;

    private static String[] levelName = {"[Info]","[Debug]", "[Warning]", "[Fatal]"};
    /**
     * With the default 70, which is 2·5·7, Info, Warning and Fatal are written and Debug (3) is
     * not; 210 writes all four and 1 writes none.
     */
    private static int[] levelNumber = {2, 3, 5, 7};

    /**
     * Set by getExceptionLine to the id it found; the Message, Cause and Resolution lookups read
     * it, so they must run after that call.
     */
    private static String errorKey = "";

    // A level is logged when this value is a multiple of its entry in levelNumber.
    private static int messageLevel = 70;


    public static synchronized void setLogFile(String fileName,String errFile, int msgLevel) throws NonFatalException {
        File newFile = null;

        // A null name or a level of zero or less keeps the current value.
        if (errFile != null)
            defaultErrorMessageFile = errFile;
        if (fileName != null)
            defaultFileName = fileName;
        if (msgLevel > 0)
            messageLevel = msgLevel;

        // A log opened earlier, such as the default one that a message logged before this call
        // opened, is closed before the new one is opened.
        if (logFile != null)
            logFile.close();

        newFile = new File(defaultFileName);

        if (newFile == null) {
            throw new NonFatalException("Could not create a new File for logging errors.");
        }

        String oldDate = "";
        // A log last changed today is appended to; an older one is renamed first, so each day
        // starts a fresh file.
        if (newFile.exists()) {
            oldDate = sdf.format(new Date(newFile.lastModified()));

            if (oldDate.equals(sdf.format(new Date()))) {
                try {
                        logFile = new FileOutput(defaultFileName,true);

                        if (logFile == null) {
                            throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
                        }
                    } catch (ApplicationException e) {
                      throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
                    }
            } else {
                // Keep the previous day's log under a dated name.
                int dotpos = defaultFileName.indexOf(".");
                String firstPart = defaultFileName.substring(0,dotpos);
                String secondPart = defaultFileName.substring(dotpos,defaultFileName.length());
                // The date goes before the first '.' of the whole path, so "logs/ErrorLog.txt"
                // becomes "logs/ErrorLog" plus the MM-dd-yyyy date plus ".txt"; a '.' in a
                // directory name would move the split there.
                String newName = firstPart + oldDate + secondPart;
                File oldFile = new File(newName);

                if (oldFile == null) {
                    throw new NonFatalException("Could not create old error log file.");
                } else {
                    newFile.renameTo(oldFile);
                    try {
                        logFile = new FileOutput(defaultFileName,true);

                        if (logFile == null) {
                            throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
                        }
                    } catch (ApplicationException e) {
                        throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
                    }
                }
            }

        } else {
            try {
                logFile = new FileOutput(defaultFileName,true);
            } catch (ApplicationException e) {
                System.out.println("\n\n==========================================================================");
                System.out.println("\n"+getTime()+": New Session Started on "+sdf.format(new Date()));
                System.out.println("\n--------------------------------------------------------------------------\n");
                throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
            }
        }

        // The header divides sessions appended to the same day's file.
        try {
                logFile.writeln("");
                logFile.writeln("");
                logFile.writeln("==========================================================================");
                logFile.writeln(getTime()+": New Session Started on "+sdf.format(new Date()));
                logFile.writeln("--------------------------------------------------------------------------");
            } catch (ApplicationException e) {
                System.out.println("\n\n==========================================================================");
                System.out.println("\n"+getTime()+": New Session Started on "+sdf.format(new Date()));
                System.out.println("\n--------------------------------------------------------------------------\n");
                throw new NonFatalException("Could not open " + defaultFileName + " for writing.");
        }

        try {
             // Loaded after the log is open, so a failure here can itself be logged.
             errorMessages = new PropertiesFileHandeler(defaultErrorMessageFile);
        } catch(NonFatalException de) {

            // Logged at DEBUG, so with the default level 70 (not a multiple of 3) it is not
            // written.
            log("Logger class: Unable to open " + defaultErrorMessageFile + " Properties file",Logger.DEBUG);
        }

        // These warnings follow setup so they reach the new file, and since logFile is now set,
        // log does not call setLogFile again.
        if (errFile == null) {

            log("ErrorMessage file name not found, using default value",Logger.WARNING);
        }

        if (fileName == null) {

            log("ErrorLog file name not found, using default value", Logger.WARNING);
        }

        log("Logger file ready", Logger.DEBUG);
    }

    public static String getLogFileName(){

        return defaultFileName;
    }

    public static void closeFile() {
        // logFile is left set, so later log calls write to the closed writer, fail with IO0002 and
        // fall back to the console.
        logFile.close();
    }

    public static synchronized void log(String msg, int level)  {



        // Filtering comes first, so a suppressed message never opens the log.
        if (messageLevel % levelNumber[level] != 0) {

            return;

        }

        if (level > levelName.length - 1) {
            level = levelName.length -1;
        }

        try {
          if (logFile == null) {
                      // The first message written opens the log with the current defaults; if that
                      // fails the catch below prints the message instead.
                      Logger.setLogFile(defaultFileName, defaultErrorMessageFile,messageLevel);
          }

          // A message with an unknown id gives one line such as "12:30:05: [Warning] :text".
          String errStr = getExceptionLine(msg,levelName[level]);
          if (errStr==null) {
                      logFile.writeln(getTime()+": "+levelName[level]+" :" + msg );

          }
          else {

              logFile.writeln(errStr);

              errStr = getMessageLine(msg);
              if (errStr != null)
                  logFile.writeln(errStr);

              errStr = getCauseLine(msg);
              if (errStr != null)
                  logFile.writeln(errStr);

              errStr = getResolutionLine(msg);
              if (errStr != null)
                  logFile.writeln(errStr);


                  // A blank line separates one expanded entry from the next.
                  logFile.writeln("");

          }

            } catch (ApplicationException ae) {
                // Any open or write failure prints the line to standard output rather than
                // dropping it.
                System.out.println("\n"+getTime()+": "+levelName[level]+" :" + msg);
        } catch (NonFatalException ne) {
                System.out.println("\n"+getTime()+": "+levelName[level]+" :" + msg);
            }
  }

  public static synchronized String getMessage(String msg, String levelName) {
      // Builds the same expansion as log, each line ending in a newline, but with no level filter
      // and no writing; an unknown id returns msg unchanged.
      String errStr = getExceptionLine(msg,levelName);


      if (errStr == null)
                  return new String(msg);
      else {
                  StringBuffer outStr = new StringBuffer(errStr);
                  outStr.append("\n");

              errStr = getMessageLine(msg);
              if (errStr != null) {
                   outStr.append(errStr);
                   outStr.append("\n");
              }

              errStr = getCauseLine(msg);
              if (errStr != null) {
                   outStr.append(errStr);
                   outStr.append("\n");
              }

              errStr = getResolutionLine(msg);
              if (errStr != null) {
                   outStr.append(errStr);
                   outStr.append("\n");
              }

              return outStr.toString();
      }
  }

  public static PrintWriter getWriter() {
      // Needs an open log, since only setLogFile sets logFile.
      return logFile.getWriter();
  }

  private static String getTime(){
     return stf.format(new Date());

  }

  // Looks up the text before the first ':' as an error id; remembers it in errorKey when found.
  private static  String getExceptionLine(String msg, String levelName) {


           // Without a message file every message counts as having no id.
           if (errorMessages == null || msg == null || msg.length() == 0)
                      return null;

          // For "IO0002:disk full" the id is "IO0002"; a message with no ':' is looked up whole.
          StringTokenizer outMsg = new StringTokenizer(msg,":");

          if (outMsg.hasMoreTokens()) {
                String eNum = outMsg.nextToken();

                try {
                  if (errorMessages.getValue(eNum) == null) {

                       return null;

                  }
                  else {
                      errorKey = eNum;
                      return getTime() + ": " + levelName + " :" + "Exception ID: " + eNum;
                  }
              } catch (ApplicationException ae) {

                  log(ae.getMessage(), Logger.WARNING);
                  return null;
              }

          }
          else {

              return null;
          }

  }

  private static String getMessageLine(String msg) {

          // Skips the id, then appends the text up to the next ':' right after the stored message,
          // so "IO0002:disk full" gives "Message   : " plus the text for IO0002 plus "disk full".
          StringTokenizer outMsg = new StringTokenizer(msg,":");
          outMsg.nextToken();

  try {

          String eNum = errorMessages.getValue(errorKey);
          if (eNum == null) {
              return null;
          }
              return "Message   : " + eNum + "" + (outMsg.hasMoreElements()?outMsg.nextToken():"");
          } catch (ApplicationException ae) {

              log(ae.getMessage(), Logger.WARNING);
          return null;
            }

  }

  private static String getCauseLine(String msg) {

  try {

      // Cause and resolution use the id with "C" or "R" appended, such as "IO0002C"; a missing key
      // just leaves that line out.
      String eNum = errorMessages.getValue(errorKey + "C");
      if (eNum == null) {
          return null;
      }
          return "Cause     : " + eNum;
      } catch (ApplicationException ae) {

          log(ae.getMessage(), Logger.WARNING);
        return null;
  }

  }

  private static String getResolutionLine(String msg){

  try {

      // Read like the cause, with "R" appended to the same remembered id.
      String eNum = errorMessages.getValue(errorKey + "R");
      if (eNum == null) {
          return  null;
      }
              return "Resolution: " + eNum;
      } catch (ApplicationException ae) {

          log(ae.getMessage(), Logger.WARNING);
          return null;
  }
  }
}
