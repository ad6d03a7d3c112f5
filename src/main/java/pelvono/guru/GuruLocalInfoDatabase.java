/*
 * Keeps a local SQLite store of key/value rows grouped by entity ID, alongside a separate keys
 * database. Each row holds six values in this order: sequence, entity ID, time, name, value and
 * value2. Rows with a non-null value2 are temporary keys tied to a cid; info entities have value2
 * null and are found through their "ref" row. The constructor opens the file and seeds the entity
 * counter, so the prepared statements and counter are ready before any other call; rebuildIndex
 * copies the temporary keys into the matching table of a GuruKeysDatabase.
 */
package pelvono.guru;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.SQLiteJDBCLoader;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.ritdb.RITdbUtilities;
import pelvono.util.GuruUtilities;

public class GuruLocalInfoDatabase {

	public File _guruDirectory = null;
	private Connection _guruInfo = null;
	/**
	 * Holds the last entity ID handed out; getEntityId increments it before returning, so IDs stay
	 * unique across threads.
	 */
	public AtomicLong _entityId = new AtomicLong(0);
	private GuruKeysPortal _portal;
	
	public GuruLocalInfoDatabase(String dir, GuruKeysPortal portal) {
		
		_guruDirectory = new File(dir);
		_portal = portal;
		openDatabase();
		ResultSet results = null;
		try {
			// Seeds the counter from the highest stored ID. On an empty table max() yields NULL,
			// getLong gives 0, the counter becomes 1, and the first getEntityId returns 2.
			results = _guruInfo.createStatement().executeQuery("select max(entityID) from main");
			if(results.next()) 
				_entityId.getAndSet(results.getLong(1) + 1);
			else
				_entityId.getAndSet(1);
			results.getStatement().close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		// Closes the cached prepared statements before the connection that owns them.
		try {
			if(_ksPrepStatement != null)
				_ksPrepStatement.close();
			
			if(_kdPrepStatement != null)
				_kdPrepStatement.close();
			
			if(_infoInsertPrepStatement != null)
				_infoInsertPrepStatement.close();
			
			if(_infoDeletePrepStatement != null)
				_infoDeletePrepStatement.close();
			
			if(_guruInfo != null)
				_guruInfo.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private PreparedStatement _ksPrepStatement = null;
	
	/**
	 * Each call stores one row under a brand-new entity ID, with the cid in value2. That marks the
	 * row as a temporary key for getAllObjectTempKeys and removeEntitiesTmpKeys.
	 */
	public void keySet(String cid, String name, String value) {
		PreparedStatement ps = _ksPrepStatement;
		
		try {
			ps.setLong(1, GuruAttributesIndexer.getSequence());
			ps.setLong(2, getEntityId());
			ps.setLong(3, GuruUtilities.guruTime());
			ps.setString(4, name);
			ps.setString(5, value);
			ps.setString(6, cid);
			ps.addBatch();
			ps.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private PreparedStatement _kdPrepStatement = null;
	
	/**
	 * Deletes every row of the entity that owns the name/cid row. The subquery picks a single
	 * entity ID, so only one entity is removed per call.
	 */
	public void keyDelete(String cid, String name) {
		
		
		try {
			PreparedStatement ps = _kdPrepStatement;
			ps.setString(1, name);
			ps.setString(2, cid);
			ps.addBatch();
			ps.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a flat list of triples (cid, name, value). For two temp rows it has six entries,
	 * which rebuildIndex reads in steps of three.
	 */
	public ArrayList<String> getAllObjectTempKeys() {
		ArrayList<String> rtn = new ArrayList<String>();
		ResultSet rs = null;

		try {
			rs = _guruInfo.createStatement().executeQuery(
					"SELECT value2, name, value FROM main WHERE value2 is not null"); //gets all temp value2 entries

			while (rs.next()) {
				rtn.add(rs.getString(1));
				rtn.add(rs.getString(2));
				rtn.add(rs.getString(3));
			}
			rs.close();

		} catch (SQLException e) {
			System.out
			.println("Error in performing infokeys cid query: " + e);
		} finally {
			try {
				if (rs != null)
					rs.getStatement().close();
			} catch (Exception e) {
			}
		}
		return rtn;

	}
	
	/**
	 * Removes every temporary row for this cid, whatever its name.
	 */
	public void removeEntitiesTmpKeys(String cid) {
		String sql = "DELETE FROM main where value2 = ?";
		
		try (PreparedStatement tstate = _guruInfo.prepareStatement(sql)) {

			tstate.setString(1, cid);
			tstate.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private PreparedStatement _infoInsertPrepStatement = null;
	
	/**
	 * All entries of the map share one entity ID. Only the "ref" row gets the current time; the
	 * rest get 0. value2 is null, so these rows never count as temp keys.
	 */
	public void insertInfoEntity(HashMap<String, String> info) {
		PreparedStatement ps = _infoInsertPrepStatement;
		long eid = getEntityId();
		
		// Each entry runs its own batch, so a failure on one entry is printed and the remaining
		// entries are still inserted.
		info.forEach((k, v) -> {
			try {
				ps.setLong(1, GuruAttributesIndexer.getSequence());
				ps.setLong(2, eid);
				if(k.equals("ref"))
					ps.setLong(3, GuruUtilities.guruTime());
				else
					ps.setLong(3, 0);
				
				ps.setString(4, k);
				ps.setString(5, v);
				ps.setNull(6, Types.CHAR);
				ps.addBatch();
				ps.executeBatch();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		});

	}
	
	private PreparedStatement _infoDeletePrepStatement = null;
	
	/**
	 * Removes the whole entity whose "ref" row has this value.
	 */
	public void deleteInfoEntity(String ref) {
		try {
			PreparedStatement ps = _infoDeletePrepStatement;
			ps.setString(1, ref);
			ps.addBatch();
			ps.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gathers every name/value pair of the entity found by its "ref" value. If no entity matches,
	 * the map is empty; if a name repeats, the last row read wins.
	 */
	public HashMap<String, String> getInfoEntity(String ref){
		HashMap<String, String> rtn = new HashMap<String, String>();
		ResultSet rs = null;

		try {
			PreparedStatement ps = _guruInfo.prepareStatement(
					"SELECT name, value FROM main WHERE entityId = "
							+ "(Select entityId from main where name = 'ref' and value = ?)");
			ps.setString(1, ref);
			rs = ps.executeQuery();

			while (rs.next())
				rtn.put(rs.getString(1), rs.getString(2));
			rs.close();

		} catch (SQLException e) {
			System.out
			.println("Error in performing infokeys cid query: " + e);
		} finally {
			try {
				if (rs != null)
					rs.getStatement().close();
			} catch (Exception e) {
			}
		}
		
		return rtn;
	}
	
	/**
	 * Returns null when the query rules cannot be turned into SQL. Otherwise the caller must close
	 * the result set and its statement.
	 */
	public ResultSet executeQuery(MakeQuery rules) throws SQLException {
		ResultSet results = null;

		try {
			results = _guruInfo.createStatement().executeQuery(rules.toSql());
		} catch (WelvevoParseException e) {
			e.printStackTrace();
		}
		return results;
	}
	
	public ArrayList<String> getAttributeValuesForEids(String table, String key, ArrayList<String> eids) throws SQLException {

		ResultSet rs = null;
		ArrayList<String> answer = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		// Builds one placeholder per ID. For eids ["7"," 9"] the list is "?,?", and the trimmed
		// IDs are bound as parameters 2 and 3 after the key.
		eids.forEach(a -> {
			builder.append("?").append(",");});
		String inlist = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

		String sql = "SELECT DISTINCT n0.value FROM " + quoteIdentifier(table) + " n0 WHERE n0.name=? AND n0.entityId IN ( " + inlist + " )";

		try {
			PreparedStatement ps = _guruInfo.prepareStatement(sql);
			try {
				ps.setString(1, key);
				for (int i = 0; i < eids.size(); i++) {
					ps.setLong(i + 2, Long.parseLong(eids.get(i).trim()));
				}
				rs = ps.executeQuery();
			} catch (SQLException | RuntimeException e) {
				ps.close();
				throw e;
			}
			while (rs.next()) {
				answer.add(rs.getString(1));
			}
			return answer;
		} finally {
			try {
				if (rs != null)
					rs.getStatement().close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b" and is
	 * read as one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public long getEntityId() {
		return _entityId.incrementAndGet();
	}
	
	public Connection getDatabase() {
		return _guruInfo;
	}
	
	private void openDatabase() {		
		String dbName;
		dbName = _guruDirectory + File.separator + "guruLocalInfo.sqlite";
		_guruInfo = RITdbUtilities.openDb(new File(dbName), _portal);
		// On failure the connection and all prepared statements stay null.
		if (_guruInfo == null) {
			_portal.logError("Error. Unable to connect to database "+ dbName);
			return;
		}
		
		// Sqlite
		_portal.logDebug("sqlite ver " + SQLiteJDBCLoader.getVersion());

		try (Statement tstate = _guruInfo.createStatement()) {
			GuruAttributesIndexer.createTable(_guruInfo, "main");
			_ksPrepStatement = _guruInfo .prepareStatement("insert or replace into main values (?,?,?,?,?,?);");
			_kdPrepStatement = _guruInfo.prepareStatement("delete from main where entityID = (Select entityID from main where name = ? and  value2 = ?)");
			_infoInsertPrepStatement = _guruInfo.prepareStatement("insert into main values (?,?,?,?,?,?);");
			_infoDeletePrepStatement = _guruInfo.prepareStatement("delete from main where entityID = (Select entityID from main where name = 'ref' and  value = ?)");
			_guruInfo.setAutoCommit(true);
			// Turning off sync and the rollback journal makes writes faster, but an interrupted
			// write can leave the file damaged.
			tstate.executeUpdate("PRAGMA synchronous = OFF;");  
			tstate.executeUpdate("PRAGMA journal_mode = OFF;");  
		} catch (SQLException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * For each temporary key, finds the first of the four keys tables that holds the cid. It then
	 * writes the name/value under that cid's entity ID with value2 "info". Temporary rows are not
	 * removed here.
	 */
	public void rebuildIndex(GuruKeysDatabase guruKeys) {
		ArrayList<String> tmpkeys = getAllObjectTempKeys();
		
		for(int i = 0; i < tmpkeys.size(); i += 3) {
			String cid = tmpkeys.get(i);
			String tableName = null;
			try {
				
				if(guruKeys.doesCidExist(cid, "main")) {
					tableName = "main";
				}
				else if (guruKeys.doesCidExist(cid, "history")) {
					tableName = "history";
				}
				else if (guruKeys.doesCidExist(cid, "deletes")) {
					tableName = "deletes";
				}
				else if (guruKeys.doesCidExist(cid, "trash")) {
					tableName = "trash";
				}
				
			} catch (Exception e) {
				// A lookup error skips only this triple, and the loop goes on with the next one.
				System.out.println(e.getMessage());
				continue;
			}
			
			if(tableName != null) {
				// A cid with no entity ID is skipped without writing anything.
				String eid = guruKeys.eidForCid(tableName, cid);
				if(eid != null) {
					PreparedStatement ps = null;
					try {
						ps = guruKeys.getDatabase().prepareStatement("insert or replace into " + tableName + " values (?,?,?,?,?,?);");
						ps.setLong(1, GuruAttributesIndexer.getSequence());
						ps.setLong(2, Long.parseLong(eid));
						ps.setLong(3, 0);
						ps.setString(4, tmpkeys.get(i + 1));
						ps.setString(5, tmpkeys.get(i + 2));
						ps.setString(6, "info");
						ps.addBatch();
						ps.executeBatch();
						
					} catch (SQLException e) {
						System.out.println(e.getMessage());
					} finally {
						try {
							if (ps != null)
								ps.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		}
	}
}
