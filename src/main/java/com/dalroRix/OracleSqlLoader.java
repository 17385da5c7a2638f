/*
 * Loads a data file into an Oracle database by running the sqlldr command-line tool, then judges
 * success from the tool's log file rather than from its exit status. load first checks its
 * arguments through checkOptions, which throws NonFatalException at the first blank value or
 * missing control or data file. It then builds one command string, starts the process, reads its
 * standard output to the end, and passes the log and bad file names to readLogFile. The boolean
 * from readLogFile is what load returns, and no state is kept between calls.
 */
package com.dalroRix;

import com.dalroRix.exception.NonFatalException;
import com.dalroRix.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 *
 * Description: Runs SQL*Loader to load a data file into an Oracle database
 *              and checks its log file for errors.
 *
 */
public class OracleSqlLoader {

    /**
     * Returns false when the arguments fail the checks, when the process cannot be started or its
     * output cannot be read, or when the log shows an error; it returns true only when readLogFile
     * finds nothing wrong. A null argument makes trim in checkOptions throw NullPointerException,
     * which is not caught here.
     */
    public boolean load(String userName,String password,String databaseName,String controlFile,String dataFile, String logFile, String badFile, int rows,boolean direct) {

        boolean option;

        try {
            // The checks run before anything is started, so a blank field or a missing file ends
            // the call without a sqlldr process.
            checkOptions(userName,password,databaseName,controlFile,dataFile, logFile, badFile, rows, direct);
        }
        catch (NonFatalException ne) {
            Logger.log(ne.getMessage(), Logger.DEBUG);
            Logger.log("Cannot continue with SQL Loader.", Logger.WARNING);
            return false;
        }

        Logger.log("Starting SQL Loader for " + dataFile, Logger.INFO);
        // The untrimmed arguments go into the command. Runtime.exec splits this string at
        // whitespace, so a value containing a space becomes more than one argument. With rows 1
        // and direct false, the command ends with "skip=1 direct=false ERRORS=0", because a
        // boolean concatenates as its word.
        String command = "sqlldr " +
                         "userid=" + userName + "/" + password + "@" + databaseName +  " " +
                         "control=" + controlFile + " " +
                         "data=" + dataFile + " " +
                         "log=" + logFile + " " +
                         "bad=" + badFile + " " +
                         "skip=" + rows + " " +
                         "direct=" + direct + " ERRORS=0";

        //Runtime class encapsulates the runtime environment.
        Runtime runtime = Runtime.getRuntime();
        Process process;

        //Starts up the sqlloader.
        try {
            process = runtime.exec(command);
            // Reading standard output until the end of the stream keeps the loader from stalling
            // on a full pipe, and it holds this method until the loader closes that stream, before
            // the log is read.
            String line = null;
            //Drains the output of the loader process.
            BufferedReader bufferedReader = new BufferedReader(new
                InputStreamReader(process.getInputStream()));
            while ( (line = bufferedReader.readLine()) != null) {};

            //Closes the reader; the log file is checked for errors afterwards.
            bufferedReader.close();
        }
        catch (IOException io) {
            Logger.log("DB1004: ", Logger.WARNING);
            Logger.log("Exception= " + io.getMessage(), Logger.WARNING);
            return false;
        }
        // The result depends only on the log contents; the exit code of the process is never read.
        option = readLogFile( logFile, badFile);

        if (true == option) {
            Logger.log("OracleSqlLoader, SqlLoader successfully executed", Logger.INFO);
        }
        else {
            Logger.log("OracleSqlLoader, SqlLoader failed",Logger.INFO);
        }
        return option;
    }

