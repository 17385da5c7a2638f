/*
 * Drives LoadChipData as a user would, through Stage, and checks what an import leaves behind:
 * database rows, files on the FTP server, mails and the Summary file. The first test runs load,
 * upload and mail together; the others cover FTP-only mode, the metadata-only mode reached by
 * clearing both boxes, and blank fields or a wrong password stopping the import. Each test reads
 * the message dialog, which Stage.answer also closes.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportTest {

	@BeforeAll
	static void servers() throws Exception {
		Stage.startServers();
	}

	/** Fills the window for an import of the folder and clicks Import. */
	static void startImport(LoadChipData window, File folder, boolean mail) throws Exception {
		Stage.login(window, Stage.ADMIN, Stage.ADMIN_PASSWORD);
		// The fields are set inside invokeAndWait so they are in place before the click is queued.
		SwingUtilities.invokeAndWait(() -> {
			window.ChipFileTextField.setText(folder.getAbsolutePath());
			window.EMailCheckBox.setSelected(mail);
		});
		Stage.click(window.DonejButton);
	}

	/** Access metadata with chip 1001, and its files in a folder. */
	static File oneChip(Stage stage) throws Exception {
		stage.metadata(1001);
		File chips = new File(stage.dir, "chips");
		Stage.chipFile(chips, 1001, "AFFX-1\t20\t20\t100.5\tP\t0.001");
		return chips;
	}

	/** Each file of the folder reached the FTP server's target folder unchanged. */
	static void assertUploaded(File folder, String... names) throws Exception {
		for (String name : names) {
			// Compares whole file contents, so a partial or altered upload fails the test.
			assertEquals(Files.readString(new File(folder, name).toPath()),
					Files.readString(new File(Stage.FTP_HOME, "chipdata/" + name).toPath()));
		}
	}

	@Test
	void importLoadsUploadsMailsAndSummarizesTheChips() throws Exception {
		Stage stage = new Stage("import");
		stage.metadata(1001, 1002, 2001);
		File chips = new File(stage.dir, "chips");
		// Chips 1001 and 1002 fall under sample 100 and experiment 10 of investigator 1, chip 2001
		// under sample 200 and experiment 20 of investigator 2.
		Stage.chipFile(chips, 1001, "AFFX-1\t20\t20\t100.5\tP\t0.001", "AFFX-2\t20\t19\t40\tA\t0.5");
		Stage.chipFile(chips, 1002, "AFFX-1\t20\t20\t200.5\tP\t0.002", "AFFX-2\t20\t20\t60\tP\t0.01");
		Stage.chipFile(chips, 2001, "AFFX-1\t20\t20\t300.5\tP\t0.003");
		// The summary lives in the shared today folder, not the stage's, so an earlier run's file
		// is deleted first; the mailbox is purged for the same reason.
		File summaryFile = new File(Constants.todayPath, "Summary 1001-2001.txt");
		summaryFile.delete();
		Stage.mail.purgeEmailFromAllMailboxes();
		LoadChipData window = stage.open();

		startImport(window, chips, true);

		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("1001\tAFFX-1\t20\t20\t100.5\tP\t0.001", "1001\tAFFX-2\t20\t19\t40\tA\t0.5"),
					Stage.rows(oracle, "select * from MAS5_0CHIPDATA where MCD_CHIPID = 1001 order by MCD_PROBESET"));
			assertEquals(List.of("1002\t2", "2001\t1"),
					Stage.rows(oracle, "select MCD_CHIPID, count(*) from MAS5_0CHIPDATA where MCD_CHIPID > 1001 group by MCD_CHIPID order by 1"));
			assertEquals(List.of("1001\t100\t1", "1002\t100\t1", "2001\t200\t1"), Stage.rows(oracle, "select * from CHIPS order by 1"));
			// Chip 2001's experiment belongs to investigator 2, whose PI is investigator 1, so it
			// gets privilege rows for 0, 1 and 2, while chip 1001 gets rows for 0 and 1 only.
			assertEquals(List.of("1001\t0\tT\tF\tF", "1001\t1\tT\tT\tT", "2001\t0\tT\tF\tF", "2001\t1\tT\tT\tF", "2001\t2\tT\tT\tT"),
					Stage.rows(oracle, "select * from CHIP_PRIVILEGES where CPR_CHIPID <> 1002 order by 1, 2"));
			assertEquals(List.of("1001\t5\tchipdata", "1002\t5\tchipdata", "2001\t5\tchipdata"),
					Stage.rows(oracle, "select CHE_CHIPID, CHE_FORMATID, CHE_FTPFOLDER from CHIPHEADER order by 1"));
			assertTrue(Stage.rows(oracle, "select CHE_HEADER from CHIPHEADER where CHE_CHIPID = 1001").get(0)
					.startsWith("1001_HG-U133A.CHP\nHeader2:"));
			List<String> investigators = Stage.rows(oracle,
					"select INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_OFFICE, INV_EMAIL, INV_PINAME, INV_ADDRESS, INV_USERNAME, INV_ROLE, length(INV_PASSWD) from INVESTIGATORS where INV_INVESTIGATORID > 0 order by 1");
			// Only the part of the address before '#' is kept, and each new investigator gets a
			// password of 16 characters.
			assertEquals(List.of("1\tAnn Lee\tB1 101\tann@lab.example\tAnn Lee\t1 Main St\tannl\tU\t16",
					"2\tBob Kim\tB2 202\tbob@lab.example\tAnn Lee\t3 Oak Rd\tbobk\tU\t16"), investigators);
			assertEquals(List.of("1001\tcel\tT\tT", "1001\ttxt\tT\tT", "1002\tcel\tT\tT", "1002\ttxt\tT\tT", "2001\tcel\tT\tT", "2001\ttxt\tT\tT"),
					Stage.rows(oracle, "select CHIPID, EXTENSION, FTPDONE, NOTFOUND_MAILSENT from FTP_INFO order by 1, 2"));
			assertEquals(List.of("1001", "1002", "2001"), Stage.rows(oracle, "select CST_CHIPID from CIU_STATUS order by 1"));
			// AFFX-1 averages (100.5 + 200.5 + 300.5) / 3 = 200.5 over 3 chips; AFFX-2 averages
			// (40 + 60) / 2 = 50 over 2.
			assertEquals(List.of("AFFX-1\t200.500000\t3", "AFFX-2\t50.000000\t2"),
					Stage.rows(oracle, "select PAI_PROBESET, PAI_AVGINTENSITY, PAI_CHIPCOUNT from PROBESET_AVGINTENSITY order by 1"));
		}
		assertUploaded(chips, "1001.txt", "1001.cel", "1002.txt", "1002.cel", "2001.txt", "2001.cel");
		MimeMessage[] mails = Stage.mail.getReceivedMessages();
		// One mail per investigator: the first holds chips 1001 and 1002 only, as 2001 belongs to
		// investigator 2.
		assertEquals(2, mails.length);
		assertEquals("ann@lab.example", mails[0].getAllRecipients()[0].toString());
		String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(mails[0]);
		// The greeting puts the last name before the first name.
		assertTrue(body.contains("Dear Lee Ann"), body);
		assertTrue(body.contains("1001") && body.contains("1002") && !body.contains("2001"), body);
		assertEquals("bob@lab.example", mails[1].getAllRecipients()[0].toString());
		String summary = Files.readString(summaryFile.toPath());
		String imports = summary.substring(summary.indexOf("C H I P"), summary.indexOf("F T P"));
		// The chip section lists every chip and, with no failures, shows a dash under FAILURE.
		assertTrue(imports.contains("    1001\n") && imports.contains("    1002\n") && imports.contains("    2001\n")
				&& imports.endsWith("FAILURE\n    -\n\n\n"), summary);
		window.dispose();
	}

	@Test
	void ftpOnlyUploadsTheFilesOfItsFolder() throws Exception {
		Stage stage = new Stage("ftponly");
		try (Connection oracle = stage.oracle()) {
			Stage.sql(oracle, "INSERT INTO CHIPS VALUES (3001, 100, 1)");
		}
		File folder = new File(stage.dir, "ftp");
		Stage.chipFile(folder, 3001);
		LoadChipData window = stage.open();
		Stage.login(window, Stage.ADMIN, Stage.ADMIN_PASSWORD);
		SwingUtilities.invokeAndWait(() -> {
			// Toggling full import off and FTP-only on makes the import only upload the files of
			// the FTP folder.
			window.FullImportCheckBox.doClick();
			window.FTPOnlyCheckBox.doClick();
			window.FTPChipFilesTextField.setText(folder.getAbsolutePath());
			window.EMailCheckBox.setSelected(false);
		});

		Stage.click(window.DonejButton);

		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		assertUploaded(folder, "3001.txt", "3001.cel");
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("3001\tcel\tT", "3001\ttxt\tT"),
					Stage.rows(oracle, "select CHIPID, EXTENSION, FTPDONE from FTP_INFO order by 2"));
			// No chip data is loaded in FTP-only mode.
			assertEquals(List.of("0"), Stage.rows(oracle, "select count(*) from MAS5_0CHIPDATA"));
		}
		window.dispose();
	}

	@Test
	void withNeitherBoxTheMetadataAloneIsSyncedAfterContinue() throws Exception {
		// Leaves logFileName, errorMessageList and controlFile out of the properties, so the run
		// must do without them.
		Stage stage = new Stage("metadata", "logFileName", null, "errorMessageList", null, "controlFile", null);
		File chips = oneChip(stage);
		LoadChipData window = stage.open();
		Stage.login(window, Stage.ADMIN, Stage.ADMIN_PASSWORD);
		SwingUtilities.invokeAndWait(() -> {
			window.ChipFileTextField.setText(chips.getAbsolutePath());
			// Clearing full import with FTP-only left off asks for confirmation in the Only
			// Metadata Import dialog.
			window.FullImportCheckBox.doClick();
		});

		Stage.click(window.DonejButton);
		Stage.press(Stage.dialog("Only Metadata Import"), "Continue");

		assertEquals("Finished Execution", Stage.answer("Chip Import Utility"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(List.of("0", "1", "2"), Stage.rows(oracle, "select INV_INVESTIGATORID from INVESTIGATORS order by 1"));
			// Investigators, experiments and chip types are copied, the type upper-cased, but no
			// chip or chip data.
			assertEquals(List.of("10\tHeat shock\t1", "20\tCold shock\t2"), Stage.rows(oracle, "select * from EXPERIMENTS order by 1"));
			assertEquals(List.of("1\tHG-U133A"), Stage.rows(oracle, "select * from CHIPTYPES"));
			assertEquals(List.of("0", "0"), Stage.rows(oracle,
					"select count(*) from CHIPS union all select count(*) from MAS5_0CHIPDATA"));
		}
		window.dispose();
	}

	@Test
	void aBlankFieldOrAWrongPasswordImportsNothing() throws Exception {
		Stage stage = new Stage("mistakes");
		File chips = oneChip(stage);
		LoadChipData window = stage.open();
		// A blank FTP login alone is enough to refuse the import.
		SwingUtilities.invokeAndWait(() -> window.FtpLoginTextField.setText(""));
		startImport(window, chips, false);
		assertEquals("No field can be left Blank", Stage.answer(" E R R O R"));

		SwingUtilities.invokeAndWait(() -> window.FtpLoginTextField.setText("ciu"));
		Stage.login(window, Stage.ADMIN, "wrong");
		Stage.click(window.DonejButton);
		assertEquals("Incorrect Login / Password.", Stage.answer("Chip Import Utility"));

		try (Connection oracle = stage.oracle()) {
			// Neither attempt wrote anything; the single INVESTIGATORS row is the one every stage
			// starts with.
			assertEquals(List.of("0", "0", "1"), Stage.rows(oracle,
					"select count(*) from CHIPS union all select count(*) from MAS5_0CHIPDATA union all select count(*) from INVESTIGATORS"));
		}
		window.dispose();
	}
}
