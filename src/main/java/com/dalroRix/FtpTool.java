/*
 * Uploads pending files from a local source folder to an FTP server, one chip at a time, and
 * tracks each file's state in a database table. It also deletes older uploads when the configured
 * capacity would be exceeded. The constructor connects through setupFtp, and run, executed on this
 * thread, walks the pending chips: for each it frees space with freeUpSpace until the chip's
 * estimated size fits, then uploads it with sendFiles. The columns FTPDONE, NOTFOUND_MAILSENT,
 * TARGETFOLDER and import_date carry state between runs; sendFiles marks rows done or failed, and
 * freeUpSpace removes done rows and their remote files. A failed chip or transfer triggers
 * reconnect, which replaces the FTP session.
 */
package com.dalroRix;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.ProgressBar;
import com.dalroRix.io.Summary;
import com.dalroRix.log.Logger;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class FtpTool extends Thread{
    /**
     * Connection settings, folders and the table name are fixed at construction; every SQL
     * statement in this class is built by concatenating dbTableName, and reconnect reuses the FTP
     * settings.
     */
    private String ftpUrl, ftpLogin, ftpPwd, sourceDir, targetDir, dbTableName;
	private DBConnection database = null;
    private FTPClient ftp = null;

    private boolean sendMailNotRequired;
    private ProgressBar progress;
    /**
     * count is the number of pending, not-yet-failed rows read at the start of run, used as the
     * denominator for percent; the local count inside sendFiles is a separate retry flag that
     * shadows it.
     */
    private int percent = 0, count;
    /**
     * Static, so the capacity limit is shared by every instance; it is compared against sums of
     * the FILESIZE column, so it must be in the same unit.
     */
    private static double capacity = 3.74735896576E10;
    /**
     * Counts files attempted over the whole run, across all chips, and only grows; sendFiles
     * increments it once per file before any retry, so a retried file is counted once.
     */
    private int filesSent = 0;
    private Summary summary;

    public FtpTool (String ftpUrl,
		    String ftpLogin,
		    String ftpPwd,
		    String sourceDir,
		    String targetDir,
		    DBConnection database,
		    String dbTableName,
		    double capacity,
		    boolean sendMailNotRequired,
		    Summary summary)
	throws FatalException,
	       IOException, FTPException
    {
		this.ftpUrl = ftpUrl;
		this.ftpLogin = ftpLogin;
		this.ftpPwd = ftpPwd;
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		this.dbTableName = dbTableName;
		this.database = database;
		this.sendMailNotRequired = sendMailNotRequired;
		this.summary = summary;
		// Only a positive argument replaces the shared capacity; zero or a negative value keeps
		// whatever value the static field already holds.
		if (capacity > 0f)
		{
		    this.capacity = capacity;
		}

		this.progress = new ProgressBar("Files FTPed");
		// The progress bar runs on its own thread and is closed at the end of run, or here when
		// the connection fails and no run follows.
		new Thread (progress).start();
		try
		{
		    this.setupFtp();
		}
		catch (IOException | FTPException e)
		{
		    this.progress.close();
		    throw e;
		}
    }

    private void setupFtp()
    	throws IOException, FTPException
    {
		// Creating the client opens the connection on the standard FTP port 21, so the log line
		// below follows a successful connect.
		ftp = new FTPClient(this.ftpUrl, 21);
		Logger.log (" [FTP] FtpTool, Connection esablished", Logger.INFO);
		ftp.login (ftpLogin, ftpPwd);
		Logger.log (" [FTP] FtpTool, Sucessfully Logged in", Logger.INFO);
		ftp.debugResponses (false);
		// Binary mode keeps uploaded files byte-for-byte identical to the local copies.
		ftp.setType (FTPTransferType.BINARY);
		// All later put and delete calls use names relative to this folder, so uploads land in
		// targetDir.
		ftp.chdir (this.targetDir);
		Logger.log (" [FTP] FtpTool, Directory changed to " + targetDir, Logger.INFO);
		// Set Target to all remaing entries in database with t value set to F
		String updateQuery =
			new String ("update " + dbTableName + " set TARGETFOLDER = '" +
				    this.targetDir + "' where FTPDONE = '" + 'F' + "'");
		try
		{
		    // A failed update only logs a warning, so setup continues and the connection stays
		    // usable even if TARGETFOLDER is stale.
		    database.executeUpdate (updateQuery);
		}
		catch (NonFatalException e)
		{
		    Logger.log (" [FTP] Was unable to set Target folder value to " + this.targetDir + " for new files", Logger.WARNING);
		}
    }

    /**
     * reconnect replaces the client, so a reference obtained earlier may point to a closed
     * session.
     */
    public FTPClient getFTPClient()
    {
		return ftp;
    }

    /**
     * Static cache of chip rows from the oldest-first query, shared across instances and calls;
     * vectorIterator is the next position, and the query is re-run only once every cached chip has
     * been consumed.
     */
    private static Vector oldestChipList = null;
    private static int vectorIterator=0;

    /**
     * Deletes every uploaded file of one chip, taking chips in order of their latest import_date;
     * files still waiting for upload are kept. Returns false when a query fails or no uploaded
     * file is left to delete; failed deletes or directory changes still return true.
     */
    private boolean freeUpSpace()
    {
	try
	{
		String queryStmt = new String ("select chipid from  " + dbTableName + " where FTPDONE = 'T' group by chipid order by max(import_date), chipid ");

		// With a cached list of three chips, calls one to three use elements 0, 1 and 2, and the
		// fourth call re-queries because vectorIterator equals size 3.
		if (oldestChipList == null || vectorIterator == oldestChipList.size())
		{
	    	oldestChipList = database.executeQuery (queryStmt);
	    	vectorIterator = 0;
	    	// An empty result means no uploaded file is left to remove, so the caller stops trying
	    	// to free space.
	    	if (oldestChipList.size() == 0)
	    	{
	    		return false;
	    	}
		}

      		String chipID = ((String [])oldestChipList.elementAt (vectorIterator))[0];
		vectorIterator++;

		String chipQuery = new String ("select CHIPID, EXTENSION, TARGETFOLDER from "
		    + dbTableName + " where FTPDONE = 'T' and CHIPID = " + chipID );
		Vector files = database.executeQuery (chipQuery);

		String filename = null, extension= null;
		String currentTargetFolder = this.targetDir;
		for (int i = 0; i < files.size(); i++)
		{
		    String [] fileInfo = (String []) files.elementAt (i);
		    filename = fileInfo [0];
		    extension = fileInfo [1];

		    try
		    {
			// Files of one chip may sit in different folders; the session moves to a file's stored
			// folder only when it differs from the current one, going through the home directory
			// "~" first so that relative folder paths resolve from the same place.
			if (false == fileInfo[2].equals (currentTargetFolder))
			{
			    this.ftp.chdir ("~");
			    // The session stays in "~" when the stored folder cannot be entered, and the
			    // return step below then goes back to targetDir.
			    currentTargetFolder = "~";
			    this.ftp.chdir (fileInfo[2]);
			    currentTargetFolder = fileInfo [2];
			}
			// fileInfo[0] is the chip id, so removeFile deletes the remote file named
			// chipid.extension in the current folder and then its row.
			removeFile (filename, extension);
		    }
		    catch (FTPException ftpE)
		    {
			Logger.log (" [FTP] (by ftpE) Utility was unable to delete file on server:" + filename + "." + extension, Logger.WARNING);
			Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
		    }
		    catch (IOException ioE)
		    {
			Logger.log (" [FTP] (by IOE) Utility wae unable to delete file on server:" + filename + "." + extension, Logger.WARNING);
			Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
		    }
		}

		try
		{
		    // The session is returned to targetDir so that the uploads that follow in sendFiles
		    // still land there.
		    if (false == currentTargetFolder.equals (this.targetDir))
		    {
			this.ftp.chdir ("~");
			this.ftp.chdir (this.targetDir);
		    }
			return (true);
		}
		catch (FTPException ftpE)
		{
		    Logger.log (" [FTP] (by ftpE) Utility was unable to delete file on server:" + filename + "." + extension, Logger.WARNING);
		    Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
		    return (true);
		}
		catch (IOException ioE)
		{
		    Logger.log (" [FTP] (by IOE) Utility wae unable to delete file on server:" + filename + "." + extension, Logger.WARNING);
		    Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
		    return (true);
		}
	}
	catch (NonFatalException nfE)
	{
		Logger.log (" [FTP] Unavle to get list of files to delete", Logger.WARNING);
	}
	return false;
    }


    // delete the file from tool and the incoming ftp server
    public void removeFile(String chipID, String ext)
    {
	// The chip id and extension are appended at the call below; the statement removes the row
	// whether or not the remote delete succeeded.
	String queryStmt = new String ("DELETE " + dbTableName + " where CHIPID = ");
	try
	{
	    Logger.log (" [FTP] about to delete file chipid:"+chipID + "    ext:"+ext, Logger.DEBUG);
	    ftp.delete (chipID + "." + ext);
	    Logger.log (" [FTP] Deleted", Logger.DEBUG);
	}
	catch (FTPException ftpE)
	{
	    Logger.log (" [FTP] Utility was unable to delete file on server:" + chipID + "." + ext, Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
	}
	catch (IOException ioE)
	{
	    Logger.log (" [FTP] Utility wae unable to delete file on server:" + chipID + "." + ext, Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
	}

	try
	{
		// The extension is escaped so a quote in it cannot end the SQL literal early; the chip id
		// is appended unquoted, as a number.
		database.executeUpdate (queryStmt + chipID + " and EXTENSION = '" + escapeLiteral (ext) + "'");
	    Logger.log (" [FTP] Deleted file: " + chipID + "." + ext, Logger.INFO);

	}
	catch (NonFatalException e)
	{
	    Logger.log (" [FTP] Could not delete entry from FTP_INFO table whose file is deleted", Logger.WARNING);
	}
    }

    public void run()
    {
	// countQuery feeds the progress total, sizeQuery sums space already used on the server,
	// sizeForChipQuery sums one chip's pending files, and chipListQuery orders pending chips by
	// highest id first.
	String countQuery = new String ("Select count(*) from " + dbTableName + " where FTPDONE = '"+ 'F' + "' and NOTFOUND_MAILSENT= '"+ 'F'+"'"),
	    sizeQuery = new String ("Select sum(FILESIZE) from " + dbTableName + " where FTPDONE = '" + 'T' + "'"),
	    sizeForChipQuery = new String ("Select sum(FILESIZE) from "
		     + dbTableName + " where FTPDONE = '"+ 'F' + "' and NOTFOUND_MAILSENT= '"+ 'F'+"' and CHIPID = "),
	    maxChipQuery = new String ("Select max(ChipID) from " + dbTableName + " where FTPDONE = '"+ 'F' + "' and NOTFOUND_MAILSENT='" + 'F' +"'"),
	    chipListQuery = new String ("select distinct (CHIPID) from " + dbTableName + " where FTPDONE = '"+ 'F' + "' order by CHIPID desc");
	// Rows marked as not found on an earlier run are made pending again, so each run retries
	// missing files and includes them in the progress count.
	String resetQuery = new String ("update " + dbTableName +" set NOTFOUND_MAILSENT = '" + 'F' + "' where FTPDONE = '"+'F'+"'" );


	Vector chips = null;
	try
	{
	    // If this query fails, chips stays null and the loop below is skipped, leaving only the
	    // reset and the progress bar close.
	    chips = database.executeQuery (chipListQuery);
	}
	catch (NonFatalException e)
	{
	    Logger.log (" [FTP] Unable to find list of Files to FTP", Logger.WARNING);
	}

	double capacityNeeded = 0f;

	long usedSpace = 0;

	boolean chipTransferStatus = false;
	try
	{
	    database.executeUpdate (resetQuery);
		this.count= database.getIntFormQuery(countQuery);
	}
	catch (NonFatalException nfE)
	{
	    Logger.log (" [FTP] unable to update the coloums for previous files", Logger.WARNING);
	}
	catch (ApplicationException ae)
	{
		Logger.log (" [FTP] FTPTool, run, getting count", Logger.WARNING);
		Logger.log (" [FTP] Exception= " + ae.getMessage(), Logger.WARNING);
	}

	String chipID;
	for (int i=0; chips != null && i<chips.size(); i++)
	{
	    // First get the chipID of the file that is to be loaded onto the file
	    chipID = ((String[])chips.elementAt (i))[0];
	    capacityNeeded = 0f;
	    try
	    {
		// If the size query fails, capacityNeeded stays 0, so the chip is treated as fitting into
		// any non-negative free space.
		capacityNeeded = database.getLongFormQuery (sizeForChipQuery + chipID);
	    }
	    catch (ApplicationException ae)
	    {
		Logger.log (" [FTP]  could not estimate Size required ", Logger.WARNING);
		Logger.log (" [FTP] Exception= " + ae.getMessage(), Logger.WARNING);
	    }
	    //Now estimate the size of the files that is FTPED and delete those files.
	    // if the availabe capacity is less as per the number of the records
	    usedSpace = 0;
	    double freeSize;
	    // Frees chips until the chip fits. Example: capacity 100, used 90, needed 20 gives free
	    // 10, so one chip is freed; if that removes 30, used becomes 60, free is 40 and the loop
	    // breaks. When needed equals free, one chip is freed and the while test then ends the
	    // loop.
	    do
	    {
		try
		{
		    usedSpace = database.getLongFormQuery (sizeQuery);
		}
		catch (ApplicationException ae)
		{
		    Logger.log (" [FTP] Unable to estimate Size ocupied, maybe no files present.", Logger.WARNING);
		    Logger.log (" [FTP] Exception= " + ae.getMessage(), Logger.WARNING);
		}
		freeSize = this.capacity - usedSpace;

		if (capacityNeeded < freeSize)
		{
				break;
		}
		Logger.log (" [FTP] Running short of space, trying to free up", Logger.DEBUG);
		// When nothing more can be freed, the upload is still attempted and a full server shows up
		// as a transfer error in sendFiles.
		if (false == freeUpSpace())
		{
			break;
		}
	    }
	    while (capacityNeeded > freeSize);

	    try
	    {
	    chipTransferStatus = sendFiles ("" + chipID);
		}
		catch (NonFatalException nfE)
		{
			chipTransferStatus = false;
		}

	    if (chipTransferStatus == true)
		Logger.log (" [FTP] FtpTool, " + chipID + " successfully FTPed", Logger.INFO);
	    else
	    {
		Logger.log (" [FTP] FtpTool, " + chipID + " files encountered problems while FTPing", Logger.WARNING);
		// A failed chip reconnects before the next chip so that a broken session does not fail
		// every later transfer.
		reconnect();
	    }
		}

	// Closing here ends the progress thread started in the constructor; run must reach this line
	// for that thread to stop.
	this.progress.close();
    }

    private boolean sendFiles (String chipID)
    	throws NonFatalException
    {
		String queryStmt = new StringBuffer()
				.append ("select EXTENSION from ")
				.append(dbTableName)
				.append (" where CHIPID = ")
				.append (chipID)
				.append (" and FTPDONE = '")
				.append ('F')
				.append ("'")
				.toString();
		SimpleDateFormat origDateFormat = new SimpleDateFormat ("dd-MMM-yyyy");

		boolean result = true;

		// Shared prefix for each successful file: the row becomes done, gets today's import_date,
		// which orders chips for freeUpSpace, and NOTFOUND_MAILSENT follows sendMailNotRequired;
		// the escaped extension and closing quote are appended per file.
		String updateStatement = new String ("update " + dbTableName
					+ " set NOTFOUND_MAILSENT = '" +
					( (sendMailNotRequired == true) ? 'T' : 'F' )
					+ "' , FTPDONE = '" + 'T' + "',  import_date=to_date('"
					+ origDateFormat.format (new Date()) + "','dd/MM/yy') where CHIPID = "
					+ chipID + " and EXTENSION = '");

		// Update the doneness for already not found files
		String failedStatement = new String ("update " + dbTableName + " set NOTFOUND_MAILSENT = '" +
				'T' + "' , FTPDONE = '" + 'F' + "' where CHIPID = " + chipID
				+ " and EXTENSION = '");

		String[] fileNames = null;

		String extList[] = null;
		File f = new File (this.sourceDir);

		try
		{
			// Normal path: the pending extensions come from the table, so fileNames[i] and
			// extList[i] always describe the same file.
			Vector extensions = database.executeQuery (queryStmt);

			Enumeration elements = extensions.elements();
			String[] temp;
			fileNames = new String [extensions.size()];
			extList = new String [extensions.size()];

			for (int i=0; i<extensions.size(); i++)
			{
				temp = ((String []) elements.nextElement());
				fileNames[i] = new String (chipID + "." + temp [0]);
				extList[i] = escapeLiteral (temp[0]);
			}
		}
		catch (NonFatalException nfE)
		{
			Logger.log (" [FTP] Unable to determine which files to send. " +
				    "Trying to send all the files with chipID: " + chipID, Logger.WARNING);
			// list all the files in f with chipID as prefix regardless of their ext.
			try
			{
				// Fallback when the table cannot be read: every file in sourceDir whose name
				// starts with chipID followed by a dot is sent.
				fileNames = f.list (new fileNames (chipID));
			}
			catch (SecurityException se)
			{
				Logger.log (" [FTP] FtpTool, Problems encontered while reading directory, issufecient permisstions", Logger.WARNING);
				Logger.log (" [FTP] Exception= " + se.getMessage(), Logger.WARNING);
				throw new NonFatalException (se.getMessage());
			}
			catch (NullPointerException npE)
			{
				Logger.log (" [FTP] FtpTool, Empty Directory Name, Please check the name you specified.", Logger.WARNING);
				Logger.log (" [FTP] Exception= " + npE.getMessage(), Logger.WARNING);
				throw new NonFatalException (npE.getMessage());
			}
			// list gives null, not an exception, when the folder is missing
			if (fileNames == null)
			{
				Logger.log (" [FTP] FtpTool, Empty Directory Name, Please check the name you specified.", Logger.WARNING);
				throw new NonFatalException (f.getPath() + " is not a folder");
			}

			// derive each extension from the listed file name
			extList = new String [fileNames.length];
			for (int i=0; i<fileNames.length; i++)
			{
				String temp = fileNames[i];
				// The extension is everything after the chip id and its dot; for chip 123 and file
				// 123.tif this yields tif.
				extList[i] = escapeLiteral (temp.substring (chipID.length ()+1, temp.length()));
			}
		}

		int index = 0;
		for (int i=0; i<fileNames.length; i++)
		{
			// set to 1 when the transfer is to be retried after freeing space
			int count=0;
			filesSent ++;
			do
			{

				try
				{
					Logger.log (" [FTP] Attempting to FTP " + f.getPath() + File.separator + fileNames[i], Logger.INFO);
					// A file listed in the table but absent locally is not an exception; it is
					// recorded as failed through the else branch below.
					if ( (new File (f.getPath() + File.separator + fileNames[i]).exists()))
					{
						ftp.put (f.getPath() + File.separator + fileNames[i], fileNames[i]);
						count = 0;
						Logger.log (fileNames[i] + " put in the server", Logger.INFO);
						this.summary.addFTP (fileNames[i], true);
						try
						{
							database.executeUpdate (updateStatement + extList[i] + "'");
						}
						catch (NonFatalException nfE2)
						{
							Logger.log (" [FTP] unable to update the coloums for previous files", Logger.WARNING);
						}
					}
					else
					{
						Logger.log (" [FTP] File: " + f.getPath() + File.separator + fileNames[i] + " NOT FOUND", Logger.WARNING);
						this.summary.addFTP (fileNames[i], false);
						try
						{
							database.executeUpdate (failedStatement + extList[i] + "'");
						}
						catch (NonFatalException nfE2)
						{
							Logger.log (" [FTP] unable to update the coloums for previous files", Logger.WARNING);
						}
						result = false;
					}

					if (this.count != 0)
					{
							// Integer division: with 3 of 7 files sent, 300 / 7 gives 42.
							this.percent = (int) Math.ceil (filesSent * 100 /this.count) ;
					}

					this.progress.setValue (this.percent);
					System.out.println ("--| " + this.percent + "% FTP Completed |--");
				}
				catch (IOException e)
				{
					Logger.log (" [FTP] FtpTool, Problems reading the file." + fileNames[i], Logger.WARNING);
					Logger.log (" [FTP] Exception= " + e.getMessage(), Logger.WARNING);
					// Only the first socket write error triggers freeing space and a retry; a
					// second one, or any other I/O error, records the file as failed.
					if (count == 0 && e.getMessage ().endsWith ("socket write error"))
					{

						freeUpSpace();
						count ++;
						//try to delete more files
					}
					else
					{
							count = 0;
							Logger.log ("adding to summery", Logger.DEBUG);
							this.summary.addFTP (fileNames[i], false);
							if (e.getMessage ().endsWith ("socket write error"))
							{
								try
								{
									Logger.log (" [FTP] about to delete file " + fileNames[i], Logger.DEBUG);
									// The partly written remote copy is removed so it does not
									// remain on the server after a failed write.
									ftp.delete (fileNames[i]);
									Logger.log (" [FTP] Deleted", Logger.DEBUG);
								}
								catch (FTPException ftpE)
								{
									Logger.log (" [FTP] Utility was unable to delete file on server:" + fileNames[i], Logger.WARNING);
									Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
								}
								catch (IOException ioE)
								{
									Logger.log (" [FTP] Utility wae unable to delete file on server:" + fileNames[i], Logger.WARNING);
									Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
								}
							}
							else
							{
								Logger.log ("bypassing delete", Logger.DEBUG);
							}
							try
							{
								database.executeUpdate (failedStatement + extList[i] + "'");
							}
							catch (NonFatalException nfE2)
							{
								Logger.log (" [FTP] unable to update the coloums for previous files", Logger.WARNING);
							}
						}
						result = false;

				}
				catch (FTPException ftpE)
				{
					Logger.log (" [FTP] FtpTool, Problems Sending the file." + fileNames[i], Logger.WARNING);
					Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);

					// Like the socket case, a full server gets one retry after freeUpSpace; any
					// other FTP error counts as a final failure.
					if ( count == 0 && ftpE.getMessage ().endsWith ("No space left on device."))
					{
						freeUpSpace();
						count ++;
						//try to delete more files
					}
					else
					{
						count = 0;
						this.summary.addFTP (fileNames[i], false);
						// The name is split at its first dot, so 123.a.b gives chip 123 and
						// extension a.b, matching how names were built above.
						removeFile (fileNames[i].substring (0, fileNames[i].indexOf ("."))
							, fileNames[i].substring (fileNames[i].indexOf (".") +1, fileNames[i].length()));
						try
						{
							database.executeUpdate (failedStatement + extList[i] + "'");
						}
						catch (NonFatalException nfE2)
						{
							Logger.log (" [FTP] unable to update the coloums for previous files", Logger.WARNING);
						}
					}
					// The session is replaced after every FTP error, including the one before a
					// retry, so the retry runs on a fresh connection.
					reconnect();
					result = false;
				}
			}
			while (count == 1);
		}
		return (result);
    }

    private static String escapeLiteral (String value)
    {
	// Doubling each single quote makes the value safe inside a quoted SQL literal: o'x becomes
	// o''x; null is returned unchanged.
	return (value == null) ? null : value.replace ("'", "''");
    }

    /**
     * A failed quit is only logged, so setupFtp still runs and opens a new session; setupFtp also
     * rewrites TARGETFOLDER for pending rows and moves back into targetDir.
     */
    private void reconnect() {
	Logger.log (" [FTP] trying to reconnect to FTP", Logger.INFO);
	try
	{
	    this.ftp.quit();
	    Logger.log (" [FTP] FTP connection successfully broken", Logger.INFO);
	}
	catch (IOException ioE)
	{
	    Logger.log (" [FTP] Error occured to quit FTP connection, when attempting to re-establish connection", Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
	}
	catch (FTPException ftpE)
	{
	    Logger.log (" [FTP] Error occured to quit FTP connection, when attempting to re-establish connection", Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
	}
	try
	{
	    this.setupFtp();
	    Logger.log (" [FTP] FTP connection successfully Re-established.", Logger.INFO);
	}
	catch (IOException ioE)
	{
	    Logger.log (" [FTP] Error occured to Re-Setup FTP connection", Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ioE.getMessage(), Logger.WARNING);
	}
	catch (FTPException ftpE)
	{
	    Logger.log (" [FTP] Error occured to Re-Setup FTP connection", Logger.WARNING);
	    Logger.log (" [FTP] Exception= " + ftpE.getMessage(), Logger.WARNING);
	}
    }

    /**
     * Used by the fallback in sendFiles to list local files belonging to one chip.
     */
    public class fileNames implements FilenameFilter {
	String filename;
	public fileNames (String name)
	{
	    // The trailing dot keeps chip 12 from matching files of chip 123, since 123.tif does not
	    // start with "12.".
	    filename = name + ".";
	}
	public boolean accept (File dir, String name)
	{
	    return name.startsWith (filename);
	}
    }
}
