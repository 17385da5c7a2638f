/*
 * Provides a modal dialog in which the user picks metadata tables and then makes each chosen
 * destination table match the same table in the source database. Clicking Synchronize copies the
 * selection into metaDataTables, opens both connections, runs doSynchronization and closes the
 * connections. For each table, SynchTable reads both sides ordered by the first column and walks
 * the two cursors in step like a merge. Matching ids are compared column by column and written
 * back through the updatable destination cursor. Depending on the two flags, source-only ids are
 * collected as insert rows and destination-only ids as delete ids. Inserts are written per table
 * after its walk, and the deletes for all tables run at the end with a single commit.
 */
package com.dalroRix;

import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.log.Logger;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Copies metadata tables from an Access database to an Oracle database.
 * If isInsertRow is true, rows present only in the source are inserted into the destination.
 * If isDeleteRow is true, rows present only in the destination are deleted from it.
 * Synchronization always runs from the Access database to the Oracle database.
 */
public class SynchUtility extends JDialog {
	private JPanel msgPanel = new JPanel();
	private JLabel msgLabel = new JLabel();
	private JPanel uiPanel = new JPanel();
	private JScrollPane scrollPane;
	private JList tableList = new JList();
	private JRadioButton cmdAll = new JRadioButton();
	private JPanel cmdPanel = new JPanel();
	private JButton cmdOk = new JButton();
	private JButton cmdCancel = new JButton();
	/**
	 * IsSelectAll records whether the current list selection was made by the Select All button.
	 * IsRowUpdated is cleared before each matched row and set whenever a column of the current
	 * destination row was changed, which decides whether updateRow is called.
	 */
	private boolean IsSelectAll, IsRowUpdated;
	/**
	 * The DB* fields hold the destination connection settings and the access* fields hold the
	 * source settings, as doConnection uses them.
	 */
	private String DBDriver, DBUrl, DBLogin, DBPwd, accessDriver, accessURL,
			accessLogin, accessPwd;
	// isInsertRow: insert rows that exist only in the source database
	// isDeleteRow: delete rows that exist only in the destination database
	private boolean isInsertRow, isDeleteRow;
	private DBConnection sourceDB, destinationDB;
	private Connection sourceConnection, destinationConnection;
	private Statement sourceStatement, destinationStatement;
	/**
	 * Cursors of the table being synchronized, shared by SynchTable, updateColumn, insertRow and
	 * the investigator methods. Each SynchTable call replaces them and closes them before its
	 * inserts.
	 */
	private ResultSet sourceResultSet, destinationResultSet;
	/**
	 * SQL types of the destination table's columns, with index 0 for column 1. SynchTable sets it
	 * per table, and updateColumn and insertRow read it.
	 */
	private int dataType[];
	/**
	 * insertDataList holds one StringBuffer[] per row waiting to be inserted and is recreated for
	 * each table. deleteDataList holds one ArrayList of Integer ids per table, in the order of
	 * metaDataTables, so entry a belongs to metaDataTables[a].
	 */
	private ArrayList insertDataList, deleteDataList;
	/**
	 * Names of the tables chosen in the list, in list order. They are set by the Synchronize
	 * handler before doConnection, which passes them to both DBConnection objects.
	 */
	String metaDataTables[];
	/**
	 * Formats a timestamp as day, abbreviated month name and four-digit year in the default
	 * locale, so the time of day is lost. Only insert values use it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
	/**
	 * The first four arguments describe the destination database and the next four the source, as
	 * doConnection shows. Only the UI is built here; no connection is opened until Synchronize is
	 * clicked.
	 */
	public SynchUtility(String driver1, String connectionURL1, String login1,
			String pwd1, String driver2, String connectionURL2, String login2,
			String pwd2, boolean isInsertRow, boolean isDeleteRow) {
		this.DBDriver = driver1;
		this.DBUrl = connectionURL1;
		this.DBLogin = login1;
		this.DBPwd = pwd1;
		this.accessDriver = driver2;
		this.accessURL = connectionURL2;
		this.accessLogin = login2;
		this.accessPwd = pwd2;
		this.isInsertRow = isInsertRow;
		this.isDeleteRow = isDeleteRow;
		initUI();
	}

	/**
	 * The source statement is scroll-insensitive and read-only. The destination statement is
	 * forward-only and updatable, so the walk in SynchTable can change a destination row through
	 * its cursor with the update methods and updateRow. Both statements are reused for every table
	 * in the run.
	 */
	private void doConnection() throws FatalException, NonFatalException {
		sourceDB = new DBConnection(this.accessDriver, this.accessURL,
				this.accessLogin, this.accessPwd, metaDataTables);
		destinationDB = new DBConnection(this.DBDriver, this.DBUrl,
				this.DBLogin, this.DBPwd, metaDataTables);
		Logger.log("Synchronization direction is From Access To Oracle", Logger.INFO);
		sourceConnection = sourceDB.getConnection();
		destinationConnection = destinationDB.getConnection();
		try {
			sourceStatement = sourceConnection.createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			destinationStatement = destinationConnection
					.createStatement(
							ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_UPDATABLE);
		} catch (SQLException ex) {
			Logger.log("DB1007:", Logger.WARNING);
			throw new FatalException(ex.getMessage());
		}
	}

