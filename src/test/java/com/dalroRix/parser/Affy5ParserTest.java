/*
 * Checks Affy5Parser against an H2 database set up once for the class. It covers how the parser
 * takes the chip id from the first header line or else the file name, and how it stores rows,
 * skips short lines and counts and logs rejected ones. parser writes a sixteen-line header ahead
 * of the given rows, and rows counts what was stored for one chip through a separate connection.
 */
package com.dalroRix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalroRix.Constants;
import com.dalroRix.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SetUp;

class Affy5ParserTest {

	static final File DIR = new File("target/it/affy5");
	static final String URL = "jdbc:oracle:h2:./target/it/affy5/oracle";
	static DBConnection db;

	@BeforeAll
	static void database() throws Exception {
		if (DIR.exists()) {
			for (File f : DIR.listFiles()) {
				f.delete();
			}
		}
		DIR.mkdirs();
		new File(Constants.todayPath).mkdirs();
		SetUp.createOracle("./target/it/affy5/oracle", "CIU", "ciu", "ciuadmin", "admin123");
		db = new DBConnection("stubs.oracle.OracleDriver", URL, "CIU", "ciu", new String[] {"MAS5_0CHIPDATA"});
	}

	static Affy5Parser parser(String name, String firstLine, String... rows) throws Exception {
		StringBuilder text = new StringBuilder(firstLine + "\n");
		// Header2 to Header15 add fourteen lines. With the first line and the column line, the
		// header is sixteen lines, as getHeaderLineCount must report.
		for (int i = 2; i < 16; i++) {
			text.append("Header").append(i).append('\n');
		}
		text.append("Probe Set Name\tStat Pairs\tStat Pairs Used\tSignal\tDetection\tDetection p-value\tSort Score\n");
		text.append(String.join("\n", rows)).append('\n');
		File file = new File(DIR, name);
		Files.writeString(file.toPath(), text);
		return new Affy5Parser(file.getPath(), db, "MAS5_0CHIPDATA");
	}

	static int rows(int chip) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "CIU", "ciu");
				ResultSet rs = conn.createStatement().executeQuery("select count(*) from MAS5_0CHIPDATA where MCD_CHIPID = " + chip)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void theChipIdComesFromTheFirstHeaderLineElseFromTheFileName() throws Exception {
		// The leading digits of 4242-b_HG.CHP give chip 4242.
		Affy5Parser fromHeader = parser("1.txt", "4242-b_HG.CHP", "P1\t1\t1\t1.5\tP\t0.1");
		assertEquals(4242, fromHeader.getChipID());
		assertEquals(16, fromHeader.getHeaderLineCount());

		// With no number at the start of the first line, the id falls back to the file name 777.
		Affy5Parser fromName = parser("777.txt", "Sample_HG.CHP", "P1\t1\t1\t1.5\tP\t0.1");
		assertEquals(777, fromName.getChipID());
		assertEquals(0, fromName.parse());
		// The commit comes before counting because rows opens its own connection, which doesn't
		// see uncommitted rows.
		db.commit();
		assertEquals(1, rows(777));
	}

	@Test
	void shortLinesAreSkippedAndRejectedRowsCounted() throws Exception {
		Affy5Parser parser = parser("55.txt", "55_HG.CHP",
				"P1\t1\t1\t1.5\tP\t0.1",
				"P2\t1\t1\tshort-line-of-chip-55",
				"P3\t1\t1\tnot-a-number\tP\t0.1",
				"P1\t2\t2\t2.5\tP\t0.2",
				"P4\t1\t1\t4.5\tA\t0.4\textra");

		// Of the five lines, the short P2 line is only logged as unparsable, two rows are stored,
		// and parse returns 2 rejected rows. The P3 line is logged with its chip id.
		assertEquals(2, parser.parse());
		db.commit();

		assertEquals(2, rows(55));
		String errors = Files.readString(new File(Constants.JDBC_ErrorFileName).toPath());
		assertTrue(errors.contains("Unable to parse following line.\nP2\t1\t1\tshort-line-of-chip-55\n"), errors);
		assertTrue(errors.contains("ChipID= 55\n"), errors);
		assertTrue(errors.contains("P3\t1\t1\tnot-a-number\tP\t0.1"), errors);
	}
}
