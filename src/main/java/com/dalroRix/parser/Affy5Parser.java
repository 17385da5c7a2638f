/*
 * Loads one chip's tab-separated result file into a database table. getHeader reads the header
 * once and sets the chip ID and header line count, so getChipID, getHeaderLineCount and parse all
 * call it first when the header is still null. Header and data share one reader, so the header has
 * to be consumed before parse reads rows. parse inserts each data row with the chip ID as its
 * first column and logs rejected rows to the shared error file. generateControlFile writes a
 * bulk-loader control file that describes the same columns.
 */
package com.dalroRix.parser;

import com.dalroRix.Constants;
import com.dalroRix.DBConnection;
import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.FileOutput;
import com.dalroRix.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class Affy5Parser extends GenricParser {
	
	/**
	 * Stays -1 until getHeader parses an ID from the first header line or from the file name; -1
	 * means neither worked.
	 */
	private int chipID = -1;
	/**
	 * Kept for messages and for the file-name fallback, because the base class keeps only the
	 * opened reader.
	 */
	private String thischipsfileName = "";
	public Affy5Parser(String fileName, DBConnection database,String tablename)
	{
		
		super(fileName,database,tablename);
		thischipsfileName = fileName;
	}
	
	/**
	 * The count set by getHeader includes the closing Sort Score line.
	 */
	public int getHeaderLineCount() throws NonFatalException
	{
		if(this.header == null)
		{
			this.getHeader();
		}
		return headerLines;
	}
	
	public int getChipID() throws NonFatalException
	{
		if(this.header == null)
		{
			this.getHeader();
		}
		return chipID;
	}

	/**
	 * Reads and caches every line up to and including the first whose trimmed text ends in Sort
	 * Score; later calls return the cached text without reading. For example, a first line of
	 * 1234_A.CHP splits on the separators into 1234, A and CHP, giving chip ID 1234.
	 */
	public String getHeader() throws NonFatalException
	{
		StringBuffer temp = new StringBuffer();
		int count = 0;
		
		if(header == null)
		{
			try
			{
				String currentLine;
				do
				{
					count++;
					currentLine = this.fileReader.readLine();
					// a file that ends before the "Sort Score" line is reported as a read error
					if (currentLine == null)
						throw new java.io.EOFException("No header line ends in Sort Score in "+thischipsfileName);
					// Trimming comes before the Sort Score test, so trailing spaces or a carriage
					// return do not hide the end of the header.
					currentLine = currentLine.trim();
					if (count==1)
					{
						// the chip id is the first token of the first header line
						String Chipid ="";
						StringTokenizer st = new StringTokenizer(currentLine,"_-.,");
						
						Chipid = st.nextToken();
						try
						{
							chipID = Integer.parseInt(Chipid);
						}
						catch (NumberFormatException nnfe)
						{
							Logger.log("AB0006:, unable to get CHIP-ID from :"+ Chipid+" using file name as chipid",Logger.WARNING);
							Logger.log("Exception= "+nnfe.getMessage(),Logger.WARNING);
							
							try
							{
								// Falls back to the file name up to its first dot, or the whole name
								// without one, so "1234.txt" gives 1234; if this also fails chipID
								// stays -1.
								String name = new File(thischipsfileName).getName();
								int dot = name.indexOf(".");
								chipID = Integer.parseInt(dot == -1 ? name : name.substring(0,dot));
							}
							catch(NumberFormatException mnfe)
							{
								Logger.log("AB0006:, unable to get CHIP-ID from file name either. This chip won't be loaded. The file name was "+ thischipsfileName,Logger.WARNING);
								Logger.log("Exception= "+mnfe.getMessage(),Logger.WARNING);
							}
						}
						
					}
					temp.append(currentLine+"\n");
					
				}while(!currentLine.endsWith("Sort Score"));
				header = temp.toString();
				headerLines = count;
				// Other header lengths are still accepted; this only warns.
				if(count != 16)
				{
					Logger.log("Number of lines of header not equal to expected value, there is a possibility of error",Logger.WARNING);
				}
			}
			catch(java.io.IOException e)
			{
				Logger.log("IO0004: reading Header line",Logger.WARNING);
				throw new NonFatalException(e.getMessage());
			}
			
		}
		return header;
	}
	
	/**
	 * Returns the number of rows the database rejected; lines skipped for having too few fields
	 * are logged but not counted.
	 */
	public int parse() throws  NonFatalException 
	{
		StringBuffer currentLine[];
		int lineCount = 0;
		int rollBack = 0;
		String tempString;
		
		try
		{
			if(this.header == null)
				this.getHeader();
			
			// Slot 0 holds the chip ID for every row, while slots 1 to 6 are overwritten for each
			// line, so one array is reused for all inserts.
			currentLine = new StringBuffer[7];
			currentLine[0] = new StringBuffer(chipID+"");
			while((tempString = this.fileReader.readLine()) != null)
			{
				// StringTokenizer treats adjacent tabs as one delimiter, so an empty column is not
				// a token and such a line can fall below six fields and be skipped.
				StringTokenizer tokenizer = new StringTokenizer(tempString,"\t\n");
				lineCount++;
				
				if(tokenizer.countTokens() < 6)
				{
					Logger.log("Skipping line " + lineCount + " as CIU was unable to parse it",Logger.WARNING);
					Logger.log("Line= "+tempString,Logger.WARNING);
					Logger.log("Tokens on above line = "+tokenizer.countTokens(),Logger.DEBUG);
					
					try
					{
						getJDBC_ErrorFileHandle().writeln("At Line "+lineCount+ " Unable to parse following line.");
						getJDBC_ErrorFileHandle().writeln(tempString);
					}
					catch(NonFatalException t)
					{
						// If the error file cannot be opened, the line is still skipped.
						continue;
					}
					
					continue;
				}
				
				
				// Only the first six fields are used; any further fields on the line are ignored.
				for(int i=1;i<7;i++)
				{
					currentLine[i]= new StringBuffer(tokenizer.nextToken());
				}
				
				try
								{
								database.insertRow(tableName,currentLine);
								}
								catch(java.sql.SQLException  e)
								{
									// The first rejection writes a ChipID heading, so later
									// entries in the shared error file can be traced to this chip.
									rollBack++;
									try
									{
										if (rollBack == 1)
											getJDBC_ErrorFileHandle().writeln("ChipID= "+chipID+"\n");
										
										getJDBC_ErrorFileHandle().write("At Line "+lineCount+" exception= "+e.getMessage());
										getJDBC_ErrorFileHandle().writeln(tempString);
										getJDBC_ErrorFileHandle().writeln("");
									}
									catch(NonFatalException t)
									{
										
									}
								}
								catch(FatalException  e)
								{
									// Handled like the SQL error, so one failing row does not stop
									// the rest of the file from loading.
									rollBack++;
									try
									{
										if (rollBack == 1)
											getJDBC_ErrorFileHandle().writeln("ChipID= "+chipID+"\n");
										
										getJDBC_ErrorFileHandle().write("At Line "+lineCount+" exception= "+e.getMessage());
										getJDBC_ErrorFileHandle().writeln(tempString);
										getJDBC_ErrorFileHandle().writeln("");
									}
									catch(NonFatalException t)
									{
										
									}
								}
								
								
								
								
					
				
			} //end of while
			if(rollBack > 0)
			{
				// lineCount also counts skipped lines, so this message appears only when every
				// line read was rejected by the database.
				if (rollBack == lineCount)
				{
					Logger.log("No records were inserted in Chipdata",Logger.WARNING);
					
				}
				else
				{
					Logger.log("Errors occured in insersting data in Chipdata. "+rollBack+" records rejected.Refer to "+Constants.JDBC_ErrorFileName+" for details.",Logger.WARNING);
				}
			}
			
			
			
		
			
		}
		catch(IOException e)
		{
			Logger.log("Error reading from File",Logger.WARNING);
			Logger.log("Exception= "+e.getMessage(),Logger.WARNING);
			throw new NonFatalException("IO Exception in parse() of Affy5Parser");
			
		}
		catch(Exception e)
		{
			
			// Anything else thrown while reading or inserting is logged with its class and
			// rethrown as NonFatalException.
			Logger.log("Error occured.",Logger.WARNING);
			Logger.log("Exception= "+e.getMessage(),Logger.WARNING);
			Logger.log("Class= "+e.getClass().toString(),Logger.DEBUG);
			throw new NonFatalException("Exception in parse() of Affy5Parser");
	
		}
		return rollBack;
	}

	
	/**
	 * Column order matches the six fields parse inserts after the chip ID, and the loader skips
	 * rows with a blank probe set. The path is returned even when writing failed and the file was
	 * removed.
	 */
	public String generateControlFile(String chip_id,String chip_name)
	{
		FileOutput f = null;
		// Named after the chip ID in Constants.controlPath, joined with File.separator.
		String fileName= new String(Constants.controlPath+File.separator+chip_id+".ctl");
		
		try{
			f = new FileOutput(fileName, false);
			f.writeln("LOAD DATA");
			f.writeln("APPEND INTO TABLE MAS5_0CHIPDATA");
			f.writeln("WHEN MCD_PROBESET != BLANKS");
			f.writeln("FIELDS TERMINATED BY '\t'");
			f.writeln("(MCD_ChipID CONSTANT "+chip_id+",");
			f.writeln(" MCD_PROBESET CHAR,");
			f.writeln(" MCD_STATPAIR INTEGER EXTERNAL,");
			f.writeln(" MCD_STATPAIRUSED INTEGER EXTERNAL,");
			f.writeln(" MCD_SIGNAL DECIMAL EXTERNAL,");
			f.writeln(" MCD_DETECTION CHAR,");
			f.writeln(" MCD_DETECTION_P_VAL DECIMAL EXTERNAL)");
			
			f.close();
		}catch(ApplicationException e)
		{
			Logger.log("Unable to create Control file for "+ chip_id,Logger.WARNING);
			Logger.log("Exception= "+e.getMessage(),Logger.WARNING);
			// A partly written file is closed and removed, so the loader's check for the control
			// file fails and the chip goes through JDBC.
			if (f != null)
				f.close();
			new File(fileName).delete();
		}
		return fileName;
	}
	
}
