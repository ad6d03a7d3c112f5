package pelvono.tuples;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * Node portal that serves either a SQL database or a tuple space, chosen by
 * the "type" argument, and passes incoming SystemMessages to it.
 */
public class SmPortalDatabase extends PelvonoAppPortal
{
	public  PelvonoDatabaseInterface _database  = null;

	/**
	 * Create the database portal.
	 * args: 
	 *  channel - channel of this node
	 *  type - "tuplespace" selects a TupleSpace, anything else a Database
	 *  home - home folder for runtime data
	 *  riri - commands run against the database at startup
	 */
	public SmPortalDatabase(SystemMessage sm, HashMap<String,String> args)
	{
		_args = args;
		_channel = _args.get("channel");
		
		initConnection(args);
		_connection._nodeName = "database";
		createConnection(null);
		
		// create the storage backend
		if (  _args.containsKey("type") && 
			  _args.get("type").equals("tuplespace"))
		{
			_database = new TupleSpace(this,sm,args);
		} else {
			_database = new Database(this,sm,args);
		}
		
		if ( _args.containsKey("riri"))
		{
			SmCborBuffer buffer = new SmCborBuffer();
			GuruUtilities.insertRiri(_args.get("riri"),buffer);
			buffer.rewind();
			SystemMessage cmd = sm;
			if ( cmd == null )
			{
				cmd = new SystemMessage(_channel,"action","1",null);
			}
			// the startup message keeps its own commands for below
			SmCborBuffer payload = cmd._payload;
			cmd._payload = buffer;
			_database.parseSmMsgDB(cmd);
			cmd._payload = payload;
		}
		
		if ( sm != null ) 
		{
			_database.parseSmMsgDB(sm);
		}
	}
	
	@Override
	public void passSmToApp( SystemMessage sm )
	{
		_database.parseSmMsgDB(sm);
	}

	@Override
	public void close()
	{
		_database.close();
		_connection.close();
		super.close();
	}
	

    public static void main(String[] args)
    {
    	SystemMessage sm = null;
    	
    	HashMap<String,String> startupArgs = parseArgs(args);
       
    	startupArgs.put("standalone", "true");

    	SmPortalDatabase client  = new SmPortalDatabase( sm, startupArgs );
        
        // Read over the standard input
    	client.monitorInput();
    }
}
