/*
 * Runs ProgressBar's demo on its own thread and checks that the bar is midway after three seconds,
 * then at 100 and disposed once main returns.
 */
package com.dalroRix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

class ProgressBarTest {

	@Test
	void theDemoStepsTheBarToTheEndAndThenDisposesOfIt() throws Exception {
		Thread demo = new Thread(() -> ProgressBar.main(new String[0]));
		demo.start();
		// The midway check relies on the demo still running three seconds in.
		Thread.sleep(3000);
		ProgressBar bar = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ProgressBar && f.isShowing()) {
				bar = (ProgressBar) f;
			}
		}
		assertEquals("Progress demo", bar.getTitle());
		int value = bar.progressBar.getValue();
		assertTrue(value > 0 && value < 100, "value " + value);

		demo.join();

		assertEquals(100, bar.progressBar.getValue());
		assertFalse(bar.isShowing());
		assertFalse(bar.isDisplayable());
	}
}
