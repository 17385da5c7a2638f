/*
 * Checks DBConnection.insertRow and commit against a stage database: a value longer than its
 * column is cut in the caller's own buffer, an empty value is stored as null, and commit throws
 * NonFatalException once the connection is closed.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalroRix.exception.NonFatalException;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBConnectionTest {

	@Test
	void insertRowCutsLongTextAndStoresEmptyValuesAsNullAndAFailedCommitIsThrown() throws Exception {
		Stage stage = new Stage("dbconnection");
		DBConnection db = new DBConnection("stubs.oracle.OracleDriver", "jdbc:oracle:h2:./target/it/dbconnection/oracle",
				"CIU", "ciu", new String[] {"EXPERIMENTS"});
		StringBuffer name = new StringBuffer("x".repeat(120));

		db.insertRow("EXPERIMENTS", new StringBuffer[] {new StringBuffer("5"), name, new StringBuffer()});
		db.commit();

		// The buffer passed in is itself shortened from 120 to 100 characters, so insertRow
		// changes its arguments in place.
		assertEquals(100, name.length());
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("5\t" + "x".repeat(100) + "\tnull"), Stage.rows(oracle, "select * from EXPERIMENTS"));
		}
		db.disconnect();

		assertThrows(NonFatalException.class, db::commit);
	}
}
