/*
 * Builds and maintains an SQLite store of Guru attributes in which each attribute key/value pair
 * becomes one row (sequence, entityID, indexID, name, value, value2), in several tables that share
 * one schema. Raw attribute bytes are parsed into a map. They are either CBOR (first byte 0xD8) or
 * key=value records separated by 0x1C/0x1D. The map is then given file paths, arrival time and
 * permission, and batch-inserted under one entity ID. After bulk loading, initializeTables indexes
 * the data and moves the rows of expired, obsoleted and superseded entities out of main into
 * trash, deletes and history, copying before deleting. Static state holds a time-seeded sequence
 * counter, the last arrival time written and an indexing flag.
 */
package pelvono.guru;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.SQLiteJDBCLoader;

import pelvono.ritdb.RITdbUtilities;
import pelvono.util.GuruUtilities;

/**
 * Guru Attributes database indexer creates table for attributes and expired attributes as well as 
 * indexes and configures sqlite database.
 */
public class GuruAttributesIndexer {
	
	/**
	 * Source of the sequence column; zero means not yet seeded, which getSequence checks before
	 * handing out numbers.
	 */
	private static AtomicLong _sequence = new AtomicLong(0);
	private static long _lastArrival = 0;
	/**
	 * Set by startIndexing and cleared by endIndexing; while true, updateObjectClassTable returns
	 * without touching the database.
	 */
	private static boolean _indexing = false;


	public static void startIndexing(){
		_indexing = true;
	}

	
	/**
	 * Creates the six attribute tables with the shared schema, plus objectRefs, whose INTEGER
	 * PRIMARY KEY makes SQLite assign entityID on insert. createTable prints its own errors, so
	 * one failing table does not stop the later ones.
	 */
	public static void createInitialTables(Connection db){
		try {
			createTable(db, "main");
			createTable(db, "trash");
			createTable(db, "deletes");
			createTable(db, "history");
			createTable(db, "local");
			createTable(db, "objClasses");
			try (final Statement tmpSm = db.createStatement();) {
				tmpSm.executeUpdate("create table if not exists objectRefs (entityID INTEGER PRIMARY KEY,attrHash TEXT);");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			
		} catch (Throwable t) {
			throw t;
		}
	}
	
	public static void endIndexing(){
		_indexing = false;
	}
	
	
	/**
	 * On the first call, seeds the counter with seconds since 1990-01-01 GMT times one million;
	 * every call then returns the next value.
	 */
	public static long getSequence(){
		if (_sequence.get() == 0) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
			Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			epoch.set(Calendar.YEAR, 1990);
			epoch.set(Calendar.MONTH, 0);
			epoch.set(Calendar.DATE, 1);
			epoch.set(Calendar.HOUR_OF_DAY, 0);
			epoch.set(Calendar.MINUTE, 0);
			epoch.set(Calendar.SECOND, 0);
			epoch.set(Calendar.MILLISECOND, 0);		
			// Whole seconds only. For example, 1,000,000,000 seconds after the epoch seeds 10^15,
			// and the first number returned is 10^15+1. A later run seeds higher as long as the
			// earlier run issued fewer than a million numbers per second that passed between the
			// two seeds.
			Long delta = (cal.getTimeInMillis() - epoch.getTimeInMillis()) / 1000;	
			_sequence.set(delta*1000000);	
		}
		return _sequence.incrementAndGet();
	}


