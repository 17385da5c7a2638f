/*
 * Runs one chip-data import job behind a login check: authenticate issues a time-based key, and
 * dalroRix proceeds only when given that same key. dalroRix creates missing tracking tables and
 * copies new metadata rows from the accessDB connection into serverDB. It registers source files
 * in FTP_INFO for FtpTool threads and, for a full import, loads each chip file through
 * OracleSqlLoader or the Affy5Parser fallback. It then removes remote files of chips whose
 * transfer failed, sends mails, records a CIU_STATUS batch and folds the new signals into
 * per-probeset averages through status rows. Both connections, summary, currentChipTypeId and the
 * intensity map are instance state shared by these steps.
 */
package com.dalroRix;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.FileOutput;
import com.dalroRix.io.ProgressBar;
import com.dalroRix.io.Summary;
import com.dalroRix.log.Logger;
import com.dalroRix.parser.Affy5Parser;
import com.enterprisedt.net.ftp.FTPException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances carry state from authenticate into dalroRix, so the same object must serve both calls:
 * the entryKey set by the first is checked by the second.
 */
public class JobManager {
	private DBConnection serverDB = null;
	private DBConnection accessDB = null;
    /**
     * Suffix of a chip's numeric data file; getListOfAllReleventImportFiles strips it to get chip
     * ids and the parsing loop appends it again to build each path, so id 1001 maps to 1001.txt.
     */
    private String numericalFileExtenstion = ".txt";
    private String extenstionDelimiter = ":";
    private static char copyrightSuffixChar = 'O';
    private static char finalChar = 'f';
    /**
     * Progress state for the full-import loop: filesDone counts chips handled, totalFiles is set
     * to the number of chip ids found, and percent is the value pushed to the ProgressBar.
     */
    private int percent = 0;
    private int totalFiles = 1;
    private int filesDone = 0;
    private String login = "importadmin";

    private ProgressBar progress ;
    
    /**
     * Static so that the static getTime can use it; it stamps the summary start and end and every
     * line of the averaging error file.
     */
    private static SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    /**
     * Day, month abbreviation and year text used for the DATE values passed to insertRow for
     * FTP_INFO, CIU_STATUS and the status table.
     */
    private SimpleDateFormat oracle_sdf = new SimpleDateFormat("dd-MMM-yyyy");
    private Summary summary;
	
	private static char initialChar = 'A';
	
	/**
	 * Key from the most recent authenticate call: the current time in milliseconds on success, 0
	 * on failure; dalroRix compares its key argument with this value.
	 */
	private long entryKey = 116679;
	
    /**
     * Returns a nonzero key when the user passes either check: first the fixed name in login
     * paired with the value assembled in pwd1, then, if that fails, a lookup of admin-role
     * (INV_ROLE 'A') investigators with that username whose stored INV_PASSWD equals
     * encode(password). Any other outcome returns 0, and a database error during the lookup is
     * logged and counts as a failed login.
     */
    public long authenticate(String userName, String password, DBConnection accessDB) {
		String query = "Select INV_PASSWD from INVESTIGATORS where INV_ROLE = 'A' and " +
			"INV_USERNAME = '";
		int pass = 1;
		
		char [] pwd1 = new char[8];
		pwd1[0] = 'C';
		pwd1[1] = 'H';
		
		if (userName.compareTo(login) != 0) {
			pass = 0;
		}
		
		pwd1[2] = 'A';
		pwd1[3] = 'N';
		pwd1[4] = 'G';
		pwd1[5] = 'E';
		pwd1[6] = 'M';
		pwd1[7] = 'E';
		if (1 == pass) {
			String tempA = new String(pwd1);
			if (password.compareTo(tempA) != 0) {
				pass = 0;
			}
		}

		if (0 == pass){
			try {
				// Single quotes in the username are doubled so the name stays inside the SQL
				// string literal; a'b is sent as a''b.
				Vector row = accessDB.executeQuery(query+userName.replaceAll("'", "''")+"'");
				String[] data = null;
				for(int i = 0; i < row.size(); i++) {
					data = (String[])row.elementAt(i);
					// Only the first column is read; each returned row is compared and the first
					// match ends the search.
					if(data[0].equals(encode(password))){
						pass = 1;
						break;
					}
				}

			} catch (NonFatalException nfe) {
				Logger.log("Unable to check login/password from database", 2);
			}
		}
		// Each successful login stores a fresh timestamp, so a key from an earlier login stops
		// matching once authenticate succeeds again.
		if (1 == pass) {
			entryKey = (new Date()).getTime();
		} else {
			entryKey = 0;
		}
		return entryKey;
    }
    
