/*
 * Static helpers wrap JDBC around SQLite-backed RITdb storage: they open connections, build the
 * six-column narrow table (sequence, entityID, indexID, name, value, value2) and its indexes,
 * batch rows into it, run scalar queries, and copy or back up whole databases. Many methods catch
 * SQLException themselves, then print or log it and return null, false or a partial list, so
 * callers must check results rather than wait for exceptions. ritdbToWide pivots the narrow table
 * into a wide one: narrowToWide turns column names into MakeQuery rule strings, and the rendered
 * SQL's rows are batch-inserted into a table from createTable. Metadata lives in ritdb1 as one
 * extra entity tagged ENTITY_TYPE=METADATA, written by insertMetadata and read by getMetadata.
 */
package pelvono.ritdb;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteJDBCLoader;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.PelvonoConsoleLogger;
import pelvono.util.PelvonoLoggerInterface;

/**
 * Holds only static methods; the one piece of state shared between calls is DriverManager's
 * JVM-wide login timeout, which each open method sets again.
 */
public class RITdbUtilities {
	
	/**
	 * Open a sqlite database. Create it if necessary. Return null on failure.
	 * 
	 * @param archive A java File object for the sqlite file
	 * @param portal
	 * @return Connection
	 */
	public static Connection openDb(File archive, PelvonoLoggerInterface portal) {
		
		// SQLite creates the file on first connection if it does not exist yet.
		String connect = "jdbc:sqlite:" + archive.getAbsolutePath();

		Connection conn = null;
		try {
			// Loads the org.sqlite.JDBC driver class so that DriverManager can resolve jdbc:sqlite
			// URLs; the boolean it returns is ignored here.
			sqliteConnected();
			
			// The login timeout is global to DriverManager, so this 5-second value also applies to
			// any later connection made elsewhere until it is set again.
			DriverManager.setLoginTimeout(5);
			conn = DriverManager.getConnection(connect);
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("PRAGMA synchronous = OFF;");
			stmt.executeUpdate("PRAGMA journal_mode = OFF;");
			stmt.close();
		} catch (Exception e) {
			// Any failure, including a missing native library, gives null plus a message to the
			// logger, or to stdout when no logger is given.
			if (portal != null) {
				portal.logError("Error: RitdbFile:openDb: unable to connect to '" 
					+ archive + "' database because: " + e);
			} else {
				System.out.println("Error: RitdbFile:openDb: unable to connect to '" 
					+ archive + "' database because: " + e);
			}
			return null;
		}
		return conn;
	}
	
	/**
	 * Open a sqlite database. Create it if necessary. Return null on failure.
	 * 
	 * The fileName is used to restore and inMemory and backup to a file.
	 * 
	 * @param inMemory Open the database into memory
	 * @param archive A java File object for the sqlite file
	 * @param portal
	 * @return Connection
	 */
	public static Connection openSqliteDb(boolean inMemory, File archive, boolean readOnly, PelvonoLoggerInterface portal) {
		
		SQLiteConfig config = new SQLiteConfig();
		// Read-only is set only for file connections; an in-memory database has to stay writable
		// so that restore can fill it.
		if (!inMemory && readOnly) 
			config.setReadOnly(true);
		
		config.setSynchronous(SQLiteConfig.SynchronousMode.OFF);
		config.setJournalMode(SQLiteConfig.JournalMode.OFF);

		String connect = null;
		if (inMemory) {
			connect = "jdbc:sqlite::memory:";
			inMemory = true;
		} else {
			connect = "jdbc:sqlite:" + archive.getAbsolutePath();
		}
		

		Connection conn = null;
		try {
			sqliteConnected();
			
			DriverManager.setLoginTimeout(5);
			conn = DriverManager.getConnection(connect,config.toProperties());

			// archive may be null only when inMemory is true, because the file branch above reads
			// its path. When both are set, the connection starts as an empty memory database and
			// sqlite-jdbc's restore command loads the file's contents into it.
			if (inMemory && archive != null) {
				Statement stmt = conn.createStatement();
				stmt.execute("restore from '" + archive.getAbsolutePath() + "'");
				stmt.close();
			}
		} catch (Exception e) {
			if (portal != null) {
				portal.logError("Error: RitdbFile:openDb: unable to connect to '" 
					+ archive + "' database because: " + e);
			} else {
				System.out.println("Error: RitdbFile:openDb: unable to connect to '" 
					+ archive + "' database because: " + e);
			}
			return null;
		}
		return conn;
	}
	
