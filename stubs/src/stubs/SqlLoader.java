/*
 * Stand-in for Oracle's SQL*Loader (sqlldr), started by stubs/bin/sqlldr. It takes
 * userid=<login>/<password>@<SID> control= data= log= bad= skip= direct= errors=, where the SID is
 * the H2 path of the Oracle stand-in (jdbc:oracle:h2:<SID>). It reads the control file (table,
 * WHEN <column> != BLANKS, FIELDS TERMINATED BY, the column list with CONSTANT columns), skips
 * <skip> records, inserts the others, writes rejected records to the bad file and writes a log
 * with the counts in SQL*Loader's wording.
 */
package stubs;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlLoader {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			options.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
		}
		int exitCode;
		try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(Path.of(options.get("log"))))) {
			log.println("SQL*Loader stand-in");
			log.println("Control File:   " + options.get("control"));
			log.println("Data File:      " + options.get("data"));
			log.println("  Bad File:     " + options.get("bad"));
			exitCode = load(options, log);
		}
		System.exit(exitCode);
	}

	/** Loads the data file and returns SQL*Loader's exit code: 0 done, 2 with rejects, 1 failed. */
	static int load(Map<String, String> options, PrintWriter log) throws Exception {
		String control = String.join("\n", Files.readAllLines(Path.of(options.get("control"))));
		String table = find(control, "(?i)INTO\\s+TABLE\\s+(\\w+)");
		String when = find(control, "(?i)WHEN\\s+(\\w+)\\s*!=\\s*BLANKS");
		String terminator = find(control, "(?is)TERMINATED\\s+BY\\s+'(.*?)'").replace("\\t", "\t");
		String list = control.substring(control.indexOf('(', control.toUpperCase().indexOf("TERMINATED")) + 1,
				control.lastIndexOf(')'));
		List<String> columns = new ArrayList<>();
		Map<Integer, String> constants = new HashMap<>();
		List<Integer> fieldColumns = new ArrayList<>();
		for (String spec : list.split(",")) {
			String[] words = spec.trim().split("\\s+");
			if (words.length > 2 && words[1].equalsIgnoreCase("CONSTANT")) {
				constants.put(columns.size(), words[2].replace("\"", "").replace("'", ""));
			} else {
				fieldColumns.add(columns.size());
			}
			columns.add(words[0]);
		}
		int whenField = when == null ? -1 : fieldColumns.indexOf(indexOfIgnoreCase(columns, when));
		String userid = options.get("userid");
		int slash = userid.indexOf('/');
		int at = userid.indexOf('@', slash);
		Class.forName("stubs.oracle.OracleDriver");
		Connection conn;
		try {
			conn = DriverManager.getConnection("jdbc:oracle:h2:" + userid.substring(at + 1),
					userid.substring(0, slash), userid.substring(slash + 1, at));
		} catch (SQLException e) {
			if ("28000".equals(e.getSQLState())) {
				log.println("SQL*Loader-128: unable to begin a session");
				log.println("ORA-01017: invalid username/password; logon denied");
			} else {
				log.println("SQL*Loader-704: Internal error: ulconnect: OCIServerAttach [0]");
				log.println("ORA-12154: TNS:could not resolve the connect identifier specified");
			}
			return 1;
		}
		conn.setAutoCommit(false);
		StringBuilder insert = new StringBuilder("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (");
		for (int i = 0; i < columns.size(); i++) {
			insert.append(i == 0 ? "?" : ", ?");
		}
		insert.append(")");
		// The direct= option is never read here, so each record goes through a single-row INSERT
		// whatever it says.
		int skip = Integer.parseInt(options.getOrDefault("skip", "0"));
		int errors = Integer.parseInt(options.getOrDefault("errors", "50"));
		List<String> records = Files.readAllLines(Path.of(options.get("data")));
		int read = 0, loaded = 0, rejected = 0, discarded = 0;
		try (PreparedStatement ps = conn.prepareStatement(insert.toString());
				PrintWriter bad = new PrintWriter(Files.newBufferedWriter(Path.of(options.get("bad"))))) {
			for (int r = skip; r < records.size() && rejected <= errors; r++) {
				read++;
				String[] fields = records.get(r).split(Pattern.quote(terminator), -1);
				if (whenField >= 0 && (whenField >= fields.length || fields[whenField].isBlank())) {
					discarded++;
					continue;
				}
				for (int c = 0, f = 0; c < columns.size(); c++) {
					String value = constants.containsKey(c) ? constants.get(c) : f < fields.length ? fields[f++].trim() : "";
					ps.setString(c + 1, value.isEmpty() ? null : value);
				}
				try {
					ps.executeUpdate();
					loaded++;
				} catch (SQLException e) {
					rejected++;
					bad.println(records.get(r));
					log.println("Record " + (r + 1) + ": Rejected - Error on table " + table + ".");
					log.println(e.getMessage());
				}
			}
		}
		// All rows are committed once at the end; SQL*Loader's conventional path commits after
		// each batch of rows, so a failed run there keeps earlier rows.
		conn.commit();
		conn.close();
		if (rejected > errors) {
			log.println("MAXIMUM ERROR COUNT EXCEEDED - Above statistics reflect partial run.");
		}
		log.println("Table " + table + ":");
		log.println("  " + loaded + " Rows successfully loaded.");
		log.println("  " + rejected + " Rows not loaded due to data errors.");
		log.println("  " + discarded + " Rows not loaded because all WHEN clauses were failed.");
		log.println();
		log.println("Total logical records skipped:   " + Math.min(skip, records.size()));
		log.println("Total logical records read:      " + read);
		log.println("Total logical records rejected:  " + rejected);
		log.println("Total logical records discarded: " + discarded);
		// Discarded records alone give 0 here, whereas SQL*Loader returns its warning code 2 when
		// any record is discarded.
		return rejected > 0 ? 2 : 0;
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOfIgnoreCase(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
