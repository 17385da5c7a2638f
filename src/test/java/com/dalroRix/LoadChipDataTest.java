/*
 * Checks start-up of LoadChipData: an old today folder is moved to the results area, the encoded
 * FTP password is shown decoded, and getExtensions parses extension lists.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LoadChipDataTest {

	@Test
	void startKeepsAnOldTodayFolderAndDecodesTheFtpPassword() throws Exception {
		File today = new File(Constants.todayPath);
		today.mkdirs();
		Files.writeString(new File(today, "old-marker.txt").toPath(), "old");
		long oldDay = new SimpleDateFormat("MM-dd-yyyy").parse("03-04-2001").getTime();
		File backup = new File(Constants.resultPath, "Result03-04-2001");
		Stage.deleteTree(backup.toPath());
		Stage.deleteTree(new File(backup.getPath() + "_a").toPath());
		// Dating the folder to an earlier day makes start-up treat it as old and move its content
		// to the Result folder named for that day; the backup folder and its _a form are cleared
		// first so neither is left from an earlier run.
		today.setLastModified(oldDay);

		LoadChipData window = new Stage("loadchipdata", "FTPPwd", JobManager.encode("Pa55word")).open();

		assertEquals("old", Files.readString(new File(backup, "old-marker.txt").toPath()));
		assertFalse(new File(today, "old-marker.txt").exists());
		assertTrue(new File(today, "SqlLoader/Control").isDirectory());
		assertEquals("Pa55word", new String(window.FtpPasswordField.getPassword()));

		assertEquals(Set.of("cel", "txt"), window.getExtensions("CEL.TXT"));
		// A space after the comma stays in the extension, and a '*' anywhere yields an empty set.
		assertEquals(Set.of("cel", " txt"), window.getExtensions("cel, txt"));
		assertEquals(Set.of(), window.getExtensions("cel;*;txt"));
		window.dispose();
	}
}
