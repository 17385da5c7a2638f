/*
 * Builds the output folder layout under the JVM working directory: Result, then Today, then
 * SqlLoader with Bad, Log and Control folders beneath it, plus the two error files and dir.txt
 * inside Today. It also holds shared date and time formats and the metadata table names.
 */
package com.dalroRix;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Paths are joined with File.separator, so they form paths under the working directory.
 */
public class Constants {
	
	public static String home = System.getProperty("user.dir");
	
	public static String resultPath = new String(home+File.separator + "Result");
	/**
	 * Each path extends the one before it, so a working directory of /work gives
	 * /work/Result/Today here and /work/Result/Today/SqlLoader below.
	 */
	public static String todayPath  = new String(resultPath+File.separator + "Today");
	public static String sqlLoaderPath = new String(todayPath+File.separator + "SqlLoader");
	public static String badPath	= new String(sqlLoaderPath+File.separator + "Bad");
	public static String logPath	= new String(sqlLoaderPath+File.separator + "Log");
	public static String controlPath = new String(sqlLoaderPath+File.separator + "Control");
	
	public static String JDBC_ErrorFileName = new StringBuffer(todayPath+File.separator + "JDBC_Error.txt").toString();
	public static String ProbesetPreCalculation_ErrorFileName = new StringBuffer(todayPath+File.separator + "ProbesetPreCalculation_Error.txt").toString();
	
	public static String dirFileName = new StringBuffer(todayPath+File.separator + "dir.txt").toString();

	public static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	public static SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
	
	// The first metadataTable must be InvestigatorsTable and the last must be Chips Table
	public static String[] metaDataTableNames = {
														"INVESTIGATORS",
														"EXPERIMENTS",
														"SAMPLES",
														"CHIPTYPES",
														"CHIPS"
													};

	/**
	 * Index 0 and index 4 depend on the array order above, so reordering the array changes these
	 * two names.
	 */
	public static String investigatorsTable = metaDataTableNames[0];

	public static String chipsTable = metaDataTableNames[4];
	
	public static String probesetAvgIntensityTable = "PROBESET_AVGINTENSITY";
	
	public static String AvgIntensityStatusTable = "AVGINTENSITY_STATUS";
	
	
}
