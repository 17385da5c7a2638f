/*
 * Checks that the Help toggle button starts Notepad on the absolute path of GUI_HELP.txt as a
 * child process of the test.
 */
package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HelpTest {

	@Test
	void helpOpensTheHelpFileWithNotepad() throws Exception {
		LoadChipData window = new Stage("help").open();
		String helpFile = new File("GUI_HELP.txt").getAbsolutePath();

		Stage.click(window.HelpToggleButton);

		Optional<ProcessHandle> notepad = Optional.empty();
		// Polls every 100 ms for up to about 10 seconds, since Stage.click only queues the click
		// on the event thread.
		for (int i = 0; i < 100 && notepad.isEmpty(); i++) {
			Thread.sleep(100);
			notepad = ProcessHandle.current().descendants()
					.filter(p -> p.info().commandLine().orElse("").matches(".*stubs\\.Notepad " + helpFile))
					.findFirst();
		}
		assertTrue(notepad.isPresent());
		notepad.get().destroy();
		window.dispose();
	}
}
