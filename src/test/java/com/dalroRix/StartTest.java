package com.dalroRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startOpensTheWindowWithTheChipFormatsAndLogsTheSession() throws Exception {
		Stage stage = new Stage("start");
		LoadChipData window = stage.open();

		assertEquals("Chip Import Utility", window.getTitle());
		assertEquals(1, window.ChipFormatComboBox.getItemCount());
		assertEquals("Affymetrix 5.0 Format", window.ChipFormatComboBox.getItemAt(0));
		String log = Files.readString(new File(Constants.todayPath, "start.txt").toPath());
		assertTrue(log.contains("New Session Started"));
		assertTrue(log.contains("DBConnection, MAS5_0CHIPDATA Initiated"));
		window.dispose();
	}

	@Test
	void noWindowOpensWithoutThePropertiesFile() throws Exception {
		LoadChipData.main(new String[] {"target/it/missing.properties"});

		Thread.sleep(500);
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && w instanceof LoadChipData);
		}
	}
}