	/**
	 * The statements are closed before their connections. If closing a statement throws, a
	 * FatalException is raised and the two disconnect calls below are not reached.
	 */
	private void disConnect() throws FatalException {
		try {
			sourceStatement.close();
			destinationStatement.close();
		} catch (SQLException ex) {
			Logger.log("DB1007:", Logger.WARNING);
			throw new FatalException(ex.getMessage());
		}
		sourceDB.disconnect();
		destinationDB.disconnect();
	}

	/**
	 * Runs updates and inserts table by table, then all collected deletes at the end. An
	 * SQLException from any table ends the whole run with a FatalException. A delete that fails
	 * ends the run with a NonFatalException once the other deletes are committed.
	 */
	private void doSynchronization() throws FatalException, NonFatalException {
		// Each SynchTable call appends exactly one list to deleteDataList, an empty one when
		// isDeleteRow is false. This keeps its size equal to noOfTables and its index a matched to
		// metaDataTables[a] in the loop below.
		int noOfTables = metaDataTables.length;
		deleteDataList = new ArrayList();
		for (int a = 0; a < noOfTables; a++) {
			try {
				Logger.log(
						"Trying to Synchronize: " + metaDataTables[a], Logger.INFO);
				SynchTable(metaDataTables[a]);
				Logger.log("Finished  Updates and Inserts for "
						+ metaDataTables[a], Logger.INFO);
			} catch (SQLException ex) {
				Logger.log("Exception during synchronization of " + metaDataTables[a]+" table", Logger.WARNING);
				Logger.log("DB1007:", Logger.WARNING);
				throw new FatalException(ex.getMessage());
			}
		}
		boolean needCommit = false, deleteFailed = false;
		// Deletes run from the last selected table back to the first. A table listed later is
		// therefore cleaned before the tables listed earlier; JList returns its selected values in
		// index order.
		for (int a = noOfTables - 1; a >= 0; a--) {
			ArrayList dataList = (ArrayList) deleteDataList.get(a);
			StringBuffer str = new StringBuffer();
			// Rows are matched on the destination table's first column, with the id appended as a
			// bare number, as in "DELETE FROM T WHERE ID = 42".
			str.append("DELETE FROM ").append(metaDataTables[a]).append(" WHERE ").append(
					destinationDB.getColumnName(metaDataTables[a], 1)).append(
					" = ");
			String delQuery = str.toString();
			for (int b = 0; b < dataList.size(); b++) {
				int delId = ((Integer) dataList.get(b)).intValue();
				// The buffer is cleared and reused for each id, and the fixed prefix is kept in
				// delQuery.
				str.setLength(0);
				str.append(delQuery).append(delId);
				String query = str.toString();
				// A delete that fails is logged by executeUpdate and skipped, and the run then ends
				// as failed. Only a successful delete makes the final commit happen.
				try {
				destinationDB.executeUpdate(query);
				Logger.log("Deleted Row with Id= "+delId+" From "+metaDataTables[a], Logger.INFO);
				needCommit=true;
				}catch(NonFatalException ne){
					deleteFailed = true;
				}
			}
		}
		// needCommit stays false when there was nothing to delete or every delete failed, so no
		// commit is issued then.
		if(needCommit){
			// one commit for all deletions instead of one per table
			destinationDB.commit();
		}
		if(deleteFailed){
			throw new NonFatalException("Some rows could not be deleted");
		}
	}

