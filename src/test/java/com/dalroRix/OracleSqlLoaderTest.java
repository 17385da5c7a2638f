/*
 * Tests the checks OracleSqlLoader makes around a SQL*Loader run: inputs that stop load before it
 * starts, and how the private readLogFile judges the log of a finished run.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OracleSqlLoaderTest {

	static final File DIR = new File("target/it/oraclesqlloader");

	static File file(String name, String text) throws Exception {
		DIR.mkdirs();
		File f = new File(DIR, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void blankValuesAndMissingInputFilesStopTheLoadBeforeSqlLoaderRuns() throws Exception {
		String control = file("chip.ctl", "LOAD DATA\n").getPath();
		String data = file("chip.txt", "P1\t1\t1\t1\tP\t0.1\n").getPath();
		File log = new File(DIR, "chip.log");
		String bad = new File(DIR, "chip.bad").getPath();
		OracleSqlLoader loader = new OracleSqlLoader();
		log.delete();

		// A blank password, an empty log path, a missing control file and a missing data file each
		// make load return false.
		assertFalse(loader.load("CIU", " ", "./db", control, data, log.getPath(), bad, 16, false));
		assertFalse(loader.load("CIU", "ciu", "./db", control, data, "", bad, 16, false));
		assertFalse(loader.load("CIU", "ciu", "./db", DIR + "/none.ctl", data, log.getPath(), bad, 16, false));
		assertFalse(loader.load("CIU", "ciu", "./db", control, DIR + "/none.txt", log.getPath(), bad, 16, false));

		// No log file shows that SQL*Loader never ran for any of the four calls.
		assertFalse(log.exists());
	}

	@Test
	void theLogFailsTheLoadOnEachErrorLineAndOnRejectedRecords() throws Exception {
		Method readLogFile = OracleSqlLoader.class.getDeclaredMethod("readLogFile", String.class, String.class);
		readLogFile.setAccessible(true);
		OracleSqlLoader loader = new OracleSqlLoader();
		String[] failures = {"SQL*Loader-128: unable to begin a session", "SQL*Loader-704: Internal error",
				"SQL*Loader-908: Unable to lock table", "ORA-02371: Loader must be at least version",
				"Error checking path homogeneity", "Total logical records rejected:         3"};
		for (String line : failures) {
			File log = file("fail.log", "Table MAS5_0CHIPDATA:\n" + line + "\nTotal logical records read: 2\n");
			// Each of these lines, in an otherwise plain log, must make readLogFile return false;
			// a rejected count above zero fails as well.
			assertEquals(false, readLogFile.invoke(loader, log.getPath(), "chip.bad"), line);
		}
		File good = file("good.log", "Total logical records read:         2\nTotal logical records rejected:         0\n");
		// A log with zero rejected records passes, and a missing log fails.
		assertEquals(true, readLogFile.invoke(loader, good.getPath(), "chip.bad"));
		assertEquals(false, readLogFile.invoke(loader, DIR + "/missing.log", "chip.bad"));
		// Lists this process's open file descriptors under the Linux /proc view, to check that
		// readLogFile closed every log it read.
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			assertEquals(0, fds.filter(fd -> target(fd).endsWith(".log")).count(), "log files left open");
		}
	}

	/** The file an open descriptor of this process refers to. */
	static String target(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (IOException e) {
			return "";
		}
	}
}