    /**
     * Check the command line options to verify loading the data is possible.
     */
    private void checkOptions(String userName,String password, String databaseName,String controlFile,String dataFile, String logFile, String badFile, int rows,boolean direct) throws NonFatalException {

        // Only the trimmed copies are checked, so a value made only of spaces counts as blank.
        String userNameTrimmed = userName.trim();
        String passwordTrimmed = password.trim();
        String databaseNameTrimmed = databaseName.trim();
        String controlTrimmed = controlFile.trim();
        String dataTrimmed = dataFile.trim();
        String logTrimmed = logFile.trim();
        String badTrimmed = badFile.trim();

        // The checks run in a fixed order and stop at the first failure. Each one logs which field
        // is blank, but the thrown message is the same for all of them, so the logged field name
        // is the only sign of the cause.
        if (userNameTrimmed.length() == 0) {
            Logger.log("US1001: " + "Username", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (passwordTrimmed.length() == 0) {
            Logger.log("US1001: " + "Password", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (databaseNameTrimmed.length() == 0) {
            Logger.log("US1001: " + "Database name", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (controlTrimmed.length() == 0) {
            Logger.log("US1001: " + "Control File name", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (dataTrimmed.length() == 0) {
            Logger.log("US1001: " + "Data File name", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (logTrimmed.length() == 0) {
            Logger.log("US1001: " + "Log File name", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        if (badTrimmed.length() == 0) {
            Logger.log("US1001: " + "Bad File name", Logger.WARNING);
            throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
        }
        // Only the control and data files must already exist; the log and bad file names just have
        // to be non-blank.
        File loadControl = new File(controlTrimmed);
        File loadData = new File(dataTrimmed);
        if (!loadControl.exists()) {
            Logger.log("IO0001: " + "Control File: " + controlTrimmed, Logger.WARNING);
              throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
            }

            if (!loadData.exists()) {
                Logger.log("IO0001: " + "Data File: " + dataTrimmed, Logger.WARNING);
                throw new NonFatalException("OracleSqlLoader, Exception in checkOptions()");
            }
        }

        /**
         * Read the log file for errors encounted during the SQL load.
         **/
        private boolean readLogFile(String logFileName, String badFile) {
            // error works as a flag. Any matching line or read failure sets it to 1, and it is
            // never reset, so one bad line anywhere in the log makes the result false.
            int error = 0;
            String line;
            boolean value;
            File logFile = new File(logFileName);
            try (BufferedReader buffReader = new BufferedReader(new FileReader(logFile))) {
                // Each line is tested by prefix in this order and takes at most one branch; a line
                // that matches no prefix is ignored.
                while ( (line = buffReader.readLine()) != null) {
                    //check for problems with the database or its connection.
                    if (line.startsWith("SQL*Loader-128:")) {
                        Logger.log("DB1001:",Logger.WARNING);
                        error = 1;
                    }
                    else if (line.startsWith("SQL*Loader-704:")) {
                        Logger.log("DB1002:",Logger.WARNING);
                        error = 1;
                    }
                    else if (line.startsWith("SQL*Loader-908:")) {
                        Logger.log("DB1004: ",Logger.WARNING);
                        Logger.log("File was: " + logFileName, Logger.WARNING);
                        error = 1;
                    }
                    else if ( (line.startsWith("ORA-02371:")) && (error != 1)) {
                        Logger.log("DB1004: ",Logger.WARNING);
                        Logger.log("File was: " + logFileName, Logger.WARNING);
                        error = 1;
                    }
                    else if (line.startsWith("Error checking path homogeneity")) {
                        Logger.log("DB1004: ",Logger.WARNING);
                        Logger.log("File was: " + logFileName, Logger.WARNING);
                        error = 1;
                    }
                    else if (line.startsWith("Total logical records rejected:")) {
                        // The count is taken as the last whitespace-separated token, because the
                        // loop skips every token but one. For "Total logical records rejected:
                        // 3" there are five tokens: four are skipped and 3 is parsed.
                        StringTokenizer st = new StringTokenizer(line);
                        int countToken = st.countTokens();
                        while (countToken >1) {
                            st.nextToken();
                            countToken--;
                        }
                        int number = 0;
                        try {
                            number = Integer.parseInt(st.nextToken());
                         }
                         catch(NumberFormatException e) {
                            // If the last token is not an integer, number stays 0, so the problem
                            // is logged but does not fail the load by itself.
                            Logger.log("AB0006:",Logger.WARNING);
                            Logger.log("Exception= "+ e.getMessage(),Logger.WARNING);
                            Logger.log("Inside readLogFile in OracleSqlLoader",Logger.DEBUG);
                         }
                         // A single rejected record is enough to fail the load, and the warning
                         // points to the bad file.
                         if (number > 0) {
                            Logger.log("DB1003: " + "Check File: " + badFile, Logger.WARNING);
                            error = 1;
                        }
                     }
                } //end of the while loop

            }
            catch (FileNotFoundException e) {
                // A missing or unreadable log counts as a failure, because nothing is left to show
                // that the load succeeded.
                Logger.log(logFileName + " not found for checking errors during SQL LOADER", Logger.WARNING);
                Logger.log("IO0001:, " + "Log File: " + logFileName, Logger.WARNING);
                Logger.log("Exception= " + e.getMessage(),Logger.WARNING);
                error = 1;
            }
            catch (IOException io) {
                Logger.log(logFileName + " not found for checking errors during SQL LOADER", Logger.WARNING);
                Logger.log("IO0004:, " + "log file" + logFileName, Logger.WARNING);
                Logger.log("Exception= " + io.getMessage(),Logger.WARNING);
                error = 1;
            }
            // Maps the flag to the result: 1 gives false and 0 gives true.
            if (error == 1) {
                value = false;
            }
            else {

                value = true;
            }
            return value;
        }
}
