/*
 * Collects one run's results for chip imports, FTP transfers and mail sends, and tracks the lowest
 * and highest numeric chip id seen. addImport and addFTP record each outcome and widen that range;
 * publish writes a sectioned text report named after it. getImportSucessList and getChipsWithExtns
 * merge import and transfer successes per chip for mail sending, and getFTPFailedList hands back
 * the failed imports. Import lists hold bare chip ids, while FTP lists hold whole file names of
 * the form id.extension.
 */
package com.dalroRix.io;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.log.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class Summary {

    private Vector import_sucess;
    private Vector import_failure;
    private Vector FTP_sucess;
    private Vector FTP_failure;
    private Vector MailSend_failure;
    private String startTime;
    private String stopTime;
    /**
     * Both start at the opposite extreme, so the first parsed id sets each of them; publish leaves
     * a bound out of the file name while it still holds this starting value.
     */
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;

    public Summary(String time) {
        import_sucess = new Vector();
        import_failure = new Vector();
        FTP_sucess = new Vector();
        FTP_failure = new Vector();
        MailSend_failure = new Vector();
        startTime = time;
    }

    private void checkMax(int check) {
        if (check > max)
            max = check;
    }

    private void checkMin(int check) {
        if (check < min)
            min = check;
    }

    public void addImport(String fileName, boolean sucess){

        int chipId = Integer.MIN_VALUE;

        try {

            // The name must be a plain integer such as "1042"; a name like "1042.txt" fails here,
            // is only logged, and goes into neither list.
            chipId = Integer.parseInt(fileName);
            this.checkMax(chipId);
            this.checkMin(chipId);

            if (sucess) {
                import_sucess.add("" + fileName);
            } else {
                import_failure.add("" + fileName);
            }
        } catch (NumberFormatException nfe) {
            Logger.log("Unable to convert String to Int: " + fileName, Logger.WARNING);
            Logger.log(nfe.getMessage() + fileName, Logger.WARNING);
        }

    }

    public void addFTP(String fileName, boolean sucess){

        // The chip id is the text before the first '.', so "1042.txt" gives "1042"; a name with no
        // '.' makes substring throw StringIndexOutOfBoundsException, which the catch below does
        // not handle.
        String chipId = fileName.substring(0,fileName.indexOf('.'));
        int chip_id = Integer.MIN_VALUE;

        try {

            chip_id = Integer.parseInt(chipId);
            this.checkMax(chip_id);
            this.checkMin(chip_id);

            if (sucess) {
                FTP_sucess.add(fileName);
            } else {
                // A failure after an earlier success for the same file name removes that success,
                // so the file ends up listed only as failed; a later success does not remove an
                // earlier failure.
                FTP_failure.add(fileName);
                if (FTP_sucess.contains(fileName))
                    FTP_sucess.remove(fileName);
            }
        } catch (NumberFormatException nfe) {
            Logger.log("Unable to convert String to Int: " + chipId, Logger.WARNING);
            Logger.log(nfe.getMessage() + chipId, Logger.WARNING);
        }
    }

    public void addMailSendFailure(String cName) {
        // Names are stored as given, with no parsing and with duplicates kept.
        MailSend_failure.add(cName);
    }

    public void publish(String path, String endTime){

        // With ids 1001 and 1042 seen the name is "Summary 1001-1042.txt", with only 1001 it is
        // "Summary 1001-1001.txt", and with none it is "Summary .txt".
        String fileName = new String("Summary " + (min == Integer.MAX_VALUE ? "" : min +  "") +
                                     (min != Integer.MAX_VALUE && max != Integer.MIN_VALUE ? "-":"") +
                                     (max == Integer.MIN_VALUE ? "" : max  + "") +
                                     ".txt");

        FileOutput OFile = null;
        try{
                // The path is joined with File.separator. The file is opened in append mode, so
                // publishing twice with the same range adds a second report to the same file.
                OFile = new FileOutput((path==null?"":path+File.separator)+fileName, true);

                // Sections come in a fixed order, mail failures, imports, then FTP, and listVector
                // writes each list under its heading.
                OFile.writeln("This File contains summary of success and failure of chips");
                OFile.writeln("Start time: " + startTime + (endTime==null?"":"   Stop time: " + endTime));
                OFile.writeln("__________________________________________________________");
                OFile.writeln("");
                OFile.writeln("");
                OFile.writeln("M A I L  S E N D  F A I L U R E");
                OFile.writeln("-------------------------------");
                OFile.writeln("INVESTIGATOR(S)");
                listVector(MailSend_failure, OFile);
                OFile.writeln("");
                OFile.writeln("");
                OFile.writeln("C H I P    I M P O R T");
                OFile.writeln("----------------------");
                OFile.writeln("SUCCESS");
                listVector(import_sucess, OFile);
                OFile.writeln("");
                OFile.writeln("FAILURE");
                listVector(import_failure, OFile);
                OFile.writeln("");
                OFile.writeln("");
                OFile.writeln("F T P");
                OFile.writeln("-----");
                OFile.writeln("SUCCESS");
                listVector(FTP_sucess, OFile);
                OFile.writeln("");
                OFile.writeln("FAILURE");
                listVector(FTP_failure, OFile);
                OFile.writeln("");
                OFile.writeln("");

            } catch (ApplicationException ce){
                // A write error stops the report where it happened; it is logged rather than
                // thrown, and the finally block still closes the file.
                Logger.log("Unable to write into Summary file", Logger.WARNING);
                Logger.log("Exception= " + ce.getMessage(), Logger.WARNING);

            } finally {
                // OFile stays null when opening failed, so close runs only on a file that was
                // opened.
                if (OFile != null)
                    OFile.close();
            }
        }

    /**
     * Returns the chip ids whose import failed: JobManager removes their transferred files from
     * the FTP server. Transfers that failed on their own are in the FTP FAILURE list of publish.
     */
    public Vector getFTPFailedList(){

        // Returns the internal vector itself, so a caller that changes it changes this summary.
        return import_failure;
    }

    public Vector getImportSucessList(){

        Logger.log("About to send list of ChipIds to send mails", Logger.DEBUG);

        // Starts from a copy of the import successes and adds the id of each transferred file not
        // yet present; imports {"1001"} and transfers {"1001.txt", "1042.txt"} give {"1001",
        // "1042"}.
        Vector test = new Vector(import_sucess);
        for (int i = 0; i < FTP_sucess.size(); i++) {
            String fileName = (String) FTP_sucess.elementAt(i);
            Logger.log( "Checking file " + fileName + " for sending mail",Logger.DEBUG);
            String chipId = fileName.substring(0,fileName.indexOf('.'));
            if (false == test.contains(chipId)){
                test.add(chipId);
            }
        }

        return test;
    }

    public Hashtable getChipsWithExtns() {

              // Keys are chip ids; each value is the comma-joined extensions of that chip's
              // transferred files, or "" for a chip known only from its import.
              Hashtable sendMail = new Hashtable(import_sucess.size());

              // Step 1 - Add the Chip Ids of successful imports, without extensions.
              for (int i = 0; i < import_sucess.size(); i++) {
                  sendMail.put(import_sucess.elementAt(i), new String(""));
              }

              // Step 2 - Add the extensions of successfully transferred files, grouped by Chip Id.
              for (int i = 0; i < FTP_sucess.size(); i++) {
                  String fileName = (String) FTP_sucess.elementAt(i);
                  String chipId = fileName.substring(0,fileName.indexOf('.'));
                  // The extension is everything after the first '.', so "1042.tar.gz" gives
                  // "tar.gz".
                  String extn = fileName.substring(fileName.indexOf('.') + 1,fileName.length());

                  if (false == sendMail.containsKey(chipId)) { // if not already added to the list.
                          sendMail.put(chipId, new String(extn));
                  } else { // Need to append the extn to the existing String.
                          String temp = (String) sendMail.get(chipId);
                          // The comma goes only between extensions: an imported chip then
                          // transferred as 1042.txt and 1042.log maps to "txt,log" with no leading
                          // comma.
                          if (temp.length() > 0) {
                               temp = temp + ",";
                          }
                          sendMail.put(chipId, temp + extn);
                  }
              }

              return sendMail;

    }


    private void listVector(Vector v, FileOutput oFile)throws ApplicationException{

        // An empty list prints a single "-" line, so each heading has at least one entry below it.
        if (v.size() == 0){
            oFile.writeln("    -");
        } else {
            for (int i = 0; i < v.size(); i++) {
                oFile.writeln("    "+v.elementAt(i));
            }
        }
    }
}
