/*
 * Stand-in for notepad.exe, which the Help button starts: shows the text file it is given in a
 * window. Started by stubs/bin/notepad.exe.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Notepad {

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		String text = Files.readString(file.toPath());
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(file.getName() + " - Notepad");
			JTextArea area = new JTextArea(text, 30, 90);
			area.setCaretPosition(0);
			frame.add(new JScrollPane(area));
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