	/**
	 * Returns null for empty input or when parsing finds no usable map. Otherwise it adds path
	 * keys when attrFile is given, always adds arrivalTime and arrivedFrom, and defaults
	 * Permission.
	 */
	public static  HashMap<String, String>  addTimeAndIndex(byte[] gat, File attrFile, String arrival, String source) {
			
		if (gat.length == 0) return null;

		HashMap<String, String> guruKeyMap = convertGatToMap(gat);
		if (guruKeyMap == null) return null;
		if (attrFile != null){
			guruKeyMap.put("attrPath", attrFile.getAbsolutePath());
			String attrTmp = attrFile.getName();
			// attrFile's name must contain a dot, because lastIndexOf returns -1 otherwise and
			// substring throws.
			String attrFileName = attrTmp.substring(0, attrTmp.lastIndexOf('.'));
			guruKeyMap.put("attrFileName", attrFileName);
			// A 16-character base name puts the object beside the attribute file with a .gob
			// extension, e.g. /d/ABCDEFGH12345678.x gives /d/ABCDEFGH12345678.gob. Any other name
			// joins the parent directory with the ObjHash value.
			if (attrFileName.length() == 16) {
				String basename = attrFile.getAbsolutePath();
				String baseFileName = basename.substring(0, basename.lastIndexOf('.'));
				guruKeyMap.put("objPath", baseFileName + ".gob");
			} else {
				guruKeyMap.put("objPath", attrFile.getParent() + "/" + guruKeyMap.get("ObjHash"));
			}
		}
		// A null arrival is replaced by the current Guru time in Guru pattern form; source is
		// stored in either case.
		if (arrival == null) {
			guruKeyMap.put("arrivalTime", arrivalTime());
			guruKeyMap.put("arrivedFrom", source);
		} else {
			guruKeyMap.put("arrivalTime", arrival);
			guruKeyMap.put("arrivedFrom", source);
		}
		
		// Binary-format maps always receive Permission in convertGatBytesToMap, so this default
		// matters only for maps from the CBOR path.
		if (! guruKeyMap.containsKey("Permission")) guruKeyMap.put("Permission", "ALL");
		return guruKeyMap;
	}

	

	/**
	 * Adds one row per non-null key/value pair to ps's batch, all with entityID eid, then executes
	 * and commits them as one transaction. ps must insert six parameters in createTable's column
	 * order, as getInsertStatement builds it. guruKeys needs a Sequence entry, because it is
	 * decoded before the loop.
	 */
	public static void insertAttributes(HashMap<String,String> guruKeys, PreparedStatement ps, long eid, String source, boolean closePs) throws SQLException {
		Iterator<String> iter = guruKeys.keySet().iterator(); 
		Long index = null;
		String val2 = null;

		// insert (sequence INTEGER,entityID INTEGER,indexID INTEGER, name TEXT collate nocase,value TEXT collate nocase,value2 TEXT collate nocase);

		final Statement tmpStatement = ps.getConnection().createStatement();
		// Speed up the batch insert.
		tmpStatement.executeUpdate("PRAGMA synchronous = OFF;");

		// With auto-commit off, the whole batch is one transaction committed below. Auto-commit is
		// switched back on afterwards, so the connection always leaves in auto-commit mode.
		ps.getConnection().setAutoCommit(false);

		// Sequence, which is characters 8 to 15 of the Cid, is decoded from base 36 and becomes
		// the indexID of the Cid-related rows listed below.
		Long cidSeq = GuruUtilities.convertBase36(GuruUtilities.asBytes(guruKeys.get("Sequence")));

		while (iter.hasNext()) {
			val2 = null;
			// index starts at 0 and val2 at null for each key; the blocks below overwrite them
			// only for the keys they match.
			index = 0L;
			String key = iter.next();
			String val = guruKeys.get(key);
			if (key == null || val == null) {
				continue;
			}

			if (key.equalsIgnoreCase("ri.sys.Cid")||
					key.equalsIgnoreCase("attrPath")    ||
					key.equalsIgnoreCase("Cid")    ||
					key.equalsIgnoreCase("RevisionOf")  ||
					key.equalsIgnoreCase("Creator")     ||
					key.equalsIgnoreCase("Sequence")) {
				index = cidSeq;
			}

			// Expiry values longer than 8 characters are read as decimal numbers. Shorter ones
			// must have at least six characters, whose first six are decoded as base 36, so
			// moveExpires can compare indexID against a cutoff.
			if (key.equalsIgnoreCase("ri.sys.ExpireOn") ||
					key.equalsIgnoreCase("trashOn")){
				Long expire = 0L;
				if (val.length() > 8){
					expire = Long.valueOf(val);
				} else {
					expire = GuruUtilities.convertBase36(GuruUtilities.asBytes(val.substring(0, 6)));
				}
				index = expire;
			}

			// arrivalTime rows are indexed by their Unix seconds and get the source argument as
			// value2, not the arrivedFrom entry.
			if (key.equalsIgnoreCase("arrivalTime")){ 
				index = GuruUtilities.getUnixSecondsFromGuruPattern(val);
				_lastArrival = index;
				val2 = source;
			}

			// These rows carry the entity's Permission in value2; Permission may be null for maps
			// that lack it.
			if (key.equalsIgnoreCase("ObjClass")      ||
					key.equalsIgnoreCase("Title")||
					key.equalsIgnoreCase("ri.sys.Cid")||
					key.equalsIgnoreCase("ri.sys.RevisionOf")) {
				val2 = guruKeys.get("Permission");
			}

			// Keys that got no value2 above are given a category: identity for the first test,
			// object for a dotted key, info otherwise.
			if (val2 == null){
				String first = key.substring(0,1);
				if (first == first.toUpperCase()) {
					val2 = "identity";
				} else if (key.contains(".")) {
					val2 = "object";
				} else {
					val2 = "info";
				}
			}

			try {
				if (key == null || val == null) continue;
				// Each row takes a fresh global sequence number, so sequence orders rows across
				// every insert made through getSequence in this process.
				ps.setLong(1, getSequence());
				ps.setLong(2, eid);
				ps.setLong(3, index);
				ps.setString(4, key);
				ps.setString(5, val);
				ps.setString(6, val2);
				ps.addBatch();

			} catch (SQLException e) {
				// A failed bind drops that row only; the rest of the batch still runs.
				System.out.println("Error in performing GuruKeys table insert: " + e);
			}

		}

		ps.executeBatch();
		ps.getConnection().commit();
		ps.getConnection().setAutoCommit(true);

		// Restore normal synchronous mode.
		tmpStatement.executeUpdate("PRAGMA synchronous = NORMAL;");
		tmpStatement.close();

		// ps is closed only on request, letting a caller reuse one prepared statement for many
		// entities.
		if (closePs) ps.close();
	}

