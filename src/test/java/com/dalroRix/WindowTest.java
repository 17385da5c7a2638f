/*
 * Drives the main window through its check boxes, folder chooser, Done button and exit paths.
 * Ticking Full Import and FTP Only turns the import fields off and the FTP fields on, and the FTP
 * button's chooser fills the FTP folder field. Done refuses one folder for both import and FTP.
 * Leaving asks for confirmation before exiting with status 1, while closing the window exits with
 * status 0.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WindowTest {

	@AfterEach
	void releaseExit() {
		Stage.releaseExit();
	}

	@Test
	void boxesEnableTheirFieldsAndSelectFolderFillsThem() throws Exception {
		Stage stage = new Stage("window");
		LoadChipData window = stage.open();
		assertTrue(window.ChipFileTextField.isEnabled() && window.ChipFormatComboBox.isEnabled());
		assertFalse(window.FTPChipFilesTextField.isEnabled() || window.FTPChipFilesToggleButton.isEnabled());

		// The clicks run on the event thread, and invokeAndWait returns only after their listeners
		// have updated the fields, so the checks below see the new state.
		SwingUtilities.invokeAndWait(() -> {
			window.FullImportCheckBox.doClick();
			window.FTPOnlyCheckBox.doClick();
		});
		assertFalse(window.ChipFileTextField.isEnabled() || window.ChipFileToggleButton.isEnabled()
				|| window.ChipFormatComboBox.isEnabled());
		assertTrue(window.FTPChipFilesTextField.isEnabled() && window.FTPChipFilesToggleButton.isEnabled());

		Stage.click(window.FTPChipFilesToggleButton);
		JDialog chooser = Stage.dialog("select Folder to FTP");
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser fc = Stage.find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(stage.dir.getAbsoluteFile());
			fc.approveSelection();
		});
		// The field is filled after the chooser closes, so the test waits for it instead of
		// reading it at once.
		Stage.await(w -> window.FTPChipFilesTextField.getText().length() > 0);
		assertEquals(stage.dir.getAbsolutePath(), window.FTPChipFilesTextField.getText());
		window.dispose();
	}

	@Test
	void theSameFolderForImportAndFtpOnlyIsRefused() throws Exception {
		LoadChipData window = new Stage("samefolder").open();
		Stage.login(window, Stage.ADMIN, Stage.ADMIN_PASSWORD);
		SwingUtilities.invokeAndWait(() -> {
			window.FTPOnlyCheckBox.doClick();
			window.ChipFileTextField.setText("/tmp/Chips");
			// The two paths differ only in case and are still refused, so the comparison ignores
			// case.
			window.FTPChipFilesTextField.setText("/tmp/chips");
		});

		Stage.click(window.DonejButton);

		assertTrue(Stage.answer(" E R R O R").startsWith("Both Import and FTP folders cannot have same value."));
		// After the refusal, the password field keeps its text.
		assertEquals(Stage.ADMIN_PASSWORD, new String(window.PasswordField.getPassword()));
		window.dispose();
	}

	@Test
	void exitAsksFirstAndClosingTheWindowQuits() throws Exception {
		LoadChipData window = new Stage("exit").open();
		Stage.trapExit();

		Stage.click(window.CanceljButton);
		Stage.press(Stage.dialog("Quit Confirmation"), "Cancel");
		// A null status means Cancel led to no exit call.
		assertEquals(null, Stage.exitStatus);
		assertTrue(window.isShowing());

		Stage.click(window.CanceljButton);
		Stage.press(Stage.dialog("Quit Confirmation"), "Quit");
		assertEquals(1, Stage.awaitExit());

		// The close event goes through the event thread, as a title-bar close would.
		SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, Stage.awaitExit());
		window.dispose();
	}
}
