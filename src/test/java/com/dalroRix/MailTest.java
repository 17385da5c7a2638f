/*
 * Tests mailsender.sendMails on a stage database with three investigators, each owning one
 * experiment, one sample and chips under it. The leading ## lines of the body file set the server,
 * addresses, subject and signature; the rest is the mail text, followed by a line for each of the
 * investigator's chips.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalroRix.io.Summary;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailTest {

	static Stage stage;
	static DBConnection db;

	@BeforeAll
	static void data() throws Exception {
		// Only the SMTP server is needed here, so startServers is not called.
		Stage.mail = stubs.Servers.startSmtp();
		stage = new Stage("mail");
		try (Connection oracle = stage.oracle()) {
			Stage.sql(oracle,
				"INSERT INTO INVESTIGATORS (INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_EMAIL) VALUES (1, 'Ann Lee', 'ann@lab.example')",
				"INSERT INTO INVESTIGATORS (INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_EMAIL) VALUES (2, 'Bob Kim', 'bob at lab')",
				"INSERT INTO INVESTIGATORS (INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_EMAIL) VALUES (3, 'Mary Ann Cole', 'mary@lab.example')",
				"INSERT INTO EXPERIMENTS VALUES (10, 'Heat', 1)", "INSERT INTO EXPERIMENTS VALUES (20, 'Cold', 2)",
				"INSERT INTO EXPERIMENTS VALUES (30, 'Dry', 3)",
				"INSERT INTO SAMPLES VALUES (100, 'Liver', 10)", "INSERT INTO SAMPLES VALUES (200, 'Kidney', 20)",
				"INSERT INTO SAMPLES VALUES (300, 'Leaf', 30)",
				"INSERT INTO CHIPTYPES VALUES (1, 'HG-U133A')",
				"INSERT INTO CHIPS VALUES (1001, 100, 1)", "INSERT INTO CHIPS VALUES (1002, 100, 1)",
				"INSERT INTO CHIPS VALUES (2001, 200, 1)", "INSERT INTO CHIPS VALUES (3001, 300, 1)");
		}
		db = new DBConnection("stubs.oracle.OracleDriver", "jdbc:oracle:h2:./target/it/mail/oracle", "CIU", "ciu", null);
	}

	@BeforeEach
	void purge() throws Exception {
		Stage.mail.purgeEmailFromAllMailboxes();
	}

	/**
	 * Each chip id becomes a one-element row, the shape sendMails reads.
	 */
	static Vector<String[]> chips(String... ids) {
		Vector<String[]> chips = new Vector<>();
		for (String id : ids) {
			chips.add(new String[] {id});
		}
		return chips;
	}

	static String body(String text) throws Exception {
		File f = new File(stage.dir, "mailBody.txt");
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	void headerLinesSetTheMailAndEachInvestigatorGetsOne() throws Exception {
		String body = body("##Server=localhost\n##To=core@lab.example\n##From=chips@lab.example\n##Subject=Chips ready\n"
				+ "##Signature=Thanks^The Core\nYour chips:\n");

		String ids = new mailsender().sendMails(chips("1001", "3001", "1002"), body, db, new Summary("09:00:00"));

		// The ids come back sorted and comma-joined, whatever order they were passed in.
		assertEquals("1001,1002,3001", ids);
		MimeMessage[] mails = Stage.mail.getReceivedMessages();
		assertEquals(2, mails.length);
		for (MimeMessage m : mails) {
			// The ##To header sends every mail to that one address, while the investigator's own
			// address goes into the body's To line.
			assertEquals("core@lab.example", m.getAllRecipients()[0].toString());
			assertEquals("chips@lab.example", m.getFrom()[0].toString());
			assertEquals("Chips ready", m.getSubject());
		}
		String ann = GreenMailUtil.getBody(mails[0]).replace("\r\n", "\n");
		assertTrue(ann.contains("To: ann@lab.example\n\nDear Lee Ann,\n\nYour chips:\n"), ann);
		// Each chip line holds the chip id, chip type, sample and experiment, each followed by six
		// spaces.
		assertTrue(ann.contains("\n1001      HG-U133A      Liver      Heat      \n1002      "), ann);
		// The ^ in the signature starts a new line.
		assertTrue(ann.contains("\nThanks\nThe Core"), ann);
		String mary = GreenMailUtil.getBody(mails[1]).replace("\r\n", "\n");
		// A three-word name gives an empty greeting, and the third investigator's mail holds chip
		// 3001 alone.
		assertTrue(mary.contains("To: mary@lab.example\n\nDear ,\n") && mary.contains("3001") && !mary.contains("1001"), mary);
	}

	@Test
	void aFailedSendIsSummarizedAndLeftOutOfTheIds() throws Exception {
		Summary summary = new Summary("09:00:00");

		String ids = new mailsender().sendMails(chips("1001", "2001"), body("##Server=localhost\nHello\n"), db, summary);

		// Chip 2001's investigator has the bad address, so that send fails and 2001 is left out of
		// the ids.
		assertEquals("1001", ids);
		assertEquals(1, Stage.mail.getReceivedMessages().length);
		assertEquals("ann@lab.example", Stage.mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		summary.publish(stage.dir.getPath(), null);
		String text = Files.readString(new File(stage.dir, "Summary .txt").toPath());
		// The failed investigator is listed in the summary, whose file name has no chip ids.
		assertTrue(text.contains("INVESTIGATOR(S)\n    Bob Kim\n"), text);

		// When the server cannot be reached, no id is returned.
		assertEquals("", new mailsender().sendMails(chips("1001"), body("##Server=nohost.invalid\nHello\n"), db, summary));
	}
}
