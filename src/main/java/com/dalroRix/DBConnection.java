/*
 * Wraps one JDBC connection with auto-commit off, so nothing is saved until commit or disconnect.
 * The constructor connects and then reads the column names, types and precisions of each given
 * table into a cache keyed by upper-cased table name. insertRow builds and reuses one prepared
 * insert per table from that cache, so a table must be initialised before it is inserted into or
 * its columns are looked up. The query helpers return rows as string arrays or a single parsed
 * number, and disconnect closes the cached statements before committing and closing.
 */
package com.dalroRix;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.log.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DBConnection 
{
	public static final char TRUECHAR = 'T';
	public static final char FALSECHAR = 'F';
	public static final char USERCHAR = 'U';
	public static final char ADMINCHAR = 'A';
	public static final String TAB_TABLE_NAME = "TAB";
	private Connection conn=null;
	/**
	 * Counts rows inserted through this connection across all tables; it drives only the progress
	 * log in insertRow.
	 */
	private int insertCount;
	private Hashtable	tableInfoHTable = new Hashtable();

	/**
	 * Column metadata for one table in select order, held in 0-based arrays sized by the column
	 * count; ps stays null until the first insert into that table.
	 */
	public class TableInfo{
		TableInfo(int noOfColumns)
		{
			this.noOfColumns = noOfColumns;
			this.colNames = new String[noOfColumns];
			this.colTypes = new int[noOfColumns];
			this.colPrecision = new int[noOfColumns];
		}

		String	tableName;
		int		noOfColumns;
		String	[] colNames;
		int		[] colTypes;
		int		[] colPrecision;
		PreparedStatement ps;
		int		insertCount;
	}
	
	/**
	 * Used only by executeQuery to render timestamp columns as day, abbreviated month and
	 * four-digit year.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
	private static final int BATCHVALUE = 1000;

	public DBConnection(String driver,
					 	String url,
					 	String user,
					 	String password,
					 	String [] tableNames) throws FatalException {
		// The connection is opened before any table is read, because initTable queries through it;
		// a null table list leaves the cache empty.
		this.connect(driver, url, user, password);
		if(tableNames == null)
			return;
		//init the tables
		for(int i = 0; i < tableNames.length; i++)
			this.initTable(tableNames[i]);
	}
	/**
	 * method to connect and initialize connection
	 */
	private void connect(String driver,
						 String url,
						 String user,
						 String password) throws FatalException {
		// Load the database JDBC driver  
		try{
			// Loading the driver class lets DriverManager find it for the url below.
			Class.forName(driver);
			Logger.log("DBConnection, " + driver + " Driver Found", Logger.INFO);
		}catch(ClassNotFoundException e){
			Logger.log("DB1005:, " + driver, Logger.WARNING);
			throw new FatalException(e.getMessage());
		}
		// Establish Connection to the database
		try{
			this.conn =  DriverManager.getConnection ( url,
									 				   user,
									 				   password);
			Logger.log("DBConnection, Connection Established", Logger.INFO);
			this.conn.setAutoCommit(false);
		}catch(SQLException e){
			Logger.log("Either: ", Logger.WARNING);
			Logger.log("DB1001: ", Logger.WARNING);
			Logger.log("or: ", Logger.WARNING);
			Logger.log("DB1002: ", Logger.WARNING);
			Logger.log("or: ", Logger.WARNING);
			Logger.log("DB1006: ", Logger.WARNING);
			throw new FatalException(e.getMessage());
		}
	}
	/**
	 * method to return the connection
	 */
	public Connection getConnection(){
		return this.conn;
	}
	/**
	 * method to return the name of the column at the given (1-based) index of the given table
	 */
	public String getColumnName(String tableName, int index)
	{
		// The index is 1-based as in JDBC, so index 1 reads colNames[0]; a table not passed to
		// initTable has no cache entry and the lookup fails.
		return	 ((TableInfo)this.tableInfoHTable.get(tableName.toUpperCase())).colNames[index-1];	
	}

	/**
	 * method to return the type of the column at the given (1-based) index of the given table
	 */
	public int getColumnType(String tableName, int index)
	{
		return	 ((TableInfo)this.tableInfoHTable.get(tableName.toUpperCase())).colTypes[index-1];	
	}

	/**
	 * method to initialize a table... reads all column names,
	 * column types and precisions
	 */
	public void initTable(String tableName) throws FatalException {
		Statement stmt = null;
		ResultSet rs;
		ResultSetMetaData rsmd;
		try{
			stmt=this.conn.createStatement();
			// The condition is never true, so no rows come back but the result set metadata still
			// describes every column.
			rs=stmt.executeQuery("select * from "+tableName + " where 1=2");
			rsmd=rs.getMetaData();
			TableInfo ti = new TableInfo(rsmd.getColumnCount());
			for(int i=0; i<ti.noOfColumns; i++){
				ti.colNames[i]=rsmd.getColumnName(i+1);
				ti.colTypes[i]=rsmd.getColumnType(i+1);
				ti.colPrecision[i]=rsmd.getPrecision(i+1);
			}
			ti.ps = null;	
			// Keys are upper-cased here and in every lookup, so table names match regardless of
			// case; initialising a table again replaces its entry and drops its prepared
			// statement.
			this.tableInfoHTable.put(tableName.toUpperCase(), ti);
			Logger.log("DBConnection, " + tableName + " Initiated", Logger.INFO);
			// Ends the transaction the metadata query opened.
			this.conn.commit();
			stmt.close();
		}catch(SQLException e){
			Logger.log("DB1007:", Logger.WARNING);
			throw new FatalException(e.getMessage());
		}finally{
			close(stmt);
		}
	}
	private void prepareInsert(String tableName, TableInfo ti) throws FatalException
	{
		try {
			String columns = "(";
			String values = "(";	
			// Every column but the last gets a trailing comma; for columns A, B and C this builds
			// "(A, B, C)" and "(?, ?, ? )".
			for(int i=0; i<ti.noOfColumns-1; i++){
				columns = columns + ti.colNames[i] + ", ";
				values = values + "?, "; 
			}
			columns = columns + ti.colNames[ti.noOfColumns-1] + ")";
			values = values + "? )";
			String StringSQLInsert = "insert into " + tableName + " " + columns + " values " + values;
			ti.ps = this.conn.prepareStatement(StringSQLInsert);
			Logger.log("DBConnection, " + tableName + "'s Prepared Statement Ready", Logger.INFO);
		} catch(SQLException e){
			Logger.log("DB1007:", Logger.WARNING);
			throw new FatalException(e.getMessage());
		}
	}
	public void insertRow(String tableName, StringBuffer [] row) throws SQLException, FatalException
	{
		// Row positions map to columns in the order initTable read them, so row[0] is bound to the
		// first column.
		TableInfo ti = (TableInfo)this.tableInfoHTable.get(tableName.toUpperCase());
		if (ti.ps == null)
		{
			this.prepareInsert(tableName, ti);
		}				
		for(int i=0; i<row.length; i++){
			// An empty buffer is stored as SQL NULL, typed with the column's JDBC type.
			if(row[i].length()==0){
				ti.ps.setNull((i+1), ti.colTypes[i]);
			}else{
				// Values longer than the VARCHAR column are cut to the column precision
				if(ti.colTypes[i]==Types.VARCHAR && row[i].length()>ti.colPrecision[i])
				{
					Logger.log("Trimming for " + tableName + ": ID=" + row[0] + " col:" + ti.colNames[i] + " before=" + row[i] + " after=" + (row[i].substring(0,ti.colPrecision[i])), Logger.DEBUG);
					// Shortening is done in place, so the caller's buffer is also cut; a value of
					// 12 characters in a VARCHAR of precision 10 keeps its first 10.
					row[i].setLength(ti.colPrecision[i]);
				}
				ti.ps.setObject(i+1, row[i].toString());
			}
		}

		// Each row is executed at once rather than batched, and stays uncommitted until commit or
		// disconnect.
		ti.ps.executeUpdate();
		insertCount++;
		// BATCHVALUE only spaces out progress messages, logging at 1000, 2000 and so on.
		if(insertCount % BATCHVALUE == 0 ) {
				Logger.log("DBConnection, " + insertCount + " rows inserted into " + tableName, Logger.INFO);
		}	
	}
																
	public void executeUpdate(String sql) throws NonFatalException
	{
		Logger.log("Trying to Execute: " + sql, Logger.DEBUG);
		this.core_executeUpdate(sql);
	}
	/**
	 * Returns the count of affected rows; a SQL failure is logged and turned into
	 * NonFatalException, and the finally block closes the statement whatever happens.
	 */
	private int core_executeUpdate(String sql) throws NonFatalException
	{
		int returnValue=0;
		Statement stmt = null;
		try{
			stmt = this.conn.createStatement();
			returnValue=stmt.executeUpdate(sql);
			stmt.close();
		}catch(SQLException e){
			Logger.log("Error Executing : " + sql, Logger.WARNING);
			Logger.log("DB1007:, " + e.getMessage(), Logger.WARNING);
			throw new NonFatalException (e.getMessage());
		}finally{
			close(stmt);
		}
		return returnValue;
	}
	/**
	 * Same as executeUpdate without the debug log, but passes the affected row count back to the
	 * caller.
	 */
	public int executeUpdate_return(String sql) throws NonFatalException
	{
		return this.core_executeUpdate(sql);
	}

	/**
	 * Returns one String array per row with values in select order, an empty Vector when no rows
	 * match, and null when the result has no columns.
	 */
	public Vector executeQuery(String sql) throws NonFatalException
	{
		Logger.log("Trying to Execute: " + sql, Logger.DEBUG);
		Statement stmt = null;
		ResultSet rs;
		ResultSetMetaData rsmd;
		Vector records=null;
		boolean flag=false;
		int colNo=0;
		try{
			stmt=this.conn.createStatement();
			rs=stmt.executeQuery(sql);
			rsmd=rs.getMetaData();
			flag=rs.next();
			colNo=rsmd.getColumnCount();
			if(colNo>0){
				records=new Vector();
				while(flag){
					String bufArray[] = new String[colNo];	
					for(int i=1; i<=colNo; i++)
					{
						// Timestamp columns are formatted as dd-MMM-yyyy
						if (Types.TIMESTAMP == rsmd.getColumnType(i))
						{
							// A null timestamp stays null here and is turned into an empty string
							// by the check below.
							Timestamp ts = rs.getTimestamp(i);
							if (ts == null)
							{
								bufArray[i-1] = null;
							}
							else
							{
								Date d = new Date(ts.getTime());     
								bufArray[i-1] = this.sdf.format(d);
							}
						}
						else
						{
							bufArray[i-1]=rs.getString(i);							
						}
						// SQL NULL and the text "null" in any case both become an empty string, so
						// callers never see null elements.
						if(bufArray[i-1] == null || bufArray[i-1].equalsIgnoreCase("null"))
						{
							bufArray[i-1] = new String("");
						}
					}
					records.addElement(bufArray);
					flag=rs.next();
				}
			}
			rs.close();
			stmt.close();
			return records;
		}
		catch(SQLException e)
		{
			Logger.log("DB1007: in executeQuery", Logger.WARNING);
			Logger.log("Sql exception message: " + e.getMessage(), Logger.WARNING);
			throw new NonFatalException(e.getMessage());
		}
		finally
		{
			close(stmt);
		}
	}
	/**
	 * Reads the first column of the first row as an int and returns 0 when the query finds no
	 * rows.
	 */
	public int getIntFormQuery(String sql) throws ApplicationException
	{
		Logger.log("Trying to Execute: " + sql, Logger.DEBUG);
		Statement stmt = null;
		ResultSet rs;
		ResultSetMetaData rsmd;
		int retNo=0;
		try{
			stmt=this.conn.createStatement();
			rs=stmt.executeQuery(sql);
			rsmd=rs.getMetaData();
			if(true == rs.next()){
				if (0 >= rsmd.getColumnCount())
					throw new ApplicationException("No records found in DBConnection, getIntFormQuery");
				// A SQL NULL or a value such as "12.5" fails to parse and is reported as an AB0006
				// ApplicationException.
				retNo = Integer.parseInt(rs.getString(1));
			}
			rs.close();
			stmt.close();
			return retNo;
		}
		catch(SQLException e)
		{
			Logger.log("Query was: " + sql, Logger.DEBUG);
			throw new ApplicationException ("DB1007:" + e.getMessage());
		}
		catch(NumberFormatException e)
		{
			Logger.log("Query was: " + sql, Logger.DEBUG);
			throw new ApplicationException("AB0006: " + e.getMessage());
		}
		finally
		{
			close(stmt);
		}
	}
	public long getLongFormQuery(String sql) throws ApplicationException
	{
		Logger.log("Trying to Execute: " + sql, Logger.DEBUG);
		Statement stmt=null;
		ResultSet rs=null;
		ResultSetMetaData rsmd;
		// Declared outside the try so the parse failure handler can log the text that could not be
		// read.
		String temp = new String();
		long retNo=0;
		try{
			stmt=this.conn.createStatement();
			rs=stmt.executeQuery(sql);
			rsmd=rs.getMetaData();
			if(true == rs.next())
			{
				if (0 >= rsmd.getColumnCount())
					throw new ApplicationException("No records found in DBConnection, getLongFormQuery");
				temp = rs.getString(1);
				// Parses as with getIntFormQuery but into a long, for values beyond the int range.
				retNo = Long.parseLong(temp);
			}
			rs.close();
			stmt.close();
			return retNo;
		}
		catch(SQLException e)
		{
			Logger.log("Unable to get a Long value from database", Logger.WARNING);
			Logger.log("Query was: " + sql, Logger.WARNING);
			throw new ApplicationException ("DB1007:" + e.getMessage());
		}
		catch(NumberFormatException e)
		{
			Logger.log("Unable to parse: " + temp, Logger.WARNING);
			Logger.log("Query was: " + sql, Logger.DEBUG);
			throw new ApplicationException("AB0006: " + e.getMessage());
		}
		finally
		{
			close(stmt);
		}
	}

	/**
	 * A failure is logged and thrown, so the caller knows the work was not saved.
	 */
	public void commit() throws NonFatalException {
		try{
			this.conn.commit();
		}catch(SQLException e){
			Logger.log("DB1007:, Unable to commit the transaction", Logger.WARNING);
			Logger.log("Exception= " + e.getMessage(), Logger.WARNING);
			throw new NonFatalException(e.getMessage());
		}
	}
	public void disconnect() throws FatalException {
		try {
			// Each cached prepared statement is closed before the commit; if any close fails, the
			// remaining steps are skipped and the connection is left open.
			Enumeration values = this.tableInfoHTable.elements();
			while(values.hasMoreElements())
			{
				TableInfo ti = (TableInfo) values.nextElement();
				if(ti.ps != null)
					ti.ps.close();
			}
			this.conn.commit();
			this.conn.close();
			Logger.log("DBConnection, Connection Sucessfully closed", Logger.INFO);
		}catch(SQLException e){
			Logger.log("DB1007: ", Logger.WARNING);
			throw new FatalException(e.getMessage());
		}
	}

	/**
	 * Closes a statement, and with it its result set, on every path of the queries above. Closing
	 * one that is already closed does nothing.
	 */
	private static void close(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			Logger.log("DB1007:, " + e.getMessage(), Logger.WARNING);
		}
	}

	/**
	 * Walks the chain linked through getNextException, logging each exception's message, vendor
	 * error code and SQL state.
	 */
	private static void showSQLException (SQLException e) {
    
   		// Unwind the chain of exceptions, and show error messages
		while (e != null) {
			Logger.log (e.getMessage(), Logger.WARNING);
			Logger.log ("Error Code: " + e.getErrorCode(), Logger.WARNING);
			Logger.log ("SQL State: " + e.getSQLState(), Logger.WARNING);
			     
			e = e.getNextException();
		}
	}
}