	/**
	 * Open a sqlite database. Create it if necessary. Return null on failure.
	 * 
	 * The fileName is used to restore and inMemory and backup to a file.
	 * 
	 * inMemory and fileName are optional.
	 * 
	 * @param options HashMap containing memory and fileName. Example:
		    option.put("readOnly", "false"); // open read only
		    option.put("sync", "off");  // turn off synchronous
		    option.put("journal", "off / wal"); // journal mode
		    option.put("memory", "true"); // use inMemory database
		    option.put("fileName", "/opt/test.sqlite"); // read from file
	 * @param portal
	 * @return Connection
	 */
	public static Connection openSQLiteDb(HashMap<String, String> options, PelvonoLoggerInterface portal) {
		
		SQLiteConfig config = new SQLiteConfig();
		String connect = null;
		Connection conn = null;
		boolean inMemory = false;
		
		// Each option counts only when its key is present with exactly this lowercase value; any
		// other value leaves the driver default in place.
		if (options.containsKey("readOnly") && options.get("readOnly").equals("true")) {
			config.setReadOnly(true);
		}
		
		if (options.containsKey("sync") && options.get("sync").equals("off")) {
			config.setSynchronous(SQLiteConfig.SynchronousMode.OFF);
		}
		
		// A journal value other than off or wal is ignored.
		if (options.containsKey("journal")) {
			if (options.get("journal").equals("off")) {
				config.setJournalMode(SQLiteConfig.JournalMode.OFF);
			} else if (options.get("journal").equals("wal")) {
				config.setJournalMode(SQLiteConfig.JournalMode.WAL);
			}
		}
		
		if (options.containsKey("memory") && options.get("memory").equals("true")) {
			connect = "jdbc:sqlite::memory:";
			inMemory = true;
		} else {
			connect = "jdbc:sqlite:" + options.get("fileName");
		}
		

		
		try {
			sqliteConnected();
			
			DriverManager.setLoginTimeout(5);
			conn = DriverManager.getConnection(connect,config.toProperties());

			// The restore step needs both memory=true and a fileName key. For example
			// {memory:true, fileName:/opt/test.sqlite} loads that file into RAM, while
			// {fileName:/opt/test.sqlite} alone opens the file directly.
			if (inMemory && options.containsKey("fileName")) {
				Statement stmt = conn.createStatement();
				stmt.execute("restore from '" + options.get("fileName") + "'");
				stmt.close();
			}
		} catch (Exception e) {
			if (portal != null) {
				// Unlike the other open methods, this one logs the full connect URL rather than
				// the file.
				portal.logError("Error: RitdbFile:openDb: unable to connect to '" 
					+ connect + "' database because: " + e);
			} else {
				System.out.println("Error: RitdbFile:openDb: unable to connect to '" 
					+ connect + "' database because: " + e);
			}
			return null;
		}
		return conn;
	}
	