	/**
	 * Reads one table from both databases and brings the destination in line with the source.
	 * Updates are written during the walk, inserts are written and committed at the end of this
	 * method, and delete ids are only collected into deleteDataList for doSynchronization. A
	 * failing SELECT raises a NonFatalException, which doSynchronization does not catch, so the
	 * whole run stops there.
	 */
	private void SynchTable(String tableName) throws FatalException,
			NonFatalException, SQLException {
		int type;
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("SELECT * FROM ").append(tableName);
		StringBuffer strBuff2 = new StringBuffer();
		strBuff2.append("SELECT T.* FROM ").append(tableName).append(" T");
		// For the investigators table, only rows with a first-column value above zero are read on
		// either side.
		if (tableName.compareToIgnoreCase(Constants.investigatorsTable) == 0) {
			strBuff.append(" WHERE ").append(
					sourceDB.getColumnName(tableName, 1)).append(
					" > 0 ");
			strBuff2.append(" WHERE ").append(
					destinationDB.getColumnName(tableName, 1)).append(
					" > 0 ");
		}
		// The walk below needs both cursors in ascending order of the same id, because each step
		// is decided by comparing the two current ids.
		strBuff.append(" ORDER BY ").append(
				sourceDB.getColumnName(tableName, 1));
		strBuff2.append(" ORDER BY ").append(
				destinationDB.getColumnName(tableName, 1));
		try {
			Logger.log("Trying Executing: " +strBuff.toString(), Logger.INFO);
			sourceResultSet = sourceStatement.executeQuery(strBuff.toString());
		} catch (SQLException ex) {
			Logger.log("Error Executing :"+strBuff.toString(), Logger.WARNING);
			Logger.log("DB1007:," + ex.getMessage(), Logger.WARNING);
			throw new NonFatalException(ex.getMessage());
		}
		try {
			Logger.log("Trying Executing: " +strBuff2.toString(), Logger.INFO);
			destinationResultSet = destinationStatement
					.executeQuery(strBuff2.toString());
		} catch (SQLException ex) {
			Logger.log("Error Executing :"+strBuff2.toString(), Logger.WARNING);
			Logger.log("DB1007:," + ex.getMessage(), Logger.WARNING);
			throw new NonFatalException(ex.getMessage());
		}
		// Column types come from the destination only. The source is read by position, so source
		// column n must hold the data for destination column n.
		ResultSetMetaData rsmd = destinationResultSet.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		dataType = new int[numberOfColumns];
		for (int a = 1; a <= numberOfColumns; a++) {
			type = rsmd.getColumnType(a);
			dataType[a - 1] = type;
		}
		// we are storing insert data in this list and inserting that at the
		// end of the this method
		insertDataList = new ArrayList();
		if (tableName.compareToIgnoreCase(Constants.investigatorsTable) == 0) {
			SynchOracleInvestigatorTable();
		} else {
			ArrayList deleteDataArray = new ArrayList();
			// The -1 values are only seeds: the loop runs only while both cursors are on a row,
			// and each id is read as soon as its cursor moves.
			int idSource = -1, idDest = -1;
			boolean source = false, dest = false;
			source = sourceResultSet.next();
			dest = destinationResultSet.next();
			if (source) {
				idSource = sourceResultSet.getInt(1);
			}
			if (dest) {
				idDest = destinationResultSet.getInt(1);
			}
			// Example: source ids 1, 2, 4 and destination ids 2, 3, 4. First 1 < 2, so 1 is queued
			// for insert and the source moves to 2. Then 2 = 2, so the row is compared and both
			// cursors move to 4 and 3. Next 4 > 3, so 3 is queued for delete and the destination
			// moves to 4. Finally 4 = 4 is compared, and both cursors end.
			while (source && dest) {
				if (idSource == idDest) {
					try {
						IsRowUpdated = false;
						// Column 1 is the id, which is equal here, so comparison starts at column
						// 2.
						for (int a = 2; a <= numberOfColumns; a++) {
							updateColumn(a);
						}
						if (IsRowUpdated) {
							destinationResultSet.updateRow();
							Logger.log("updated Row With ID " + idSource + " In Table "
									+ tableName, Logger.INFO);
						}
					} catch (SQLException ex) {
						Logger.log("Exception while updating Row With ID " + idSource
								+ " In Table " + tableName, Logger.WARNING);
						Logger.log("Exception : " + ex.getMessage(), Logger.WARNING);
					}
					source = sourceResultSet.next();
					dest = destinationResultSet.next();
					if (source) {
						idSource = sourceResultSet.getInt(1);
					}
					if (dest) {
						idDest = destinationResultSet.getInt(1);
					}
				} else {
					// The destination cursor is ascending and already past this id, so the source
					// row has no partner in the destination.
					if (idSource < idDest) {
						if (isInsertRow) {
							//inserting source database row into destination database
							insertDataList.add(insertRow(idSource));
						}
						source = sourceResultSet.next();
						if (source) {
							idSource = sourceResultSet.getInt(1);
						}
					} else {
						// The source cursor is ascending and already past this id, so the
						// destination row has no partner in the source.
						if (isDeleteRow) {
							deleteDataArray.add(new Integer(idDest));
						}
						dest = destinationResultSet.next();
						if (dest) {
							idDest = destinationResultSet.getInt(1);
						}
					}
				}
			}
			// Once one cursor is exhausted, every row left on the other side is one-sided.
			if (isInsertRow) {
				while (source) {
					// insert the remaining rows of the source resultset
					// into the destination database
					insertDataList.add(insertRow(idSource));
					if (sourceResultSet.next()) {
						source = true;
						idSource = sourceResultSet.getInt(1);
					} else {
						source = false;
					}
				}
			}
			if (isDeleteRow) {
				while (dest) {
					deleteDataArray.add(new Integer(idDest));
					if (destinationResultSet.next()) {
						dest = true;
						idDest = destinationResultSet.getInt(1);
					} else {
						dest = false;
					}
				}
			}
			deleteDataList.add(deleteDataArray);
		}
		// The insert values were already copied into StringBuffers by insertRow, so the cursors
		// can be closed before writing.
		sourceResultSet.close();
		destinationResultSet.close();
		// no data is inserted into the chips table
		if (tableName.compareToIgnoreCase(Constants.chipsTable) != 0) {
			// Each row is inserted on its own. An SQLException is logged together with the row's
			// values, and the loop continues. A FatalException, which comes from the connection,
			// stops the run as a NonFatalException.
			for (int a = 0; a < insertDataList.size(); a++) {
				StringBuffer queryValuesList[] = (StringBuffer[]) insertDataList
						.get(a);
				try {
					destinationDB.insertRow(tableName, queryValuesList);
					Logger.log("Inserted Row with ID = "
							+ queryValuesList[0].toString() + " In Table "
							+ tableName, Logger.DEBUG);
				} catch (SQLException ex) {
					Logger.log("Unable to insert row into " + tableName
							+ " table.", Logger.WARNING);
					Logger.log("Exception= " + ex.getMessage(), Logger.WARNING);
					Logger.log("first coloum ID = "
							+ queryValuesList[0].toString(), Logger.DEBUG);
					for (int b = 0; b < queryValuesList.length; b++) {
						Logger.log("data = "
								+ queryValuesList[b].toString(), Logger.DEBUG);
					}
				} catch (FatalException ex1) {
					Logger.log(" problems in connection while inserting data in "
							+ tableName + " table.", Logger.WARNING);
					Logger.log("Exception= " + ex1.getMessage(), Logger.WARNING);
					throw new NonFatalException(ex1.getMessage());
				}

			}
			// The commit happens whenever at least one row was collected, even if every insert
			// failed.
			if (insertDataList.size() > 0) {
				destinationDB.commit();
				Logger.log("Inserted " + insertDataList.size() + " Rows In "
						+ tableName + " Table", Logger.INFO);
			}
		}
	}