	/**
	 * Current Guru time formatted in the Guru date pattern, which insertAttributes turns back into
	 * Unix seconds with getUnixSecondsFromGuruPattern.
	 */
	private static String arrivalTime() {
		return GuruUtilities.getDateForGuruSecs(GuruUtilities.guruTime());
	}


	/** 
	 * Create a new database
	 * 
	 * @param dbfile database file, deleted first if it exists
	 * @return the connection, or null if the database could not be opened
	 */
	public static Connection createDatabase (File dbfile){

		// Deleting an existing file means the returned database always starts without tables.
		if (dbfile.exists()) {
			dbfile.delete();
		}
		Connection db = RITdbUtilities.openDb(dbfile, null);
		if (db == null) {
			System.out.println("Error. Unable to connect to database " + dbfile );
			return db;
		} 

		System.out.println("sqlite ver "+SQLiteJDBCLoader.getVersion());

		return db;
	}


	/**
	 * Creates the table if missing, with text columns that compare case-insensitively. It also
	 * sets synchronous and journaling OFF, which SQLite applies to the connection rather than the
	 * table. SQL errors are printed, not thrown.
	 */
	public static void createTable(Connection db, String tableName){
		try {
			Statement tmpSm = db.createStatement();

			// Attribute table.
			tmpSm.executeUpdate("create table if not exists " + tableName + " (" +
					"sequence INTEGER," +
					"entityID INTEGER," +
					"indexID INTEGER," + 
					"name TEXT collate nocase," +
					"value TEXT collate nocase," +
					"value2 TEXT collate nocase);"
					);
			
			// Disable syncing and journaling.
			try{
				tmpSm.executeUpdate("PRAGMA synchronous = OFF;");
				tmpSm.executeUpdate("PRAGMA journal_mode = OFF;");
				tmpSm.close();
			}catch (Exception e) {
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexes (entityID, name) for per-entity lookups and (name, value) for lookups by attribute,
	 * plus attrHash on objectRefs, then runs analyze so the planner has statistics. SQLite index
	 * names are unique per database, so these fixed names are created once; a call for another
	 * table finds them taken and adds no index to it.
	 */
	public static void indexTable(Connection db, String tableName) throws SQLException{
		Statement tmpSm = db.createStatement();
		tmpSm.executeUpdate("create index if not exists val on " + tableName + " (entityID DESC, name DESC);");
		tmpSm.executeUpdate("create index if not exists entity on " + tableName + " (name DESC, value DESC);");
		tmpSm.executeUpdate("create index if not exists refs on objectRefs (attrHash DESC);");
		tmpSm.execute("analyze");
		tmpSm.close();
	}


	/**
	 * Returns a six-placeholder insert in the table's column order, or null when preparing fails,
	 * e.g. when the table does not exist.
	 */
	public static PreparedStatement getInsertStatement(Connection db, String tableName) {
		PreparedStatement narrowPrepStatement = null;
		try {
			narrowPrepStatement = db.prepareStatement("insert into " + tableName + " values (?,?,?,?,?,?);");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return narrowPrepStatement;
	}

	/**
	 * Copies every row of one entity from main into tableName; this relies on all tables sharing
	 * main's column layout.
	 */
	private static PreparedStatement getCopyStatement(Connection db, String tableName) {
		PreparedStatement narrowPrepStatement = null;
		try {
			narrowPrepStatement = db.prepareStatement("insert into " + tableName + " select * from main where entityID = (?);");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return narrowPrepStatement;
	}

	/**
	 * Deletes every row of one entity from tableName.
	 */
	private static PreparedStatement getRemoveStatement(Connection db, String tableName) {
		PreparedStatement narrowPrepStatement = null;
		try {
			narrowPrepStatement = db.prepareStatement("delete from " + tableName + " where entityID = (?);");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return narrowPrepStatement;
	}



	/**
	 * Moves entities marked ri.sys.Obsoleted=true from main to deletes. commit expects auto-commit
	 * to be off, since JDBC rejects commit otherwise; initializeTables switches auto-commit on
	 * only after its moves.
	 */
	public static void moveDeletes(Connection db){

		PreparedStatement insert = getCopyStatement(db, "deletes");
		PreparedStatement remove = getRemoveStatement(db, "main");
		try {			
			Statement sqlStatement = db.createStatement();

			ResultSet results = null;
			// The nocase collation makes the value match case-insensitive, so 'TRUE' is moved as
			// well as 'true'.
			results = sqlStatement.executeQuery( "select entityId from main where name='ri.sys.Obsoleted' and value='true';");

			while (results.next()){
				Long eid = results.getLong(1);
				insert.setLong(1, eid);
				insert.addBatch();
				remove.setLong(1, eid);
				remove.addBatch();
			}

			// Copies run before removes, so each entity's rows reach deletes before they leave
			// main.
			insert.executeBatch();
			remove.executeBatch();
			insert.close();
			remove.close();
			results.close();
			sqlStatement.close();

			db.commit();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * cutoff is compared with indexID, which insertAttributes sets for ri.sys.ExpireOn and trashOn
	 * rows. An entity moves whole if any of those rows is below the cutoff.
	 */
	public static void moveExpires(Connection db, long cutoff){

		PreparedStatement insert = getCopyStatement(db, "trash");
		PreparedStatement remove = getRemoveStatement(db, "main");
		try {			
			Statement sqlStatement = db.createStatement();

			ResultSet results = null;
			results = sqlStatement.executeQuery( "select entityId from main where (name='ri.sys.ExpireOn' or name='trashOn') and indexID < " + cutoff + ";");

			while (results.next()){
				Long eid = results.getLong(1);
				insert.setLong(1, eid);
				insert.addBatch();
				remove.setLong(1, eid);
				remove.addBatch();
			}

			insert.executeBatch();
			remove.executeBatch();
			insert.close();
			remove.close();
			results.close();
			sqlStatement.close();

			db.commit();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every main entity whose RevisionOf equals the map's RevisionOf into history, the
	 * newest included. When the changes become permanent depends on the connection's commit mode.
	 */
	public static void moveToHistory (HashMap<String, String> guruKeys, Connection db) {
		PreparedStatement insert = getCopyStatement(db, "history");
		PreparedStatement remove = getRemoveStatement(db, "main");

		ResultSet results2 = null;
		String rid = guruKeys.get("RevisionOf");
		try {
			PreparedStatement sqlStatement2 = db.prepareStatement( "select entityId, indexID from main where name='RevisionOf' and value=? order by indexID DESC;");
			sqlStatement2.setString(1, rid);
			results2 = sqlStatement2.executeQuery();
			while (results2.next()) {
				Long eid = results2.getLong(1);
				insert.setLong(1, eid);
				insert.addBatch();
				remove.setLong(1, eid);
				remove.addBatch();
			}
			insert.executeBatch();
			remove.executeBatch();
			results2.close();
			sqlStatement2.close();
			insert.close();
			remove.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as moveToHistory, but takes the matching entities from deletes instead of main.
	 */
	public static void moveDeletesToHistory (HashMap<String, String> guruKeys, Connection db) {
		PreparedStatement insert = getCopyStatement(db, "history");
		PreparedStatement remove = getRemoveStatement(db, "deletes");

		ResultSet results2 = null;
		String rid = guruKeys.get("RevisionOf");
		try {
			PreparedStatement sqlStatement2 = db.prepareStatement( "select entityId, indexID from deletes where name='RevisionOf' and value=? order by indexID DESC;");
			sqlStatement2.setString(1, rid);
			results2 = sqlStatement2.executeQuery();
			while (results2.next()) {
				Long eid = results2.getLong(1);
				insert.setLong(1, eid);
				insert.addBatch();
				remove.setLong(1, eid);
				remove.addBatch();
			}
			insert.executeBatch();
			remove.executeBatch();
			results2.close();
			sqlStatement2.close();
			insert.close();
			remove.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every main entity whose Cid equals the map's Cid into deletes; the outcome depends on
	 * the connection's commit mode.
	 */
	public static void moveToDeletes (HashMap<String, String> guruKeys, Connection db) {
		PreparedStatement insert = getCopyStatement(db, "deletes");
		PreparedStatement remove = getRemoveStatement(db, "main");

		ResultSet results2 = null;
		String cid = guruKeys.get("Cid");
		try {
			PreparedStatement sqlStatement2 = db.prepareStatement( "select entityId, indexID from main where name='Cid' and value=? order by indexID DESC;");
			sqlStatement2.setString(1, cid);
			results2 = sqlStatement2.executeQuery();
			while (results2.next()) {
				Long eid = results2.getLong(1);
				insert.setLong(1, eid);
				insert.addBatch();
				remove.setLong(1, eid);
				remove.addBatch();
			}
			insert.executeBatch();
			remove.executeBatch();
			results2.close();
			sqlStatement2.close();
			insert.close();
			remove.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each RevisionOf value held by more than one row in main, keeps the entity with the
	 * highest indexID (its decoded Cid sequence) and moves the rest to history. For example,
	 * sequences 5 and 9 sharing a RevisionOf leave 9 in main and move 5.
	 */
	public static void moveHistory(Connection db){

		PreparedStatement insert = getCopyStatement(db, "history");
		PreparedStatement remove = getRemoveStatement(db, "main");

		try {
			Statement sqlStatement = db.createStatement();

			ResultSet results = null;
			ResultSet results2 = null;
			results = sqlStatement.executeQuery("SELECT  n0.value, count(*) count " +
					"FROM main n0 " +
					"WHERE n0.name='RevisionOf' group by n0.value having count(*) > 1;");

			while (results.next()){
				String rid = results.getString(1);
				PreparedStatement sqlStatement2 = db.prepareStatement( "select entityId, indexID from main where name='RevisionOf' and value=? order by indexID DESC;");
				sqlStatement2.setString(1, rid);

				results2 = sqlStatement2.executeQuery();
				// Keep the newest revision, move the older ones.
				results2.next();

				while (results2.next()){
					Long eid = results2.getLong(1);
					insert.setLong(1, eid);
					insert.addBatch();
					remove.setLong(1, eid);
					remove.addBatch();
				}
				// Each group's batches run inside the loop, before the next group's query.
				insert.executeBatch();
				remove.executeBatch();

				results2.close();
				sqlStatement2.close();
			}
			insert.close();
			remove.close();
			results.close();
			sqlStatement.close();

			db.commit();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters. Expired entities go to trash before obsoleted ones go to deletes, so an
	 * entity that is both ends up in trash. Superseded revisions go to history last. VACUUM cannot
	 * run inside a transaction, which is why auto-commit is switched on before it.
	 */
	public static void initializeTables(Connection sqlConnection, String mainTableName, boolean expire) throws SQLException {
		try {
			
			System.out.println("indexing " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			GuruAttributesIndexer.indexTable(sqlConnection, mainTableName);

			if (expire){
				System.out.println("Moving Expires to Trash " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				GuruAttributesIndexer.moveExpires(sqlConnection, GuruUtilities.guruTime());		
			}

			System.out.println("Moving Deletes " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			GuruAttributesIndexer.moveDeletes(sqlConnection);

			System.out.println("Moving History " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			GuruAttributesIndexer.moveHistory(sqlConnection);

			sqlConnection.setAutoCommit(true);   

			try(Statement tmpSm = sqlConnection.createStatement();) {
				tmpSm.execute("vacuum");    
			}

		} catch (Throwable t) {
			throw t;
		}
	}
	
	
	/**
	 * Inserts one objClasses row per class name, with entityID 1, indexID 0, the name in the name
	 * column and null value columns. SQL errors are printed, not thrown.
	 */
	public static void initializeObjectClassTable(Connection sqlConnection, HashSet<String> set) {
		
		try {
			final PreparedStatement ps = getInsertStatement(sqlConnection, "objClasses");
			
			set.forEach(c -> {
				try {            
					ps.setLong(1, getSequence());
					ps.setLong(2, 1);
					ps.setLong(3, 0);
					ps.setString(4, c);
					ps.setNull(5, Types.CHAR);
					ps.setNull(6, Types.CHAR);
					ps.addBatch();
					
				} catch (SQLException ex) {
					System.out.println("Error in performing object class table insert: " + ex);
				}	
			});
			
			ps.executeBatch();
			ps.close();
		} catch (SQLException e) {
			System.out.println("Error in performing object class close table insert: " + e);
		}
	}
	
	
	/**
	 * Outside indexing, inserts the class unless a row with that name already exists; the nocase
	 * collation makes the check case-insensitive.
	 */
	public static void updateObjectClassTable(Connection sqlConnection, String value) {
		if (_indexing) return;
			
			ResultSet rs = null;
			try {
				PreparedStatement query = sqlConnection.prepareStatement("SELECT entityID FROM objClasses WHERE name=?;");
				query.setString(1, value);
				rs  = query.executeQuery();
				// Returning here still runs the finally block, which closes the query through the
				// result set's statement.
				if (rs.next()) return;
				PreparedStatement insert = sqlConnection.prepareStatement("INSERT INTO objClasses (sequence, entityID, indexID, name, value, value2) " + "VALUES (" + 
											"?, 1 , 0 , ? , null , null" + ");");
				insert.setLong(1, getSequence());
				insert.setString(2, value);
				insert.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null)rs.getStatement().close();
				} catch (Exception e2) {}
			}
	}
	
	/**
	 * Needs attrFileName in guruKeys, which addTimeAndIndex sets when given a file. Each call
	 * inserts a new row, even when the same attrHash is already present.
	 */
	public static int updateObjectRefTable(Connection sqlConnection, HashMap<String, String> guruKeys) {
		
		ResultSet rs = null;
		try {
			// The new row holds attrFileName and gets its entityID from SQLite. The method returns the
			// entityID of the first row with that attrHash, or 0 when a SQL error occurs.
			PreparedStatement insert = sqlConnection.prepareStatement("INSERT INTO objectRefs (attrHash) VALUES (?);");
			insert.setString(1, guruKeys.get("attrFileName"));
			insert.executeUpdate();
			insert.close();
			PreparedStatement query = sqlConnection.prepareStatement("SELECT entityID FROM objectRefs WHERE attrHash=?;");
			query.setString(1, guruKeys.get("attrFileName"));
			rs = query.executeQuery();            
			if (rs.next()) return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.getStatement().close();
			} catch (Exception e2) {}
		}
		return 0;
	}

	
	/** 
	 * Read Guru Attributes bytes into a Hashmap
	 * <br><br> 
	 * Will fill up hashmap with  
	 * key=val pairs
	 * 
	 * @param attribs attribute bytes
	 * @param length number of bytes of key value pairs to process.
	 *              if length is negative, process all bytes.
	 * @return the hashmap with key value pairs, or null if there is no ri.sys.Cid
	 */
	public static HashMap<String, String> convertGatBytesToMap(byte[] attribs, int length) {
		// A negative length means the whole array; a null array then gives length zero, an empty
		// map and a null result.
		HashMap<String, String> guruKeys = new HashMap<String, String>(32, 0.9f);

		String key=null;
		StringBuffer sb = new StringBuffer();
		if (length < 0) length = (attribs == null) ? 0 : attribs.length;
		for (int i=0; i<length; i++){
			byte b=attribs[i];
			// Only the first '=' of a record ends the key, so "a=b=c" gives key a and value "b=c".
			if (b==0x3d && key==null){
				key = sb.toString();
				sb.setLength(0);
			} else if (b==0x1C || b==0x1D || i == length-1) {
				String val = null;
				if (i == length-1) sb.append((char) b);
				if (key != null) {
					// The character at index 10 becomes 'T' and the value is cut to 19 characters,
					// so "YYYY-MM-DD hh:mm:ss..." becomes "YYYY-MM-DDThh:mm:ss".
					if (key.equalsIgnoreCase("ri.sys.CreationDate")) {
						sb.replace(10,11,"T");
						val = sb.substring(0,19);
					} else {
						val = sb.toString();
					}
				}
				if (key != null && key.length() > 0){
					if (val == null) val = "";
					guruKeys.put(key, val);
				}
				sb.setLength(0);
				key=null;
			} else {
				sb.append((char) b);
			}
		}

		if (guruKeys.get("ri.sys.Cid") == null){
			return null;
		}

		// ObjHash is searched in the whole byte array, not only in the parsed length, with 0x1D as
		// terminator.
		guruKeys.put("ObjHash", GuruUtilities.findValueForKey(attribs, "ObjHash", 0x1D));
		// Short aliases without the ri.sys. prefix; Cid, Obsoleted, RevisionOf and CreationDate
		// are always put, possibly as null.
		guruKeys.put("Cid", guruKeys.get("ri.sys.Cid"));
		guruKeys.put("Obsoleted", guruKeys.get("ri.sys.Obsoleted"));
		if (guruKeys.containsKey("ri.sys.ObjClass")){
			guruKeys.put("ObjClass", guruKeys.get("ri.sys.ObjClass"));
		}
		if (guruKeys.containsKey("ri.sys.Title")){
			guruKeys.put("Title", guruKeys.get("ri.sys.Title"));
		} else {
			guruKeys.put("Title", "no title");
		}
		guruKeys.put("RevisionOf", guruKeys.get("ri.sys.RevisionOf"));
		// The Cid needs at least 16 characters: "AAAAAAAABBBBBBBB" gives Creator AAAAAAAA and
		// Sequence BBBBBBBB.
		guruKeys.put("Sequence", guruKeys.get("ri.sys.Cid").substring(8,16));
		guruKeys.put("Creator", guruKeys.get("ri.sys.Cid").substring(0,8));
		
		if (guruKeys.containsKey("ri.sys.Owner")) guruKeys.put("Owner", guruKeys.get("ri.sys.Owner"));
		if (guruKeys.containsKey("ri.sys.ObjFormat")) guruKeys.put("ObjFormat", guruKeys.get("ri.sys.ObjFormat"));
		guruKeys.put("CreationDate", guruKeys.get("ri.sys.CreationDate"));
		
		// A 16-character permission starting with R becomes ALL, and any other 16-character value
		// is kept. Other non-empty lengths become ALL and are saved as Category. An absent
		// permission sets ALL under both keys.
		if (guruKeys.containsKey("ri.sys.Permission")){
			String tPerm = guruKeys.get("ri.sys.Permission");
			if (tPerm.length() == 16){
				if (tPerm.startsWith("R")){
					guruKeys.put("Permission", "ALL");
				} else {
					guruKeys.put("Permission", tPerm);				
				}
			} else {	
				guruKeys.put("Permission", "ALL");
				if (tPerm.length() > 0) guruKeys.put("Category", tPerm);
			}
		}  else {
			guruKeys.put("Permission", "ALL");
			guruKeys.put("ri.sys.Permission", "ALL");
		}
		
		return guruKeys;
	}


	/**
	 * A first byte of 0xD8 selects the CBOR reader; gat must be non-empty, which addTimeAndIndex
	 * checks first. A CBOR map lacking ObjHash gets it copied from ri.sys.ObjHash.
	 */
	public static HashMap<String, String>  convertGatToMap(byte[] gat) {
		HashMap<String, String> guruKeyMap = null;
		if (gat[0] == (byte) 0xD8){
			guruKeyMap = GuruAttributesCreator.convertGatCborToMap(gat);
			if (! guruKeyMap.containsKey("ObjHash")) guruKeyMap.put("ObjHash", guruKeyMap.get("ri.sys.ObjHash"));   
		} else {
			// The binary path parses only the bytes before the first 0x1C.
			int gatEnd = GuruUtilities.findFirstByte(gat, (byte) 0x1C);
			guruKeyMap = convertGatBytesToMap(gat, gatEnd);
		}
		return guruKeyMap;
	}
	
	/**
	 * Sets the file's modification time from the arrival pattern, converting Unix seconds to
	 * milliseconds.
	 */
	private static void updateFileDate(File file, String arrivalTime) {
		file.setLastModified(GuruUtilities.getUnixSecondsFromGuruPattern(arrivalTime) * 1000L);
		
	}
}