    /**
     * Runs the job in a fixed order: table setup, metadata sync, FTP_INFO registration and FTP
     * threads, per-chip parsing, cleanup of failed transfers, mails, the CIU_STATUS batch, summary
     * publication and averaging. Both connections are opened here and released by cleanup at the
     * end and on the fatal exits shown. ftpOnly and fullImport may both be set; the FTP-only
     * thread is then joined before the full-import thread starts.
     */
    public void dalroRix (boolean fullImport, String fullImportPath, 
    		boolean ftpOnly, String ftpOnlyPath,
    		String format, boolean sendMailNotRequired, String ftpUrl, String targetFTPPath,
    		String ftpLogin, String ftpPwd, 
    		String driverName, String serverDBPath, String userName, String dbPassword,
    		String accessDriverName, String accessDBPath,
    		String accessUserName, String accessDBPassword,
    		double diskSize, 
    		String controlFileTemplate, String localMachineSID, 
    		int messageLevel, long key, HashSet allowedExt, int maxParam) throws FatalException, NonFatalException {
		

		// A failed authenticate returns 0 and sets entryKey to 0, so 0 never opens the import.
		if (0 == key || key != entryKey) {
			return ;
		}
    	// Summary collects per-chip import and FTP results from this method and from the FtpTool
    	// threads, and is published near the end with a finishing time.
    	summary = new Summary(stf.format(new Date()));
    	// A null or empty allowedExt turns the extension filter off, so a full import registers
    	// every file of a chip; otherwise extensions are lower-cased before the lookup, so the set
    	// must hold lower-case entries.
    	boolean chkExt = true;
    	if (null == allowedExt || allowedExt.isEmpty()) {
    		chkExt = false;
    	}
    	// Caps how many chip ids go into one status-row list in addAllChipsInAvgIntensityStatus.
    	this.maxInExpression = maxParam;
		
		// TAB is Oracle's per-schema table listing; an empty result means FTP_INFO does not exist
		// yet, and it is created with its two indexes.
		String ftpInfoTableQuery = "select TNAME from TAB where tname = 'FTP_INFO'";
		// The primary key on (CHIPID, EXTENSION) allows one row per file of a chip, so inserting
		// the same pair again fails and is logged by the insert loops below; EXTENSION holds three
		// characters, so a longer extension cannot be registered.
		String createFTPInfoTable = 
			"CREATE TABLE FTP_INFO (CHIPID NUMBER(8) ,TARGETFOLDER VARCHAR2(50) , " +
			" FILESIZE  NUMBER(12), NOTFOUND_MAILSENT CHAR(1), FTPDONE CHAR(1), " +
			" EXTENSION VARCHAR2(3), IMPORT_DATE DATE, PRIMARY KEY(CHIPID,EXTENSION) ) TABLESPACE CHIPDATA";
		
		String createIndexFtpDone="create index idx_FIN_FTPDONE on FTP_INFO(FTPDONE) TABLESPACE INDX";
		String createIndexExt="create index idx_FIN_EXTENSION on FTP_INFO(EXTENSION) TABLESPACE INDX";
		
		// Tables the server connection works with; the first four entries line up by index with
		// metaDataTables, so the sync loop pairs each access table with the server table of the
		// same name, while CHIPS rows are copied per chip by putDataForRemainingTable.
		String[] listOfTables = {"INVESTIGATORS", "EXPERIMENTS", "SAMPLES", "CHIPTYPES", 
				"CHIPS", "CHIP_PRIVILEGES", "FORMAT_DESCRIPTION", "CHIPHEADER", "MAS5_0CHIPDATA"};

		String [] metaDataTables = 
			new String[]{"INVESTIGATORS", "EXPERIMENTS", "SAMPLES", "CHIPTYPES", "CHIPS"};
		
		// The row count picks the averaging mode: zero sets create_AvgIntensity_Table to false,
		// which later rebuilds averages from every chip; a nonzero count, or a failure of this
		// check, keeps it true, so only chips imported in this run are added.
		String query = "select count(*) from " + Constants.probesetAvgIntensityTable;
		String createAvgIntensityStatusTable = "CREATE TABLE " +
												Constants.AvgIntensityStatusTable +
												" ( " + "AST_ID NUMBER(10)," +
												"AST_CHIPTYPEID NUMBER(4)," +
												"AST_FORMATID NUMBER(10)," +
												"AST_CHIPIDLIST VARCHAR2(4000)," +
												"AST_INSERTORUPDATE CHAR(1)," +
												"AST_CALDONE CHAR(1)," +
												"AST_CALDATE DATE, " +
												"PRIMARY KEY (AST_ID)" +
												") TABLESPACE CHIPDATA";
		String checkTables = "select TNAME from TAB where tname = '" + 
								Constants.AvgIntensityStatusTable + "'";

		boolean create_AvgIntensity_Table = true;
        //Establishing connection using DBConnection.
		serverDB = new DBConnection(driverName, serverDBPath, userName, dbPassword, listOfTables);
		accessDB = new DBConnection( accessDriverName, accessDBPath, accessUserName, accessDBPassword, metaDataTables);
        
		FtpTool ft = null;
        String [] fileIDs = null; //File Ids extracted from the file names. 
        File fullImportDir = null;
        File ftpOnlyDir = null;

		
        //Table creation begins...
		String[] allFTPGiven = null;
		try {
		Vector temp = serverDB.executeQuery(ftpInfoTableQuery); 
		allFTPGiven = new String[temp.size()];
		for(int i = 0; i < temp.size(); i++) {
			allFTPGiven[i] = ((String[]) (temp.elementAt(i)))[0];
		}

		if(allFTPGiven == null || allFTPGiven.length == 0 ) {
			serverDB.executeUpdate(createFTPInfoTable);
			serverDB.executeUpdate(createIndexFtpDone);
			serverDB.executeUpdate(createIndexExt);
			Logger.log("FTP_INFO table created", Logger.DEBUG);
		}
		serverDB.initTable("FTP_INFO");
		try {
			if (serverDB.getIntFormQuery(query) == 0) {
				create_AvgIntensity_Table = false;
				Logger.log(Constants.probesetAvgIntensityTable + " table Is Empty", Logger.DEBUG);
			}
			else {
				Logger.log("Average Intensity calculations preExists in " + Constants.probesetAvgIntensityTable + " table", Logger.DEBUG);
			}
		}catch(ApplicationException ae) {
				Logger.log("Error While checking Existance of pre-Calulation in " + 
							Constants.probesetAvgIntensityTable + " table", Logger.WARNING);
				Logger.log(ae.getMessage(),Logger.WARNING);
		}
		serverDB.initTable(Constants.probesetAvgIntensityTable);
		
		//create Average Intensity Status table if not already exist.
		temp = serverDB.executeQuery(checkTables); 
		String[] outData = new String[temp.size()];
		for(int i = 0; i < temp.size(); i++) {
			outData[i] = ((String[]) (temp.elementAt(i)))[0];
		}
		if(outData == null || outData.length == 0 ) {
			serverDB.executeUpdate(createAvgIntensityStatusTable);
			Logger.log(Constants.AvgIntensityStatusTable + " table created.", Logger.DEBUG);
		}
		serverDB.initTable(Constants.AvgIntensityStatusTable);
		} catch (NonFatalException | FatalException e) {
			// A failed query releases both connections before its exception leaves the import.
			cleanup(serverDB, accessDB);
			throw e;
		}

                
		//Getting format Info from Format_Description Table
		String[] formatInfo = new String[3];
		// Defaults used when FORMAT_DESCRIPTION has no row with this display name: index 0 is the
		// format id and index 1 the data table name. A matching row replaces the whole array, so
		// its first two columns must hold those two values; later code reads only indexes 0 and 1.
		formatInfo[0] = "5"; // Format ID
		formatInfo[1] = "MAS5_0CHIPDATA"; //Table Name
		formatInfo[2] = format;
		String chipID = new String("MCD_CHIPID");
		
        String selectFormat = "Select * from FORMAT_DESCRIPTION where FDE_DISPLAY_NAME = '" + 
        						format +"'";
        Vector rowVector = serverDB.executeQuery(selectFormat);
        if (null == rowVector || rowVector.size() == 0) {
			Logger.log("Taking default value", Logger.WARNING);
        } else {
        	formatInfo = (String[]) rowVector.elementAt(0);
        }

		//Sync Metadata tables. 
		for(int i = 0; i < 4; i++) {
			// Syncs investigators, experiments, samples and chip types in that order, the same
			// chain the investigator lookup in putDataForRemainingTable follows; the commit below
			// makes the copied rows permanent before any chip is processed.
			syncMetaData(metaDataTables[i], listOfTables[i]);
		}
		serverDB.commit();
		Logger.log("Metadata tabels are now in Sync",Logger.INFO);

		
		//Fill FTP_INFO table.
		StringBuffer fileName = new StringBuffer();
		// Values for one FTP_INFO row in column order: chip id, target folder, file size,
		// mail-sent flag, FTP-done flag, extension, import date. Indexes 1, 3, 4 and 6 are set
		// once per run while 0, 2 and 5 are rewritten for each file, so insertRow must have used
		// the buffers before they change.
		StringBuffer[] sBufferArray = new StringBuffer[7];
		
		for (int i = 0; i < sBufferArray.length; i++) {
			sBufferArray[i] = new StringBuffer();
		}
		
		sBufferArray[1].append(targetFTPPath);
		sBufferArray[3].append("F");  //NOTFOUND_MAILSENT
		sBufferArray[4].append("F");  //FTPDONE
		sBufferArray[6].append("" + oracle_sdf.format(new Date()));
		
		//ftp_only processing
		if (ftpOnly) {
			// FTP-only mode transfers files of chips already on the server without parsing them:
			// the folder listing is logged, each chip's files are registered in FTP_INFO, and one
			// FtpTool thread is started for the folder.
			Logger.log("FTP ONLY is checked", Logger.DEBUG);
			ftpOnlyDir = new File(ftpOnlyPath);
			if(!ftpOnlyDir.isDirectory()){
				Logger.log("Source FTPONLY folder pathname in not valid folder",Logger.WARNING);
				cleanup(serverDB, accessDB);
				throw new FatalException("in Job Manager, dalroRix");
			}
			String[] ftpOnlyFiles;
			ftpOnlyFiles = ftpOnlyDir.list();
			File[] allftpOnlyout; 
			
			try {
				// Appends a dated listing of the source folder to the directory log; a failure to
				// write it is logged and the import goes on.
				FileOutput dirFile = new FileOutput(Constants.dirFileName, true);
				dirFile.write("Date: " + Constants.sdf.format(new Date()));
				dirFile.write("    Time: " + Constants.stf.format(new Date()));
				dirFile.write("    Type: FTPOnly");
				dirFile.writeln("    Path: " + ftpOnlyDir.getAbsolutePath()); 
			
				dirFile.writeln("--------------------------------------");
				for (int i = 0; i < ftpOnlyFiles.length; i++) {
					dirFile.writeln(ftpOnlyFiles[i]);	
				}
				dirFile.writeln("======================================");
				dirFile.writeln("");
			} catch (ApplicationException ape) {
				Logger.log("Unable to add info to dir.txt", Logger.WARNING);
				Logger.log("Exception= " + ape.getMessage(),Logger.WARNING);
			}
			// Returns ids whose file names start with a number and that already appear in the
			// server CHIPS table.
			fileIDs = getAllUniqueIDsForFTPOnly(ftpOnlyFiles);
			String chipQuery = "Select CHIPID from FTP_INFO where CHIPID = ";
			for(int i = 0; i < fileIDs.length; i++) {
				sBufferArray[0].setLength(0);
				sBufferArray[0].append(fileIDs[i]);
				// get list of all file extenstions for chipID[i].
				allftpOnlyout = ftpOnlyDir.listFiles(new fileNames(fileIDs[i]));
				String fName; 
				for (int j = 0; j < allftpOnlyout.length; j++) {
					String fileExt = "";
					int count = 0;
					
					fName = allftpOnlyout[j].getName();
					// The extension is the text after the last dot: 12.cel gives cel, and 12.a.cel
					// also gives cel.
					fileExt = fName.substring(fName.lastIndexOf(".") + 1, fName.length());
					try {
						count = serverDB.getIntFormQuery(chipQuery + fileIDs[i] +
							" and EXTENSION = '" + fileExt + "'");
					} catch (ApplicationException ae) {
						Logger.log("Exception= " + ae.getMessage(), Logger.WARNING);
					}
					// Files registered by an earlier run are skipped. If the existence check
					// fails, count stays 0 and the insert is tried anyway; a duplicate is then
					// refused by the primary key and logged.
					if (count == 0) {
						sBufferArray[2].setLength(0);
						sBufferArray[2].append(allftpOnlyout[j].length());
						fileName = new StringBuffer(allftpOnlyout[j].getName());
						sBufferArray[5].setLength(0);
						sBufferArray[5].append(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()));
						try {
							serverDB.insertRow("FTP_INFO", sBufferArray);
							Logger.log("Inserted row in FTP_INFO, CHIPID= " + sBufferArray[0] + " Ext= " + sBufferArray[5], Logger.DEBUG);
						} catch(SQLException se) {
							Logger.log("Could not insert row into FTP_INFO table",Logger.WARNING);
							Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
						} catch(FatalException fe) {
							Logger.log("Could not insert row into FTP_INFO table",Logger.WARNING);
							Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
						}
					}
				}
			}
			// FtpTool gets the source folder, the remote path and serverDB; it runs as a thread
			// that is joined before ft is replaced or the run finishes. A setup failure releases
			// both connections and aborts the job.
			try {
				ft = new FtpTool(ftpUrl, ftpLogin, ftpPwd,
						ftpOnlyPath, targetFTPPath, serverDB, "FTP_INFO", diskSize, sendMailNotRequired, summary);
				Logger.log("for FTP_ONLY, new instance of FtpTool created", Logger.DEBUG);
				ft.start();
				Logger.log("thread put in queue to be strated", Logger.DEBUG);
			}catch(IOException ioe) {
				Logger.log("could not establish FTP connection",Logger.FATAL);
				Logger.log("Exception= " + ioe.getMessage(),Logger.WARNING);
				cleanup(serverDB, accessDB);
				throw new FatalException("Error occured during FTP setup");
			} catch (FTPException fe) {
				Logger.log("could not establish FTP connection",Logger.FATAL);
				Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
				cleanup(serverDB, accessDB);
				throw new FatalException("Error occured during FTP setup");
			} 
		}

		Affy5Parser[] affy5Parser = null;