	/**
	 * Compares column a of the two current rows by the destination column type and stages a change
	 * on the destination cursor when they differ. Primitive getters return 0 or false for NULL, so
	 * for those types NULL and zero count as equal. For object types, a NULL source value stages
	 * an updateNull when the destination has a value. Types not listed in the switch are never
	 * compared or changed. Both cursors must be on rows with the same id.
	 */
	private void updateColumn(int a) throws SQLException {
		switch (dataType[a - 1]) {
		case java.sql.Types.BIT:
			boolean bit1 = sourceResultSet.getBoolean(a);
			boolean bit2 = destinationResultSet.getBoolean(a);
			if (bit1 != bit2) {
				destinationResultSet.updateBoolean(a, bit1);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.DATE:
			Date date1 = null, date2 = null;
			date1 = sourceResultSet.getDate(a);
			date2 = destinationResultSet.getDate(a);
			if (date1 != null) {
				if (date2!=null && date2.compareTo(date1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateDate(a, date1);
					IsRowUpdated = true;
				}
			} else if(date2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.TIMESTAMP:
			Timestamp timestamp1 = null, timestamp2 = null;
			timestamp1 = sourceResultSet.getTimestamp(a);
			timestamp2 = destinationResultSet.getTimestamp(a);
			if (timestamp1 != null) {
				if (timestamp2!=null && timestamp2.compareTo(timestamp1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateTimestamp(a, timestamp1);
					IsRowUpdated = true;
				}
			} else if(timestamp2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.TIME:
			Time time1 = null, time2 = null;
			time1 = sourceResultSet.getTime(a);
			time2 = destinationResultSet.getTime(a);
			if (time1 != null) {
				if (time2!=null && time2.compareTo(time1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateTime(a, time1);
					IsRowUpdated = true;
				}
			} else if(time2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.TINYINT:
			// TINYINT is read and written as a short.
			int tinyintvalueSource = sourceResultSet.getShort(a);
			int tinyintvalueDest = destinationResultSet.getShort(a);
			if (tinyintvalueSource != tinyintvalueDest) {
				destinationResultSet.updateShort(a, (short) tinyintvalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.SMALLINT:
			int smallintvalueSource = sourceResultSet.getShort(a);
			int smallintvalueDest = destinationResultSet.getShort(a);
			if (smallintvalueSource != smallintvalueDest) {
				destinationResultSet
						.updateShort(a, (short) smallintvalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.INTEGER:
			int integervalueSource = sourceResultSet.getInt(a);
			int integervalueDest = destinationResultSet.getInt(a);
			if (integervalueSource != integervalueDest) {
				destinationResultSet.updateInt(a, integervalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.BIGINT:
			long longvalueSource = sourceResultSet.getLong(a);
			long longvalueDest = destinationResultSet.getLong(a);
			if (longvalueSource != longvalueDest) {
				destinationResultSet.updateLong(a, longvalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.FLOAT:
			float floatvalueSource = sourceResultSet.getFloat(a);
			float floatvalueDest = destinationResultSet.getFloat(a);
			// Floating-point values are compared exactly, so any tiny difference triggers an
			// update.
			if (floatvalueSource != floatvalueDest) {
				destinationResultSet.updateFloat(a, floatvalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.DOUBLE:
			double doublevalueSource = sourceResultSet.getDouble(a);
			double doublevalueDest = destinationResultSet.getDouble(a);
			if (doublevalueSource != doublevalueDest) {
				destinationResultSet.updateDouble(a, doublevalueSource);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.REAL:
			float floatvalue = sourceResultSet.getFloat(a);
			float floatvaluedest = destinationResultSet.getFloat(a);
			if (floatvalue != floatvaluedest) {
				destinationResultSet.updateFloat(a, floatvalue);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.DECIMAL:
			BigDecimal bigdecimalvalue1 = null, bigdecimalvalue2 = null;
			bigdecimalvalue1 = sourceResultSet.getBigDecimal(a);
			bigdecimalvalue2 = destinationResultSet.getBigDecimal(a);
			if (bigdecimalvalue1 != null) {
				if (bigdecimalvalue2!=null && bigdecimalvalue2.compareTo(bigdecimalvalue1) == 0) {
					// do nothing
				} else {
					destinationResultSet
							.updateBigDecimal(a, bigdecimalvalue1);
					IsRowUpdated = true;
				}
			} else if(bigdecimalvalue2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.VARCHAR:
			String varcharvalue1 = null, varcharvalue2 = null;
			varcharvalue1 = sourceResultSet.getString(a);
			varcharvalue2 = destinationResultSet.getString(a);
			if (varcharvalue1 != null) {
				if (varcharvalue2 != null && varcharvalue2.compareTo(varcharvalue1) == 0) {
					// do nothing
				} else {
				destinationResultSet.updateString(a, varcharvalue1);
				IsRowUpdated = true;
				}
			} else if(varcharvalue2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.LONGVARCHAR:
			String longvarcharvalue1 = null, longvarcharvalue2 = null;
			longvarcharvalue1 = sourceResultSet.getString(a);
			longvarcharvalue2 = destinationResultSet.getString(a);
			if (longvarcharvalue1 != null) {
				if (longvarcharvalue2 != null && longvarcharvalue2.compareTo(longvarcharvalue1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateString(a, longvarcharvalue1);
					IsRowUpdated = true;
				}
			} else if(longvarcharvalue2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.BINARY:
			byte g1[] = null, g2[] = null;
			g1 = sourceResultSet.getBytes(a);
			g2 = destinationResultSet.getBytes(a);
			if(g1!=null){
				// Byte arrays are compared by content.
				if(g2!=null && Arrays.equals(g2, g1)){
					//do nothing
				} else {
					destinationResultSet.updateBytes(a, g1);
					IsRowUpdated = true;
				}
			} else if (g2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.CHAR:
			String charvalue1 = null, charvalue2 = null;
			charvalue1 = sourceResultSet.getString(a);
			charvalue2 = destinationResultSet.getString(a);
			if (charvalue1 != null) {
				if (charvalue2 != null && charvalue2.compareTo(charvalue1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateString(a, charvalue1);
					IsRowUpdated = true;
				}
			} else if(charvalue2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		case java.sql.Types.NUMERIC:
			BigDecimal nvalue1 = null, nvalue2 = null;
			nvalue1 = sourceResultSet.getBigDecimal(a);
			nvalue2 = destinationResultSet.getBigDecimal(a);
			if (nvalue1 != null) {
				if (nvalue2 != null && nvalue2.compareTo(nvalue1) == 0) {
					// do nothing
				} else {
					destinationResultSet.updateBigDecimal(a, nvalue1);
					IsRowUpdated = true;
				}
			} else if(nvalue2!=null){
				destinationResultSet.updateNull(a);
				IsRowUpdated = true;
			}
			break;
		}
	}

	// builds the column values of a source row for insertion into the destination table
	private StringBuffer[] insertRow(int id) throws SQLException {
		// Returns one value per destination column. Slot 0 is taken from the id rather than
		// re-read, and slot a holds source column a + 1. A NULL becomes an empty buffer.
		StringBuffer values[] = new StringBuffer[dataType.length];
		values[0] = new StringBuffer();
		values[0].append(String.valueOf(id));
		for (int a = 1; a < dataType.length; a++) {
			values[a] = new StringBuffer();
			// Timestamps are formatted with sdf, so only the date part reaches the insert; a NULL
			// timestamp leaves the buffer empty.
			if (java.sql.Types.TIMESTAMP == dataType[a]) {
				Timestamp timestamp = sourceResultSet.getTimestamp(a + 1);
				if (timestamp != null) {
					values[a].append(sdf.format(new Date(timestamp.getTime())));
				}
			} else {
				String str = sourceResultSet.getString(a + 1);
				values[a].append(str == null ? "" : str);
			}
		}
		return values;
	}

	/* Synchronizes the investigator table, which follows different rules than
	 the other metadata tables: first and last name from Access are joined into
	 the Oracle name column, and the two following Access columns into the
	 Oracle office column.
	 */
	private void SynchOracleInvestigatorTable() throws SQLException {
		// Same merge walk as SynchTable, but with a fixed column mapping. Destination 2 holds
		// source 2 and 3 joined by a space. Destination 3 holds source 4 and 5 joined the same
		// way. Destinations 4 to 7 hold sources 6 to 9, and destination 8 holds source 10 cut at
		// '#'. Destination columns after 8 are never compared.
		boolean source, dest;
		int idSource, idDest;
		source = sourceResultSet.next();
		dest = destinationResultSet.next();
		idSource = -1;
		idDest = -1;
		if (source) {
			idSource = sourceResultSet.getInt(1);
		}
		if (dest) {
			idDest = destinationResultSet.getInt(1);
		}
		String str1 = null, str2 = null;
		String old_str =null;
		ArrayList deleteDataArray = new ArrayList();
		while (source && dest) {
			if (idSource == idDest) {
				IsRowUpdated = false;
				str1 = null;
				str2 = null;
				// to set Name column
				StringBuffer strBuff = new StringBuffer(32);
				old_str = sourceResultSet.getString(2);
				// A NULL part becomes an empty string, so the joined value is never null. Parts
				// "A" and NULL give "A ", and two NULLs give a single space, which is then
				// compared and written like any other value.
				strBuff.append(old_str==null ? "":old_str).append(" ");
				old_str = sourceResultSet.getString(3);
				strBuff.append(old_str==null ? "":old_str);
				old_str = destinationResultSet.getString(2);
				str2 = old_str;
				str1 = strBuff.toString();
				if (str1 != null) {
					if (str2 != null && str2.compareTo(str1) == 0) {
						// do nothing
					} else {
						destinationResultSet.updateString(2, str1);
						IsRowUpdated = true;
					}
				} else if(str2!=null){
					destinationResultSet.updateNull(2);
					IsRowUpdated = true;
				}
				// to set Office column
				str1 = null;
				str2 = null;
				StringBuffer strBuff3 = new StringBuffer(32);
				old_str = sourceResultSet.getString(4);
				strBuff3.append(old_str==null ? "":old_str).append(" ");
				old_str = sourceResultSet.getString(5);
				strBuff3.append(old_str==null ? "":old_str);
				old_str = destinationResultSet.getString(3);
				str2 = old_str;
				str1 = strBuff3.toString();
				if (str1 != null) {
					if (str2 != null && str2.compareTo(str1) == 0) {
						// do nothing
					} else {
						destinationResultSet.updateString(3, str1);
						IsRowUpdated = true;
					}
				} else if(str2!=null){
					destinationResultSet.updateNull(3);
					IsRowUpdated = true;
				}
				// to set to all other column
				for (int a = 4; a <= 7; a++) {
					str1 = null;
					str2 = null;
					str1 = sourceResultSet.getString(a + 2);
					str2 = destinationResultSet.getString(a);
					if (str1 != null) {
						if (str2 != null && str2.compareTo(str1) == 0) {
							// do nothing
						} else {
							destinationResultSet.updateString(a, str1);
							IsRowUpdated = true;
						}
					} else if(str2!=null){
						destinationResultSet.updateNull(a);
						IsRowUpdated = true;
					}
				}
				// to set address column
				str1 = null;
				str2 = null;
				str1 = sourceResultSet.getString(10);
				str2 = destinationResultSet.getString(8);
				if (str1 != null) {
					// Only the text before the first '#' is kept: "X#Y" becomes "X", and a value
					// starting with '#' becomes an empty string.
					int index = str1.indexOf("#");
					if(index !=-1){
						//take one address and ignore other 
						str1 = str1.substring(0,index);
					}
					if (str2!=null && str2.compareTo(str1) == 0) {
						// do nothing
					} else {
						destinationResultSet.updateString(8, str1);
						IsRowUpdated = true;
					}
				} else if(str2!=null){
					destinationResultSet.updateNull(8);
					IsRowUpdated = true;
				}
				// All staged column changes of the row are written at once, and only if at least
				// one column differed.
				if (IsRowUpdated) {
					destinationResultSet.updateRow();
					Logger.log("updated Row With ID " + idSource
							+ " In Table INVESTIGATORS", Logger.INFO);
				}
				source = sourceResultSet.next();
				dest = destinationResultSet.next();
				if (source) {
					idSource = sourceResultSet.getInt(1);
				}
				if (dest) {
					idDest = destinationResultSet.getInt(1);
				}
			} else {
				if (idSource < idDest) {
					if (isInsertRow) {
						insertDataList.add(insertRowIntoOracleInvestigators(idSource));
					}
					source = sourceResultSet.next();
					if (source) {
						idSource = sourceResultSet.getInt(1);
					}
				} else {
					// Only the id is queued; the delete itself runs in doSynchronization.
					if (isDeleteRow) {
						deleteDataArray.add(new Integer(idDest));
					}
					dest = destinationResultSet.next();
					if (dest) {
						idDest = destinationResultSet.getInt(1);
					}
				}
			}
		}
		// insert the remaining source resultset cursor values
		// into destination resultset
		if (isInsertRow) {
			while (source) {
				insertDataList.add(insertRowIntoOracleInvestigators(idSource));
				if (sourceResultSet.next()) {
					source = true;
					idSource = sourceResultSet.getInt(1);
				} else {
					source = false;
				}
			}
		}
		if (isDeleteRow) {
			while (dest) {
				deleteDataArray.add(new Integer(idDest));
				if (destinationResultSet.next()) {
					dest = true;
					idDest = destinationResultSet.getInt(1);
				} else {
					dest = false;
				}
			}
		}
		// Adds this table's single entry to deleteDataList, keeping it aligned with
		// metaDataTables.
		deleteDataList.add(deleteDataArray);
	}

	/* Builds the column values for inserting an investigator row into Oracle.
	 The Access layout differs from the Oracle one, so names and office are
	 joined, and a unique login and a random password are generated.
	 */
	private StringBuffer[] insertRowIntoOracleInvestigators(int id) throws SQLException {
		// Twelve values in destination order: id, name, office, four copied columns, address,
		// login, encoded password and two fixed flags. Unlike insertRow, the count does not come
		// from dataType.
		StringBuffer values[] = new StringBuffer[12];
		for (int a = 0; a < 12; a++) {
			values[a] = new StringBuffer();
		}
		String address = null;
		values[0].append(String.valueOf(id));
		// setting the NAME column from the first name and last name columns
		String first_name = sourceResultSet.getString(2);
		String last_name = sourceResultSet.getString(3);
		values[1].append(first_name == null? "":first_name).append(" ").append(last_name == null ? "":last_name);
		// setting the Office column
		String str2 = sourceResultSet.getString(4);
		values[2].append(str2==null ? "":str2).append(" ");
		str2 = sourceResultSet.getString(5);
		values[2].append(str2 == null ? "":str2);
		// all other will be same order we get from Access Database
		for (int a = 3; a < 7; a++) {
			// As in the columns before it, a NULL becomes an empty value, which is stored as NULL.
			str2 = sourceResultSet.getString(a + 3);
			values[a].append(str2 == null ? "" : str2);
		}
		int index = 0;
		// setting address in Oracle
		address = sourceResultSet.getString(10);
		if(address!=null){
			index = address.indexOf("#");
			if(index !=-1){
				//take one address and ignore other 
				address = address.substring(0,index);
				values[7].append(address);
			} else {
				values[7].append(address);
			}
		} else {
			values[7].append("");//for investigator not having address
		}
		// setting login
		String alias = getUniqueLogin(last_name,first_name);
		values[8].append(alias);
		// The generated password has as many characters as the login. Only its encoded form is
		// stored, and the plain password is not kept.
		String pwd = RandomPassword.getPwd(values[8].length());
		values[9].append(JobManager.encode(pwd));
		values[10].append("F");
		values[11].append("U");
		return values;
	}
	
	// finds a login that is not yet used in the INVESTIGATORS table
	private String getUniqueLogin(String lastName, String firstName) {
		if (null != firstName) {
			firstName = firstName.toLowerCase();
		} else {
			firstName = "";
		}
		if (null != lastName) {
			lastName = lastName.toLowerCase();
		}
		// The base login is the first seven letters of the lower-cased first name, none when it is
		// missing, plus the first letter of the last name. For example, "ABCDEFGHI" and "Xyz" give
		// "abcdefgx".
		String tempName = new String(firstName);
		if (firstName.length() > 7) {
			tempName = firstName.substring(0, 7);
		}
		if ((null != lastName) && (lastName.length() > 0)) {
			tempName = tempName + lastName.substring(0, 1);
		}
		// The table and column names are fixed here rather than taken from the table being
		// synchronized.
		String query = "select INV_USERNAME from INVESTIGATORS where INV_USERNAME = '";
		StringBuffer query_buffer = new StringBuffer(query);
		Vector temp = null;
		int suffix = 1;
		String login = null;
		try {
			tempName = tempName.replaceAll("'", "''");
			query_buffer.append(tempName).append("'");
			temp = destinationDB.executeQuery(query_buffer.toString());
			// A login is taken when the table has it or a row collected for insertion in this run,
			// not yet in the table, has it.
			if (((temp == null) || (temp.size() == 0)) && !isPendingLogin(tempName.replaceAll("''", "'"))) {
				tempName = tempName.replaceAll("''", "'");
				return tempName;
			} else {
				// Suffixes 1 to 100 are tried in turn; for example, if "abcdefgx" is taken,
				// "abcdefgx1" is tried next. If all hundred are taken, the base login is returned
				// even though it is already in use.
				do {
					login = tempName + suffix;
					query_buffer.setLength(0);
					query_buffer.append(query).append(login).append("'");
					temp = destinationDB.executeQuery(query_buffer.toString());
					if (((temp == null) || (temp.size() == 0)) && !isPendingLogin(login.replaceAll("''", "'"))) {
						return login.replaceAll("''", "'");
					} else {
						Logger.log(login + " already exists as username", Logger.WARNING);
					}
					suffix++;
				} while (suffix <= 100);
				return tempName.replaceAll("''", "'");
			}
		}catch (NonFatalException ex) {
			Logger.log("Unable to find a unique name, sending default Name", Logger.WARNING);
			Logger.log("Query was "+query_buffer.toString(), Logger.DEBUG);
			return tempName.replaceAll("''", "'");
		}
	}

	// true when a row collected in insertDataList has this login (column 8)
	private boolean isPendingLogin(String login) {
		for (int a = 0; a < insertDataList.size(); a++) {
			if (((StringBuffer[]) insertDataList.get(a))[8].toString().equals(login)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the modal dialog. No database work happens until Synchronize is clicked.
	 */
	private void initUI() {
		this.setModal(true);
		this.setTitle("Synchronize Tables");
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});
		msgPanel.setBorder(BorderFactory.createEtchedBorder());
		msgLabel
				.setText("Select Oracle Tables To Synchronize With Access Tables From Following List");
		msgPanel.add(msgLabel);
		uiPanel.setLayout(new GridBagLayout());
		// The list shows Constants.metaDataTableNames in array order, and this order is the order
		// the run processes the tables.
		tableList.setModel(new AbstractListModel() {
			public int getSize() {
				return Constants.metaDataTableNames.length;
			}

			public Object getElementAt(int num) {
				return Constants.metaDataTableNames[num];
			}
		});
		tableList.setVisibleRowCount(5);
		// While the selection comes from Select All, any change to it turns the radio button off
		// and clears the flag, so the button reflects only a full selection.
		tableList.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent evt) {
						if (IsSelectAll == true) {
							cmdAll.setSelected(false);
							IsSelectAll = false;
						}
					}
				});
		scrollPane = new JScrollPane(tableList);
		cmdAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectAllButton_actionPerformed(evt);
			}
		});
		cmdAll.setText("Select All");
		cmdAll.setSelected(true);
		uiPanel.add(cmdAll, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(2, 2, 2, 2), 20, 0));
		// The selection is made before IsSelectAll is set. That way the listener fires while the
		// flag is still false and leaves the radio button on.
		selectAllTableNames();
		IsSelectAll = true;
		uiPanel.add(scrollPane, new GridBagConstraints(4, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(2, 2, 2, 2), 20, 0));
		cmdPanel.setLayout(new GridBagLayout());
		cmdPanel.setBorder(BorderFactory.createEtchedBorder());
		cmdOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				synchronizeButton_actionPerformed(evt);
			}
		});
		cmdCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButton_actionPerformed(evt);
			}
		});
		cmdOk.setText("Synchronize");
		cmdPanel.add(cmdOk, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(2, 2, 2, 2), 20, 0));
		cmdCancel.setText("Cancel");
		cmdPanel.add(cmdCancel, new GridBagConstraints(4, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(2, 2, 2, 2), 5, 0));
		this.getContentPane().add(msgPanel, BorderLayout.NORTH);
		this.getContentPane().add(uiPanel, BorderLayout.CENTER);
		this.getContentPane().add(cmdPanel, BorderLayout.SOUTH);
		this.pack();
	}

	private void cancelButton_actionPerformed(ActionEvent evt) {
		this.setVisible(false);
	}

	/**
	 * Runs the whole synchronization on the event thread, under a wait cursor. The dialog is
	 * hidden afterwards whether the run succeeded or failed.
	 */
	private void synchronizeButton_actionPerformed(ActionEvent evt) {
		Object obj[] = tableList.getSelectedValues();
		// The check rejects both a null result and an empty array before the cursor is changed;
		// returning here leaves the dialog open.
		if (obj == null || obj.length == 0) {
			JOptionPane.showMessageDialog(this,
					"No Table Name Selected For Synchronization",
					"Error Message", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Cursor cursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The selected names are copied in list order; doConnection and the table loops all rely
		// on this array.
		metaDataTables = new String[obj.length];
		for (int a = 0; a < obj.length; a++) {
			metaDataTables[a] = (String) obj[a];
		}
		try {
			Logger.log("Following Tables are Seleted For Synchronization :", Logger.INFO);
			for (int a = 0; a < metaDataTables.length; a++) {
				Logger.log(" " + (a + 1) + ") " + metaDataTables[a], Logger.INFO);
			}
			doConnection();
			doSynchronization();
			disConnect();
			JOptionPane.showMessageDialog(this,
					"Finished MetaData Synchronization",
					"Synchronization Details", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			// Any failure ends up here. In either case the dialog is closed and the cursor
			// restored, and the statements and connections opened so far are released.
			Logger.log("Synchronization Error : " + ex.getMessage(), Logger.FATAL);
			try {
				disConnect();
			} catch (Exception ex1) {
				Logger.log("Synchronization Error : " + ex1.getMessage(), Logger.WARNING);
			}
			JOptionPane
					.showMessageDialog(
							this,
							"Error during Synchronization. For further details please see Error Log File",
							"Synchronization Error", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(cursor);
		this.setVisible(false);
	}

	/**
	 * When the radio button is turned on, every table is selected. When it is turned off while the
	 * selection still came from Select All, the selection is cleared.
	 */
	private void selectAllButton_actionPerformed(ActionEvent evt) {
		if (cmdAll.isSelected() == true) {
			selectAllTableNames();
			IsSelectAll = true;
		} else if (IsSelectAll == true) {
			tableList.clearSelection();
			IsSelectAll = false;
		}
	}

	/**
	 * Selects every index from 0 to the table count minus one in a single call.
	 */
	private void selectAllTableNames() {
		int a;
		int index[] = new int[Constants.metaDataTableNames.length];
		for (a = 0; a < Constants.metaDataTableNames.length; a++) {
			index[a] = a;
		}
		tableList.setSelectedIndices(index);
	}

	/**
	 * Closing the window only hides the dialog, the same as Cancel.
	 */
	final void exitForm(WindowEvent evt) {
		this.setVisible(false);
	}

}
