/*
 * Tests JobManager across runs: a second import into the same database adds only new chips that
 * the metadata knows and updates the stored probe set averages, and the key from a failed
 * authenticate makes dalroRix do nothing.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobManagerTest {

	@BeforeAll
	static void servers() throws Exception {
		Stage.startServers();
	}

	@Test
	void aSecondImportAddsNewChipsOnlyAndUpdatesTheAverages() throws Exception {
		Stage stage = new Stage("jobmanager");
		stage.metadata(1001, 1002);
		File first = new File(stage.dir, "first");
		Stage.chipFile(first, 1001, "AFFX-1\t20\t20\t100\tP\t0.001", "AFFX-2\t20\t19\t40\tA\t0.5");
		File second = new File(stage.dir, "second");
		// Chip 1001 is already loaded, so its new signal of 999 must be ignored.
		Stage.chipFile(second, 1001, "AFFX-1\t20\t20\t999\tP\t0.001");
		Stage.chipFile(second, 1002, "AFFX-1\t20\t20\t300\tP\t0.002", "AFFX-3\t20\t20\t10\tA\t0.2");
		// Chip 1003 has no metadata, so it must not be loaded.
		Stage.chipFile(second, 1003, "AFFX-1\t20\t20\t500\tP\t0.003");
		LoadChipData window = stage.open();
		ImportTest.startImport(window, first, false);
		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("1\t5\t1001\tI\tT"), Stage.rows(oracle,
					"select AST_CHIPTYPEID, AST_FORMATID, AST_CHIPIDLIST, AST_INSERTORUPDATE, AST_CALDONE from AVGINTENSITY_STATUS"));
		}

		ImportTest.startImport(window, second, false);

		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("1001\tAFFX-1\t100", "1001\tAFFX-2\t40", "1002\tAFFX-1\t300", "1002\tAFFX-3\t10"),
					Stage.rows(oracle, "select MCD_CHIPID, MCD_PROBESET, MCD_SIGNAL from MAS5_0CHIPDATA order by 1, 2"));
			// The second run reuses status row 1, now listing only the new chip 1002, with U.
			assertEquals(List.of("1\t1\t5\t1002\tU\tT"), Stage.rows(oracle,
					"select AST_ID, AST_CHIPTYPEID, AST_FORMATID, AST_CHIPIDLIST, AST_INSERTORUPDATE, AST_CALDONE from AVGINTENSITY_STATUS"));
			// AFFX-1 averages (100 + 300) / 2 = 200 over 2 chips; AFFX-2 keeps 40 from chip 1001
			// alone, and AFFX-3 starts at 10 from chip 1002.
			assertEquals(List.of("AFFX-1\t200.000000\t2", "AFFX-2\t40.000000\t1", "AFFX-3\t10\t1"),
					Stage.rows(oracle, "select PAI_PROBESET, PAI_AVGINTENSITY, PAI_CHIPCOUNT from PROBESET_AVGINTENSITY order by 1"));
		}
		window.dispose();
	}

	@Test
	void theKeyOfAFailedLoginOpensNoImport() throws Exception {
		Stage stage = new Stage("nokey");
		File chips = ImportTest.oneChip(stage);
		String oracle = "jdbc:oracle:h2:./target/it/nokey/oracle";
		DBConnection db = new DBConnection("stubs.oracle.OracleDriver", oracle, "CIU", "ciu", null);
		JobManager job = new JobManager();
		// A wrong password is expected to give key 0.
		long key = job.authenticate(Stage.ADMIN, "wrong", db);
		db.disconnect();

		job.dalroRix(true, chips.getPath(), false, "", "Affymetrix 5.0 Format", true, "localhost", "chipdata", "ciu", "ciu",
				"stubs.oracle.OracleDriver", oracle, "CIU", "ciu", "net.ucanaccess.jdbc.UcanaccessDriver",
				"jdbc:ucanaccess://./target/it/nokey/metadata.accdb", "admin", "", 1073741824, "", "", 70, key, new HashSet<>(), 1000);

		assertEquals(0, key);
		try (Connection conn = stage.oracle()) {
			// With key 0 nothing is synced or imported: only the stage's one investigator row
			// remains and CHIPS stays empty.
			assertEquals(List.of("1", "0"), Stage.rows(conn,
					"select count(*) from INVESTIGATORS union all select count(*) from CHIPS"));
		}
	}
}