	/**
	 * Writes a compacted copy of the whole database through SQLite's VACUUM INTO. That command
	 * fails when the target already exists and is not empty, which is why the file is deleted
	 * first.
	 */
	public static void copySqliteToFile(Connection conn, File to) throws SQLException {
		
		PreparedStatement stmt = conn.prepareStatement("vacuum into ?");
		if (to.exists()) to.delete();
		stmt.setString(1, to.getAbsolutePath());
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Copies the live database through sqlite-jdbc's backup command, page by page, without the
	 * rebuild that VACUUM INTO performs.
	 */
	public static void backupSqliteToFile(Connection conn, File to) throws SQLException {
		
		Statement stmt = conn.createStatement();
		if (to.exists()) to.delete();
		stmt.execute("backup to " + to.getAbsolutePath());
		stmt.close();
	}
	
	/**
	 * Appends every row of the ritdb1 table in another SQLite file to table, first dropping table
	 * when drop is true. The target gets a plain sequence column (pri and auto both false), so
	 * copied sequence values are kept as they are. SELECT * depends on both tables having the same
	 * six columns in the same order. Every exception is swallowed.
	 */
	public static void copyFileToRITdb(Connection conn, File from, String table, boolean drop) {
		try {
			Statement stmt = conn.createStatement();
			
			if (drop) {
				stmt.executeUpdate("drop table if exists " + table + ";");
			}
			
			createRITdbTable(table, false, false, false, conn, null);
			
			// The source file is attached under the alias copy, and that alias is released by the
			// DETACH below.
			PreparedStatement attach = conn.prepareStatement("ATTACH ? AS copy");
			attach.setString(1, from.getAbsolutePath());
			attach.executeUpdate();
			attach.close();
			stmt.executeUpdate("INSERT INTO " + table + " SELECT * from copy.ritdb1");
			stmt.executeUpdate("DETACH DATABASE copy");
			stmt.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Open a database. Return null on failure.
	 * 
	 * timeout, user, password are optional. Example:
		    option.put("driver", "sqlite");
		    option.put("connect", "/opt/test.sqlite"); // connect could be a file or url
		    option.put("timeout", "30");
		    option.put("user", "scott");
		    option.put("password", "tiger");
	 * @param options HashMap containing the driver, connect and optional settings
	 * @param portal
	 * @return Connection
	 */
	public static Connection openDatabase(HashMap<String, String> options, PelvonoLoggerInterface portal) {

		
		// driver is either the word sqlite, in any case, or a fully qualified JDBC driver class
		// name loaded by reflection.
		String driver= options.get("driver");
		String login = options.get("user");
		String pwd = options.get("password");
		int timeout = 5;
		
		// timeout is in seconds. It is parsed outside any try, so a non-numeric value throws
		// NumberFormatException out of this method.
		if (options.containsKey("timeout"))
			timeout = Integer.parseInt(options.get("timeout"));
		
		// Credentials are passed only when at least one is non-empty; the other then goes through
		// as given, possibly null.
		boolean hasLogin = (login != null && login.length() > 0);
		boolean hasPwd = (pwd != null && pwd.length() > 0);
		
		
		String connect = null;
		// For sqlite, connect is a file path and gets the jdbc:sqlite: prefix; for any other
		// driver it must already be a full JDBC URL.
		if (driver.equalsIgnoreCase("sqlite")) {
			sqliteConnected();
			connect = "jdbc:sqlite:" + options.get("connect");
		} else {
			try {
				Class.forName(driver);
			} catch (Exception e1) {
				// Unlike openDb, portal must be non-null whenever a failure is logged.
				portal.logError("Database Driver Class not found " + driver);
				return null;
			}
			connect = options.get("connect"); // connect could be a file or url
		}

		Connection conn = null;
		DriverManager.setLoginTimeout(timeout);
		try {
			if (hasLogin || hasPwd) {
				conn = DriverManager.getConnection(connect, login, pwd);
			} else {
				conn = DriverManager.getConnection(connect);
			}
			
			if (conn != null && driver.equalsIgnoreCase("sqlite")) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("PRAGMA synchronous = OFF;");
				stmt.executeUpdate("PRAGMA journal_mode = OFF;");
				stmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			portal.logError("Database Driver Connect failed " + e.toString());
			return null;
		}
		
		return conn;
	}
	
	/**
	 * Creates the narrow table used throughout this class. pri makes sequence an INTEGER PRIMARY
	 * KEY, an alias for the rowid. auto adds AUTOINCREMENT, which never reuses a value and keeps
	 * its high-water mark in sqlite_sequence (see setStartSequence). With neither, sequence is an
	 * ordinary column, and pri wins when both are set. Under SQLite's affinity rules the declared
	 * type NONE gives value NUMERIC affinity. SQL errors are printed by executeSql, not thrown.
	 */
	public static void createRITdbTable(String name, Boolean pri, boolean auto, boolean temp, 
			Connection conn, PelvonoLoggerInterface portal) throws RitdbException {
		String cre = null;
		if (temp) {
			cre = "create temp table if not exists ";
		} else {
			cre = "create table if not exists ";
		}
		
		if (pri) {
			executeSql(conn, cre + name + " (" +
					"sequence INTEGER PRIMARY KEY," +
					"entityID INTEGER," +
					"indexID INTEGER," +
					"name TEXT," +
					"value NONE," +
					"value2 TEXT)");
		} else if (auto) {
			executeSql(conn, cre + name + " (" +
					"sequence INTEGER PRIMARY KEY AUTOINCREMENT," +
					"entityID INTEGER," +
					"indexID INTEGER," +
					"name TEXT," +
					"value NONE," +
					"value2 TEXT)");
		} else {
			executeSql(conn, cre + name + " (" +
					"sequence INTEGER," +
					"entityID INTEGER," +
					"indexID INTEGER," +
					"name TEXT," +
					"value NONE," +
					"value2 TEXT)");
		}
		
	}

	
	
	/**
	 * Drops the table first, so the if-not-exists clause never matters and earlier rows are lost.
	 * Names are double-quoted, so they may contain spaces or keywords. For example, cols [a, b]
	 * gives create table t ("a" NONE, "b" NONE). cols must not be empty, because get(0) runs
	 * unconditionally.
	 */
	public static void createTable(Connection conn, String name, boolean temp, List<String> cols) {
		dropTable(conn, name);
		StringBuffer str = new StringBuffer();
		if (temp)
			str.append("create temp table if not exists " + name);
		else
			str.append("create table if not exists " + name);
		str.append(" (\"" + cols.get(0) + "\" NONE");
		for (int i = 1; i < cols.size(); i++) {
			str.append(", \"" + cols.get(i) + "\" NONE");
		}
		str.append(")");
		executeSql(conn, str.toString());
	}
	
	/**
	 * The index named val covers (entityID, name) on ritdb1; saveToLocalArchive drops it by that
	 * name.
	 */
	public static void createEntityIndex(Connection conn) {
		executeSql(conn, "create index if not exists val on ritdb1 (entityID DESC, name DESC)");
	}
	
	/**
	 * The index named entity covers (name, value) on ritdb1.
	 */
	public static void createNameValueIndex(Connection conn) {
		executeSql(conn, "create index if not exists entity on ritdb1 (name DESC, value DESC)");
	}
	
	/**
	 * Matches an index by its own name in sqlite_master, not by table. It returns false when no
	 * row is found and also after an SQL error.
	 */
	public static boolean checkIfIndexedBy(Connection conn, String name) {
		String ret = null;
		try (PreparedStatement prep = conn.prepareStatement(
				"select name  from sqlite_master where type = 'index' and  name = ?")) {
			prep.setString(1, name);
			try (ResultSet results = prep.executeQuery()) {
				if (results.next())
					ret = results.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (ret == null) return false;
		return ret.equalsIgnoreCase(name);
	}
	
	public static void dropTable(Connection conn, String name) {
		executeSql(conn, "drop table if exists " + name);
	}

	/**
	 * Runs ANALYZE to fill sqlite_stat1, then adds fixed stat rows for the ritdb1 indexes entity
	 * and val, so the query planner sees these set figures rather than only measured ones.
	 * sqlite_stat1 has no unique key, so these rows sit next to any that ANALYZE wrote.
	 */
	public static void setAnalyzeValues(Connection conn) {
		
		executeSql(conn, "analyze");
		executeSql(conn, "insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'entity','7920246 144005 9')");
		executeSql(conn, "insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'val','7920246 20 2')");
	}
	
	public static ArrayList<String> getTableNames(Connection conn) {
		ArrayList<String> tables = new ArrayList<String>();
		
		DatabaseMetaData dbmd;
		ResultSet rs;
		try {
			dbmd = conn.getMetaData();
			// Specify the type of object; in this case we want tables
		    String[] types = {"TABLE"};
		    // Column 3 of the JDBC getTables result is TABLE_NAME.
		    rs = dbmd.getTables(conn.getCatalog(), null, null, types);
		    
		    while(rs.next())
		    {
		      tables.add( rs.getString(3) );
		    }
		    
		    // After an SQL error, the list holds whatever was collected so far, possibly nothing.
		    rs.close();
		    
		} catch (SQLException e) {
		}
		return tables;

	}
	
	public static ArrayList<String> getColumnNames(Connection conn, String table) {
		ArrayList<String> cols = new ArrayList<String>();
		
		DatabaseMetaData dbmd;
		ResultSet rs;
		try {
			dbmd = conn.getMetaData();
			
			// JDBC treats the table argument as a pattern, so _ and % in a name act as wildcards.
			rs = dbmd.getColumns(null, null, table, null);
			
		    while (rs.next()) {
		    	cols.add(rs.getString("COLUMN_NAME"));
		    }
		    
			rs.close();
	        
		} catch (SQLException e) {
		}
		return cols;

	}
	
	/**
	 * Returns the first column of the first row, or null when there is no row or an error occurs.
	 * getLong reads SQL NULL as 0, so select max(x) on an empty table returns 0 rather than null.
	 */
	public static Long getLongValForQuery(Connection conn, String query)	{
		Long returnVal = null;
		ResultSet results = null;
		try {
			Statement stmt = conn.createStatement();
			results = stmt.executeQuery(query);
			if (results.next()) 
				returnVal = results.getLong(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			
			// Closing the result set's statement also closes the result set.
			try {
				if (results != null)
					results.getStatement().close();
			} catch (Exception e2) {}
		}
		return returnVal;
		
	}
	
	/**
	 * Same flow as getLongValForQuery, but getString keeps SQL NULL as null.
	 */
	public static String getStringValForQuery(Connection conn, String query)	{
		String returnVal = null;
		ResultSet results = null;
		try {
			Statement stmt = conn.createStatement();
			results = stmt.executeQuery(query);
			if (results.next()) 
				returnVal = results.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			
			try {
				if (results != null)
					results.getStatement().close();
			} catch (Exception e2) {}
		}
		return returnVal;
		
	}
	
	/**
	 * Discards the update count and only prints errors, so callers cannot tell whether the
	 * statement succeeded.
	 */
	public static void executeSql(Connection conn, String query)	{
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The returned ResultSet keeps its Statement open. The caller should close
	 * results.getStatement() when finished, as the scalar helpers do, and must handle null, which
	 * comes back on any error.
	 */
	public static ResultSet executeSqlQuery(Connection conn, String query)	{
		ResultSet results = null;
		try {
			Statement stmt = conn.createStatement();
			stmt.setQueryTimeout(25);  // allow up to execute for up to 25 seconds.
			results = stmt.executeQuery(query);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return results;

	}

	/**
	 * Takes ownership of db and closes it, so the caller must not use it afterwards. The steps run
	 * in this order: read the file path, drop both ritdb1 indexes, vacuum, close, copy the file to
	 * a fresh .ritdb temp file, then send that copy's path and attributes to the portal
	 * synchronously. If the SQL steps fail, it returns early with db still open.
	 */
	public static void saveToLocalArchive(Connection db, String sessionId, HashMap<String, String> attributes,
			PelvonoAppPortal portal) {
		
		// The path has to be read while the connection is still open
		String dbPath = getPathName(db);
		
		try {
			Statement stmt = db.createStatement();
			// The indexes are dropped before the vacuum so that vacuum can reclaim their pages and
			// the copied file is smaller.
			stmt.executeUpdate("drop index if exists val;");
			stmt.executeUpdate("drop index if exists entity;");
			stmt.executeUpdate("vacuum");
			stmt.close();
			db.close();
		} catch (SQLException e2) {
			e2.printStackTrace();
			return;
		}

		File srcFile = null;


		try {
			srcFile = GuruObject.generateTmpFile(null, ".ritdb");
			// The copy replaces anything already at the temp path.
			Files.copy(new File(dbPath).toPath(),
					srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e2) {
			e2.printStackTrace();
		}


		SystemMessage sm = new SystemMessage(sessionId, "action", null, portal._channel );
		// The payload nests an OS map holding srcPath and an attributes entry filled by sm.add;
		// end closes the map that startOmap opened, so these calls must stay paired.
		sm.getPayload().startOmap("OS");
		sm._payload.put("srcPath", srcFile.getAbsolutePath());
		sm.getPayload().put("attributes");
		sm.add(attributes);
		sm.getPayload().end();
		portal.sendSyncSmToCell(sm, null);

	}
	
	public static Long getMaxEid(Connection conn, String name) {
		// On an empty table no row comes back and the result is null, whereas max() would return
		// one NULL row that getLong reads as 0. The same holds for the three helpers below.
		String query = "SELECT entityID FROM " + name + " ORDER BY entityID DESC LIMIT 1";
		return getLongValForQuery(conn, query);
	}
	
	public static Long getMinEid(Connection conn, String name) {
		String query = "SELECT entityID FROM " + name + " ORDER BY entityID ASC LIMIT 1";
		return getLongValForQuery(conn, query);
	}
	
	public static Long getMaxSeq(Connection conn, String name) {
		String query = "SELECT sequence FROM " + name + " ORDER BY sequence DESC LIMIT 1";
		return getLongValForQuery(conn, query);
	}
	
	public static Long getMinSeq(Connection conn, String name) {
		String query = "SELECT sequence FROM " + name + " ORDER BY sequence ASC LIMIT 1";
		return getLongValForQuery(conn, query);
	}

	
	/**
	 * Strips the jdbc:sqlite: prefix from the connection URL, so jdbc:sqlite:/opt/a.sqlite gives
	 * /opt/a.sqlite. It returns null when the metadata call fails.
	 */
	public static String getPathName(Connection db) {

		String returnVal = null;
		try {
			returnVal = db.getMetaData().getURL();
			// Lop off the sqlite prefix and return
			return returnVal.substring("jdbc:sqlite:".length());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return returnVal;
	}

	/**
	 * Timing harness: 10000 rows of 6 columns give 60000 strings, and every cell of row i holds
	 * "test i". Each printed figure is the nanoseconds elapsed since the single start time t0.
	 */
	public static void main(String[] args) {
		
		String path = "/Users/sampleuser/ritdbTestData/";
		File db = new File(path + "insertTest.sqlite");
		System.out.println(db.getAbsolutePath());
		
		ArrayList<String> data = new ArrayList<String>();
		int rows = 10000;
		int cols = 6;
		for (int i = 0; i < rows; i++) {
			for (int ii = 0; ii < cols; ii++) {
				data.add("test " + Integer.toString(i));
			}
		}
		
		ArrayList<String> colNames = new ArrayList<String>();
		for (int ii = 0; ii < cols; ii++) {
			colNames.add("col" + Integer.toString(ii));
		}
		
		long t0 = System.nanoTime();
		try {
			
			Connection conn = openDb(db, new PelvonoConsoleLogger());
			
			System.out.println("open " + (System.nanoTime() - t0));
			
			createTable(conn, "test", false, colNames);
			
			System.out.println("table " + (System.nanoTime() - t0));
			
			fillTable(conn, "test", colNames.size(), data);
			
			
			System.out.println("time " + (System.nanoTime() - t0));
			conn.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * With seq true, sequence is left out so SQLite assigns it (the table must be made with pri or
	 * auto), and entityID is bound at index 1 by the five-argument insertObject. With seq false,
	 * all six columns are bound by the six-argument insertObject. Returns null on error.
	 */
	public static PreparedStatement getRITdbPrepInsert(Connection conn, String name, boolean seq) {
		
		try {
			if (seq) {
				return conn.prepareStatement("insert into " + name + " (entityID,indexID,name,value,value2) values (?,?,?,?,?)");
			} else {
				return conn.prepareStatement("insert into " + name + " values (?,?,?,?,?,?)");
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes one placeholder per column, so cols 3 gives insert into t values (?,?,?). Any cols
	 * below 2 still yields a single ?.
	 */
	public static PreparedStatement getPrepInsert(Connection conn, String name, int cols) {
		
		StringBuffer buf = new StringBuffer("insert into ");
		buf.append(name + " values (?");
		for (int i = 1; i < cols; i++) {
			buf.append(",?");
		}
		buf.append(")");
		
		try {
			return conn.prepareStatement(buf.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * No insert keyword is added, so name must already carry the leading statement text, such as
	 * insert into t.
	 */
	public static PreparedStatement getInsert(Connection conn, String name, int cols) {
		
		StringBuffer buf = new StringBuffer(name);
		buf.append(" values (?");
		for (int i = 1; i < cols; i++) {
			buf.append(",?");
		}
		buf.append(")");
		
		try {
			return conn.prepareStatement(buf.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * This only adds a row to the batch; the caller runs executeBatch. It returns null on success
	 * or an error message. val of a class other than String, Long, Integer, Double or Float is
	 * bound by setObject.
	 */
	public static String insertObject(PreparedStatement prep, long seq, long eid, long index, String name, Object val, String value2) {
		
		String emsg = null;
		
		try {

			prep.setLong(1, seq);
			prep.setLong(2, eid);
			prep.setLong(3, index);
			prep.setString(4, name);

			
			if (val != null) {
				// Exact class comparison, not instanceof, picks the typed setter. For example,
				// Integer 7 binds through setInt, while a Boolean or BigDecimal falls through to
				// setObject.
				Class clazz = val.getClass();
				if (clazz == String.class) {
					prep.setString(5, (String) val);
				} else if (clazz == Long.class) {
					prep.setLong(5, (Long) val);
				} else if (clazz == Integer.class) {
					prep.setInt(5, (Integer) val);
				} else if (clazz == Double.class) {
					prep.setDouble(5, (Double) val);
				} else if (clazz == Float.class) {
					prep.setFloat(5, (Float) val);
				} else {
					prep.setObject(5, val);
				}
			} else {
				// SQLite stores NULL whatever SQL type is named here.
				prep.setNull(5, Types.CHAR);
			}

			if (value2 == null) {
				prep.setNull(6, Types.CHAR);
			} else {
				prep.setString(6, value2);
			}

			prep.addBatch();
		} catch (Exception e) {
			emsg = "Error in insertObject(): " + e;
			e.printStackTrace();
		}

		return emsg;
	}
	
	/**
	 * Each event row binds its own values into the shared six-placeholder statement, and the batch
	 * runs once after all rows are added. Commit is called only when the connection is not in
	 * autocommit mode.
	 */
	public static void insert(RitdbEvent event, Connection db) {
		try {
			PreparedStatement prep = db.prepareStatement("insert into ritdb1 values (?,?,?,?,?,?)");

			event.forEachRow(row -> row.insert(prep));
			prep.executeBatch();

			if (!db.getAutoCommit()) {
				db.commit();
			}
			prep.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Sets ritdb1's AUTOINCREMENT counter: it updates the existing sqlite_sequence row, or inserts
	 * one when absent, inside one transaction. With sequence 1000 on a table whose rowids are all
	 * at most 1000, the next generated sequence is 1001. sqlite_sequence exists only after some
	 * AUTOINCREMENT table has been created.
	 */
	public static void setStartSequence(long sequence, Connection db, PelvonoLoggerInterface portal) {

		String sql =
				"BEGIN TRANSACTION;" +
				"UPDATE sqlite_sequence SET seq = " + sequence + " WHERE name = 'ritdb1';" +
				"INSERT INTO sqlite_sequence (name,seq) SELECT 'ritdb1' , " + sequence + " WHERE NOT EXISTS " +
				"(SELECT name from sqlite_sequence WHERE name = 'ritdb1');" +
				" COMMIT ;";

		executeSql(db, sql);

		return;
	}
	
	/**
	 * Same binding as the six-argument form, shifted left by one index to fit the sequence-less
	 * statement from getRITdbPrepInsert with seq true.
	 */
	public static String insertObject(PreparedStatement prep, long eid, long index, String name, Object val, String value2) {
		
		String emsg = null;
		
		try {

			prep.setLong(1, eid);
			prep.setLong(2, index);
			prep.setString(3, name);

			
			if (val != null) {
				Class clazz = val.getClass();
				if (clazz == String.class) {
					prep.setString(4, (String) val);
				} else if (clazz == Long.class) {
					prep.setLong(4, (Long) val);
				} else if (clazz == Integer.class) {
					prep.setInt(4, (Integer) val);
				} else if (clazz == Double.class) {
					prep.setDouble(4, (Double) val);
				} else if (clazz == Float.class) {
					prep.setFloat(4, (Float) val);
				} else {
					prep.setObject(4, val);
				}
			} else {
				prep.setNull(4, Types.CHAR);
			}

			if (value2 == null) {
				prep.setNull(5, Types.CHAR);
			} else {
				prep.setString(5, value2);
			}

			prep.addBatch();
		} catch (Exception e) {
			emsg = "Error in insertObject(): " + e;
			e.printStackTrace();
		}

		return emsg;
	}

	public static boolean wideToRITdb(ResultSet narrow, Connection dstSqliteDb,
			String tableName, Long seq, HashMap<String,String> attributes) {

		

		return true;
	}

	/**
	 * Recreates newTableName with one NONE column per entry in cols. It then renders the pivot
	 * query and batch-inserts the first cols.size() columns of each result row. It returns true in
	 * every case, including after a printed error.
	 */
	public static boolean ritdbToWide(Connection conn, String inputTable, String newTableName, List<String> cols) {

		createTable(conn, newTableName, false, cols);

		MakeQuery m = new MakeQuery();
		narrowToWide(m, inputTable, null, cols);

		String getSql="";
		try {
			getSql = m.toSql();
			ResultSet results = RITdbUtilities.executeSqlQuery(conn, getSql);

			PreparedStatement prep = getPrepInsert(conn, newTableName, cols.size());
			while (results.next()) {
				for (int i = 1; i <= cols.size(); i++) {
					Object value = results.getObject(i);

					// SQL NULL, meaning an entity with no row for that name, is stored as the
					// empty string.
					if (value == null) {
						prep.setObject(i, "");
					} else {
						prep.setObject(i, value);
					}


				}
				prep.addBatch();
			}


			prep.executeBatch();

			prep.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return true;
	}
	
	/**
	 * data is row-major: row r takes elements r*cols up to r*cols+cols-1, so 60000 strings with
	 * cols 6 make 10000 batched rows. The size must be a multiple of cols. Autocommit is switched
	 * off so the whole batch commits as one transaction, then switched back on.
	 */
	public static void fillTable(Connection conn, String name, int cols, ArrayList<String> data) {
		
		long t0 = System.nanoTime();
		
		try {
			conn.setAutoCommit(false);
			PreparedStatement prep = getPrepInsert(conn, name, cols);
			System.out.println("start insert " + (System.nanoTime() - t0));
			int ind = 0;
			while (ind < data.size()) {	
				
				for (int i = 0; i < cols; i++) {
					
					prep.setObject(i + 1, data.get(ind++));
					
				}
				
				prep.addBatch();
			}
			System.out.println("end insert " + (System.nanoTime() - t0));
			prep.executeBatch();
			
			prep.close();
			conn.commit();
			conn.setAutoCommit(true);
			System.out.println("finish " + (System.nanoTime() - t0));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Runs any SQL. When the SQL yields a result set, every cell is written as a string into one
	 * flat CBOR array, row after row with no separators. For example, 2 rows of 3 columns give 6
	 * strings, so readers must know the column count. Statements without results leave buf
	 * unchanged. Exceptions propagate, but the statement is closed either way.
	 */
	public static void insertResultsOfQuery(Connection conn, String sql, SmCborBuffer buf, PelvonoLoggerInterface portal) throws Exception {
		ResultSet results = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.setQueryTimeout(25);  // allow up to execute for up to 25 seconds.
			
			if (stmt.execute(sql)) {
			    results = stmt.getResultSet();
			    ResultSetMetaData rsmd = results.getMetaData();
			    int cnt = rsmd.getColumnCount();
			    buf.startArray();
			        while(results.next()){
			        	for (int i = 1; i <= cnt; i++) {
			        		buf.put(results.getString(i));
			        	}
			        }
			    buf.end();
			}
			
		} finally {
			try {   if (stmt != null) stmt.close(); }   catch (Exception e) { };
			}
		return;
	}
	
	/**
	 * Fills q with rule strings only, with no SQL run here. The column at position i is bound to
	 * variable var{i}, and addSortFunctions depends on the same numbering. Any exception makes the
	 * method return silently with q partly filled.
	 */
	public static void narrowToWide(MakeQuery q, String inputTable, SmOmap filterMap, List<String> cols) {

		try {
			StringBuffer find = new StringBuffer("find=~x");
			StringBuffer function = new StringBuffer("function=~x~nullable");
			String rule = null;
			String ruleBase = "rule=~set1~" + inputTable + "~?eId:I~_~";
			// For cols [A, B] and table t, this loop adds rule=~set1~t~?eId:I~_~A~?var0 and the
			// matching rule for B with ?var1. The find line becomes find=~x~var0~var1 and the
			// function line becomes function=~x~nullable~var0~var1.
			for (int i = 0; i < cols.size(); i++) {
				String var = "var" + i;
				find.append('~');
				find.append(var);
				function.append('~');
				function.append(var);
				
				rule = ruleBase + cols.get(i) + "~" + "?var" + i;
				
				
				q.addNonRiri(rule);
				
				
			} 
			
			q.addNonRiri(find.toString());
			q.addNonRiri(function.toString());
			
			// The tuple line lists the four narrow columns of inputTable, qualified by table name.
			q.addNonRiri("tuple=~main~" + inputTable + ".entityID~" + inputTable + 
					".indexID~" + inputTable + ".name~" + inputTable + ".value");
			
			
			if (filterMap != null) {
				
				String filterRuleBase = "rule=~set1~" + inputTable + "~?eId:I~_~";
				
				// Each filter entry gets a distinct number starting at 1; addKvToRule uses it to
				// name its helper variable xxx{n}.
				AtomicInteger cnt = new AtomicInteger(1);
				
				filterMap.forEach((key,val) -> {
					try {
						// Parse errors from a single filter are dropped and the rest still apply.
						// Any other exception, such as a value that is neither String nor SmArray,
						// ends narrowToWide through its outer catch.
						addKvToRule(q, filterRuleBase, key, val, cnt.getAndIncrement());
					} catch (WelvevoParseException e) {
					}
				});
				
	
			}
	
			
			return;
		} catch (Exception e) {
			return;
		}

	}
	
	/**
	 * Turns one filter entry into rules. Null values add nothing, an empty string adds key~_, and
	 * a plain string such as 5 adds key~5 as a literal match. Text in braces becomes a function:
	 * with cnt 3, {gt~5} adds key~?xxx3 and function=~xxx3~gt~5. For {?...}, the text between the
	 * braces is used directly as the match, and the function line starts with the text from after
	 * { up to the first ~.
	 */
	private static void addKvToRule(MakeQuery q, String ruleBase, String key, Object val, int cnt) throws WelvevoParseException {
		if (val == null)
			return;
		
		if (val.getClass() != SmArray.class) {
			String value = (String) val;
			if (value.startsWith("{")) {
			
				String funcVal = value.substring(1, value.indexOf("}"));
				
				if (value.startsWith("{?")) {
					q.addNonRiri(ruleBase + key + "~" + funcVal);
					q.addNonRiri("function=" + value.substring(1, value.indexOf("~")) + "~" + funcVal);
				} else {
					q.addNonRiri(ruleBase + key + "~" + "?xxx" + cnt);
					q.addNonRiri("function=~xxx" + cnt + "~" + funcVal);
				}
			} else if (value.isEmpty() ) {
				q.addNonRiri(ruleBase + key + "~_");
			} else {
				q.addNonRiri(ruleBase + key + "~" + value);
			}
			
		} else {
			// An SmArray becomes a list function on the array's text. A trailing ! on the key, as
			// in site!, is stripped for the rule and turns list into !list.
			if (key.endsWith("!")) {
				q.addNonRiri(ruleBase + key.substring(0, key.length() - 1) + "~" + "?xxx" + cnt);
				q.addNonRiri("function=~xxx" + cnt + "~!list" + val.toString());
			} else {
				q.addNonRiri(ruleBase + key + "~" + "?xxx" + cnt);
				q.addNonRiri("function=~xxx" + cnt + "~list" + val.toString());
			}
			
		}

	}
	
	



	/**
	 * Parses a colon-separated sort spec: any number of leading limit:N or groupby:key pairs, then
	 * an optional min or max followed by sort fields, each optionally prefixed by date. With keys
	 * [ts], limit:10:max:date:ts adds function=~~limit~10 and function=~sort1~sort~DESC~date~var0.
	 * A field not found in keys gets a new rule binding ?var{funcCnt}.
	 */
	private static void addSortFunctions(MakeQuery q, String sort, String ruleBase, ArrayList<String> keys, 
			int funcCnt) throws WelvevoParseException {

		if (sort == null)
			return;

		String[] sParms = sort.split(":");

		int i = 0;

		// Each pass consumes a keyword and its argument, moving i forward by 2.
		while (sParms[i].equals("limit") || sParms[i].equals("groupby")) {

			if (sParms[i].equals("limit")) {
				StringBuffer sortb = new StringBuffer("function=~~limit~");
				i++;
				sortb.append(sParms[i]);
				i++;
				q.addNonRiri(sortb.toString());
			} else {
				StringBuffer sortb = new StringBuffer("function=~~groupby~");
				i++;

				int parmIndex = keys.indexOf(sParms[i]);
				sortb.append("~var" + parmIndex);
				i++;
				q.addNonRiri(sortb.toString());
			}

		}

		if (sParms.length <= i)
			return;

		StringBuffer sortb = new StringBuffer();

		// Anything other than min or max at this point ends the method, and no sort function is
		// added.
		if (!(sParms[i].equals("min") || sParms[i].equals("max")))
			return;

		sortb = new StringBuffer("function=~sort1~sort~");
		if (sParms[i].equals("max"))
			sortb.append("DESC");
		else
			sortb.append("ASC");

		i++;
		// Every remaining token is a sort field, so a date token moves i past itself to the field
		// name that follows it.
		do {
			if (sParms[i].equals("date")) {
				i++;
				int parmIndex = keys.indexOf(sParms[i]);
				if (parmIndex == -1) {
					q.addNonRiri(ruleBase + sParms[i] + "~?var" + funcCnt);
					sortb.append("~date~var" + funcCnt );
				} else {
					sortb.append("~date~var" + parmIndex);
				}
			} else {
				int parmIndex = keys.indexOf(sParms[i]);
				
				if (parmIndex == -1) {
					q.addNonRiri(ruleBase + sParms[i] + "~?var" + funcCnt);
					sortb.append("~var" + funcCnt );
				} else {
					
					sortb.append("~var" + parmIndex);
				}
			}
			i++;
		} while (i < sParms.length);
		
		if (sortb.length() != 0)
			q.addNonRiri(sortb.toString());

		return;
	}
	
	/**
	 * Creates sqliteFuncClass through its public no-argument constructor and registers it under
	 * name on this connection only. The class must extend org.sqlite.Function; otherwise the cast
	 * fails and the method returns false, as it does for any other reflection or registration
	 * error.
	 */
	public static boolean addFunction(Connection conn, String sqliteFuncClass, String name) {

		try {
			Object function = null;
			Class<?> functionClass = Class.forName(sqliteFuncClass);
			Class[] types = new Class[0];

			Constructor constructor = functionClass.getConstructor(types);

			function = constructor.newInstance(new Object[0]);

			Function.create(conn, name, (Function) function);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Loading the class registers the driver with DriverManager, and the method then reports
	 * whether sqlite-jdbc runs its native library. It returns false when the class cannot be
	 * loaded, and synchronized makes concurrent first loads run one at a time.
	 */
	public static synchronized boolean sqliteConnected() {

		try {
			Class.forName("org.sqlite.JDBC");
			return SQLiteJDBCLoader.isNativeMode();
		} catch (Exception e) {
			return false;
		}
	}
	

	/**
	 * Appends a METADATA entity whose entityID is one past the current maximum. It writes an
	 * ENTITY_TYPE=METADATA row followed by one row per guruKeys entry, all with indexID 0 and with
	 * sequence and value2 left unset. A NULL maximum reads as 0 through getLong, giving entity id
	 * 1. SQL errors are swallowed.
	 */
	public static void insertMetadata(Connection conn, HashMap<String, String> guruKeys) {

		// Get the largest entity id in ritdb1
		try {
			ResultSet results = conn.createStatement().executeQuery("select max(entityID) from ritdb1 ");
			Long entityId = results.getLong(1);
			Long ent = entityId + 1;
			results.close();
			
			PreparedStatement prep = conn.prepareStatement(
					"insert into ritdb1 (entityID, indexID, name, value) values (?,?,?,?) ");
			
			
			prep.setLong(1, ent);
			prep.setLong(2, 0);
			prep.setString(3, "ENTITY_TYPE");
			prep.setString(4, "METADATA");
			prep.addBatch();
			
			// The lambda reuses the same prepared statement and entity id, and a bind failure
			// skips only that entry.
			guruKeys.forEach((k,v) -> {
				try {
					prep.setLong(1, ent);
					prep.setLong(2, 0);
					prep.setString(3, k);
					prep.setString(4, v);
					prep.addBatch();
				} catch (Exception e) {}
			});
			
			prep.executeBatch();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			prep.close();
		} catch (SQLException e) {
		}
		return;
	}
	
	/**
	 * Returns every name/value pair of the METADATA entity. The value != 'METADATA' test removes
	 * the ENTITY_TYPE marker row, and it also drops any key whose value is METADATA. A repeated
	 * name keeps the last row read. If several METADATA entities exist, the scalar subquery picks
	 * one. On error it returns whatever was read so far.
	 */
	public static HashMap<String, String> getMetadata(Connection conn) {
		HashMap<String, String> guruKeys = new HashMap<String, String>();
		
		String query = "select name,value from ritdb1 where entityID = "
				+ "(select entityID from ritdb1  where name = 'ENTITY_TYPE' and value = 'METADATA') "
				+ "and value != 'METADATA'"
				;
		
		ResultSet results = executeSqlQuery(conn, query);
		try {
			while (results.next()) {
				guruKeys.put(results.getString(1), results.getString(2));
			}

			results.close();
		} catch (Exception e) {}
		
		return guruKeys;
	}


	
}
