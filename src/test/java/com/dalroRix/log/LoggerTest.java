/*
 * Checks three things about setting the log file. An older day's log is moved aside under a dated
 * name. A known exception ID expands into message, cause and resolution lines. The debug line is
 * left out at the level given.
 */
package com.dalroRix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void knownIdsExpandAndLevelsAreFilteredAndOldLogsKept() throws Exception {
		File dir = new File("target/it/logger");
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		File log = new File(dir, "test.log");
		Files.writeString(log.toPath(), "yesterday's line\n");
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
		// Backdating by a day makes the file count as an earlier day's log, so setLogFile renames
		// it to test<MM-dd-yyyy>.log.
		log.setLastModified(yesterday);

		Logger.setLogFile(log.getPath(), "errormsg.txt", 2 * 5 * 7);
		Logger.log("DB1005:, com.example.Driver", Logger.WARNING);
		Logger.log("plain text: with a colon", Logger.INFO);
		Logger.log("hidden debug line", Logger.DEBUG);
		Logger.closeFile();

		String dated = "target/it/logger/test" + new SimpleDateFormat("MM-dd-yyyy").format(yesterday) + ".log";
		assertEquals("yesterday's line\n", Files.readString(new File(dated).toPath()));
		List<String> lines = Files.readAllLines(log.toPath());
		assertFalse(lines.contains("yesterday's line"));
		int id = lines.indexOf(lines.stream().filter(l -> l.endsWith("[Warning] :Exception ID: DB1005")).findFirst().get());
		// The text after the ID, ', com.example.Driver', is appended to the message read for
		// DB1005, and a blank line ends the entry.
		assertEquals(List.of("Message   : The JDBC driver was not found, com.example.Driver",
				"Cause     : The driver class is not on the class path.",
				"Resolution: Check oracleDriver and accessDriver in the properties file and the class path.", ""),
				lines.subList(id + 1, id + 5));
		// The colon here starts no ID lookup; the line is written as it stands.
		assertTrue(lines.get(id + 5).endsWith(": [Info] :plain text: with a colon"));
		assertFalse(String.join("\n", lines).contains("hidden debug line"));
		assertEquals(id + 6, lines.size());
	}
}
