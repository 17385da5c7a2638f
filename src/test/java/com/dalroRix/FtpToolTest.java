package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalroRix.io.Summary;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

class FtpToolTest {

	@Test
	void shortCapacityFreesTheOldestChipsAndAMissingFileFailsItsChip() throws Exception {
		Stage.startServers();
		Stage stage = new Stage("ftptool");
		File server = new File(Stage.FTP_HOME, "chipdata");
		File local = new File(stage.dir, "files");
		local.mkdirs();
		try (Connection oracle = stage.oracle()) {
			Stage.sql(oracle, "CREATE TABLE FTP_INFO (CHIPID NUMBER(8), TARGETFOLDER VARCHAR2(50), FILESIZE NUMBER(12), "
					+ "NOTFOUND_MAILSENT CHAR(1), FTPDONE CHAR(1), EXTENSION VARCHAR2(3), IMPORT_DATE DATE, "
					+ "PRIMARY KEY(CHIPID, EXTENSION))");
			for (int chip = 1; chip <= 3; chip++) {
				Stage.sql(oracle, "INSERT INTO FTP_INFO VALUES (" + chip + ", 'chipdata', 40, 'T', 'T', 'txt', DATE '2026-0" + (4 - chip) + "-01')");
				Files.writeString(new File(server, chip + ".txt").toPath(), "old " + chip);
			}
			Stage.sql(oracle, "INSERT INTO FTP_INFO VALUES (4, 'chipdata', 90, 'F', 'F', 'txt', DATE '2026-12-01')",
					"INSERT INTO FTP_INFO VALUES (5, 'chipdata', 10, 'F', 'F', 'cel', DATE '2026-12-01')",
					"INSERT INTO FTP_INFO VALUES (5, 'chipdata', 10, 'F', 'F', 'txt', DATE '2026-12-01')");
		}
		Files.writeString(new File(local, "4.txt").toPath(), "new 4");
		Files.writeString(new File(local, "5.txt").toPath(), "new 5");
		DBConnection db = new DBConnection("stubs.oracle.OracleDriver", "jdbc:oracle:h2:./target/it/ftptool/oracle",
				"CIU", "ciu", null);
		Summary summary = new Summary("09:00:00");

		FtpTool ftp = new FtpTool("localhost", "ciu", "ciu", local.getPath(), "chipdata", db, "FTP_INFO", 150, false, summary);
		ftp.start();
		ftp.join();
		db.commit();

		assertFalse(new File(server, "3.txt").exists() || new File(server, "2.txt").exists());
		assertTrue(new File(server, "1.txt").exists());
		assertEquals("new 4", Files.readString(new File(server, "4.txt").toPath()));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("1\tT\tT", "4\tF\tT", "5\tT\tF", "5\tF\tT"),
					Stage.rows(oracle, "select CHIPID, NOTFOUND_MAILSENT, FTPDONE from FTP_INFO order by CHIPID, EXTENSION"));
		}
		summary.publish(stage.dir.getPath(), null);
		String text = Files.readString(new File(stage.dir, "Summary 4-5.txt").toPath());
		assertTrue(text.endsWith("SUCCESS\n    5.txt\n    4.txt\n\nFAILURE\n    5.cel\n\n\n"), text);
		db.disconnect();
	}
}
