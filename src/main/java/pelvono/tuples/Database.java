/*
 * Answers SystemMessage commands against a JDBC connection. parseSmMsgDB walks each omap and
 * routes on its lowercased name. An "open" command creates the connection and the statement that
 * later "query" commands reuse. Query text comes from a welveVo map translated by MakeQuery, or
 * else from a raw "sql" string. Rows are written into the reply payload as one flat array, and the
 * reply is sent through the portal.
 */
package pelvono.tuples;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * SQL database backend. The connection is opened by an "open" command and
 * "query" commands are answered with the rows of the query.
 */
public class Database implements PelvonoDatabaseInterface
{
	public Connection _sqlConnection;
	/**
	 * Stays null until an open command creates it; close resets it, so a later open starts from a
	 * fresh statement.
	 */
	public Statement 	_sqlStatement 		= null;
	private boolean		_readOnly = false;
	private SmPortalDatabase _portal; 
	private String _type = "sqlite";
	
	public Database(SmPortalDatabase portal, SystemMessage sm, HashMap<String,String> args)
	{
		_portal = portal;
	}
	
	public PelvonoDatabaseInterface init(PelvonoAppPortalInterface portal, HashMap<String,String> args)
	{
		return this;
	}
	
	void saveToGuru( String query )
	{
		if ( _readOnly ) { return; }
	}
	
	void saveToFile( String pathName )
	{
		if ( _readOnly ) { return; }
	}
	
	/**
	 * Close the SQLite connection.
	 */
	public void close()
	{
		try {
			if ( _sqlStatement != null ) { _sqlStatement.close(); }
		} catch (Exception e )
		{}
		// A separate try lets the connection still close when closing the statement throws.
		try {
			if ( _sqlConnection != null ) { _sqlConnection.close(); }
		} catch (Exception e )
		{}
		_sqlStatement = null;
		_sqlConnection = null;
	}
	
	void getFieldNames( String tableName )
	{	
		
	}

	void loadDatabaseFromGuru()
	{		
		
	}
	
	/**
	 * Get the table names of the given connection.
	 */
	public ArrayList<String> getDbTableNames( Connection sqlConnection )
	{
		ArrayList<String> tableNames = new ArrayList<String>();
		try {
			DatabaseMetaData md = sqlConnection.getMetaData();
			ResultSet rs = md.getTables(null, null, null, new String[] {"TABLE"});
			while (rs.next()) 
			{
				// Column 3 of the JDBC getTables result is TABLE_NAME.
				tableNames.add(rs.getString(3));
			}
			rs.close();
		} catch ( Exception e )
		{
			
		}
		// Any failure is swallowed, so the names read up to that point are returned and an empty
		// list can also mean an error.
		return tableNames;
	}

	/**
	 * Run a SQL query and write the result into the buffer as one array
	 * holding the column values of every row in turn. A query that fails
	 * throws its SQLException, once logged.
	 */
	public void insertResultsOfQuery( String sqlQuery, SmCborBuffer buffer ) throws SQLException
	{
		ResultSet resultSet = null;
		try {
			resultSet = _sqlStatement.executeQuery(sqlQuery);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int colCnt = rsmd.getColumnCount();

			// Rows are not nested: two columns by three rows yields one array of six strings, so
			// readers must know the column count to split it.
			buffer.startArray();
			while ( resultSet.next())
			{
				for ( int i = 1; i <= colCnt; i++ )
				{
					buffer.put(resultSet.getString(i));
				}
			}
			buffer.end();
		} 
		catch (SQLException e)
		{
			_portal.logError("Error in " +_portal.getNodeName() + " showResultsOfQuery(): " +
					"Unable to perform query [" + sqlQuery + "] because: " +  e );
			throw e;
		}
		finally
		{
			// resultSet is still null when executeQuery threw; the resulting exception is
			// swallowed here.
			try { resultSet.close(); } catch ( Exception e ) {}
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
				 parseDatabaseCommand(sm,omap);
			} else 	if (cmd.equals("query"))
			{
				parseQueryCommand(sm,omap);
			} else 	if (cmd.equals("insert"))
			{
				parseInsertCommand(sm,omap);
			} else 	if (cmd.equals("open"))
			{
				parseOpenCommand(sm,omap);
			}
		}
	}

	private void parseQueryCommand(SystemMessage sm, SmOmap omap) 
	{
		String sql = null;
		WelvevoParseException parseError = null;
		// A welveVo map takes precedence over a raw "sql" entry when both are present.
		if ( omap.containsKey("welveVo"))
		{
			MakeQuery query;
			try {
				query = MakeQuery.parse( (SmOmap)omap.get("welveVo"));
				sql = query.toSql();
			} catch (WelvevoParseException e1) {
				_portal.logError(e1.getMessage());
				e1.printStackTrace();
				// The error is kept rather than returned, so a reply carrying it is still built
				// and sent.
				parseError = e1;
			}
		} else {
			sql = (String) omap.get("sql");
		}
		
		SystemMessage reply;
		if ( sm.isSync() )
		{
			reply = sm.syncReplyFrom(_portal._channel,"sync");
		} else {
			reply = SmPortalDatabase.createAsyncResponse( sm, omap, null );
			// An async request without a reply target gets no reply, and the query is not run.
			if ( reply == null ) { return; }
			// close the async reply header
			reply._payload.end();
		}
		try 
		{
			// Rethrowing here routes parse failures and SQL failures through the same error reply.
			if ( parseError != null ) { throw parseError; }
			insertResultsOfQuery(sql,reply.getPayload());
		} 
		catch (Exception e )
		{
			_portal.logError(e);
			reply.setError("query failure " + e.getMessage() + " sql= " + sql);
			// a sync reply shows its error by its api
			if ( sm.isSync() ) { reply.setApi("error"); }
		}
		// The reply is sent whether the query succeeded or failed.
		_portal.sendSmToCell(reply);
	}
	
	private void parseInsertCommand( SystemMessage sm, SmOmap omap )
	{
		
	}
	
	
	private void parseDatabaseCommand( SystemMessage sm, SmOmap omap )
	{
		
	}

	private void parseOpenCommand( SystemMessage sm, SmOmap omap )
	{
		// The whole omap is handed over as connection settings; a null result ends the command
		// without any reply.
		_sqlConnection = RITdbUtilities.openDatabase(omap.toMap(),_portal);
		if ( _sqlConnection == null ) 
		{ 
			return; 
		}
		try {
			_sqlStatement = _sqlConnection.createStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
