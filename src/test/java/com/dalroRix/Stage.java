package com.dalroRix;

import com.icegreen.greenmail.util.GreenMail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.Servers;
import stubs.SetUp;

/**
 * Test helper: fresh stand-in databases and a properties file in target/it/<name>, the FTP and
 * SMTP servers, and the window driven as a user drives it.
 */
class Stage {

	static final String ADMIN = "ciuadmin";
	static final String ADMIN_PASSWORD = "admin123";
	static final File FTP_HOME = new File("target/it/ftp");
	static GreenMail mail;

	final File dir;
	final File properties;

	/** settings: property name and value pairs; a null value leaves the property out. */
	Stage(String name, String... settings) throws Exception {
		dir = new File("target/it/" + name);
		deleteTree(dir.toPath());
		dir.mkdirs();
		String oracle = "./" + dir.getPath() + "/oracle";
		SetUp.createOracle(oracle, "CIU", "ciu", ADMIN, ADMIN_PASSWORD);
		SetUp.createAccess("./" + dir.getPath() + "/metadata.accdb", "admin");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("DalroRixUtility.properties")) {
			p.load(in);
		}
		p.setProperty("oracleURL", "jdbc:oracle:h2:" + oracle);
		p.setProperty("accessURL", "jdbc:ucanaccess://./" + dir.getPath() + "/metadata.accdb");
		p.setProperty("logFileName", name + ".txt");
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] == null) {
				p.remove(settings[i]);
			} else {
				p.setProperty(settings[i], settings[i + 1]);
			}
		}
		properties = new File(dir, "ciu.properties");
		try (FileOutputStream out = new FileOutputStream(properties)) {
			p.store(out, null);
		}
	}

	/** Starts the FTP server (home target/it/ftp, folder chipdata) and the SMTP server. */
	static void startServers() throws Exception {
		deleteTree(FTP_HOME.toPath());
		Servers.startFtp("ciu", "ciu", FTP_HOME, "chipdata");
		mail = Servers.startSmtp();
	}

	/** The status of the last System.exit, which trapExit turns into a SecurityException. */
	static volatile Integer exitStatus;

	@SuppressWarnings("removal")
	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) {
			}

			public void checkExit(int status) {
				if (StackWalker.getInstance().walk(frames -> frames.anyMatch(
						f -> f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit")))) {
					exitStatus = status;
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	@SuppressWarnings("removal")
	static void releaseExit() {
		System.setSecurityManager(null);
	}

	/** Waits for the program to call System.exit and returns its status. */
	static int awaitExit() throws Exception {
		for (int i = 0; i < 600 && exitStatus == null; i++) {
			Thread.sleep(100);
		}
		int status = exitStatus;
		exitStatus = null;
		return status;
	}

	Connection oracle() throws Exception {
		Class.forName("stubs.oracle.OracleDriver");
		return DriverManager.getConnection("jdbc:oracle:h2:./" + dir.getPath() + "/oracle", "CIU", "ciu");
	}

	Connection access() throws Exception {
		return DriverManager.getConnection("jdbc:ucanaccess://./" + dir.getPath() + "/metadata.accdb", "admin", "");
	}

	static void sql(Connection conn, String... statements) throws Exception {
		try (Statement stmt = conn.createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}

	/** Rows of a query, each as a tab-joined line. */
	static List<String> rows(Connection conn, String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "\t" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Access metadata: investigators 1 and 2 (1 is 2's PI), an experiment, a sample and chips of each. */
	void metadata(int... chips) throws Exception {
		try (Connection conn = access()) {
			sql(conn,
				"INSERT INTO INVESTIGATORS VALUES (1, 'Ann', 'Lee', 'B1', '101', '555-0101', 'ann@lab.example', 'Genetics', 'Ann Lee', '1 Main St#2 Side St')",
				"INSERT INTO INVESTIGATORS VALUES (2, 'Bob', 'Kim', 'B2', '202', '555-0202', 'bob@lab.example', 'Genetics', 'Ann Lee', '3 Oak Rd')",
				"INSERT INTO EXPERIMENTS VALUES (10, 'Heat shock', 1)",
				"INSERT INTO EXPERIMENTS VALUES (20, 'Cold shock', 2)",
				"INSERT INTO SAMPLES VALUES (100, 'Liver', 10)",
				"INSERT INTO SAMPLES VALUES (200, 'Kidney', 20)",
				"INSERT INTO CHIPTYPES VALUES (1, 'hg-u133a')");
			for (int chip : chips) {
				sql(conn, "INSERT INTO CHIPS VALUES (" + chip + ", " + (chip < 2000 ? 100 : 200) + ", 1)");
			}
		}
	}

	/** Writes <chip>.txt in the Affy5 format with the given probe set rows, and <chip>.cel beside it. */
	static void chipFile(File folder, int chip, String... rows) throws Exception {
		folder.mkdirs();
		StringBuilder text = new StringBuilder(chip + "_HG-U133A.CHP\n");
		for (int i = 2; i < 16; i++) {
			text.append("Header").append(i).append(":\tvalue ").append(i).append('\n');
		}
		text.append("Probe Set Name\tStat Pairs\tStat Pairs Used\tSignal\tDetection\tDetection p-value\tSort Score\n");
		for (String row : rows) {
			text.append(row).append('\n');
		}
		Files.writeString(new File(folder, chip + ".txt").toPath(), text);
		Files.writeString(new File(folder, chip + ".cel").toPath(), "cel data of " + chip + "\n");
	}

	/** Starts the program with this stage's properties, once the windows of earlier tests are gone. */
	LoadChipData open() throws Exception {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		LoadChipData.main(new String[] {properties.getPath()});
		return (LoadChipData) await(w -> w instanceof LoadChipData);
	}

	/** Fills login and password as a user types them. */
	static void login(LoadChipData window, String login, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window.LoginTextField.setText(login);
			window.PasswordField.setText(password);
		});
	}

	/** Clicks a button on the event thread without waiting, as a modal dialog may follow. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a visible dialog with this title and returns the text of its option pane. */
	static JDialog dialog(String title) throws Exception {
		JDialog d = (JDialog) await(w -> w instanceof JDialog && (title.equals(((JDialog) w).getTitle())
				|| "ERROR in Execution".equals(((JDialog) w).getTitle())));
		if (!title.equals(d.getTitle())) {
			throw new AssertionError(message(d));
		}
		return d;
	}

	static String message(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class, null);
		return pane == null ? null : String.valueOf(pane.getMessage());
	}

	/** Clicks the button with that text in the window and waits for the click to be handled. */
	static void press(Window window, String text) throws Exception {
		AbstractButton button = find(window, AbstractButton.class, text);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Answers a message dialog with OK and returns its text. */
	static String answer(String title) throws Exception {
		JDialog d = dialog(title);
		String text = message(d);
		press(d, "OK");
		return text;
	}

	interface Match {
		boolean test(Window w);
	}

	static Window await(Match match) throws Exception {
		long end = System.currentTimeMillis() + 180_000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && match.test(w)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void deleteTree(Path path) throws Exception {
		if (Files.exists(path)) {
			try (var walk = Files.walk(path)) {
				walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
