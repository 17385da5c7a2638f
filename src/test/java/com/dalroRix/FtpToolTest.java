/*
 * Tests FtpTool, which uploads the files of pending FTP_INFO rows to a server folder and, when the
 * rows exceed the given capacity, deletes the oldest uploaded chips from the server to make room.
 * Each test builds its FTP_INFO rows and local files on a fresh stage, runs the tool to its end,
 * then reads the server folder, the table and the Summary.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalroRix.io.Summary;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FtpToolTest {

	static final File SERVER = new File(Stage.FTP_HOME, "chipdata");

	@BeforeAll
	static void servers() throws Exception {
		Stage.startServers();
	}

	/** A stage whose Oracle has an empty FTP_INFO table and a folder for the local files. */
	static Stage stage(String name) throws Exception {
		Stage stage = new Stage(name);
		new File(stage.dir, "files").mkdirs();
		try (Connection oracle = stage.oracle()) {
			// The key on chip and extension lets one chip hold a row per file type, as chip 5 does
			// below.
			Stage.sql(oracle, "CREATE TABLE FTP_INFO (CHIPID NUMBER(8), TARGETFOLDER VARCHAR2(50), FILESIZE NUMBER(12), "
					+ "NOTFOUND_MAILSENT CHAR(1), FTPDONE CHAR(1), EXTENSION VARCHAR2(3), IMPORT_DATE DATE, "
					+ "PRIMARY KEY(CHIPID, EXTENSION))");
		}
		return stage;
	}

	/** Runs an FtpTool of that capacity on the stage's files and waits for it to end. */
	static void upload(Stage stage, double capacity, Summary summary) throws Exception {
		DBConnection db = new DBConnection("stubs.oracle.OracleDriver", "jdbc:oracle:h2:./" + stage.dir + "/oracle",
				"CIU", "ciu", null);
		FtpTool ftp = new FtpTool("localhost", "ciu", "ciu", new File(stage.dir, "files").getPath(), "chipdata", db,
				"FTP_INFO", capacity, false, summary);
		// start followed by join runs the tool on its own thread but waits for it, so the checks
		// see the finished upload.
		ftp.start();
		ftp.join();
		db.disconnect();
	}

	@Test
	void shortCapacityFreesTheOldestUploadedChipsAndAMissingFileFailsItsChip() throws Exception {
		Stage stage = stage("ftptool");
		File local = new File(stage.dir, "files");
		try (Connection oracle = stage.oracle()) {
			for (int chip = 1; chip <= 3; chip++) {
				// Chips 1 to 3 are uploaded, 40 each, and the higher the chip number the older its
				// import date, so chip 3 is the oldest.
				Stage.sql(oracle, "INSERT INTO FTP_INFO VALUES (" + chip + ", 'chipdata', 40, 'T', 'T', 'txt', DATE '2026-0" + (4 - chip) + "-01')");
				Files.writeString(new File(SERVER, chip + ".txt").toPath(), "old " + chip);
			}
			// chip 6 went to a folder the server no longer has; chip 4 waits longest for its upload
			Stage.sql(oracle, "INSERT INTO FTP_INFO VALUES (6, 'gone', 40, 'T', 'T', 'txt', DATE '2025-06-01')",
					"INSERT INTO FTP_INFO VALUES (4, 'chipdata', 90, 'F', 'F', 'txt', DATE '2025-12-01')",
					"INSERT INTO FTP_INFO VALUES (5, 'chipdata', 10, 'F', 'F', 'cel', DATE '2026-12-01')",
					"INSERT INTO FTP_INFO VALUES (5, 'chipdata', 10, 'F', 'F', 'txt', DATE '2026-12-01')");
		}
		Files.writeString(new File(local, "4.txt").toPath(), "new 4");
		Files.writeString(new File(local, "5.txt").toPath(), "new 5");
		Summary summary = new Summary("09:00:00");

		// The rows' sizes add to 270 (160 uploaded, 110 pending) against a capacity of 190;
		// deleting chips 3 and 2, 40 each, closes the gap of 80.
		upload(stage, 190, summary);

		assertFalse(new File(SERVER, "3.txt").exists() || new File(SERVER, "2.txt").exists());
		assertTrue(new File(SERVER, "1.txt").exists());
		assertEquals("new 4", Files.readString(new File(SERVER, "4.txt").toPath()));
		try (Connection oracle = stage.oracle()) {
			// Freed chips lose their rows, chip 6 keeps its row though its folder is gone, and
			// 5.cel, which has no local file, gets NOTFOUND_MAILSENT T and FTPDONE F.
			assertEquals(List.of("1\tT\tT", "4\tF\tT", "5\tT\tF", "5\tF\tT", "6\tT\tT"),
					Stage.rows(oracle, "select CHIPID, NOTFOUND_MAILSENT, FTPDONE from FTP_INFO order by CHIPID, EXTENSION"));
		}
		summary.publish(stage.dir.getPath(), null);
		String text = Files.readString(new File(stage.dir, "Summary 4-5.txt").toPath());
		// The summary file is named after chips 4 and 5 and lists the sent files under SUCCESS and
		// the missing 5.cel under FAILURE.
		assertTrue(text.endsWith("SUCCESS\n    5.txt\n    4.txt\n\nFAILURE\n    5.cel\n\n\n"), text);
	}

	@Test
	void aChipLargerThanTheCapacityIsSentWhenNothingIsLeftToFree() throws Exception {
		Stage stage = stage("ftpbig");
		try (Connection oracle = stage.oracle()) {
			Stage.sql(oracle, "INSERT INTO FTP_INFO VALUES (7, 'chipdata', 1000, 'F', 'F', 'txt', DATE '2026-12-01')");
		}
		Files.writeString(new File(stage.dir, "files/7.txt").toPath(), "new 7");

		// With no uploaded chip left to delete, a file of size 1000 still goes out though the
		// capacity is only 150.
		upload(stage, 150, new Summary("09:00:00"));

		assertEquals("new 7", Files.readString(new File(SERVER, "7.txt").toPath()));
	}
}