		//Full import begins here.
		if(fullImport) {
			// Full import: a ProgressBar thread runs while chips are parsed and is closed on every
			// exit shown from this path, fatal ones included.
			progress = new ProgressBar("Parsing....");
			Thread th = new Thread(progress);
			th.start();
			fullImportDir = new File(fullImportPath);
			if(!fullImportDir.isDirectory()) {
				Logger.log("Source Full Import folder pathname in not valid folder",Logger.WARNING);
				progress.close();
				cleanup(serverDB, accessDB);
				throw new FatalException("in Job Manager, dalroRix");
			}
			String[] importFiles;
			importFiles = fullImportDir.list();
			
			try {
				FileOutput dirFile1 = new FileOutput(Constants.dirFileName, true);
				dirFile1.write("Date: " + Constants.sdf.format(new Date()));
				dirFile1.write("    Time: " + Constants.stf.format(new Date()));
				dirFile1.write("    Type: Full Import");
				dirFile1.writeln("    Path: " + fullImportDir.getAbsolutePath()); 
			
				dirFile1.writeln("--------------------------------------");
				for (int i = 0; i < importFiles.length; i++) {
					dirFile1.writeln(importFiles[i]);	
				}
				dirFile1.writeln("======================================");
				dirFile1.writeln("");
			} catch (ApplicationException ape) {
				Logger.log("Unable to add info to dir.txt", Logger.WARNING);
				Logger.log("Exception= " + ape.getMessage(),Logger.WARNING);
			}
			
			File[] allout; 
			// Keeps chip ids that have a numeric .txt file, are not yet in the server CHIPS table
			// and are present in the access CHIPS table; their count becomes the denominator of
			// the progress percentage.
			fileIDs = getListOfAllReleventImportFiles(importFiles);
			totalFiles = fileIDs.length;
            Logger.log("Found "+ totalFiles + " for importing",Logger.DEBUG);
			
			for(int i = 0; i < fileIDs.length; i++) {
				fileName.setLength(0);
				String chipIDVal = fileIDs[i]; 
				sBufferArray[0].setLength(0);
				sBufferArray[0].append(fileIDs[i]);
				// get list of all file extenstions for chipID[i].
				allout = fullImportDir.listFiles(new fileNames(chipIDVal));
				String ext;
				for (int j = 0; j < allout.length; j++) {
					fileName = new StringBuffer(allout[j].getName());
					ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
					// Every file of the chip is registered, not only the .txt data file. Unlike
					// FTP-only mode there is no existence check, so a pair already in FTP_INFO is
					// refused by the primary key and logged.
					if (chkExt && !allowedExt.contains(ext.toLowerCase())) {
						Logger.log("Leaving " + fileName + " as it is not listed in properties file.", Logger.INFO);
						continue;
					}
					sBufferArray[2].setLength(0);
					sBufferArray[2].append(allout[j].length());
					fileName = new StringBuffer(allout[j].getName());
					sBufferArray[5].setLength(0);
					sBufferArray[5].append(fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()));
					try {
						serverDB.insertRow("FTP_INFO", sBufferArray);
					} catch(SQLException se) {
						Logger.log("Could not insert row into FTP_INFO table",Logger.WARNING);
						Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
					} catch(FatalException fe) {
						Logger.log("Could not insert row into FTP_INFO table",Logger.WARNING);
						Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
					}
				}
			}
			
