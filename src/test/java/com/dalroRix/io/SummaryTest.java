/*
 * Checks the file Summary writes: its name comes from the range of chip ids, a later FTP failure
 * of a file overrides its success, and each chip maps to the extensions it sent.
 */
package com.dalroRix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SummaryTest {

	static final File DIR = new File("target/it/summary");

	static String publish(Summary summary) throws Exception {
		// The folder is emptied first, so the one file left is the one just written.
		DIR.mkdirs();
		for (File f : DIR.listFiles()) {
			f.delete();
		}
		summary.publish(DIR.getPath(), "10:00:00");
		File[] files = DIR.listFiles();
		assertEquals(1, files.length);
		return files[0].getName() + "\n" + Files.readString(files[0].toPath());
	}

	@Test
	void theFileIsNamedAfterTheChipIdRange() throws Exception {
		Summary summary = new Summary("09:00:00");
		summary.addImport("12", true);
		summary.addFTP("7.cel", true);
		summary.addImport("x9", true);
		// Ids 12 and 7 come from an import and an FTP file name, and the non-numeric x9 is left
		// out, giving 7-12; an empty summary leaves the range blank.
		assertTrue(publish(summary).startsWith("Summary 7-12.txt\n"));

		assertTrue(publish(new Summary("09:00:00")).startsWith("Summary .txt\n"));
	}

	@Test
	void anFtpFailureAfterASuccessOfTheSameFileCountsAsAFailure() throws Exception {
		Summary summary = new Summary("09:00:00");
		summary.addFTP("7.txt", true);
		summary.addFTP("7.cel", true);
		summary.addFTP("7.txt", false);

		String text = publish(summary);
		assertTrue(text.endsWith("F T P\n-----\nSUCCESS\n    7.cel\n\nFAILURE\n    7.txt\n\n\n"), text);
		assertEquals(Map.of("7", "cel"), summary.getChipsWithExtns());
	}

	@Test
	void chipsGetTheirTransferredExtensionsAndSuccessfulIds() {
		Summary summary = new Summary("09:00:00");
		summary.addImport("7", true);
		summary.addImport("9", true);
		summary.addImport("5", false);
		summary.addFTP("7.pdf", true);
		summary.addFTP("7.csv", true);
		summary.addFTP("8.tar.gz", true);

		// Extensions are joined in FTP order, and 8.tar.gz keeps everything after the first dot.
		// Chip 9, imported but not sent, maps to an empty string, and the failed import 5 has no
		// entry.
		assertEquals(Map.of("7", "pdf,csv", "8", "tar.gz", "9", ""), summary.getChipsWithExtns());
		assertEquals(List.of("7", "9", "8"), summary.getImportSucessList());
		assertEquals(List.of("5"), summary.getFTPFailedList());
	}
}
