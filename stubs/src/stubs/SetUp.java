/*
 * Stand-in setup: creates the databases that stand in for Oracle (H2 through stubs.oracle.OracleDriver)
 * and MS Access (an .accdb file through UCanAccess) from db/oracle.sql and db/access.sql when they
 * are missing, with one administrator in Oracle's INVESTIGATORS.
 */
package stubs;

import com.dalroRix.JobManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class SetUp {

	static {
		try {
			Class.forName("stubs.oracle.OracleDriver");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Creates the Oracle database at the H2 path unless its file exists. */
	public static void createOracle(String h2Path, String user, String password,
			String adminLogin, String adminPassword) throws IOException, SQLException {
		if (new File(h2Path + ".mv.db").exists()) {
			return;
		}
		try (Connection conn = DriverManager.getConnection("jdbc:oracle:h2:" + h2Path, user, password)) {
			run(conn, "db/oracle.sql");
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO INVESTIGATORS "
					+ "(INV_INVESTIGATORID, INV_INVESTIGATORNAME, INV_USERNAME, INV_PASSWD, INV_SECURITYFLAG, INV_ROLE) "
					+ "VALUES (0, ?, ?, ?, 'F', 'A')")) {
				ps.setString(1, "Import Administrator");
				ps.setString(2, adminLogin);
				ps.setString(3, JobManager.encode(adminPassword));
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Creates the Access file unless it exists. UCanAccess keeps the first user that opens a file
	 * in a process, so this user must be the accessLogin of the properties.
	 */
	public static void createAccess(String accdbPath, String user) throws IOException, SQLException {
		if (new File(accdbPath).exists()) {
			return;
		}
		try (Connection conn = DriverManager.getConnection(
				"jdbc:ucanaccess://" + accdbPath + ";newDatabaseVersion=V2010", user, "")) {
			run(conn, "db/access.sql");
		}
	}

	/** Runs the statements of a schema file, which end in ';'. */
	public static void run(Connection conn, String schemaFile) throws IOException, SQLException {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(Path.of(schemaFile))) {
			if (!line.trim().startsWith("--")) {
				text.append(line).append('\n');
			}
		}
		try (Statement stmt = conn.createStatement()) {
			for (String sql : text.toString().split(";")) {
				if (!sql.isBlank()) {
					stmt.execute(sql.trim());
				}
			}
		}
	}
}