			// The FTP-only thread must finish before ft is reassigned below; otherwise the later
			// join would wait only for the full-import thread, and the first could still be
			// running while failed transfers are cleaned up and mails are sent.
			try {
				if (ftpOnly) {
					Logger.log("FTPOnly was true to waiting to Join FTP thread", Logger.DEBUG);
					ft.join();
					Logger.log("FTP thread joined", Logger.DEBUG);
				}
			} catch (InterruptedException ie) {
				Logger.log(" Was unable to do the join operation",Logger.WARNING);
				Logger.log("Exception= " + ie.getMessage(),Logger.WARNING);
			}

			
			try {
				ft = new FtpTool(ftpUrl, ftpLogin, ftpPwd,
						fullImportPath, targetFTPPath, serverDB, "FTP_INFO", diskSize, sendMailNotRequired, summary);
				ft.start();
			}catch(IOException ioe) {
				Logger.log("could not establish FTP connection",Logger.FATAL);
				Logger.log("Exception= " + ioe.getMessage(),Logger.WARNING);
				progress.close();
				cleanup(serverDB, accessDB);
				throw new FatalException("Error occured during FTP setup");
			} catch (FTPException fe) {
				Logger.log("could not establish FTP connection",Logger.FATAL);
				Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
				progress.close();
				cleanup(serverDB, accessDB);
				throw new FatalException("Error occured during FTP setup");
			} 
		}

		Logger.log("FTP_INFO is now ready",Logger.INFO);

        // Parsing loop: each chip first gets its metadata rows, then its data file goes through
        // OracleSqlLoader when a control template and SID are set, with the Affy5Parser JDBC path
        // as fallback. Each chip ends with one summary.addImport call and a commit.
        if (fullImport)
        {
			// The chip-type map exists only in incremental mode, which is also the only mode that
			// calls putIntensityDataInHash, so it is never read while null.
			if (create_AvgIntensity_Table)
				chipTypeIdFormatIDHash = new Hashtable();
				
			// Either format string leads to an Affy5Parser for <id>.txt writing into the table
			// named by formatInfo[1], with MCD_CHIPID as the chip key column.
			if (null != format && format.equalsIgnoreCase("Affymetrix 5.0 Format")) {
				affy5Parser = new Affy5Parser[fileIDs.length];
				chipID = new String("MCD_CHIPID");				
			} else {
				affy5Parser = new Affy5Parser[fileIDs.length];
				chipID = new String("MCD_CHIPID");
			}

        	for (int i = 0; i < fileIDs.length; i++)
        	{
                if (null != format && format.equalsIgnoreCase("Affymetrix 5.0 Format")) {
                    affy5Parser[i] = new Affy5Parser( fullImportDir.getPath() +File.separator + fileIDs[i] + numericalFileExtenstion, 
                    								 serverDB, formatInfo[1]);
                } else {
                	affy5Parser[i] = new Affy5Parser( fullImportDir.getPath() +File.separator + fileIDs[i] + numericalFileExtenstion, 
							 serverDB, formatInfo[1]);
                }

				//Computation and putting value in remaining table HERE
				if(putDataForRemainingTable(fileIDs[i], formatInfo[0], targetFTPPath, affy5Parser[i].getHeader())) {
					boolean calculateIntensity = true;
					boolean successFullSQLLoad = false;
					//commit after putting data in metadata tables.
					if( controlFileTemplate != null && controlFileTemplate.length() != 0 &&
							localMachineSID != null && localMachineSID.length() != 0) {
						// The metadata rows are committed before the loader runs, because the
						// loader is given its own user, password and SID rather than this
						// connection.
						serverDB.commit();
						controlFileTemplate = affy5Parser[i].generateControlFile(fileIDs[i], controlFileTemplate);
						OracleSqlLoader loadFile = new OracleSqlLoader();
				        successFullSQLLoad = loadFile.load(userName, dbPassword, localMachineSID, 
				        					controlFileTemplate, 
											fullImportDir.getPath()+File.separator+ fileIDs[i] + numericalFileExtenstion, 
											Constants.logPath + File.separator + fileIDs[i] + ".log",
											Constants.badPath + File.separator + fileIDs[i] + ".bad",
											affy5Parser[i].getHeaderLineCount(),
											false);
						// After a successful load the chip's data is committed and, in incremental
						// mode, the chip is queued for averaging under its chip type and format.
						if (successFullSQLLoad == true) {
							serverDB.commit();
							//populate Average Intensity Data structure only if recalulation is needed.
							if (create_AvgIntensity_Table ) {
								putIntensityDataInHash(formatInfo[0], fileIDs[i]);
							}
						}
						calculateIntensity = true;
					}//Control file Path Check
					// Fallback when the loader was not configured or failed: rows the loader may
					// have left for this chip in the data table are deleted first, then parse()
					// inserts through JDBC. A positive return is handled as a failure: the data
					// and the chip's CHIPS, CHIP_PRIVILEGES and CHIPHEADER rows are deleted and
					// the chip is reported failed, while 0 counts as success.
					if (false == successFullSQLLoad) {
						Logger.log("SQL Loader Failed, trying to insert data with JDBC", Logger.WARNING);
						deleteRemainingTables(true, formatInfo[1], chipID, fileIDs[i]);
						int successFullDBImport = 0;
						try {
							successFullDBImport=affy5Parser[i].parse();
							if(successFullDBImport > 0) {
								calculateIntensity = false;
								deleteRemainingTables(false, formatInfo[1], chipID, fileIDs[i]);
								summary.addImport(fileIDs[i], false);
							} else {
								summary.addImport(fileIDs[i], true);
							}

							if (calculateIntensity && create_AvgIntensity_Table) 
								putIntensityDataInHash(formatInfo[0], fileIDs[i]);

							serverDB.commit();
						} catch (NonFatalException e) {
							// A parse exception deletes the chip's data and metadata rows the same
							// way and reports the chip as failed, without averaging it.
							Logger.log("could not import file " + fileIDs[i], Logger.WARNING);
							Logger.log("Exception= " + e.getMessage(),Logger.WARNING);
							calculateIntensity = false;
							deleteRemainingTables(false, formatInfo[1], chipID, fileIDs[i]);
							summary.addImport(fileIDs[i], false);
						}
					} else {
						summary.addImport(fileIDs[i], true);
					}
				} else {
					summary.addImport(fileIDs[i], false);
				}
                // The division is done on ints before Math.ceil: 1 of 3 files gives 100/3 = 33, 2
                // of 3 gives 66, and 3 of 3 gives 100.
                filesDone++;
                if (totalFiles != 0) {
                    percent = (int) Math.ceil((((filesDone)*100)/totalFiles));
                }
                else {
                	percent = 100;
                }
				progress.setValue(percent);
				System.out.println("                            ****| " + percent + "% data parsed |****");
				serverDB.commit();
            }
			progress.close();
        }
		try {			
			// ft is null when no FTP thread was started.
			if (ft != null) {
				Logger.log("Ft thread was not null waiting to join", Logger.DEBUG);
				ft.join();
				Logger.log("FTP thread joined now", Logger.DEBUG);
			} else {
				Logger.log("FT thread was null", Logger.DEBUG);
			}
		} catch (InterruptedException ie) {
			Logger.log(" Was unable to do the join operation",Logger.WARNING);
			Logger.log("Exception= " + ie.getMessage(),Logger.WARNING);
		}

		// For each chip whose transfer failed, every file FTP_INFO lists for it is removed on the
		// remote side and recorded as a failed FTP in the summary.
		Vector failedImports = summary.getFTPFailedList();
		String failedChipId;
		if(failedImports.size() > 0) {
			for(int i = 0; i < failedImports.size(); i++) {
				failedChipId = (String) failedImports.elementAt(i);
				removeAllFTPFile(ft,failedChipId);
			}
		}
		
		serverDB.commit();
		// Selects chips whose transfer finished but whose mail flag is still F; a failed query
		// leaves mailNeededChips null, and that is what sendMails then receives.
		String updateQuery = 	new String("Select Unique CHIPID from FTP_INFO where FTPDONE = 'T' and NOTFOUND_MAILSENT = 'F'");
		Vector mailNeededChips = null;
		try {
			mailNeededChips = serverDB.executeQuery(updateQuery);
		} catch (NonFatalException nfe) {
			Logger.log("Unable to fetch ChipID Details for mail sending.", Logger.WARNING);
		}
		
		// sendMails returns the ids it mailed as text that is placed inside an SQL IN list, so it
		// must be comma-separated numbers; setting those rows to T keeps later runs from mailing
		// them again.
		String chips = new mailsender().sendMails(mailNeededChips, 
				Constants.home + File.separator + "mailBody.txt",
				serverDB, summary);
		
		if (null != chips && chips.length() > 0) {
			Logger.log("List of ChipIds for which E-Mail was sent: " + chips, Logger.INFO);
			String updateQ = new String(
					"Update FTP_INFO set NOTFOUND_MAILSENT = 'T' where FTPDONE = 'T' and CHIPID in (" +
					chips + ")");
			
			try {
				serverDB.executeUpdate(updateQ);
			} catch (NonFatalException nfe) {
				Logger.log("Unable to update FTP_INFO table for Changing NOTFOUND_MAILSENT status", Logger.WARNING);
			}
		} else {
			Logger.log("No E-Mails were sent. ", Logger.INFO);
		}
		
		Logger.log("before getChipsWithExtns", Logger.DEBUG);
		// One CIU_STATUS row per chip in the summary's chip-to-extensions table, all sharing one
		// batch number, date, host address and format id; only the chip id and extension text
		// change from row to row.
		Hashtable chipsWithExtns = summary.getChipsWithExtns();
		String insert = "CIU_STATUS"; 
		serverDB.initTable(insert);
		StringBuffer insertionNode[] = new StringBuffer[6];
		int batchNumb, i;

		// The batch number is one above the highest so far: a maximum of 41 gives batch 42, and a
		// failed query gives batch 1.
		try {
			 i = serverDB.getIntFormQuery(
				"Select max(CST_BATCHNUMBER) from CIU_STATUS");
		} catch (ApplicationException ae) {
			i = 0;
		}
		batchNumb = i;
		//Fill up Summary Table containing all details about chipImports.
		String address = "";
		try {
			// The local IP address records which machine ran the batch; an unknown host leaves it
			// empty.
			address = InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException uhe) {
			address = new String("");
		}
		insertionNode[0] = new StringBuffer();
		insertionNode[5] = new StringBuffer();
		insertionNode[1] = new StringBuffer(oracle_sdf.format(new Date()));
		String batch = "" + (batchNumb + 1); 
		insertionNode[2] = new StringBuffer(batch);
		insertionNode[3] = new StringBuffer(address);
		insertionNode[4] = new StringBuffer(formatInfo[0]);
		
		Enumeration chipKeys = chipsWithExtns.keys();
		while(chipKeys.hasMoreElements()) {
			String chipKey = (String) chipKeys.nextElement();
			insertionNode[0].setLength(0);
			insertionNode[0].append(chipKey);
			insertionNode[5].setLength(0);
			insertionNode[5].append(chipsWithExtns.get(chipKey));
			try {
				serverDB.insertRow("CIU_STATUS", insertionNode);
			} catch(SQLException se) {
				Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
			}
		}
		summary.publish(Constants.todayPath, stf.format(new Date()));

		// Averaging runs after the summary is published; its NonFatalException and
		// ApplicationException are logged so the final cleanup still runs.
		try {
			calculateAverageIntensities(fullImport, create_AvgIntensity_Table);
		} catch (NonFatalException e) {
			Logger.log("Unable to Calculate Average Intensities of Probesets.", Logger.WARNING);
			Logger.log(e.getMessage(), Logger.WARNING);
			Logger.log("For more Details see ProbesetPreCalculation_Error.txt file.", Logger.WARNING);
		} catch(ApplicationException ae) {
			Logger.log("Application Error Occured during Intensity Calculation " + ae.getMessage(), Logger.WARNING);
		}
		
		cleanup(serverDB, accessDB);
    } //DalroRix method definition Ends here
	
	/**
	 * Opens the averaging error file in append mode before any helper writes to it; a failure to
	 * open it becomes a NonFatalException, so no helper runs with a null file. Rebuild mode
	 * regroups every chip on the server into new status rows; incremental mode drops finished rows
	 * and, after a full import, adds one 'U' row per chip type and format from the run's map.
	 * Pending rows are then applied by insertIntoProbesetAvgIntensityTable.
	 */
	private void calculateAverageIntensities(boolean fullImport,
											 boolean create_AvgIntensity_Table)
											throws NonFatalException, ApplicationException
	{
			
		try {
			
			avgIntensityCalErrorFile = new FileOutput(Constants.ProbesetPreCalculation_ErrorFileName, true);
			avgIntensityCalErrorFile.writeln("-------------------------------------------------------------------------------");
			avgIntensityCalErrorFile.writeln("New session on :" + sdf.format(new Date()) + " at :" + 
															 stf.format(new Date()));  
			avgIntensityCalErrorFile.writeln("-------------------------------------------------------------------------------");
		} catch (ApplicationException ape) {
			Logger.log("could not create file for writing Probeset Average Precalculation errors, Filename= " +
					    Constants.ProbesetPreCalculation_ErrorFileName, Logger.WARNING);
			Logger.log("Exception= " + ape.getMessage(), Logger.WARNING);
			throw new NonFatalException(ape.getMessage());
		}
		
		try {
			if (!create_AvgIntensity_Table) {
				addAllChipsInAvgIntensityStatus();
			}//if for create_AvgIntensity_Table ends here
			else {
				/**
				 * Delete Data for Completed calculations.
				 */
				String deleteQuery = " DELETE FROM " + Constants.AvgIntensityStatusTable + " WHERE AST_CALDONE = 'T'";
				serverDB.executeUpdate(deleteQuery);
				serverDB.commit();
				
				// Rows still marked F from an earlier failed calculation survive the delete above
				// and are processed again below with the new ones.
				if (fullImport == true) {
					
					//Calculate max ID.
					int maxID = getMaxID(serverDB, Constants.AvgIntensityStatusTable, "AST_ID");
					
					for (Enumeration e = chipTypeIdFormatIDHash.keys(); e.hasMoreElements(); ) {
						String chipTypeID = (String) e.nextElement();
						Hashtable formatIDHash = (Hashtable)chipTypeIdFormatIDHash.get(chipTypeID);
						String formatID;
						ArrayList al;
						
						for (Enumeration e1 = formatIDHash.keys(); e1.hasMoreElements();) {
							formatID = (String) e1.nextElement();
							al = (ArrayList)formatIDHash.get(formatID);
							maxID += 1;
							// Lists in the map always hold at least one id, since each is created
							// with one; the 'U' flag folds these chips into any averages already
							// stored for the chip type and format.
							insertInAvgIntensityStatus(maxID, 
										   		   	   chipTypeID, 
										   		   	   formatID,
										   		   	   ArrayListToString(al), 
										   		   	   'U');
										   		   	     
						} // for loop searching for formatIDs
					}// for loop searching for chip type ids
					serverDB.commit();
				}
			}// else for the if stating above.
						
			insertIntoProbesetAvgIntensityTable();
		} catch (ApplicationException ae) {
			Logger.log("Error while entering Probeset details into " + 
						Constants.ProbesetPreCalculation_ErrorFileName, Logger.WARNING);					   
			Logger.log(ae.getMessage(), Logger.WARNING);		
		}
	}
	
	
	/**
	 * Rebuild mode: deletes every status row, then walks all chips ordered by chip type and format
	 * and writes status rows for each run of consecutive chips sharing both. A run is cut into
	 * chunks so the id list stays under MAXVARCHARLIMIT characters and below maxInExpression ids;
	 * the first chunk of a run is flagged 'I' and later ones 'U', since only the first creates the
	 * average rows the others update.
	 */
	private void addAllChipsInAvgIntensityStatus() 
											throws NonFatalException, ApplicationException 
	{
			String deleteQuery = "DELETE FROM " + Constants.AvgIntensityStatusTable;
			serverDB.executeUpdate(deleteQuery);
			serverDB.commit();
			int uniqueId = 1;
			String getDataQuery = "SELECT CHP_CHIPTYPEID, CHE_FORMATID, CHP_CHIPID " +
								  "FROM CHIPS, CHIPHEADER " +
								  "WHERE CHP_CHIPID = CHE_CHIPID " +
								  "ORDER BY CHP_CHIPTYPEID, CHE_FORMATID";
			
			String[] rowData,prevRow;
			Vector rows = null;
			try {
				avgIntensityCalErrorFile.writeln(getTime() + ":[Trying Executing]: " + getDataQuery);
				rows = serverDB.executeQuery(getDataQuery);
			} catch (NonFatalException e) {
				avgIntensityCalErrorFile.writeln(getTime() + ":[Exception]: While Executing " + getDataQuery);  
				Logger.log("Unable to find list of chiptypeid, fromatid, chipid pairs to Calulate Average intensities", Logger.WARNING);
				throw new NonFatalException(e.getMessage());		
			}
			
			// With no chips no status rows are written and the table stays empty.
			if( rows.size() > 0)
			{
				StringBuffer chipIDs;
				rowData = prevRow = null;
				chipIDs = new StringBuffer();
				prevRow = (String [])rows.get(0);
				chipIDs.append(prevRow[2]); //Adding first chipId.
				//For rows matching with prevRow 
				//And not exceeding max row data space for insert command.
				boolean firstInsertInAvgIntensityStatus = true;
				// maxItems counts ids including the one being added. With maxInExpression 3 and
				// chips 1, 2, 3, 4 of one type and format: 2 is appended at count 2; 3 raises the
				// count to 3, so '1,2' is written as 'I' and a new list starts with 3; 4 is
				// appended, and after the loop '3,4' is written as 'U'.
				int maxItems = 1; 	
				for (int i = 1; i < rows.size(); i++ )
				{
					rowData = (String [])rows.get(i);
					if((rowData[0].compareToIgnoreCase(prevRow[0]) == 0) && 
					   (rowData[1].compareToIgnoreCase(prevRow[1]) == 0))
					{
						StringBuffer tempBuffer = new StringBuffer(16);
						tempBuffer.append(",");
						tempBuffer.append(rowData[2]);
						maxItems++;	
						if ((chipIDs.length() + tempBuffer.length() < MAXVARCHARLIMIT) && 
							(maxItems < this.maxInExpression)) 
						{
							chipIDs.append(tempBuffer);	
						}
						else {
						    if (true == firstInsertInAvgIntensityStatus) {
					    		insertInAvgIntensityStatus(uniqueId, 
					    								   prevRow[0], 
					    								   prevRow[1], 
					    								   chipIDs.toString(), 
					    								   'I');
					    		firstInsertInAvgIntensityStatus = false;
						    }
					    	else
					    		insertInAvgIntensityStatus(uniqueId, 
														   prevRow[0], 
														   prevRow[1],
														   chipIDs.toString(), 
														   'U');
						    chipIDs = new StringBuffer();
						    chipIDs.append(rowData[2]);
						    uniqueId++;	
							maxItems = 1;				   
						}//else of if to see if length is < MAXVARCHARLIMIT								
					}//if to compare 0 th and 1st tuple of rows 
					else {
						if (true == firstInsertInAvgIntensityStatus)
							insertInAvgIntensityStatus(uniqueId, 
													   prevRow[0], 
													   prevRow[1],
													   chipIDs.toString(), 
													   'I');
						else
							insertInAvgIntensityStatus(uniqueId, 
													   prevRow[0], 
													   prevRow[1],
													   chipIDs.toString(), 
													   'U');
						uniqueId++;
						maxItems = 1;
						firstInsertInAvgIntensityStatus = true;
						chipIDs = new StringBuffer();
						chipIDs.append(rowData[2]);
					}//else for if to compare 0 th and 1st tuple of rows
					prevRow = rowData;	
				}//for loop for row travelling begins
				// The last run is still open after the loop and is written here by the same flag
				// rule.
				if (true == firstInsertInAvgIntensityStatus )
					insertInAvgIntensityStatus(uniqueId, 
											   prevRow[0], 
											   prevRow[1],
											   chipIDs.toString(), 
											   'I');
				else
					insertInAvgIntensityStatus(uniqueId, 
							   				   prevRow[0], 
							   				   prevRow[1],
											   chipIDs.toString(), 
											   'U');

				serverDB.commit();
				
			}//if > 0 for checking numbers of rows in select command		
	}

	/**
	 * Applies every status row still marked F in AST_ID order, which puts each run's 'I' chunk
	 * before its 'U' chunks. 'I' rows insert one average and chip count per probeset from the
	 * format's data table; 'U' rows merge the chunk's sums into stored averages. A row is set to T
	 * and committed only when its whole chunk succeeded; otherwise it stays F and is picked up
	 * again by a later incremental run.
	 */
	private void insertIntoProbesetAvgIntensityTable()
		throws NonFatalException, ApplicationException {
		
		String[] rowData1,rowData2;
		// The format-to-table map is loaded once per instance; each status row's data table is
		// then found by its format id.
		if (null == formatIDMasTableMap)
			getformatIDMasTableMapping();
		Vector rows = null;	
		
		String getStatusTableQuery = "SELECT AST_ID, AST_CHIPTYPEID, AST_FORMATID, " +
									 "AST_CHIPIDLIST, AST_INSERTORUPDATE " +
									 "FROM " + Constants.AvgIntensityStatusTable + 
									 " WHERE AST_CALDONE = 'F' ORDER BY AST_ID";

		try {
			avgIntensityCalErrorFile.writeln(getTime() + ":[Trying Executing]: " + getStatusTableQuery);
			rows = serverDB.executeQuery(getStatusTableQuery);
		} catch (NonFatalException e) {
			avgIntensityCalErrorFile.writeln(getTime() + ":[Exception]: while Executing " + getStatusTableQuery );
			Logger.log("Unable to find list of Chiptypeids from AVGINTENSITY_STATUS to calculate Average Intensity", Logger.WARNING);
			throw new NonFatalException(e.getMessage());
		}
		
		for (int i = 0; i < rows.size();i++)
		{
			rowData1 = (String []) rows.get(i);
			String masTableName = (String)formatIDMasTableMap.get(rowData1[2]);
			if ('I' == (rowData1[4].charAt(0)))
			{
				//Average Intensity Calculation needs to be done for Inserting.
					
				String insertQuery = "INSERT INTO  " + Constants.probesetAvgIntensityTable + 
									 " SELECT " + rowData1[1] + ", " + rowData1[2] + ", MCD_PROBESET, " +
									 "AVG(MCD_SIGNAL), COUNT(MCD_CHIPID) " +
									 "FROM " + masTableName + " " +
									 "WHERE MCD_CHIPID IN (" + rowData1[3] + " ) " +
									 "GROUP BY MCD_PROBESET";
				try {
					avgIntensityCalErrorFile.writeln(getTime() + ":[Trying Executing]: " + insertQuery);
			
					int rowsUpdated = serverDB.executeUpdate_return(insertQuery);
							
					String updateQuery = "UPDATE " + Constants.AvgIntensityStatusTable + 
									" SET AST_CALDONE='T' WHERE AST_ID= " + rowData1[0];
					serverDB.executeUpdate_return(updateQuery);
		
					serverDB.commit();
					avgIntensityCalErrorFile.writeln(getTime() + ":[Inserted]: " + rowsUpdated + 
													" Rows into PROBESET_AVGINTENSITY TABLE For ChipType = " +
													rowData1[1] + " And FormatId = " + rowData1[2]);
					Logger.log("Inserted: " + rowsUpdated + 
								" Rows into PROBESET_AVGINTENSITY TABLE For ChipType = " + rowData1[1] + 
								" And FormatId = " + rowData1[2],Logger.INFO);
				} catch(NonFatalException nfe) {
					
					avgIntensityCalErrorFile.writeln(getTime() + ":[Exception]: While Trying To Execute : " +
									insertQuery);
					avgIntensityCalErrorFile.writeln(getTime() +
					            ":[Exception]: While inserting data into PROBESET_AVGINTENSITY table for " +
					            "CHIPTYPEID :" + rowData1[1] + " and FORMATID :" + rowData1[2]);
				}
					
			}//If i finds other than 'I'
			else {
				/*
				 * Sum and count the signals of the input chip set per probeset.
				 * If the probeset is already in probeset_avgintensity then
				 * 		new average = ((CHIPCOUNT * AVGSIGNAL) + SUM(input chip set))
				 * 					  / (CHIPCOUNT + COUNT(input chip set))
				 * 		and CHIPCOUNT = CHIPCOUNT + COUNT(input chip set)
				 * otherwise it is added to probeset_avgintensity.
				 */
				boolean log = false;
				String selectQueryAvgNSum = "SELECT MCD_PROBESET, SUM(MCD_SIGNAL), COUNT(MCD_CHIPID) " +
						"FROM " + masTableName + " " +
						"WHERE MCD_CHIPID IN (" + rowData1[3] + " ) " +
						"GROUP BY MCD_PROBESET";

				Vector secondRow = null;
				StringBuffer insertUpdate;
				int rowXUpdated;
				try {
					secondRow = serverDB.executeQuery(selectQueryAvgNSum);
					for (int j = 0; j < secondRow.size(); j++) {
						rowData2 = (String[])secondRow.elementAt(j);
						//execute insert command else update.
						String updateCommand =
							"UPDATE " + Constants.probesetAvgIntensityTable + 
							" SET PAI_AVGINTENSITY =" +
							"((PAI_AVGINTENSITY * PAI_CHIPCOUNT) + " + rowData2[1] + ")" +
							"/(PAI_CHIPCOUNT + " + rowData2[2] + "), " +
							"PAI_CHIPCOUNT =(PAI_CHIPCOUNT +" + rowData2[2] + ") " + 
							"WHERE PAI_CHIPTYPEID= " + rowData1[1] +						
							" AND PAI_FORMATID=" + rowData1[2] + 
							" AND PAI_PROBESET='" + rowData2[0] + "'";
						//execute update and matched no of rows.
						try {
							// Stored average 10 over 2 chips plus a chunk with sum 50 over 3 chips
							// gives (10*2 + 50)/(2 + 3) = 14 with count 5. When no stored row
							// matches, the probeset is inserted with average sum/count, 50/3 here,
							// and count 3.
							rowXUpdated = serverDB.executeUpdate_return(updateCommand);
							if(rowXUpdated == 0) {
								//Probeset not present in PROBESET_AVGINTENSITY table, needs to be inserted.
								insertUpdate = new StringBuffer();
				
								//insert into PROBESET_AVGINTENSITY			
								//<chiptype id>,<format id>, <Probeset Name>,<Av Intensity>,<chip count> 
								insertUpdate.append("INSERT INTO ");
								insertUpdate.append(Constants.probesetAvgIntensityTable + " VALUES(");
								insertUpdate.append(rowData1[1] + ",");
								insertUpdate.append(rowData1[2] + ",");				
								insertUpdate.append("'" + rowData2[0] + "',");	
								insertUpdate.append(rowData2[1] + "/");
								insertUpdate.append(rowData2[2] + ",");
								insertUpdate.append(rowData2[2] + ")");
																	
								//Command is formed Execute it
								serverDB.executeUpdate_return(insertUpdate.toString());								
							}//inserting in probeset_avg_intensity ends here
						} catch (NonFatalException nfe) {
							avgIntensityCalErrorFile.writeln(getTime() + 
							            ":[Exception]: while updating PROBESET_AVGINTENSITY for " +
										"CHIPTYPEID :" + rowData1[1] + " and FORMATID :" + rowData1[2] +
										"PAI_PROBESET='" + rowData2[0] + "'");
							// The first failing probeset ends the chunk and leaves the status row
							// at F, so it is not marked done.
							log = true;
							break;
						}
					}//for loop 2 ends here search row size	
					if (false == log) {
							//mark the status row as completed.
							String updateCommand = "UPDATE "+ Constants.AvgIntensityStatusTable + 
									" SET AST_CALDONE='T' WHERE AST_ID = " + rowData1[0];
							serverDB.executeUpdate_return(updateCommand);
							serverDB.commit();
							avgIntensityCalErrorFile.writeln(getTime() + 
									":[Updated]: PROBESET_AVGINTENSITY table for ChiptypeId :" + rowData1[1]
										+ " And FormatID : " + rowData1[2] + " And CHIPID List :" + rowData1[3]);
					} else {
							avgIntensityCalErrorFile.writeln(getTime() + 
									":[No Update]: In PROBESET_AVGINTENSITY table for ChiptypeId :" + rowData1[1]
										+ " And FormatID : " + rowData1[2] + " And CHIPID List :" + rowData1[3]);
					}
				} catch (NonFatalException nfe) {
					avgIntensityCalErrorFile.writeln(getTime() + 
								":[Exception]: While getting average calulations for " +
					            "CHIPTYPEID :" + rowData1[1] + " and FORMATID :" + rowData1[2] +
								" And CHIPID List :" + rowData1[3]);
				}
			}// else if average calculation is update type.
		}//for tuple analysis.
	}

	/**
	 * Adds the chip to the map chip type, then format id, then chip id list, keyed by
	 * currentChipTypeId from the putDataForRemainingTable call for the same chip; inner maps and
	 * lists are created the first time a type or format appears.
	 */
	private void putIntensityDataInHash(String formatId, String chipId) {
		//Search for ChipTypeId in Hash Table
			if (chipTypeIdFormatIDHash.containsKey(currentChipTypeId)) {
				//Found, get HashTable or ArrayList.
				Hashtable formatIDHash = 
					(Hashtable)chipTypeIdFormatIDHash.get(currentChipTypeId);
				if (formatIDHash.containsKey(formatId)) {
					//Found chipSetId in array list add it to array list	
					ArrayList al = (ArrayList)formatIDHash.get(formatId);  
					al.add(chipId);
					formatIDHash.put(formatId, al);
					//put updated hash table back
					chipTypeIdFormatIDHash.put(currentChipTypeId, formatIDHash);
				}
				else {
					//not found, add formatID and chipId in existing Hash Table.
					ArrayList al = new ArrayList();
					al.add(chipId);
					formatIDHash.put(formatId, al);
					//put updated Hash Table back.
					chipTypeIdFormatIDHash.put(currentChipTypeId, formatIDHash);
				}
			}//if finds current container	
			else {
				//Not found, create one HashTable of formatIDs and one internal ArrayList of ChipIds 		
				Hashtable formatId_ChipId = new Hashtable(); //HashTable of formatIDs
				ArrayList al = new ArrayList(); //container of ChipIds
				al.add(chipId);
				formatId_ChipId.put(formatId, al);	
				chipTypeIdFormatIDHash.put(currentChipTypeId, formatId_ChipId); //Adding chip data.
			}
	}
	
	
	private void insertInAvgIntensityStatus(int uniqueId,
			String chipTypeID, 
			String formatID, 
			String chipList,
			char InsertUpdateFlag) throws ApplicationException
	{
	
		StringBuffer[] insert = new StringBuffer[7];
		
		for(int i = 0; i< 7; i++) {
			insert[i] = new StringBuffer();
		}

		insert[0].append(uniqueId);
		insert[1].append(chipTypeID);
		insert[2].append(formatID);
		insert[3].append(chipList);
		insert[4].append(InsertUpdateFlag);
		insert[5].append('F');
		insert[6].append(oracle_sdf.format(new Date()));

		try {
			serverDB.insertRow(Constants.AvgIntensityStatusTable, insert);	
			avgIntensityCalErrorFile.writeln(getTime() + 
						":[Inserted]: Inserted row into " + Constants.AvgIntensityStatusTable +
		    			" table with CHIPTYPEID =" + chipTypeID + " AND  FORMATID= " + 
		    			formatID + " AND CHIPLIST = " + chipList);
		} catch(SQLException se) {
			avgIntensityCalErrorFile.writeln(getTime() + 
					": Could not insert row into " + 
					Constants.AvgIntensityStatusTable + " table");
			avgIntensityCalErrorFile.writeln(getTime() + 
					": [Exception] : " + se.getMessage());
		} catch(FatalException fe) {
			avgIntensityCalErrorFile.writeln(getTime() +
					": Could not insert row into " +
					Constants.AvgIntensityStatusTable + " table");
			avgIntensityCalErrorFile.writeln(getTime() +
					": [Exception] " + fe.getMessage());
		}
	}

	/**
	 * Time-of-day prefix for every averaging error-file line.
	 */
	private static String getTime() {
		return stf.format(new Date());
	}
	/**
	 * Joins the list with commas for an SQL IN list, so [4, 9] gives 4,9; element 0 is read
	 * unconditionally, so the list must not be empty.
	 */
	private String ArrayListToString(ArrayList al) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(al.get(0));
		for(int i = 1; i < al.size(); i++ ) {
			buffer.append(",");
			buffer.append(al.get(i));	
		}
		return buffer.toString();
	}
	/**
	 * Loads the format id to data table map from FORMAT_DESCRIPTION; on a query failure the map
	 * stays empty but not null, so it is not reloaded and its lookups return null.
	 */
	private void getformatIDMasTableMapping() {
		formatIDMasTableMap = new Hashtable();
		Vector rows = null;
		//Get formatID to master table mapping;
		try {
			rows = serverDB.executeQuery("SELECT FDE_FORMATID, FDE_TABLENAME FROM FORMAT_DESCRIPTION");
			for (int i = 0; i < rows.size(); i++) {
				formatIDMasTableMap.put(((String [])rows.get(i))[0], 
										((String [])rows.get(i))[1]);
			}
		} catch (NonFatalException e) {
			Logger.log("Exception While getting FormatID-TableName Mapping : " + e.getMessage(), Logger.WARNING);
		}						
	}

	/**
	 * Commits pending server work before both connections are closed.
	 */
	private void cleanup(DBConnection serverDB, DBConnection accessDB) throws FatalException, NonFatalException{
		serverDB.commit();
	    serverDB.disconnect();
	    accessDB.disconnect();
	}
   
    /**
     * Lower-case hexadecimal digits that encode uses to write each byte as two characters.
     */
    static final char[] digits = {
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9' , 'a' , 'b' ,
		'c' , 'd' , 'e' , 'f'
    };

	public static String encode(String randomPassWord){
		String thisSessionId = "";
		StringBuffer pad = new StringBuffer();
		String part1 = "";
		part1 = "" + initialChar;
		part1 += "Copyright" + copyrightSuffixChar;
		part1 += finalChar;
		String part2 = "ExampleOrganizationPlaceholderDepartmentSampleFacility" +
					   "ALongStringLongerThanAllPossiblePasswords"; // a long string
		pad.append(part1);
		pad.append(part2);
		int len = randomPassWord.length();
		// interleave the password characters with the pad characters
		for(int a = 0; a < len; a++){
			thisSessionId += randomPassWord.substring(a,a+1);
			thisSessionId += pad.substring(a,a+1);
		}
		try {
			byte[] input = thisSessionId.getBytes();
			char str[] = new char[input.length * 2];
			for (int i = 0, j = 0; i < (input.length * 2); i = i+2, j++) {
				str[i] = digits[input[j] >>> 4 & 0xf];
				str[i+1] = digits[input[j] & 0xf];
			}
			return(new String(str));
		} catch (Exception es) {
			Logger.log("Problems in Encription/Decription",2);
			Logger.log("Exception= "+es.getMessage(),2);
		}
		return null;
    }

	// Deletes row from the other synced tables.
    private void deleteRemainingTables(boolean importType, String table, String idField, String fileID) 
    {
    	// importType true deletes only the chip's rows in the data table, as before a JDBC retry;
    	// false also deletes its CHIP_PRIVILEGES, CHIPHEADER and CHIPS rows. Each delete is tried
    	// separately with failures only logged, and nothing is committed here, so the caller's
    	// commit makes it final.
    	String deleteQuery1 = new String("DELETE from " + table + " where " + idField + " = " +fileID);
    	try {
    		serverDB.executeUpdate(deleteQuery1);
    	} catch (NonFatalException nfe) {
			Logger.log("Unable to delete row from " + table + " whose CHIPID = " +fileID, Logger.WARNING);    		
    	}
    	String deleteQuery2, deleteQuery3, deleteQuery4;
		if (false == importType) {
			
			deleteQuery2 = new String("DELETE from CHIP_PRIVILEGES where CPR_CHIPID = " + fileID);
			deleteQuery3 = new String("DELETE from CHIPHEADER where CHE_CHIPID = " + fileID);
			deleteQuery4 = new String("DELETE from CHIPS where CHP_CHIPID = " + fileID);

	    	try {
	    		serverDB.executeUpdate(deleteQuery2);
	    	} catch (NonFatalException nfe) {
				Logger.log("Unable to delete row from CHIP_PRIVILEGES whose CHIPID = " +fileID, Logger.WARNING);    		
	    	}
	    	try {
	    		serverDB.executeUpdate(deleteQuery3);
	    	} catch (NonFatalException nfe) {
				Logger.log("Unable to delete row from CHIPHEADER whose CHIPID = " +fileID, Logger.WARNING);    		
	    	}
	    	try {
	    		serverDB.executeUpdate(deleteQuery4);
	    	} catch (NonFatalException nfe) {
				Logger.log("Unable to delete row from Chips whose CHIPID = " +fileID, Logger.WARNING);    		
	    	}
		}
    }
    
	/**
	 * Reads each extension registered in FTP_INFO for the chip, asks ft to remove that remote
	 * file, and records each as a failed FTP in the summary; ft must be this run's FtpTool.
	 */
	public void removeAllFTPFile(FtpTool ft, String fileID){
		String getExt = new String("select EXTENSION from FTP_INFO where CHIPID = " + fileID);
		try {
			Vector rows = serverDB.executeQuery(getExt);
			String ext;
			String[] s1;
			for(int i = 0; i < rows.size(); i++) {
				s1 = (String[]) rows.elementAt(i);
				ext = s1[0];
				ft.removeFile(fileID, ext);
				summary.addFTP(fileID + "." + ext, false);
			}
			
		} catch (NonFatalException nfe) {
			Logger.log("Unavle to get list of files to delete", Logger.WARNING);
		}
	}

	
	/**
	 * Copies access rows whose first-column id is above the server's largest, and only when access
	 * has the larger maximum: server max 120 and access max 125 copy the ids from 121 to 125 that
	 * exist. Errors are logged and the import goes on with that table partly or wholly unsynced.
	 */
	private void syncMetaData(String table, String server) {
		int maxAccess; 
		int maxServer; 
		try {
			maxServer = getMaxID(serverDB, server, serverDB.getColumnName(server,1));
			maxAccess = getMaxID(accessDB, table, accessDB.getColumnName(table,1));
		
			if (maxAccess > maxServer) {
				//Get in sync
				getInSync(maxServer, server, serverDB.getColumnName(server,1), maxAccess, table, accessDB.getColumnName(table,1));
			}	
		} catch (NonFatalException nfe) {
			Logger.log("could not get " + table + " in sync", Logger.WARNING);
			Logger.log("Exception= " + nfe.getMessage(),Logger.WARNING);
			return;
		}
	}

	/**
	 * Runs only when the access maximum exceeds the server maximum, so the query returns at least
	 * the row holding that maximum and elementAt(0) exists. A failed insert stops the copy with
	 * NonFatalException, leaving earlier inserted rows for the caller's commit.
	 */
	private void getInSync(int maxServer, 
						   String server,
						   String serv_ID,
						   int maxAccess, 
						   String table, 
						   String acc_ID) throws NonFatalException {
		String query = "select * from " + table + " where " + acc_ID + " > " + maxServer;
		Vector rows = accessDB.executeQuery(query);
		String[] s1;
		int total = rows.size();
		int fieldCount = ((String[]) rows.elementAt(0)).length;
		
		// Investigators are reshaped into the server's twelve columns: first and last name joined,
		// columns 3 and 4 joined, column 9 cut at '#', a generated username, an encoded random
		// password as long as that username, and the fixed flags F and U.
		if (table.equalsIgnoreCase("INVESTIGATORS")) {
			//Make all Data; the security flag is put as F.
			StringBuffer[] sb = new StringBuffer[12];
				
			for (int i = 0; i < sb.length; i++) {
				sb[i] = new StringBuffer();
			}
			for (int k = 0; k < total; k++) {
				s1 = (String[]) rows.elementAt(k);
				for(int j = 0; j < sb.length; j++) {
					sb[j].setLength(0);
					if(j < s1.length)
						s1[j] = s1[j].trim();
				}
				sb[0].append(s1[0]);
				sb[1].append(s1[1] == null ? "" : s1[1]).append(" ").append(s1[2]==null?"":s1[2]);
				sb[2].append(s1[3] == null ? "" : s1[3]).append(" ").append(s1[4]==null?"":s1[4]);
				sb[3].append(s1[5]);
				sb[4].append(s1[6]);
				sb[5].append(s1[7]);
				sb[6].append(s1[8]);
				// A value abc#12 is stored as abc; a value without # is copied whole.
				if(s1[9] != null && s1[9].indexOf('#') != -1)
					sb[7].append(s1[9].substring(0,s1[9].indexOf('#'))); 
				else 
					sb[7].append(s1[9]);
					
				sb[8].append(getUniqueLogin(s1[1],s1[2]));

				sb[9].append(encode(RandomPassword.getPwd(sb[8].length())));
				sb[10].append("F");
				sb[11].append("U");
			
				try {
					serverDB.insertRow(server, sb);
				} catch (SQLException se) {
					Logger.log("Unamble to insert row into metadata info", Logger.WARNING);
					Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
					throw new NonFatalException(se.getMessage());
				} catch (FatalException fe) {
					Logger.log(" problems in connection", Logger.WARNING);
					Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
					throw new NonFatalException(fe.getMessage());
				}
			}
		}
		else {
			StringBuffer sb[] = new StringBuffer[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				sb[i] = new StringBuffer();
			}

			for(int k = 0; k < total; k++) {
				s1 = (String[]) rows.elementAt(k);
				// The identity test matches because server comes from a string literal in
				// listOfTables and equal literals share one instance; for CHIPTYPES the second
				// column is upper-cased, so hg-u133a is stored as HG-U133A.
				if("CHIPTYPES" != server) {
					for (int i = 0; i <fieldCount; i++ ) {
						sb[i].setLength(0);
						sb[i].append(s1[i].trim());
					}
				} else {
					for (int i = 0; i <fieldCount; i++ ) {
						sb[i].setLength(0);
						if( i == 1) 
							sb[i].append(s1[i].trim().toUpperCase());
						else 
							sb[i].append(s1[i].trim());
					}
				}
				try {
					serverDB.insertRow(server, sb);
				} catch(SQLException se) {
					Logger.log("Unamble to insert row into metadata info", Logger.WARNING);
					Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
					Logger.log("first coloum ID = "+sb[0].toString(),Logger.DEBUG);
					for (int in = 0; in < fieldCount; in++) {
						Logger.log("data = "+sb[in].toString(),Logger.DEBUG);
					}
					throw new NonFatalException(se.getMessage());
				} catch (FatalException fe) {
					Logger.log(" problems in connection", Logger.WARNING);
					Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
					throw new NonFatalException(fe.getMessage());
				}
			}	
		}
	}
	
	private boolean putDataForRemainingTable(String id, String formatID, 
			String targetPath, String APVer ) {
		// Copies the chip row from access and fills CHIP_PRIVILEGES and CHIPHEADER;
		// currentChipTypeId keeps the chip type of the chip.
		String getData = "Select * from CHIPS where CHIPID = " + id;
		Vector rows = null;
		String[] s1;
		StringBuffer[] sb;
		try {
			rows = accessDB.executeQuery(getData);
			s1 = (String[]) rows.elementAt(0);
			sb = new StringBuffer[s1.length];
			for (int i = 0; i < s1.length; i++) {
				sb[i] = new StringBuffer(s1[i] == null ? "" : s1[i]);
			}
			// Column 2 of the access CHIPS row is the chip type, kept in currentChipTypeId for
			// putIntensityDataInHash; null values are stored as empty text.
			currentChipTypeId = sb[2].toString();
			serverDB.insertRow("CHIPS", sb);
		} catch (NonFatalException nfe) {
			Logger.log("Could not fetch data from Access for " + id, Logger.WARNING);
			Logger.log("Exception= " + nfe.getMessage(),Logger.WARNING);
			return false;
		} catch (SQLException se) {
			Logger.log("Could not insert row into CHIPS table", Logger.WARNING);
			Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
			return false;
		} catch (FatalException fe) {
			Logger.log("Could not insert row into CHIPS table", Logger.WARNING);
			Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
			return false;
		}
		
		// Finds the chip's investigator through its sample and experiment; if any link is missing
		// the lookup raises ApplicationException and the chip is reported as failed.
		String invID_P = "Select INV_InvestigatorID from INVESTIGATORS " +
						 "where INV_InvestigatorID = " +
						 "(Select EXP_INVESTIGATORID from EXPERIMENTS "+
						 "where EXP_EXPERIMENTID = " +
						 "(select SAM_EXPERIMENTID from SAMPLES " +
						 "where SAM_SAMPLEID = " +
						 "(select CHP_SAMPLEID from CHIPS " +
						 "where CHP_CHIPID = " + id + ")))";
		try {
			int invId = 0;
			invId = serverDB.getIntFormQuery(invID_P);				
			sb = null;
			int PI_ID = 0;
			String PI_Query = 
				"select P.INV_INVESTIGATORID from " +
				"INVESTIGATORS I, INVESTIGATORS P " +
				"where P.INV_INVESTIGATORNAME = I.INV_PINAME " +
				"and I.INV_INVESTIGATORID = " + invId;
			// The CHIP_PRIVILEGES rows reuse sb: the investigator gets T,T,T, a different PI found
			// by name gets T,T,F, and id 0 gets T,F,F. For investigator 5 with PI 9 on chip 1001
			// the rows are (1001,5,T,T,T), (1001,9,T,T,F) and (1001,0,T,F,F).
			sb = new StringBuffer[5];
			sb[0] = new StringBuffer(id);
			sb[1] = new StringBuffer("" + invId);
			sb[2] = new StringBuffer("T");
			sb[3] = new StringBuffer("T");
			sb[4] = new StringBuffer("T");
			
			// A PI that cannot be found only skips the second row; an insert failure skips the
			// remaining privilege rows but not the CHIPHEADER insert.
			try {
				try {
					PI_ID = serverDB.getIntFormQuery(PI_Query);
				} catch (ApplicationException ape) {
					Logger.log(ape.getMessage(), Logger.WARNING);
					Logger.log("----------------------------------------------------------", Logger.WARNING);
					Logger.log("Could not locate PI ID for given Investigator Id " + invId + " for given chip= " +
							   id, Logger.WARNING);
					Logger.log("Please check for corrosponding PI Name for Investigator with ID = " +
							   		   invId, Logger.WARNING);
					Logger.log("----------------------------------------------------------", Logger.WARNING);
				}
				serverDB.insertRow("CHIP_PRIVILEGES", sb);
				if(PI_ID != 0) {
					if (PI_ID != invId) {
						sb[1].setLength(0);
						sb[1].append("" + PI_ID);
						sb[4].setLength(0);
						sb[4] = new StringBuffer("F");
						serverDB.insertRow("CHIP_PRIVILEGES", sb);
					}
				}
				sb[1].setLength(0);
				sb[1].append("0");
				sb[3].setLength(0);
				sb[3] = new StringBuffer("F");
				sb[4].setLength(0);
				sb[4] = new StringBuffer("F");
				serverDB.insertRow("CHIP_PRIVILEGES", sb);
			} catch (SQLException se) {
				Logger.log("unable to add record in CHIP_PRIVELEGES for CHIPID " + id, Logger.WARNING);
				Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
			} catch (FatalException fe) {
				Logger.log("unable to add record in CHIP_PRIVELEGES for CHIPID " + id, Logger.WARNING);
				Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
				Logger.log(fe.getMessage(), Logger.WARNING);
			}

			// CHIPHEADER gets chip id, format id, the parser header passed as APVer, an empty
			// field and the target path; a failure here marks the chip as failed.
			sb = new StringBuffer[5];
			sb[0] = new StringBuffer(id);
			sb[1] = new StringBuffer(formatID);
			sb[2] = new StringBuffer(APVer);
			sb[3] = new StringBuffer("");
			sb[4] = new StringBuffer(targetPath);
			
			try {
				serverDB.insertRow("CHIPHEADER", sb);
			} catch (SQLException se) {
				Logger.log("unable to add record in CHIPHEADER for CHIPID " + id, Logger.WARNING);
				Logger.log("Exception= " + se.getMessage(),Logger.WARNING);
				return false;
			} catch (FatalException fe) {
				Logger.log("unable to add record in CHIPHEADER for CHIPID " + id, Logger.WARNING);
				Logger.log("Exception= " + fe.getMessage(),Logger.WARNING);
				return false;
			}
			return true; 			
		}catch (ApplicationException ae) {
			Logger.log("Could not locate Investigator Id for given chip", Logger.WARNING);
			Logger.log("Exception= "+ ae.getMessage(), Logger.WARNING);
			return false;
		}
	}
	
	
	/**
	 * Builds a lower-case username from at most seven letters of the first name plus the last
	 * name's initial, so abcdefghi and xyz give abcdefgx. If that name is taken, abcdefgx1 to
	 * abcdefgx100 are tried in order; when all are taken or a query fails, the base name is
	 * returned.
	 */
	private String getUniqueLogin(String firstName, String lastName) throws NonFatalException {
		if(firstName != null)
			firstName = firstName.toLowerCase();
		if(lastName != null)
			lastName = lastName.toLowerCase();
		String login = new String(firstName);
		if(firstName.length() > 7) {
			login = firstName.substring(0,7);
		}
		if(lastName != null && lastName.length() > 0)
			login +=lastName.substring(0,1);
		String query = "select INV_USERNAME from INVESTIGATORS where INV_USERNAME = '";
		StringBuffer q = new StringBuffer(query);
		
		Vector row = null;
		int counter = 1;
		String tempOutput = "";
		try {
			//fix for '
			login = login.replaceAll("'", "''");
			tempOutput = q.append(login).append("'").toString();
			row = serverDB.executeQuery(tempOutput);
			if(row == null || row.size() == 0) {
				login = login.replaceAll("''","'");
				return login;
			}
			
			// try login1 .. login100 until an unused username is found
			while(counter <= 100) {
				tempOutput = login+counter;
				q.setLength(0);
				q.append(query).append(tempOutput).append("'");
				row = serverDB.executeQuery(q.toString());
				if(row == null || row.size() == 0) {
					return tempOutput.replaceAll("''","'");
				}
				Logger.log(tempOutput + " already exists as username",Logger.WARNING);			
				counter++;
			}
		} catch (NonFatalException nfe) {
			Logger.log("Unable to find a unique name, sending default Name",Logger.WARNING);
			Logger.log("Query was " + q.toString(), Logger.DEBUG);
		}
		
		return login.replaceAll("''","'");
	}
	
	/**
	 * Candidates are names ending in .txt whose part before .txt parses as an int: 1001.txt gives
	 * 1001, while abc.txt and 1001.cel are dropped. Ids already in the server CHIPS table are
	 * removed, and of the rest only those found in the access CHIPS table are returned, in that
	 * query's order. A failed server query returns every candidate; a failed access query returns
	 * those not on the server.
	 */
	private String[] getListOfAllReleventImportFiles(String filenames[]) {

		String files[];
		// A null or empty listing is returned as it is.
		if (filenames == null || filenames.length == 0) {
			return filenames;
		} 
			
		Vector rows = null;
		String tempQuery = "";
		boolean init = false;
		StringBuffer chipQuery = new StringBuffer();
		// Keying by id drops duplicate names and lets the ids already on the server be removed by
		// key.
		Hashtable<String, String> filteredCHips = new Hashtable<String, String>();
		chipQuery.append("Select CHP_CHIPID from CHIPS where CHP_CHIPID in (");
		for(int i = 0; i < filenames.length; i++) {
			if(filenames[i].endsWith(numericalFileExtenstion)) {
				tempQuery = filenames[i].substring(0, filenames[i].indexOf(numericalFileExtenstion));
				try {
					Integer.parseInt(tempQuery);
					filteredCHips.put(tempQuery, tempQuery);
					if (!init) {
						init = true;		
					} else {
						chipQuery.append(",");
					}
					chipQuery.append(tempQuery);
				} catch (NumberFormatException nfe) {
					Logger.log("Exception= " +nfe.getMessage(),Logger.WARNING);
				}
			}	
		}
		chipQuery.append(")");

		// When no name qualifies, an empty array is returned instead of running a query with an
		// empty IN list.
		if (filteredCHips.size() == 0) {
			Logger.log("No Valid file found. Hence nothing is Imported from specified dirctory.", Logger.WARNING);
			return new String[0];
		}
		
		try {
			rows = serverDB.executeQuery(chipQuery.toString());
			for(int ii = 0; ii < rows.size(); ii++) {
				String temp[] = (String[])rows.elementAt(ii);
				filteredCHips.remove(temp[0]);
			}
			files = new String[filteredCHips.size()];
			Enumeration e = filteredCHips.elements();
			int ii = 0;
			while(e.hasMoreElements()) {
				files[ii]= (String) e.nextElement();
				ii++;
			}
		} catch (NonFatalException nfe) {
				Logger.log("Could not find subset of files in Import directory," +
							" trying to send all the files", Logger.WARNING);
				Logger.log("Exception= " + nfe.getMessage(), Logger.WARNING);
				// the chip ids of all the files, not the file names
				return filteredCHips.values().toArray(new String[0]);
		}

		if (files.length > 0) {
			chipQuery.setLength(0);
			init = false;
			chipQuery.append("select CHIPID from CHIPS where CHIPID in ( ");
			for (int ii = 0; ii < files.length; ii++ ) {
				if (!init) {
					init = true;		
				} else {
					chipQuery.append(",");
				}		
				chipQuery.append(files[ii]);
			}
			chipQuery.append(")");
			rows = null;
			try {
				rows = accessDB.executeQuery(chipQuery.toString());
			} catch (NonFatalException e) {
					Logger.log("Could not find subset of files from access," +
								" trying to send all the files not present in servers DB", Logger.WARNING);
					return files;
			}
			String temp2[] = new String[rows.size()];
			for(int i = 0; i < rows.size(); i++) {
				temp2[i] = ((String[])rows.elementAt(i))[0];
			}
			files = temp2;
		} 
		return files;
	}

	/**
	 * This function returns a list of all unique chips after some 
	 * 	validation. 
	 *
	 */
	private String[] getAllUniqueIDsForFTPOnly(String[] fileNames) {
		Logger.log("Trying to fetch list of all files for FTP from the sourrce folder", Logger.DEBUG);
		Vector rows = null;
		String tempQuery = "";
		Hashtable<String, String> filteredCHips = new Hashtable<String, String>();
		// The part before the first dot must parse as an int, so 1001.txt and 1001.cel both give
		// 1001 once while notes.txt is skipped. Unlike the full-import filter, only ids already in
		// the server CHIPS table are kept, so FTP-only mode handles chips already on the server.
		for(int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].indexOf(".") != -1) {
				tempQuery = fileNames[i].substring(0, fileNames[i].indexOf("."));
				try {
					Integer.parseInt(tempQuery);
					filteredCHips.put(tempQuery, tempQuery);
				} catch (NumberFormatException nfe) {
					Logger.log("Not a Valid Number Exception =  " +nfe.getMessage(),Logger.WARNING);
				}
			}	
		}
		String chipQuery = "Select CHP_CHIPID from CHIPS where CHP_CHIPID in (";
		StringBuffer finalQuery = new StringBuffer();
		int unique = 0;
		String[] files = new String[filteredCHips.size()];
		for (Enumeration e = filteredCHips.elements(); e.hasMoreElements(); ) {
			if(unique > 0)
				finalQuery.append(",");
			tempQuery = (String)e.nextElement();
			finalQuery.append(tempQuery);
			files[unique] = tempQuery;
			unique += 1;
		}
		finalQuery.append(")");
		// With no candidates the empty array is returned without a query; a failed query returns
		// every candidate.
		if(filteredCHips.size() > 0) {
			try {
				rows = serverDB.executeQuery(chipQuery + finalQuery.toString());
			} catch (NonFatalException nfe) {
				Logger.log("Unable to check ChipIds from Chips table so sending complete list", Logger.WARNING);
				return files;
			}
			files = new String[rows.size()];
			for(int k = 0; k < rows.size(); k++) {
				files[k] = ((String[])rows.elementAt(k))[0];
			}
		}
		return files;
	}

	/**
	 * Returns the column's largest value, with 0 when the query fails; null names raise
	 * NonFatalException before any SQL is built.
	 */
	private int getMaxID(DBConnection con, String tableName, String columnName) throws NonFatalException{
		if(tableName == null || columnName == null) {
			Logger.log("(getMaxID) Either Table Name or column name is null", Logger.WARNING);
			throw new NonFatalException(" in JobManager, getMaxID ");
		}

		StringBuffer buff = new StringBuffer(" Select max(");
		buff.append(columnName).append(") from ").append(tableName);
		String query = buff.toString();
		int count = 0;
		try {
			count = con.getIntFormQuery(query);
		} catch (ApplicationException ae) {
			Logger.log("Exception= "+ ae.getMessage(), Logger.WARNING);
			count = 0;
		}
		return count;
	}
	
	/**
	 * this inner class is being used to filter file
	 * with a particular chip ID.
	 * Argument to be passed in contructor 
	 * is the ChipID
	 */
	public class fileNames implements FilenameFilter {
		String filename;
		public fileNames (String name) {
			// The trailing dot keeps one id from matching a longer one: id 12 becomes the prefix
			// 12. and so rejects 123.txt.
			filename = name + ".";
		}
	
		public boolean accept(File dir, String name) {
			return name.startsWith(filename);
		}
	}

	
	/**
	 * Set at the start of each dalroRix run from maxParam.
	 */
	int maxInExpression;
	
	//private Hashtable to hold chip type_Id and array list of unsynchronized chip ids, 
	private Hashtable chipTypeIdFormatIDHash = null;
	//private String to hold the currentChipTypeId;
	private String currentChipTypeId = null;
	
	private Hashtable formatIDMasTableMap = null;
	
	private FileOutput avgIntensityCalErrorFile = null;

	
	private final static char INSERTFLAG = 'I';
	/**
	 * Equals the 4000-character width of AST_CHIPIDLIST, so each id list written by
	 * addAllChipsInAvgIntensityStatus fits that column.
	 */
	private final static int MAXVARCHARLIMIT = 4000;	
}
