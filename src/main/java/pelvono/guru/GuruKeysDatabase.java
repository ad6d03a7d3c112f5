/*
 * Keeps a SQLite index of guru objects as entity/name/value rows spread over the main, history,
 * deletes and trash tables. Construction indexes the repository directory, opens the database,
 * seeds an entity-id counter above the highest id in all four tables and prepares the trash query;
 * reindex repeats that sequence after deleting the database file. insertObject saves a GAT and an
 * optional object through the object store, then routes the attribute map into main, deletes or
 * history by comparing its Sequence with the row sharing its RevisionOf, and sends a change
 * message when the entry becomes current. clean drops expired entries, dumps trashed log entries
 * with their files and prunes old query-cache files. The query helpers mostly bind values as
 * parameters, splice table names into the SQL and close each result set's statement in a finally
 * block.
 */
package pelvono.guru;

import java.io.File;
import java.io.FileFilter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.SQLiteJDBCLoader;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class GuruKeysDatabase {

	/**
	 * Directory that holds guruKeys.sqlite; it is also the root that GuruBootIndexer walks at
	 * construction and on reindex.
	 */
	public File _guruDirectory = null;
	private Connection _guruKeys = null;
	/**
	 * Entity-id generator shared by every insert path. The constructor stores max+1 and
	 * getEntityId increments before returning, so with a highest stored id of 41 the counter holds
	 * 42 and the first id handed out is 43.
	 */
	private AtomicLong _entityId;
	/**
	 * Six-column insert into main, prepared in openDatabase and closed by close.
	 */
	private PreparedStatement _narrowPrepStatement = null;
	private GuruKeysPortal _portal;
	/**
	 * Startup arguments; clean reads "ignoreExpires" from them, and they are handed to the indexer
	 * on construction and reindex.
	 */
	private HashMap<String, String> _args;
	/**
	 * Batch query over trashed log entries, prepared by initQueries and run by dumpTrash; it stays
	 * null if preparation fails.
	 */
	private PreparedStatement _trashQuery = null;

	public GuruKeysDatabase(String dir, GuruKeysPortal portal, HashMap<String, String> map) {
		this._guruDirectory = new File(dir);
		this._portal = portal;
		this._args = map;
		this._entityId = new AtomicLong(0L);

		// index repo
		_portal.log(" guru repo: " + _guruDirectory.getAbsolutePath());
		// The connection field is still null here because openDatabase runs afterwards, so
		// indexRepo runs before any of this object's own queries could work.
		GuruBootIndexer.indexRepo(_guruDirectory, portal, map, this, _portal.getTimeZone());

		// open database
		this.openDatabase();

		// Get max entity id so we can initialize the gen
		Long maxMain = RITdbUtilities.getMaxEid(_guruKeys, "main");
		// An empty main table gives a floor of 1, so a fresh database hands out 3 as its first
		// entity id (1 + 1 stored, then incremented).
		if (maxMain == null) {
			maxMain = 1L;
		}
		// Rows are inserted into main, deletes and history with ids from this counter, so it must
		// start above the largest id in every table; a lower seed could give a new entity an id
		// already used by a history, delete or trash row.
		Long maxHist = RITdbUtilities.getMaxEid(_guruKeys, "history");
		if (maxHist != null) {
			if (maxHist > maxMain) {
				maxMain = maxHist;
			}
		}
		Long maxDeletes = RITdbUtilities.getMaxEid(_guruKeys, "deletes");
		if (maxDeletes != null) {
			if (maxDeletes > maxMain) {
				maxMain = maxDeletes;
			}
		}
		Long maxTrash = RITdbUtilities.getMaxEid(_guruKeys, "trash");
		if (maxTrash != null) {
			if (maxTrash > maxMain) {
				maxMain = maxTrash;
			}
		}
		// Example: main max 12, history max 41, deletes and trash empty, so 42 is stored here.
		_entityId.getAndSet(maxMain + 1L);

		// initialize any queries
		this.initQueries();
	}

	public String getGuruId() {
		return this._portal.getGuruId();
	}

	/**
	 * Closes the insert statement before the connection; a failure is printed and not rethrown.
	 */
	public void close() {
		try {
			if (_narrowPrepStatement != null) {
				_narrowPrepStatement.close();
			}
			if (_guruKeys != null) {
				_guruKeys.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clean() {

		// remove expired key value entries
		try {
			// With autocommit off, all of moveExpires' row moves form one transaction, and turning
			// autocommit back on commits them together under standard JDBC rules.
			_guruKeys.setAutoCommit(false);

			// Expiry is skipped only when the argument is exactly the string "true"; a missing key
			// or any other value, "TRUE" included, still runs it.
			if (!_args.containsKey("ignoreExpires") || !_args.get("ignoreExpires").equals("true")) {
				GuruAttributesIndexer.moveExpires(_guruKeys, GuruUtilities.guruTime());
			}
			_guruKeys.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed commit leaves the move's transaction open under autocommit, which would
			// keep every later write uncommitted; it is rolled back so later writes commit again.
			try (Statement tstate = _guruKeys.createStatement()) {
				tstate.execute("rollback");
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}

		// remove any rows that reference a deleted file
		try {
			// Caught here so a failing trash dump does not stop the cache cleanup below.
			dumpTrash();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// clean up old oq cache files
		cleanOQCache();
	}

	//TODO: should we check to ensure that the guru has enough space?
	// Will need to wait on the answer to this in order to create the SQL
	void markAsTrash(ArrayList<String> classesToTrash, int numberToRemove) {

		// Guru time is used twice: as the indexID of each new row and, multiplied by 1296 and
		// converted to base 36, as its value string.
		Long time = GuruUtilities.guruTime();

		String value = GuruUtilities.asString(GuruUtilities.convertBase36(time *
			1296L));

		// Insert-select that adds a 'trashOn' row to each chosen entity in main. The join keeps
		// only log, tester equipment-log and event classes, the where clause picks each entity's
		// Sequence row, and the ordering takes the lowest indexIDs first, up to numberToRemove
		// entities.
		String lead = "insert  into main (entityID, indexID, name, value) "
			+ "select main.entityID,";
		// Since the where clause only passes Sequence rows, the case expression always yields
		// 'trashOn' as the new row's name.
		String trailing = ",case when main.name = 'Sequence' then 'trashOn' end name,'";
		String trailing2 = "' from main "
			+ "join main n1 on main.entityID = n1.entityID and n1.name = 'ri.sys.ObjClass' "
			+ "and n1.value in ('RITdb.log', 'RITdb.equipmentlog.tester','RITdb.event') "
			+ "where main.name = 'Sequence' "
			+ "order by main.indexID ASC limit ";

		StringBuffer sb = new StringBuffer();
		sb.append(lead);
		sb.append(Long.toString(time));
		sb.append(trailing);
		sb.append(value);
		sb.append(trailing2);
		// Only the time, its converted value and the integer limit are spliced into the SQL;
		// everything else is fixed text.
		sb.append(Integer.toString(numberToRemove));

		try {
			try (Statement tstate = _guruKeys.createStatement()) {
				tstate.execute(sb.toString());
			}
		} catch (SQLException e) {
			// SQL errors are printed and not rethrown, so callers cannot tell whether any rows
			// were marked.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the index from scratch: close, delete the database file, re-index the directory,
	 * then reopen and re-prepare. The entity-id counter keeps its current value rather than being
	 * re-seeded.
	 */
	public void reindex() {
		this.close();
		String dir = _guruDirectory.getAbsolutePath();
		File dbfile = new File(dir + File.separator + "guruKeys.sqlite");
		try {
			this._guruKeys.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The result of delete is not checked; the indexer runs next in either case.
		dbfile.delete();
		_portal.log("creating new guru keys database");
		GuruBootIndexer.indexRepo(_guruDirectory, _portal, _args, this, _portal.getTimeZone());
		this.openDatabase();
		this.initQueries();
	}

	/**
	 * Builds a comma-separated list of JDBC markers, e.g. 3 gives "?,?,?". A count of 0 gives an
	 * empty string, so a caller with an empty list builds an empty IN list.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * True when any row in the table has name ri.sys.Cid and the given value. The table name is
	 * spliced into the SQL, while the cid is bound as a parameter.
	 */
	public boolean doesCidExist(String cid, String table) throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement ps = _guruKeys
				.prepareStatement("SELECT entityID FROM " + table + " WHERE name='ri.sys.Cid' AND value=?;");
			ps.setString(1, cid);
			rs = ps.executeQuery();
			return rs.next();
		} finally {
			try {
				if (rs != null) {
					// Closing the statement through the result set also releases the prepared
					// statement made above.
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Return list of cids missing from main, history, deletes and trash tables
	public ArrayList<String> missingCids(ArrayList<String> cids) {
		ResultSet rs = null;
		ArrayList<String> rtn = new ArrayList<String>();
		HashSet<String> found = new HashSet<>();

		String inlist = placeholders(cids.size());
		StringBuffer sb = new StringBuffer(
			"SELECT value FROM main WHERE name='ri.sys.Cid' AND value in (");
		sb.append(inlist);
		sb.append(" )");
		sb.append(" union all ");
		sb.append("SELECT value FROM history WHERE name='ri.sys.Cid' AND value in (");
		sb.append(inlist);
		sb.append(" )");
		sb.append(" union all ");
		sb.append("SELECT value FROM deletes WHERE name='ri.sys.Cid' AND value in (");
		sb.append(inlist);
		sb.append(" )");
		sb.append(" union all ");
		sb.append("SELECT value FROM trash WHERE name='ri.sys.Cid' AND value in (");
		sb.append(inlist);
		sb.append( " )");

		try {
			try {
				PreparedStatement ps = _guruKeys.prepareStatement(sb.toString());
				int p = 1;
				// The same cids are bound four times, once per table, so parameters run from 1 to
				// 4n; with 2 cids there are 8 markers.
				for (int t = 0; t < 4; t++) {
					for (int i = 0; i < cids.size(); i++) {
						ps.setString(p++, cids.get(i));
					}
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					found.add(rs.getString(1));
				}
			} finally {
				if (rs != null) {
					rs.getStatement().close();
				}
			}
		} catch (Exception e) {
		}

		cids.forEach(c -> {
			if (!found.contains(c)) {
				rtn.add(c);
			}
		});

		return rtn;
	}

	// Return all the cids that have arrivalTime after specified time
	public ArrayList<String> allCids(String after, String limit, String before) {
		ResultSet rs = null;
		ArrayList<String> mainCids = new ArrayList<String>();
		ArrayList<String> deletesCids = new ArrayList<String>();

		StringBuffer mainSql = new StringBuffer(
			"SELECT n1.value FROM main ");
		mainSql.append(" join main n1 on main.entityID = n1.entityID and n1.name = 'ri.sys.Cid' ");
		if (before != null) {
			mainSql.append(" and main.indexID <=  "
				+ Long.toString(GuruUtilities.convertBase36(GuruUtilities.asBytes(before))));
		}
		// Both sides go through SQLite datetime(), so after must be a form datetime() can parse;
		// otherwise the comparison is against NULL and matches nothing.
		mainSql.append(" where main.name = 'arrivalTime' and datetime(main.value) > datetime(?)");
		mainSql.append(" order by main.indexID desc limit ?");
		try {
			try {
				PreparedStatement ps = _guruKeys.prepareStatement(mainSql.toString());
				ps.setString(1, after);
				// limit is bound as a string parameter and not spliced into the SQL.
				ps.setString(2, limit);
				rs = ps.executeQuery();
				while (rs.next()) {
					mainCids.add(rs.getString(1));
				}
			} finally {
				if (rs != null) {
					rs.getStatement().close();
				}
			}
		} catch (Exception e) {
		}

		StringBuffer deletesSql = new StringBuffer("SELECT n1.value FROM deletes ");
		deletesSql.append(" join deletes n1 on deletes.entityID = n1.entityID and n1.name = 'ri.sys.Cid' ");
		if (before != null) {
			deletesSql.append(" and deletes.indexID <=  "
				+ Long.toString(GuruUtilities.convertBase36(GuruUtilities.asBytes(before))));
		}
		deletesSql.append(" where deletes.name = 'arrivalTime' and datetime(deletes.value) > datetime(?)");
		deletesSql.append(" order by deletes.indexID desc limit ?");

		try {
			try {
				PreparedStatement ps = _guruKeys.prepareStatement(deletesSql.toString());
				ps.setString(1, after);
				ps.setString(2, limit);
				rs = ps.executeQuery();
				while (rs.next()) {
					deletesCids.add(rs.getString(1));
				}
			} finally {
				if (rs != null) {
					rs.getStatement().close();
				}
			}
		} catch (Exception e) {
		}

		// Empty list? send back other list
		if (mainCids.size() == 0) {
			return deletesCids;
		}
		if (deletesCids.size() == 0) {
			return mainCids;
		}

		// For simplicity, of the two sets maintain the most recent elements
		// that would be found within limit
		long mainIndex =
			GuruUtilities.convertBase36(GuruUtilities.asBytes(mainCids.get(mainCids.size() - 1).substring(8, 16)));
		long deletesIndex =
			GuruUtilities.convertBase36(GuruUtilities.asBytes(deletesCids.get(deletesCids.size() - 1).substring(8, 16)));
		// The list whose last entry decodes higher goes first: with main at 500 and deletes at
		// 300, the deletes cids are appended after main's.
		if (mainIndex > deletesIndex) {
			mainCids.addAll(deletesCids);
			return mainCids;
		}
		deletesCids.addAll(mainCids);
		return deletesCids;
	}

	/**
	 * Searches the given table for a RevisionOf value and returns its indexID
	 *
	 * @param rid
	 * @param table
	 * @return Long indexID of found rid. null if not found
	 * @throws SQLException
	 */
	public Long doesRidExist(String rid, String table) throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement ps = _guruKeys
				.prepareStatement("SELECT indexID FROM " + table + " WHERE name='RevisionOf' AND value=?;");
			ps.setString(1, rid);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getLong(1);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Self-joins main three times on entityID. n0 matches the given name and value, and n1 and n2
	 * supply attrPath and objPath. Only the first row is used, which is the one with the highest
	 * attrPath indexID. Returns null when nothing matches or the query fails.
	 */
	public String[] querySingleKey(String name, String val) {
		ResultSet rs = null;
		String[] rtn = null;
		try {
			PreparedStatement ps = _guruKeys.prepareStatement(
				"SELECT n1.value, n2.value, n1.indexID " + "FROM main n0, main n1, main n2 "
					+ "WHERE n0.entityID=n1.entityID AND n0.entityID=n2.entityID "
					+ "AND n0.name=?" + " AND n1.name='attrPath' AND n2.name='objPath' "
					+ "AND n0.value=?" + " ORDER BY n1.indexID DESC");
			ps.setString(1, name);
			ps.setString(2, val);
			rs = ps.executeQuery();
			if (rs.next()) {
				rtn = new String[3];
				rtn[0] = rs.getString(1);
				rtn[1] = rs.getString(2);
				rtn[2] = Long.valueOf(rs.getLong(3)).toString();
			}
		} catch (SQLException e) {
			System.out.println("Error in performing GuruKeys rid query: " + e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	/**
	 * Adds every value stored under key in the table to startingSet, which is changed in place and
	 * returned. A new set with capacity 5000 is created only when null is passed.
	 */
	public HashSet<String> queryValuesForKey(String table, String key, HashSet<String> startingSet) {
		ResultSet rs = null;
		HashSet<String> rtn = startingSet;
		if (rtn == null) {
			rtn = new HashSet<>(5000);
		}
		try {
			PreparedStatement ps = _guruKeys
				.prepareStatement("SELECT value FROM " + table + " WHERE name=?");
			ps.setString(1, key);
			rs = ps.executeQuery();
			while (rs.next()) {
				rtn.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}

		return rtn;
	}

	/**
	 *
	 * @param val
	 * @return String array of four elements [attrPath, objPath, indexID, cid],
	 * or null if the cid is not found
	 */
	public String[] queryByCid(String val) {
		String table = null;
		ResultSet rs = null;
		String[] rtn = null;
		try {
			if (doesCidExist(val, "main")) {
				table = "main";
			}
			if (doesCidExist(val, "history")) {
				table = "history";
			}
			if (doesCidExist(val, "deletes")) {
				table = "deletes";
			}
			if (doesCidExist(val, "trash")) {
				table = "trash";
			}

			// not found?
			if (table == null) {
				return null;
			}

			// Same three-way self-join as querySingleKey, run on the table chosen above; only the
			// newest attrPath row is kept, and the cid itself fills the fourth slot.
			PreparedStatement ps = _guruKeys
				.prepareStatement("SELECT n1.value, n2.value, n1.indexID " + "FROM " + table + " n0, "
					+ table + " n1, " + table + " n2 "
					+ "WHERE n0.entityID=n1.entityID AND n0.entityID=n2.entityID "
					+ "AND n0.name='Cid' AND n1.name='attrPath' AND n2.name='objPath' "
					+ "AND n0.value=?"
					+ " ORDER BY n1.indexID DESC");
			ps.setString(1, val);
			rs = ps.executeQuery();

			if (rs.next()) {
				rtn = new String[4];
				rtn[0] = rs.getString(1);
				rtn[1] = rs.getString(2);
				rtn[2] = Long.valueOf(rs.getLong(3)).toString();
				rtn[3] = val;
			}
		} catch (SQLException e) {
			System.out.println("Error in performing GuruKeys CID query: " + e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	/**
	 * state is used as a table name. The subquery finds the entity holding this cid, and all its
	 * name/value pairs are collected; a repeated name keeps the last value read. Closing the
	 * statement with try-with-resources also closes its result set.
	 */
	public HashMap<String, String> getAttributesForCid(String state, String cid) {
		HashMap<String, String> rtn = new HashMap<>();
		ResultSet rs = null;
		try {
			try (PreparedStatement statement = _guruKeys.prepareStatement("SELECT name, value " + "FROM " + state + " " + "WHERE entityId = (Select entityId from " + state + " where name = 'ri.sys.Cid' and value = ?)")) {
				statement.setString(1, cid);
				rs = statement.executeQuery();
				while (rs.next()) {
					rtn.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException e) {
			System.out.println("Error in performing keys cid query: " + e);
		}
		return rtn;
	}

	/**
	 * Returns the entity id as a decimal string, or null when the cid is absent from the table or
	 * the lookup fails. The existence check costs one extra query before the fetch.
	 */
	public String eidForCid(String table, String cid) {
		ResultSet rs = null;
		String rtn = null;
		try {
			if (doesCidExist(cid, table)) {
				PreparedStatement ps = _guruKeys
					.prepareStatement("SELECT n0.entityId FROM " + table + " n0"
						+ " WHERE  n0.name='ri.sys.Cid' AND n0.value=?");
				ps.setString(1, cid);
				rs = ps.executeQuery();
				if (rs.next()) {
					rtn = Integer.toString(rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			System.out.println("Error in performing GuruKeys CID query: " + e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	/**
	 * eid is bound as a string; only the first matching row's sequence column is returned, as a
	 * decimal string, or null.
	 */
	public String seqForEidAndName(String table, String eid, String name) {
		ResultSet rs = null;
		String rtn = null;
		try {
			PreparedStatement ps = _guruKeys
				.prepareStatement("SELECT n0.sequence FROM " + table + " n0"
					+ " WHERE n0.entityId = ? AND n0.name=?");
			ps.setString(1, eid);
			ps.setString(2, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				rtn = Long.toString(rs.getLong(1));
			}
		} catch (SQLException e) {
			System.out.println("Error in performing GuruKeys CID query: " + e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	public ArrayList<String> getEidsForAttribute(String table, String query)
		throws SQLException {
		// query must have the form name=value. For "a=b=c" the value matched is "b", and a query
		// without '=' throws ArrayIndexOutOfBoundsException before any SQL runs.
		String[] kv = query.split("=");
		ResultSet rs = null;
		ArrayList<String> answer = new ArrayList<>();
		String sql = "SELECT n0.entityId " + "FROM " + table + " n0 "
			+ "WHERE n0.name=? AND n0.value=?";

		try {
			PreparedStatement ps = _guruKeys.prepareStatement(sql);
			ps.setString(1, kv[0]);
			ps.setString(2, kv[1]);
			rs = ps.executeQuery();
			while (rs.next()) {
				answer.add(rs.getString(1));
			}
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}

		return answer;
	}

	/**
	 * Returns those of the given values that appear under key in the table. key takes parameter 1,
	 * so the values take 2 through n+1.
	 */
	public ArrayList<String> checkForAttribute(String table, String key, ArrayList<String> values)
		throws SQLException {
		ResultSet rs = null;
		ArrayList<String> answer = new ArrayList<>();
		String inlist = placeholders(values.size());

		String sql = "SELECT n0.value " + "FROM " + table + " n0 "
			+ "WHERE n0.name=? AND n0.value IN ( " + inlist + " )";

		try {
			PreparedStatement ps = _guruKeys.prepareStatement(sql);
			ps.setString(1, key);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 2, values.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				answer.add(rs.getString(1));
			}
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}

		return answer;
	}

	/**
	 * Distinct values of key across the listed entities; the entity ids take parameters 2 through
	 * n+1.
	 */
	public ArrayList<String> getAttributeValuesForEids(String table, String key, ArrayList<String> eids)
		throws SQLException {
		ResultSet rs = null;
		ArrayList<String> answer = new ArrayList<>();
		String inlist = placeholders(eids.size());

		String sql = "SELECT DISTINCT n0.value " + "FROM " + table + " n0 "
			+ "WHERE n0.name=? AND n0.entityId IN ( " + inlist + " )";

		try {
			PreparedStatement ps = _guruKeys.prepareStatement(sql);
			ps.setString(1, key);
			for (int i = 0; i < eids.size(); i++) {
				ps.setString(i + 2, eids.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				answer.add(rs.getString(1));
			}
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}

		return answer;
	}

	/**
	 * Deletes every row of each listed entity from the table. Despite the throws clause, SQL
	 * errors here are printed and not rethrown.
	 */
	public void removeEntities(String table, ArrayList<String> eids) throws SQLException {
		String inlist = placeholders(eids.size());

		String sql = "DELETE FROM " + table + " WHERE entityId IN ( " + inlist + " )";

		try {
			try (PreparedStatement tstate = _guruKeys.prepareStatement(sql)) {
				for (int i = 0; i < eids.size(); i++) {
					tstate.setString(i + 1, eids.get(i));
				}
				tstate.execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Find the most recent value of the timestamp for a guru and return it
	public long getMaxTimestamp(String guruId) {
		ResultSet results = null;
		long rtn = 0L;
		try {
			PreparedStatement ps = _guruKeys
				.prepareStatement("select max(indexID) from main where name='Creator' and value=?;");
			ps.setString(1, guruId);
			results = ps.executeQuery();
			rtn = results.getLong(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (results != null) {
					results.getStatement().close();
				}
			} catch (Exception e) {
			}
		}

		return rtn;
	}

	/**
	 *
	 * @return next entity id
	 */
	public long getEntityId() {
		return this._entityId.incrementAndGet();
	}

	/**
	 *
	 * @return handle to sqlite database
	 */
	public Connection getDatabase() {
		return _guruKeys;
	}

	/**
	 * The caller owns the returned result set and must close its statement, as getKeyNames does
	 * through rs.getStatement().close().
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet results = null;
		results = _guruKeys.createStatement().executeQuery(sql);
		return results;
	}

	public boolean execute(String sql) throws SQLException {
		try (Statement statement = _guruKeys.createStatement()) {
			// Returns true only when the first result is a result set, as standard JDBC execute
			// does.
			return statement.execute(sql);
		}
	}

	/**
	 * When the rules fail to convert to SQL, the error is printed and null is returned, so callers
	 * must check for null.
	 */
	public ResultSet executeQuery(MakeQuery rules) throws SQLException {
		ResultSet results = null;
		try {
			String sql = rules.toSql();
			results = _guruKeys.createStatement().executeQuery(sql);
		} catch (WelvevoParseException e) {
			e.printStackTrace();
		}
		return results;
	}

	public ArrayList<String> getKeyNames() {
		ResultSet rs = null;
		ArrayList<String> valList = new ArrayList<String>();
		try {
			// Lists each distinct attribute name in main once; an error is logged through the
			// portal and the names read so far are returned.
			rs = executeQuery("SELECT DISTINCT main.name FROM main");
			while (rs.next()) {
				valList.add(rs.getString(1));
			}
		} catch (SQLException e) {
			_portal.logError("Error in performing GuruKeys KQ query: " + e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
			} catch (Exception e) {
			}
		}
		return valList;
	}

	/**
	 * This routine initializes the Guru keys database.
	 */
	private void openDatabase() {
		String dbName = _guruDirectory + File.separator + "guruKeys.sqlite";
		_guruKeys = RITdbUtilities.openDb(new File(dbName), _portal);
		if (_guruKeys == null) {
			_portal.logError("Error. Unable to connect to database " + dbName);
			return;
		}
		System.out.println("sqlite ver " + SQLiteJDBCLoader.getVersion());

		try {
			_narrowPrepStatement = _guruKeys.prepareStatement("insert into main values (?,?,?,?,?,?);");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new cid, or null when the GAT cannot be saved, the cid is already in main,
	 * history or deletes, or the object cannot be written. A caught SQL failure still returns the
	 * cid.
	 */
	public String insertObject(byte[] gat, HashMap<String, String> infoAttrs, byte[] object, GuruObjectStore store, String source) {
		// Given the GAT and object and information if we didn't bring it (guru to guru) generate meta data
		File gatFile = store.hashAndSaveGuruGat(gat);
		if (gatFile == null) {
			return null;
		}
		HashMap<String, String> guruKeyMap = GuruAttributesIndexer.addTimeAndIndex(gat, gatFile, null, source);

		try {
			// Does the Guru have this CID?
			// This may occur if we no longer track this coordinate and we are replaying these updates from a guru peer
			// looking to bring our guru up to date
			if (doesCidExist(guruKeyMap.get("Cid"), "main")) {
				return null;
			}
			if (doesCidExist(guruKeyMap.get("Cid"), "history")) {
				return null;
			}
			if (doesCidExist(guruKeyMap.get("Cid"), "deletes")) {
				return null;
			}

			// Any objects
			if (object != null) {
				String objPath = store.hashAndSaveGuruObject(object);
				// an object that could not be written leaves neither its GAT nor an index entry
				if (objPath == null) {
					store.removeFile(gatFile.getAbsolutePath());
					return null;
				}
				guruKeyMap.put("objPath", objPath);
			}

			// Is this new information or older information that should be included in history table
			boolean isDelete = guruKeyMap.get("Obsoleted").equalsIgnoreCase("true");

			// oldSeq is the indexID of main's row with the same RevisionOf, and newSeq is this
			// entry's Sequence decoded from base 36; the two are compared numerically below.
			Long oldSeq = doesRidExist(guruKeyMap.get("RevisionOf"), "main");
			Long newSeq = GuruUtilities
				.convertBase36(GuruUtilities.asBytes(guruKeyMap.get("Sequence")));

			// The key value map gets placed to main, deletes, or history table
			if (oldSeq == null) {
				// With no current revision in main, an earlier delete with the same RevisionOf
				// decides the outcome.
				Long deleteSeq = doesRidExist(guruKeyMap.get("RevisionOf"), "deletes");
				if (deleteSeq == null) {
					// No RevisionOf in main or deletes then just insert
					if (isDelete) {
						GuruAttributesIndexer.insertAttributes(guruKeyMap,
							GuruAttributesIndexer.getInsertStatement(getDatabase(), "deletes"),
							getEntityId(), source, true);
					} else {
						GuruAttributesIndexer.insertAttributes(guruKeyMap,
							GuruAttributesIndexer.getInsertStatement(getDatabase(), "main"),
							getEntityId(), source, true);
						// The object-class table is updated only on this path, a brand-new
						// revision landing in main.
						GuruAttributesIndexer.updateObjectClassTable(getDatabase(),
							guruKeyMap.get("ri.sys.ObjClass"));
					}
					this.sendGuruUpdateMessage(guruKeyMap);
				} else if (newSeq > deleteSeq) {
					// There is an old delete that needs to move to history
					GuruAttributesIndexer.moveDeletesToHistory(guruKeyMap, getDatabase());
					if (isDelete) {
						GuruAttributesIndexer.insertAttributes(guruKeyMap,
							GuruAttributesIndexer.getInsertStatement(getDatabase(), "deletes"),
							getEntityId(), source, true);
					} else {
						GuruAttributesIndexer.insertAttributes(guruKeyMap,
							GuruAttributesIndexer.getInsertStatement(getDatabase(), "main"),
							getEntityId(), source, true);
					}
					this.sendGuruUpdateMessage(guruKeyMap);
				} else {
					// There is a newer delete with the same revisionof, so this one only goes to history
					GuruAttributesIndexer.insertAttributes(guruKeyMap,
						GuruAttributesIndexer.getInsertStatement(getDatabase(), "history"),
						getEntityId(), source, true);
				}
			} else if (newSeq > oldSeq) {
				// There is an older revisionof.  Bump old revision or deletion to history, then insert new version
				GuruAttributesIndexer.moveToHistory(guruKeyMap, getDatabase());
				if (isDelete) {
					GuruAttributesIndexer.insertAttributes(guruKeyMap,
						GuruAttributesIndexer.getInsertStatement(getDatabase(), "deletes"),
						getEntityId(), source, true);
				} else {
					GuruAttributesIndexer.insertAttributes(guruKeyMap,
						GuruAttributesIndexer.getInsertStatement(getDatabase(), "main"),
						getEntityId(), source, true);
				}
				this.sendGuruUpdateMessage(guruKeyMap);
			} else {
				// There is a newer revisionof, so this one only goes to history
				GuruAttributesIndexer.insertAttributes(guruKeyMap,
					GuruAttributesIndexer.getInsertStatement(getDatabase(), "history"),
					getEntityId(), source, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Returns just the cid of the object, not the cid.gat
		return guruKeyMap.get("Cid");

	}

	// Send an update message for internal notification of interested parties
	private void sendGuruUpdateMessage(HashMap<String, String> keys) {
		// The payload is a single omap that is opened, filled and closed with end() before the
		// message goes to the cell. The fields are read from the ri.sys.* keys and may be null,
		// and Title is added only when present.
		SystemMessage sm = new SystemMessage("admin", "nodeAdmin", null, null);
		sm.setTopicExtension("guruChange");
		sm.getPayload().startOmap("guruChange");
		sm.getPayload().put("Cid", keys.get("ri.sys.Cid"));
		sm.getPayload().put("RevisionOf", keys.get("ri.sys.RevisionOf"));
		sm.getPayload().put("ObjClass", keys.get("ri.sys.ObjClass"));
		sm.getPayload().put("Obsoleted", keys.get("ri.sys.Obsoleted"));
		sm.getPayload().put("Owner", keys.get("ri.sys.Owner"));
		sm.getPayload().put("arrivalTime", keys.get("arrivalTime"));
		if (keys.containsKey("ri.sys.Title")) {
			sm.getPayload().put("ri.sys.Title", keys.get("ri.sys.Title"));
		}
		sm.getPayload().end();

		_portal.sendSmToCell(sm);
	}

	/**
	 * The trash query returns at most 100 oldest trashed log entries, with their objPath and
	 * attrPath. Their attribute files are removed, objects no longer referenced by main, history
	 * or deletes are removed, and then their trash rows are deleted.
	 */
	public void dumpTrash() throws Exception {

		Long now = System.nanoTime();

		ResultSet rs = _trashQuery.executeQuery();
		ArrayList<Long> eids = new ArrayList<>();
		ArrayList<String> attrs = new ArrayList<>();
		ArrayList<String> objs = new ArrayList<>();
		while (rs.next()) {
			eids.add(rs.getLong(1));
			objs.add(rs.getString(2));
			attrs.add(rs.getString(3));
		}
		rs.close();

		// For each file -- remove
		int totalRemoved = eids.size();
		if (totalRemoved > 0) {
			// We now know that we can remove all attrs files but maybe not the objects files
			attrs.forEach(attrPath -> {
				_portal.getObjectStore().removeFile(attrPath);
			});
			attrs.forEach(attrPath -> {
				System.out.println("possible remove " + attrPath);
			});
			// Look up which object files are no longer referenced
			String lead = "select value from trash "
				+ "WHERE name = 'objPath' and value in (";
			String trailing = ") "
				+ "and value not in (select value from main where name = 'objPath' union select value from history where name = 'objPath' union select value from deletes where name = 'objPath')";

			StringBuffer sb2 = new StringBuffer();
			sb2.append(lead);
			sb2.append(placeholders(objs.size()));
			sb2.append(trailing);

			PreparedStatement objQuery = _guruKeys.prepareStatement(sb2.toString());
			for (int i = 0; i < objs.size(); i++) {
				objQuery.setString(i + 1, objs.get(i));
			}
			rs = objQuery.executeQuery();

			while (rs.next()) {
				rs.getString(1);
				_portal.getObjectStore().removeFile(rs.getString(1));
			}
			rs.getStatement().close();

			// The ids are longs read from the database, so they are written straight into the IN
			// list.
			StringBuffer sb = new StringBuffer();
			sb.append("delete from trash where entityID in ");
			sb.append("(");
			for (int i = 0; i < eids.size(); i++) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(eids.get(i));
			}
			sb.append(")");
			try (Statement tstate = _guruKeys.createStatement()) {
				tstate.execute(sb.toString());
			}
		}

		// No more space left to GC
		if (totalRemoved <= 100 && _portal.getObjectStore().getSpaceRemainingMb() < 0) {
			this.markAsTrash(null, 100);
		}
	}

	/**
	 * Routine for cleaning old files from oq cache directory
	 */
	public void cleanOQCache() {
		long cutoff = (Instant.now().getEpochSecond() - 3600L * 4) * 1000;
		File[] list = new File(GuruObject.tmpDir("oq")).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.lastModified() < cutoff) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when the directory is missing or unreadable, and that case simply
		// returns.
		if (list == null || list.length == 0) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			list[i].delete();
		}

	}

	/**
	 * Prepares the batch used by dumpTrash: trashed entities of the three log classes that have
	 * both objPath and attrPath rows, ordered by their Sequence value as text, 100 at a time.
	 */
	private void initQueries() {
		// Find the oldest log object for trashing
		StringBuffer sb = new StringBuffer();
		sb.append("select trash.entityID, n2.value,n3.value from trash ");
		sb.append("join trash n1 on trash.entityID = n1.entityID and n1.name = 'ri.sys.ObjClass' ");
		sb.append("and n1.value in ('RITdb.log', 'RITdb.equipmentlog.tester','RITdb.event') ");
		sb.append("join trash n2 on trash.entityID = n2.entityID and n2.name = 'objPath' ");
		sb.append("join trash n3 on trash.entityID = n3.entityID and n3.name = 'attrPath' ");
		sb.append("where trash.name = 'Sequence' ");
		sb.append("order by trash.value ASC limit 100 ");

		try {
			_trashQuery = _guruKeys.prepareStatement(sb.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Standalone entry point that never opens the database. It prints a random start below
	 * 1048576, the offset, and the counter after adding the offset once and then twice.
	 */
	public static void main(String[] args) {
		int random = Math.abs(new SecureRandom().nextInt());
		byte[] tmp = GuruUtilities.convertBase36(Long.valueOf(random));
		tmp[0] = 88;
		GuruUtilities.asString(tmp);

		Long shortCert = (long) new SecureRandom().nextInt(1048576);
		Long offset = 1048576L;
		AtomicLong eidGen = new AtomicLong(shortCert);
		System.out.println(eidGen.get());
		System.out.println(offset);
		System.out.println(eidGen.addAndGet(1048576L));
		System.out.println(eidGen.addAndGet(offset));
	}
}
