package pelvono.tuples;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

/**
 * Tuple space kept in a workspace database. Tuples are stored in tables of
 * sequence, entityID, indexID, name, value and value2, and indexes can be
 * added to improve search speed.
 */
public class TupleSpace implements PelvonoDatabaseInterface
{
	private Connection 			_wsConnection;
	private SmPortalDatabase 	_portal; 
	private Statement			_sqlStatement		= null;
	private PreparedStatement	_insertStatement;
	private int 				_insertCount;
	// the values of the tuple being read, kept between the items of the array
	private Long 	_seq;
	private Long 	_eid;
	private Long 	_index;
	private String 	_name;
	private Object 	_val;
	private String 	_val2;
	
	// sequence is derived from the time
	private long 	_realSequence 	= GuruUtilities.guruTime() * 1000000;
	private long	_nextBump		= _realSequence + (1000000);
	private int		_bumpCount		= 0;
	private Timer	_sequenceTimer  = new Timer(true);
	
	public TupleSpace(SmPortalDatabase portal, SystemMessage sm, HashMap<String,String> args)
	{
		_portal = portal;
		createWorkspace(args);
	}
	
	private void createWorkspace(HashMap<String,String> args)
	{
		String dbName = "workspace";
		
		// open this database. If it doesn't exists, create it.
		_wsConnection = RITdbUtilities.openDb(new File(args.get("home") + "/tmpWorkspace"),_portal);
		if ( _wsConnection == null ) { return; }
		try {
			_sqlStatement = _wsConnection.createStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		_sequenceTimer.schedule( new TimerTask()
		{
			public void run()
			{
				getNextSequence(true);
			}
		},1000);
	}
	
	/**
	 * Get the next sequence number. With update set the sequence is moved up
	 * to the next bump point; every 100 updates the bump point is reset to
	 * the current time.
	 */
	private synchronized long getNextSequence(Boolean update)
	{
		if ( update )
		{
			_bumpCount++;
			if ( _bumpCount > 100 )
			{
				_bumpCount = 0;
				_nextBump = GuruUtilities.guruTime() * 1000000;
			}
			if ( _realSequence < _nextBump ) 
			{
				_realSequence = _nextBump; 
			}
			_nextBump += (1000000);
		}
		return _realSequence++;
	}
	
	/**
	 * Create a tuple table if it does not exist.
	 */
	private void createTable(String tName)
	{
		String tableName = quoteIdentifier(tName); 
		try
		{
			_sqlStatement.executeUpdate(
					"create table if not exists " + tableName	 + " (" 	+
					"sequence" 		+ " INTEGER PRIMARY KEY," +
					"entityID" 		+ " INTEGER," 	+
					"indexID" 		+ " INTEGER," 	+
					"name" 			+ " TEXT," 		+
					"value" 		+ " NONE," 		+
					"value2" 		+ " TEXT);");
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Dispatch the commands contained in a SystemMessage.
	 */
	public void parseSmMsgDB( SystemMessage sm )
	{
		for ( SmOmap omap = sm.nextOmap(); omap != null; omap = sm.nextOmap() )
		{
			String cmd = omap.getName();
			cmd = cmd.toLowerCase();
			if ( cmd.equals("database"))
			{
				 parseDatabaseCommand(omap);
			} else 	if (cmd.equals("query"))
			{
				parseQueryCommand(sm,omap);
			} else 	if (cmd.equals("insert"))
			{
				parseInsertCommand(omap,sm);
			} else 	if (cmd.equals("broadcast"))
			{
				parseBroadcastCommand(sm,omap);
			} else 	if (cmd.equals("ack"))
			{
				parseAckCommand(omap,sm);
			} else 	if (cmd.equals("load"))
			{
				importDB(omap);
			}
		}
	}

    
    /**
     * Handle the database commands resetdatabase, createTable and createIndex.
     * @param map
     * @return
     */
    private boolean parseDatabaseCommand( SmOmap map )
    {
        String nm = map.get("command").toString();
        if ( nm.equalsIgnoreCase("resetdatabase"))
        {
            try {
                DatabaseMetaData dbmd = _wsConnection.getMetaData ();
                ResultSet rs = dbmd.getTables(null, null, null, new String[] {"TABLE"});
                ArrayList<String> list = new ArrayList<String>();
                
                //get the table names into a list
                while ( rs.next())
                {
                    list.add(rs.getString(3));
                }
                rs.close();
                
                Iterator iter = list.iterator();
                while ( iter.hasNext())
                {
                    String tablename = iter.next().toString();
                    if ( tablename != null && ! tablename.startsWith("pg_") )
                    {
                        _sqlStatement.executeUpdate("drop table " + quoteIdentifier(tablename));
                    }
                }
                _sqlStatement.executeUpdate("VACUUM" );
            } catch ( Exception e )
            {
                _portal.logError(e.getMessage());
            }
       } 
        
        if ( nm.equalsIgnoreCase("save"))
        {
        }
        if ( nm.equalsIgnoreCase("saveAs"))
        {
        }
        if ( nm.equalsIgnoreCase("saveOver"))
        {
        }
        
        if ( nm.equalsIgnoreCase("createTable"))
        {
        	createTable((String) map.get("tableName"));
        }
        if ( nm.equalsIgnoreCase("createIndex"))
        {
        	String indexName = map.get("name").toString();
        	if ( indexName.equals("standardTuple"))
        	{
        		String tableName = quoteIdentifier((String) map.get("tableName"));
	        	try
	        	{
		        	_sqlStatement.executeUpdate(
		    				"create index if not exists val on " + tableName + " (entityID DESC, name DESC);" );
		        	_sqlStatement.executeUpdate(
		    				"create index if not exists entity on " + tableName + " (name DESC, value DESC);" );
		        	_sqlStatement.execute( "analyze" );
	        	} catch ( SQLException e )
	        	{
	        		_portal.logError( "index " + e.getMessage());
	        	}
	        	return true;
        	}
        	indexName += "_idx";
        	// turn the array of attributes into a string.
        	ArrayList<String> colIndex = ((SmArray) map.get("fields")).toList();
            StringBuffer indexColumn = new StringBuffer();
        	for ( int i = 0; i < colIndex.size(); i++ )
        	{
        		if ( i > 0 ) { indexColumn.append(", "); }
        		indexColumn.append(quoteIdentifier(colIndex.get(i)));
        	}
			try {
				createIndexes(map.get("tuple").toString(), indexName, indexColumn.toString());
			} catch (SQLException e) 
			{
				_portal.logError( "index  " + e.getMessage());
				e.printStackTrace();
			}
        }
        if ( nm.equalsIgnoreCase("analyze"))
        {
        }
        return true;
    }

    /**
     * Insert the values of the payload array into the table, six values
     * per tuple.
     * @param map
     * @return
     */
    private boolean parseInsertCommand( SmOmap map, SystemMessage sm)
    {
    	SmArray array = sm._payload.getArray();
        String tableName = (String) map.get("tableName");
        try
        {
	        _insertStatement = _wsConnection.prepareStatement(
	    					"insert into " + quoteIdentifier(tableName) + " values (?,?,?,?,?,?);");
	        _insertCount = 0;
	        array.forEach( (i) -> 
	        {
	        	try {
					insertObject(i);
				} catch (SQLException e) 
				{
	        		_portal.logError( "insert " + e.getMessage());
				}
	        });
	        _insertStatement.executeBatch();
	        _insertStatement.close();
        } catch ( SQLException e1 )
        {
    		_portal.logError( "insert " + e1.getMessage());
        }
        return true;
    }
    
    /**
     * Insert the standard tuple into the table
     * @param item
     * @return
     * @throws SQLException
     */
    private boolean insertObject( Object item ) throws SQLException 
    {
    	/*
    	 * a null sequence takes the next generated one.
    	 */
    	if ( _insertCount == 0 )
    	{ 
    		if ( item == null )
    		{
    			_seq = getNextSequence(false);
    		} else {
    			_seq = (Long) item; 
    		}
    	} else if ( _insertCount == 1 ) { _eid = (Long) item; 
    	} else if ( _insertCount == 2 ) 
    	{   
    		_index = (Long) item;
       	} else if ( _insertCount == 3 ) { _name = (String) item; 
   		} else if ( _insertCount == 4 ) { _val = item; 
		} else if ( _insertCount == 5 ) { _val2 = (String) item; 
		}

    	if ( _insertCount == 5 ) 
    	{
    		_insertCount = 0;
    		_insertStatement.setLong(1,_seq); 	// sequence
    		_insertStatement.setLong(2,_eid);  	// entityID
    		_insertStatement.setLong(3,_index);  // indexID
    		_insertStatement.setString(4,_name); // name
    		
			if (_val != null) 
			{
				Class clazz = _val.getClass();
				// handle proper sql types for all supported objects
				if (clazz == String.class) 
				{
					_insertStatement.setString(5, (String) _val);
				} else if (clazz == Long.class) {
					_insertStatement.setLong(5, (Long) _val);
				} else if (clazz == Integer.class) {
					_insertStatement.setInt(5, (Integer) _val);
				} else if (clazz == Double.class) {
					_insertStatement.setDouble(5, (Double) _val);
				} else if (clazz == Float.class) {
					_insertStatement.setFloat(5, (Float) _val);
				} else {
					_insertStatement.setObject(5, _val);
				}
			} else { _insertStatement.setNull(5, Types.NULL); }
			_insertStatement.setString(6,_val2); // value2
			_insertStatement.addBatch();
    		return true; 
    	}
    	_insertCount ++;
    	return false;
    }

	/**
	 * Perform the query and reply the results.
	 * @param map
	 * @return
	 */
	private boolean parseQueryCommand( SystemMessage sm, SmOmap map )
	{
		MakeQuery query = new MakeQuery();
		// terms that fail to parse, the first one answered as the error
		ArrayList<WelvevoParseException> parseErrors = new ArrayList<WelvevoParseException>();
		map.forEach((k,v) -> { 
			if ( !(v instanceof SmArray) ) { return; }
			try {
				query.add(MakeQuery.parse(k,((SmArray)v).toList()));
			} catch ( WelvevoParseException e2 ) {
				_portal.logError( e2.getMessage());
				e2.printStackTrace();
				parseErrors.add(e2);
			}
		});
		String sql = null;
		try {
			sql = query.toSql();
		} catch (WelvevoParseException e1) {
			_portal.logError( e1.getMessage());
			e1.printStackTrace();
			parseErrors.add(e1);
		}
		
		SystemMessage reply;
		if ( ! sm.isSync() ) 
		{
			reply = createAsyncResponse( sm, map );
			if ( reply == null ) { return true; }
			reply.getPayload().end();
		} else {
			reply = sm.syncReplyFrom(_portal._channel, "sync");
		}

		if ( reply == null ) { return true; }

		ArrayList<String> find = query.resultNames();

		reply._payload.startArray();
		ResultSet results = null;
		try {
			if ( ! parseErrors.isEmpty() ) { throw parseErrors.get(0); }
			results = _sqlStatement.executeQuery(
					sql);
			while ( results.next())
			{
				for ( int i = 1; i <= find.size(); i++ )
				{
					reply._payload.put(results.getObject(i));
				}
			}
			results.close();
			reply._payload.end();
		} catch ( SQLException | WelvevoParseException e )
		{
			_portal.logError( e.getMessage());
			e.printStackTrace();
			reply.setError("query failure " + e.getMessage());
			// a sync reply shows its error by its api
			if ( sm.isSync() ) { reply.setApi("error"); }
		}
		_portal.sendSmToCell(reply);
		return true;
	}

	/**
	 * Send the reply to the channel named by bChannel.
	 * @param map
	 * @return
	 */
	private boolean parseBroadcastCommand( SystemMessage sm, SmOmap map )
	{
		String channelName = (String) map.get("bChannel");
		
		// if this is not a sync transaction, we need to build an async reply.
		if ( ! sm.isSync() ) 
		{
			SystemMessage reply = createAsyncResponse( sm, map );
			if ( reply == null ) { return true; }
			reply.setChannel(channelName); // set away from the replyTo:
			reply.getPayload().end();
			_portal.sendSmToCell(reply);
		} else {
			SystemMessage reply = sm.replyFrom(_portal._channel, "sync", channelName);
			reply.setChannel(channelName); // set away from the replyTo:
			_portal.sendSmToCell(reply);
		}
		return true;
	}
	
	/**
	 * Acknowledge the message with an empty reply.
	 * @param map
	 * @return
	 */
	private boolean parseAckCommand( SmOmap map, SystemMessage sm )
	{
		if ( ! sm.isSync() ) 
		{
			SystemMessage reply = createAsyncResponse( sm, map );
			if ( reply == null ) { return true; }
			reply.getPayload().end();
			_portal.sendSmToCell(reply);
		} else {
			SystemMessage reply = sm.syncReplyFrom(_portal._channel, "sync");
			_portal.sendSmToCell(reply);
		}
		return true;
	}
	
	/**
	 * Take a {query} for a database file and copy its table into the
	 * workspace as tableName.
	 * @param omap
	 * @return
	 */
	private boolean importDB( SmOmap omap )
	{
		// get the location of the database to load
		SystemMessage sm = _portal.getNewSm("guru","action");
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.getPayload().put((SmOmap) omap.get("query"));
		sm.getPayload().put("keys");
		sm.getPayload().startArray();
		sm.getPayload().put("ri.sys.Cid");
		sm.getPayload().put("objPath");
		sm.getPayload().end();
		sm.getPayload().put("sort","last");
		sm.getPayload().put("scope","all");
		sm.getPayload().end();
		
		SystemMessage keys = _portal.sendSyncSmToCell( sm, _portal.nextSyncId());
		
		// both the name in the DB file and the file path. Just
		// set them into a variable so they are obvious
		ArrayList<String> srckeys = keys.getPayload().getArray().toList();
		String dbName = srckeys.get(0);
		String dbPath = srckeys.get(1);
		Connection importConn = null;
		try
		{
			// create a tmp file, copy the dbFile to it.
			File dbFile = GuruObject.generateTmpFile(_portal.getNodeName(), "ridtb");
			dbFile.deleteOnExit();
			Files.copy(new File(dbPath).toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			_sqlStatement.execute("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS  fromDB");
		    importConn = RITdbUtilities.openDb(dbFile,_portal);
	        DatabaseMetaData md = importConn.getMetaData();
	        ResultSet rs = md.getTables(null, null, null, new String[] {"TABLE"});

	        rs.next();
	        // sql needs name of db _and_ table.
	        String importTable = rs.getString(3);
	        
	        // we are querying the destination db, loading it from a different, sepaate DB
	        rs.close();
	        importConn.close();		
			_sqlStatement.execute("CREATE TABLE " + quoteIdentifier((String) omap.get("tableName")) +
										   " AS SELECT * FROM fromDB." + quoteIdentifier(importTable));
			_sqlStatement.execute("DETACH DATABASE 'fromDB'");
			dbFile.delete();
		} catch (IOException e1)
		{
			_portal.logError( "importDb " + e1.getMessage());
			e1.printStackTrace();
		} catch (SQLException e) {
			_portal.logError( "importDb " + e.getMessage());
			e.printStackTrace();
			// a failed import leaves neither fromDB attached nor its connection open
			try { importConn.close(); } catch ( Exception e1 ) {}
			try { _sqlStatement.execute("DETACH DATABASE 'fromDB'"); } catch ( SQLException e1 ) {}
		}
		return true;
	}
	

	/**
	 * Create an index on the indicated fields, replacing an existing index
	 * of the same name.
	 * 
	 * @param tableName
	 * @throws SQLException
	 */
	private void createIndexes(String tableName, String indexName, String column ) throws SQLException
	{
		// Add "database." here for multiple databases
		String quotedIndex = quoteIdentifier(indexName);
		_sqlStatement.execute("drop index if exists main." + quotedIndex );
		_sqlStatement.execute("create index if not exists main." + quotedIndex +
							  " ON " + quoteIdentifier(tableName) + " (" + column + " DESC);" );
		_sqlStatement.execute("REINDEX main." + quotedIndex);
	}

	/**
	 * Quote a name for use as an SQL identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Build an async reply addressed to replyTo, or null if there is none.
	 * @param omap
	 */
	private SystemMessage createAsyncResponse( SystemMessage sm, SmOmap omap )
	{
		String replyTo = (String) omap.get("replyTo");
		if ( replyTo == null ) {	return null; }
		SystemMessage reply = sm.replyFrom(_portal._channel, "action", replyTo );
		SmCborBuffer buffer = reply.getPayload();
		buffer.startOmap((String) omap.get("replyEvent"));
		buffer.put("selector",(String) omap.get("replySelector"));
		// return the cookie in the reply message.
		buffer.put("cookie" );
		buffer.put(omap.get("replyCookie"));
		return reply;
	}

	public void close()
	{
	}
	
	@Override
	public PelvonoDatabaseInterface init(PelvonoAppPortalInterface portal, HashMap<String, String> args) {
		return null;
	}
}
