/*
 * Base for file parsers that feed rows into a database table. The constructor opens the input file
 * as a buffered reader and stores the connection and table name. Subclasses read the header and
 * then the rows from that same reader, keeping the header text and its line count in the shared
 * fields. Helpers convert integers, join columns with tabs, and open one error log per parser on
 * first use for rows the database rejects.
 */
package com.dalroRix.parser;

import com.dalroRix.Constants;
import com.dalroRix.DBConnection;
import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.FileOutput;
import com.dalroRix.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class GenricParser {

	protected String tableName;
	protected DBConnection database;
	/**
	 * Set by every strToInt call, so it must be read before the next conversion.
	 */
	protected boolean errorInInt = false;
	/**
	 * Null means the header has not been read yet; subclasses use it as their cache flag.
	 */
	protected String header = null;
	protected int headerLines = 0;
	protected BufferedReader fileReader = null;
	protected FileOutput JDBC_ErrorFile;
	/**
	 * Used only for the session banner in the error file.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	private SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
	
	public GenricParser(String fileName, DBConnection database,String tablename)
	{
		this.fileReader = prepareFile(fileName);
		this.database = database;
		this.tableName = tablename;
		
	}
	
	/**
	 * On a missing file it logs IO0001 and returns null, leaving fileReader null.
	 */
	private BufferedReader prepareFile(String fileName)
	{
		BufferedReader thisReader = null;
		try
		{
			thisReader = new BufferedReader((new FileReader(fileName)));
			if(thisReader == null)
				return null;
		}
		catch(java.io.FileNotFoundException nofile)
		{
			Logger.log("IO0001: ,"+fileName,Logger.WARNING);
		}
		return thisReader;
	}
	
	public abstract  String getHeader() throws NonFatalException;
	public abstract int parse() throws NonFatalException  ;
	public abstract int getHeaderLineCount() throws NonFatalException;
	
	/**
	 * Returns 0 on unparsable input, so only errorInInt tells a real 0 from a failure.
	 */
	protected int strToInt(String a)
	{
		int intRepresentation = 0;
		
		try
		{
			intRepresentation = Integer.parseInt(a);
			errorInInt = false;
		}
		catch (NumberFormatException e)
		{
			errorInInt = true;
		}
		return intRepresentation;
	}
	
	/**
	 * Joins the columns with tabs, so the columns 12, abc and 3 give 12, tab, abc, tab, 3;
	 * columnData must hold at least one element.
	 */
	protected String insertString(StringBuffer columnData[])
	
	{
		StringBuffer insertString = new StringBuffer("");
		
		insertString.append(columnData[0]);
		for(int i=1;i<columnData.length;i++)
		{
			insertString.append("\t");
			insertString.append(columnData[i]);
		}
		return insertString.toString();
	}
	
	/**
	 * This default writes no file and returns chip_name unchanged; Affy5Parser overrides it.
	 */
	public String generateControlFile(String chip_id,String chip_name)
	{
		return chip_name;
	}
	
	/**
	 * Created on the first call and reused afterwards by the same parser, each new handle starting
	 * with a dated session banner. If creation fails the field stays null, so the next call tries
	 * again.
	 */
	protected FileOutput getJDBC_ErrorFileHandle() throws NonFatalException
	{
		if(JDBC_ErrorFile == null)
		{
			try
			{
				JDBC_ErrorFile = new FileOutput(Constants.JDBC_ErrorFileName, true);
				JDBC_ErrorFile.writeln("");
				JDBC_ErrorFile.writeln("");
				JDBC_ErrorFile.writeln("New session on :" + sdf.format(new Date())+" at :"+ stf.format(new Date()));
				JDBC_ErrorFile.writeln("------------------------------------------------------------");
				JDBC_ErrorFile.writeln("");
			}
			catch(ApplicationException e)
			{
				Logger.log("could not create file for writing JDBC errors, Filename= "+Constants.JDBC_ErrorFileName,Logger.WARNING);
				Logger.log("Exception= "+ e.getMessage(),Logger.WARNING);
				throw new NonFatalException(e.getMessage());
			}
		}
		return JDBC_ErrorFile;
	}
	
}
