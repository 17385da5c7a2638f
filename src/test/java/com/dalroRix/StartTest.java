/*
 * Checks how the chip import program starts. A normal start opens the window with a single chip
 * format and writes the session lines to today's log. An empty mandatory property, a dropped
 * SAMPLES table or a missing properties file keeps the window from opening. refusedStart drives
 * the refused cases, and the exit trap it sets is released after every test.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

	@AfterEach
	void releaseExit() {
		Stage.releaseExit();
	}

	@Test
	void startOpensTheWindowWithTheChipFormatsAndLogsTheSession() throws Exception {
		Stage stage = new Stage("start");
		LoadChipData window = stage.open();

		assertEquals("Chip Import Utility", window.getTitle());
		assertEquals(1, window.ChipFormatComboBox.getItemCount());
		assertEquals("Affymetrix 5.0 Format", window.ChipFormatComboBox.getItemAt(0));
		// Each run logs to a file in today's folder; for the stage named start that file is
		// start.txt.
		String log = Files.readString(new File(Constants.todayPath, "start.txt").toPath());
		assertTrue(log.contains("New Session Started"));
		assertTrue(log.contains("DBConnection, MAS5_0CHIPDATA Initiated"));
		window.dispose();
	}

	/** Starts the program, which must show its error, exit with status 1 and open no window. */
	static String refusedStart(Stage stage) throws Exception {
		Stage.trapExit();
		// main runs on its own thread so this thread stays free to press OK on the error dialog
		// and then wait for the exit status.
		Thread start = new Thread(() -> LoadChipData.main(new String[] {stage.properties.getPath()}));
		start.start();
		Stage.press(Stage.dialog("ERROR in Execution"), "OK");
		assertEquals(1, Stage.awaitExit());
		start.join();
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && w instanceof LoadChipData);
		}
		return Files.readString(new File(Constants.todayPath, stage.properties.getParentFile().getName() + ".txt").toPath());
	}

	@Test
	void anEmptyMandatoryPropertyOrAMissingTableStopsTheStart() throws Exception {
		// The varargs give property name and value pairs. With two empty values the log must name
		// both, so the check does not stop at the first empty one.
		String log = refusedStart(new Stage("mandatory", "oracleLogin", "", "accessDriver", ""));
		assertTrue(log.contains("Message   : A mandatory value is empty ,oracleLogin\n"), log);
		assertTrue(log.contains("Message   : A mandatory value is empty ,accessDriver\n"), log);
		assertTrue(log.contains("Mandarory fields not found"), log);

		Stage noSamples = new Stage("tables");
		try (java.sql.Connection oracle = noSamples.oracle()) {
			Stage.sql(oracle, "DROP TABLE SAMPLES");
		}
		log = refusedStart(noSamples);
		// SAMPLES is probed with a where 1=2 query, which returns no rows yet fails when the table
		// is missing; the failure is logged under DB1007.
		assertTrue(log.contains("Exception ID: DB1007") && log.contains("select * from SAMPLES where 1=2"), log);
	}

	@Test
	void noWindowOpensWithoutThePropertiesFile() throws Exception {
		LoadChipData.main(new String[] {"target/it/missing.properties"});

		// The half-second wait lets any window the event thread would open appear before the
		// check.
		Thread.sleep(500);
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && w instanceof LoadChipData);
		}
	}
}
