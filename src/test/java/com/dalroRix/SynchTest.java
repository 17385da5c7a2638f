/*
 * Checks the Synchronize dialog, which brings Oracle's INVESTIGATORS, EXPERIMENTS and CHIPTYPES in
 * line with the Access metadata. Existing Oracle rows are updated, rows missing from the source
 * are deleted, and new ones are inserted with derived user names. The second test checks that the
 * allowSynchronization setting disables the button and that a wrong password stops the run at the
 * click.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class SynchTest {

	/**
	 * Selects the password's length rather than its encoded text, so the expected rows don't
	 * depend on the encoding; for example, the updated row 1 keeps the length 1 of its 'x'.
	 */
	static final String INVESTIGATORS = "select INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_OFFICE, INV_EMAIL, INV_ADDRESS, "
			+ "INV_USERNAME, length(INV_PASSWD), INV_ROLE from INVESTIGATORS order by 1";

	@Test
	void synchronizeUpdatesInsertsAndDeletesOracleRows() throws Exception {
		Stage stage = new Stage("synch");
		try (Connection oracle = stage.oracle()) {
			Stage.sql(oracle,
				"INSERT INTO INVESTIGATORS VALUES (1, 'Ann Li', 'B1 101', '555-0101', 'ann@old.example', 'Genetics', 'Ann Li', '1 Main St', 'annl', 'x', 'F', 'U')",
				"INSERT INTO INVESTIGATORS VALUES (3, 'Cy Gone', 'B3 303', '555-0303', 'cy@lab.example', 'Genetics', 'Cy Gone', '5 Elm St', 'cyg', 'x', 'F', 'U')",
				"INSERT INTO EXPERIMENTS VALUES (10, 'Old name', 1)",
				"INSERT INTO EXPERIMENTS VALUES (30, 'Vanished', 3)");
		}
		stage.metadata();
		try (Connection access = stage.access()) {
			Stage.sql(access,
				"INSERT INTO INVESTIGATORS VALUES (4, NULL, 'Cole', 'B4', '404', NULL, NULL, 'Genetics', 'Ann Lee', NULL)",
				"INSERT INTO INVESTIGATORS VALUES (5, 'Bob', 'King', 'B5', '505', '555-0505', 'king@lab.example', 'Genetics', 'Ann Lee', '6 Elm St')");
		}
		List<String> before;
		try (Connection oracle = stage.oracle()) {
			before = Stage.rows(oracle, INVESTIGATORS);
		}
		LoadChipData window = stage.open();
		Stage.login(window, Stage.ADMIN, Stage.ADMIN_PASSWORD);
		Stage.click(window.SynchjButton);
		JDialog dialog = Stage.dialog("Synchronize Tables");

		// On a fresh dialog the first Select All press leaves no table selected, as the error
		// below shows, and Oracle stays unchanged; the second press selects them all.
		Stage.press(dialog, "Select All");
		Stage.click(Stage.find(dialog, javax.swing.JButton.class, "Synchronize"));
		assertEquals("No Table Name Selected For Synchronization", Stage.answer("Error Message"));
		try (Connection oracle = stage.oracle()) {
			assertEquals(before, Stage.rows(oracle, INVESTIGATORS));
		}

		Stage.press(dialog, "Select All");
		Stage.click(Stage.find(dialog, javax.swing.JButton.class, "Synchronize"));
		assertEquals("Finished MetaData Synchronization", Stage.answer("Synchronization Details"));
		try (Connection oracle = stage.oracle()) {
			// Row 1 is updated from the source, row 3 is deleted, and rows 4 and 5 are inserted.
			// Cole, with no first name, gets the name ' Cole' and user name c. Bob King gets bobk1
			// because Bob Kim already holds bobk. The two Access values 'B4' and '404' are joined
			// into 'B4 404', and experiment 30 is gone.
			assertEquals(List.of(
					"0\tImport Administrator\tnull\tnull\tnull\tciuadmin\t32\tA",
					"1\tAnn Lee\tB1 101\tann@lab.example\t1 Main St\tannl\t1\tU",
					"2\tBob Kim\tB2 202\tbob@lab.example\t3 Oak Rd\tbobk\t16\tU",
					"4\t Cole\tB4 404\tnull\tnull\tc\t4\tU",
					"5\tBob King\tB5 505\tking@lab.example\t6 Elm St\tbobk1\t20\tU"),
					Stage.rows(oracle, INVESTIGATORS));
			// Empty phone and e-mail values must be stored as SQL null, not as the text 'null'.
			assertEquals(List.of("0"), Stage.rows(oracle, "select count(*) from INVESTIGATORS where INV_PHONE = 'null' or INV_EMAIL = 'null'"));
			assertEquals(List.of("10\tHeat shock\t1", "20\tCold shock\t2"), Stage.rows(oracle, "select * from EXPERIMENTS order by 1"));
			assertEquals(List.of("1\thg-u133a"), Stage.rows(oracle, "select * from CHIPTYPES"));
		}
		window.dispose();
	}

	@Test
	void aWrongPasswordOrASettingStopsSynchronizing() throws Exception {
		Stage stage = new Stage("nosynch", "allowSynchronization", "False");
		LoadChipData window = stage.open();
		// With allowSynchronization set to False, the button is disabled as soon as the window
		// opens.
		assertFalse(window.SynchjButton.isEnabled());
		window.dispose();

		window = new Stage("badsynch").open();
		assertTrue(window.SynchjButton.isEnabled());
		// The button stays enabled whatever the password; the login is checked only when the
		// button is clicked.
		Stage.login(window, Stage.ADMIN, "wrong");
		Stage.click(window.SynchjButton);
		assertEquals("Incorrect Login / Password.", Stage.answer("Chip Import Utility"));
		window.dispose();
	}
}
