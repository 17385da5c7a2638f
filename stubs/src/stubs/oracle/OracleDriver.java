/*
 * Stand-in for the Oracle JDBC driver (Oracle itself can't be had here). It opens an H2 database
 * in Oracle mode, hands every call to H2 and maps only the Oracle forms that the program sends and
 * H2 rejects: the TABLESPACE clause, SELECT UNIQUE, TO_DATE on DD-MON-YYYY text with another
 * pattern, and DD-MON-YYYY text set on a DATE parameter. It provides Oracle's TAB view.
 * URL: jdbc:oracle:h2:<H2 database path>, e.g. jdbc:oracle:h2:./data/oracle
 */
package stubs.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements java.sql.Driver {

	public static final String PREFIX = "jdbc:oracle:h2:";

	private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall",
			"nativeSQL", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
	private static final Pattern TABLESPACE = Pattern.compile("(?i)\\s+TABLESPACE\\s+\\w+\\s*$");
	private static final Pattern UNIQUE = Pattern.compile("(?i)^(\\s*select\\s+)unique\\b");
	private static final Pattern TO_DATE = Pattern.compile("(?i)to_date\\(\\s*'([^']*)'\\s*,\\s*'[^']*'\\s*\\)");
	private static final Pattern DAY_MONTH_YEAR = Pattern.compile("\\d{1,2}-\\p{Alpha}{3}-\\d{4}");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = org.h2.Driver.load().connect(
				"jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;AUTO_SERVER=TRUE", info);
		try (Statement stmt = h2.createStatement()) {
			stmt.execute("CREATE VIEW IF NOT EXISTS TAB AS SELECT TABLE_NAME TNAME, "
					+ "CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END TABTYPE "
					+ "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()");
		}
		return (Connection) wrap(h2, Connection.class);
	}

	/** Rewrites the Oracle forms H2 rejects; everything else is left as it is. */
	public static String toH2(String sql) {
		sql = TABLESPACE.matcher(sql).replaceFirst("");
		sql = UNIQUE.matcher(sql).replaceFirst("$1DISTINCT");
		Matcher m = TO_DATE.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			java.sql.Date date = toDate(m.group(1));
			m.appendReplacement(out, date == null ? Matcher.quoteReplacement(m.group())
					: "DATE '" + date + "'");
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Oracle's default date text, DD-MON-YYYY, as the program writes it; null for other text. */
	private static java.sql.Date toDate(String text) {
		if (!DAY_MONTH_YEAR.matcher(text).matches()) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
			format.setLenient(false);
			return new java.sql.Date(format.parse(text).getTime());
		} catch (ParseException e) {
			return null;
		}
	}

	private static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					if (args != null && args.length > 0 && args[0] instanceof String
							&& SQL_METHODS.contains(method.getName())) {
						args[0] = toH2((String) args[0]);
					}
					if (target instanceof PreparedStatement && method.getName().equals("setObject")
							&& args.length == 2 && args[1] instanceof String) {
						java.sql.Date date = toDate((String) args[1]);
						int parameterType = date == null ? Types.NULL : ((PreparedStatement) target)
								.getParameterMetaData().getParameterType((Integer) args[0]);
						if (parameterType == Types.DATE || parameterType == Types.TIMESTAMP) {
							args[1] = date;
						}
					}
					Object result;
					try {
						result = method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (result instanceof PreparedStatement) {
						return wrap(result, PreparedStatement.class);
					}
					if (result instanceof Statement) {
						return wrap(result, Statement.class);
					}
					return result;
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
