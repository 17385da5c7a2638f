/*
 * Runs a full import through the window with the load done by SQL*Loader, then checks the loaded
 * rows, the run log, the per-chip SQL*Loader log and the Summary.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlLoaderTest {

	@BeforeAll
	static void servers() throws Exception {
		Stage.startServers();
	}

	@Test
	void importLoadsTheChipsThroughSqlLoader() throws Exception {
		// Setting controlFile and a localMachineSID pointing at the stage's database routes the
		// load through SQL*Loader.
		Stage stage = new Stage("sqlldr", "controlFile", "chip.ctl", "localMachineSID", "./target/it/sqlldr/oracle");
		stage.metadata(1001, 2001);
		File chips = new File(stage.dir, "chips");
		Stage.chipFile(chips, 1001, "AFFX-1\t20\t20\t100.5\tP\t0.001", "AFFX-2\t20\t19\t40\tA\t0.5");
		Stage.chipFile(chips, 2001, "AFFX-1\t20\t20\t300.5\tP\t0.003");
		File summaryFile = new File(Constants.todayPath, "Summary 1001-2001.txt");
		summaryFile.delete();
		LoadChipData window = stage.open();

		ImportTest.startImport(window, chips, false);

		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("1001\tAFFX-1\t20\t20\t100.5\tP\t0.001", "1001\tAFFX-2\t20\t19\t40\tA\t0.5",
					"2001\tAFFX-1\t20\t20\t300.5\tP\t0.003"),
					Stage.rows(oracle, "select * from MAS5_0CHIPDATA order by 1, 2"));
		}
		// The run log takes its name from logFileName, which Stage sets to the stage name plus
		// .txt.
		String log = Files.readString(new File(Constants.todayPath, "sqlldr.txt").toPath());
		assertTrue(log.contains("OracleSqlLoader, SqlLoader successfully executed"), log);
		assertFalse(log.contains("SQL Loader Failed"), log);
		// SQL*Loader writes a log per chip into Constants.logPath, and chip 1001's must show no
		// rejected records.
		assertTrue(Files.readString(new File(Constants.logPath, "1001.log").toPath())
				.contains("Total logical records rejected:  0"));
		String summary = Files.readString(summaryFile.toPath());
		String imports = summary.substring(summary.indexOf("C H I P"), summary.indexOf("F T P"));
		// With both chips loaded, FAILURE lists only a dash.
		assertTrue(imports.contains("    1001\n") && imports.contains("    2001\n")
				&& imports.endsWith("FAILURE\n    -\n\n\n"), summary);
		window.dispose();
	}
}
