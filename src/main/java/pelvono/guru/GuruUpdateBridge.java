package pelvono.guru;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelvono.bridges.SmMqttBridge;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/*
 * update a remote guru portal, from an app on the local guru portal
 */
public class GuruUpdateBridge extends SmMqttBridge
{
    private String _rmtGuruChannel = "guru";
    private String _localGuruChannel = "guru";
    private boolean _backup = true;
    public String _lclSweepMkr;
    public String _rmtSweepMkr;
    private Timer _timer;
    public int _backupLimit = 60; // number of records to send at one time
    public int _swpTime = 60000; // length of pause between back up attempts
    public int _swpRange = 168; // normal number of processing hours to look back regularly
    public int _swpStart = 0; // days to look back for the first sweep
    private boolean _sharedFiles = false;

    public ArrayList<String> _toCopyCids;
    String _lastSweepCid;
    String _sweepStartMkr;
    boolean _longSweepProcessing = false;
    int _sweepLimit = 10000; // max size to match cids
    boolean _rmtConnected = false;

    public GuruUpdateBridge( SystemMessage sm, HashMap<String,String> map)
    {
        super( sm, map);
        // Only "false", in any case, disables backup. Numeric options throw NumberFormatException
        // if not integers.
        if( _args.containsKey("backup") &&
            _args.get("backup").equalsIgnoreCase("false"))
            _backup = false;

        if( _args.containsKey("sharedFiles") &&
            _args.get("sharedFiles").equalsIgnoreCase("true"))
            _sharedFiles = true;

        if( _args.containsKey("localGuruChannel"))
            _localGuruChannel = map.get("localGuruChannel");
        if( _args.containsKey("remoteGuruChannel"))
            _rmtGuruChannel = map.get("remoteGuruChannel");

        if( _args.containsKey("backupSwpMs"))
            _swpTime = Integer.parseInt( map.get("backupSwpMs"));

        if( _args.containsKey("sweepHistoryH"))
            _swpRange = Integer.parseInt( map.get("sweepHistoryH"));

        if( _args.containsKey("sweepStartD"))
            _swpStart = Integer.parseInt( map.get("sweepStartD"));

        if( _backup)
            init();
    }

    private class DoBackupCheck extends TimerTask
    {
        @Override
        public void run()
        {
            if( _remoteBroker.isConnected())
            {
                _rmtConnectedPosts++;
                // The check runs on _exec so the Timer thread is never blocked by messaging.
                _exec.execute( ()->requestRmtArrivalTime());
            }
        }
    } // DoBackUpCheck

    private void init()
    {
        _timer = new Timer();
        // First run after one minute, then every _swpTime ms at a fixed rate. The timer exists
        // only when backup is on.
        _timer.scheduleAtFixedRate( new DoBackupCheck(), 60000, _swpTime);
    }

    @Override
    public void extendPingResponse( SmCborBuffer reply)
    {
        reply.put( "rmtGuruPortalIp", _remoteBroker._ip);
        reply.put( "rmtGuruDomain", _remoteBroker._domain);
        // "remote" is present only while the broker is connected.
        if( _remoteBroker.isConnected())
            reply.put( "remote", "connected" );
        reply.end();
    } // extendPingResponse

    @Override
    public void handleAdminCommand( SystemMessage sm, SmOmap omap)
    {
        if( _backup)
        {
            String topicExt[] = sm.getTopicExtension();
            if( topicExt == null)
                return;

            String msgType = topicExt[0];
            if( msgType.equalsIgnoreCase("guruchange"))
            {
                HashMap<String,String> chg = omap.toMap();
                // Changes made while the remote has not answered a sweep query are not forwarded
                // here. They are left for the periodic sweep comparison to find.
                if( !_remoteBroker.isConnected() || !_rmtConnected)
                {
                    return;
                }

                copyToUpdateGuru( chg.get( "Cid"));
            } // guruchange
            else if( msgType.equals( "fullBackup"))
            {
                // The deep look-back applies once, because the recomputed marker is non-null
                // afterwards.
                _swpStart = 3600; // days to look back
                _sweepStartMkr = null; // recomputed on the next sweep
            }
        } // if backup
    } // handleAdminCommand

    /*
     * forward guru changes to update broker
     */
    @Override
    public void passSmToApp( SystemMessage msg)
    {
        if( msg.getChannel().equals( _localToRemoteChannel))
        {
            if( !_remoteBroker.isConnected() && msg.isSync())
            {
                SystemMessage reply = msg.syncReplyFrom( _channel, "error");
                reply.setError( "no connection");
                sendSmToCell( reply);
            }
            else
            {
                msg.nextOmap();
                msg.rewind();
                _remoteBroker.publish( mutateTopic( msg.getTopic().split( "/"), null, true),
                                       msg.getPayload().toBytes(),  msg.getQos(), false);
            }
        }
        else if( myChannel( msg.getChannel()) && msg.getApi().equalsIgnoreCase("action"))
        {
            SmOmap omap = msg.nextOmap();
            // try and find a handler for this
            String methodName = "handleAction_" + omap.getName();
            try
            {
                // getDeclaredMethod only sees methods declared on the runtime class itself. Any
                // exception, including one thrown inside the handler, falls back to handleAction
                // after printing the trace.
                Method handler = getClass().getDeclaredMethod( methodName, SystemMessage.class, SmOmap.class);
                handler.invoke( this, msg, omap);
            }
            catch( Exception e)
            {
                e.printStackTrace();
                handleAction( msg, omap);
            }
        }
        else if( !myChannel( msg.getChannel()))
        {
            // look for other traffic to forward (ie action requests)
            String topic = msg.getTopic();
            for( int i = 0; i < _localMessageList.size(); i++)
            {
                // Entry [1] is the match pattern and the whole entry is passed as mods. A topic
                // matching several entries is published once per match.
                if( matchPattern( _localMessageList.get(i)[1], topic))
                {
                    String[] executeThis = _localMessageList.get(i);
                    _remoteBroker.publish( mutateTopic( topic.split( "/"), executeThis, true),
                                           msg.getPayload().toBytes(), msg.getQos(), false);
                }
            }
        }
    } // passSmToApp

    @Override
    protected String mutateTopic( String tokens[], String mods[], boolean toRemote)
    {
        ArrayList<String> newTokens  = new ArrayList<String>();
        int tokenIndex = 0;
        // tokens[0] is overwritten in the caller's array.
        if( toRemote) // default creates remote domain and reply field
            tokens[0] =  _remoteBroker._domain + ":" + _remoteReturnChannel + ":" + tokens[0];
        else
            tokens[0] = _connection._domain + ":" + _localToRemoteReply + ":" + tokens[0];
        if( mods != null) // modify specified by app
        {
            // Mods from the third entry: an empty entry copies the next original token, "drop"
            // skips one, "add" inserts the following mod entry, and anything else replaces one.
            // The prefixed first token is kept only if the mods copy it.
            int modIndex = 2; // modifications start at the third entry
            while( modIndex < mods.length)
            {
                String test = mods[modIndex++];
                if( test.isEmpty()) // skip this area
                    newTokens.add( tokens[tokenIndex++]);
                else if( test.equals("drop"))
                    tokenIndex++;
                else if( test.equals("add"))
                    newTokens.add( mods[modIndex++]);
                else
                {
                    newTokens.add( test);
                    tokenIndex++; // drop from original
                }
            }
        } // mods present
        else // default, drop domain and result and replace with remote version
        {
            newTokens.add(tokens[0]);
            if( toRemote)
            {
                // For example "a/b/C/d" with C equal to _localToRemoteChannel becomes "<remote
                // domain>:<return channel>:a/<remote domain>/<remote guru channel>/d".
                if( tokens[2].equals( this._localToRemoteChannel))
                {
                    newTokens.add( _remoteBroker._domain);
                    newTokens.add( _rmtGuruChannel);
                    tokenIndex = 3;
                }
                else // forwarding on all local traffic
                    tokenIndex = 1;
            }
            else // default latest version dropped request and replaced with local version
                tokenIndex = 3;
        }
        // add unprocessed tokens (ie weren't modified)
        StringBuffer newTopic = new StringBuffer();
        newTopic.append( newTokens.get(0));
        int i;
        for( i = 1; i < newTokens.size(); i++)
            newTopic.append( "/" + newTokens.get( i));
        // Original tokens from tokenIndex on are appended unchanged.
        for( i = tokenIndex; i < tokens.length; i++)
            newTopic.append( "/" + tokens[i]);
        return newTopic.toString();
    } // mutateTopic

    private void processBackupList()
    {
        int count = 0;
        // Sends at most _backupLimit copies per tick from the front of the list. With 150 cids and
        // a limit of 60, the ticks send 60, 60 and 30.
        if( _toCopyCids.size() > _backupLimit)
            count = _backupLimit;
        else
            count = _toCopyCids.size();

        for( int i = 0; i < count; i++)
        {
            copyToUpdateGuru( _toCopyCids.remove( 0));
        }
        // check if complete
        if( _toCopyCids.size() == 0)
            _toCopyCids = null;
        log( "backing up missed files:" + count);
    } // processBackupList

    private void copyToUpdateGuru( String cid)
    {
        SystemMessage sm = new SystemMessage( _localGuruChannel, "action", null, null);
        sm.setQos(0);
        sm.getPayload().startOmap( "GC");

        HashMap<String,String> query = new HashMap<String,String>();
        query.put( "ri.sys.Cid", cid);

        sm.getPayload().put("query");
        sm.getPayload().put( query);

        // The local guru sends the record onto _localToRemoteChannel, which passSmToApp publishes
        // to the remote broker.
        sm.getPayload().put("copyTo", _localToRemoteChannel);
        if( _sharedFiles) // set local folder usage to default to shared
            sm.getPayload().put( "sharedFiles", "true");
        sm.getPayload().end();
        logDebug("copy to update guru");
        sendSmToCell( sm);
    } // copyToUpdateGuru

    /*
     * handle admin set commands, consuming fullBackup
     */
    @Override
    public HashMap<String,String> handleAdminSet( SystemMessage sm, HashMap<String,String> setCmds)
    {
        // for a full reset. Back up all of the guru files
        if( setCmds.containsKey("fullBackup"))
        {
            // Removed so the returned map no longer carries the consumed command.
            setCmds.remove( "fullBackup");
            _swpStart = 3600; // days to look back
            _sweepStartMkr = null; // recomputed on the next sweep
        }
        return setCmds;
    } // handleAdminSet

    public void handleAction_LocalCids( SystemMessage sm, SmOmap omap)
    {
        if( sm.isError())
        {
            return;
        }
        SmArray values = omap.getArray( "values");
        if( values != null)
            requestMissingCids( values);
    } // handleAction_LocalCids

    public void handleAction_MissingCids( SystemMessage sm, SmOmap omap)
    {
        if( sm.isError())
        {
            return;
        }
        SmArray values = omap.getArray( "values");
        if( values != null)
        {
            _toCopyCids = values.toList();
            // An empty list leaves _lastSweepCid from the previous page.
            if( !_toCopyCids.isEmpty())
                _lastSweepCid = _toCopyCids.get( _toCopyCids.size()-1);
            // A reply with _sweepLimit (10000) or more cids may be truncated, so the next local
            // query pages with a "before" bound instead of a new window.
            _longSweepProcessing = _toCopyCids.size() >= _sweepLimit;
            System.out.println(" received missing " + _toCopyCids.size() + " " + _dateFormat.format( new Date()));
        }
    } // handleAction_MissingCids

    public void handleAction_RmtLastArrival( SystemMessage sm, SmOmap omap)
    {
        if( sm.isError())
        {
            return;
        }
        SmArray values = omap.getArray( "values");
        // The first value is an array whose first element is the remote's latest arrival time.
        SmArray arr = (SmArray) values.getNext();
        _rmtSweepMkr = (String) arr.getNext();
        // Setting the marker and the flag here is what keeps the next tick from treating the
        // remote as missing.
        _rmtConnected = true;
        requestLocalCids(); // sets local time internally
    } // handleAction_RmtLastArrival

    private void handleAction_LocalLastArrival( SystemMessage sm, SmOmap omap)
    {
        if( sm.isError())
        {
            return;
        }
        SmOmap attrs = (SmOmap) omap.get( "attributes");
        _lclSweepMkr = (String) attrs.get( "arrivalTime");
        System.out.println("lcl " + _lclSweepMkr);
        System.out.println("rmt " + _rmtSweepMkr);
    } // localLastArrival

    /*
     * scheduled task at _swpTime intervals, starts the cell comparison process
     */
    int _rmtConnectedPosts = 0;
    long _lastRmtCheck = 0;
    /**
     * Each timer tick drives one step of the sweep: ask the remote for its latest arrival from
     * this domain, then list recent local cids (LocalCids), have the remote compare them
     * (MissingCids), then copy the missing ones over later ticks, _backupLimit per tick.
     */
    public void requestRmtArrivalTime()
    {
        // Balances the increment made wherever this call is posted to _exec.
        _rmtConnectedPosts--;
        // this poll is posted regularly, recover from event flooding
        long time = GuruUtilities.guruTime();
        // Posts that arrive within 50 guruTime units of the last accepted one are dropped, so a
        // burst of reconnects or ticks runs the check once.
        if( time - _lastRmtCheck < 50) // too soon
                return;
        _lastRmtCheck = time;

        // While a missing-cid list is still being drained, no new comparison starts.
        if( _rmtConnected && _toCopyCids != null)
        {
            processBackupList();
            return;
        }
        // no reply to the previous request
        if( _rmtConnected && _rmtSweepMkr == null)
        {
            System.out.println("remote backup missing");
            _rmtConnected = false; // reset local
        }

        _rmtSweepMkr = null; // cleared until the remote replies
        // very cheap operation, calling frequently
        SystemMessage query = new SystemMessage( _rmtGuruChannel, "action", null, null);
        query.setQos( 0);
        SmCborBuffer buf = query.getPayload();
        buf.startOmap( "KV");
        buf.put("scope"); buf.put("local");
        buf.put("query");
        buf.startOmap( null);
        buf.put("arrivedFrom", getDomain());
        buf.end(); // end query
        buf.put("keys"); buf.startArray();
        buf.put("arrivalTime"); // grab the one with the most recent arrival time
        buf.end(); // end array
        buf.put("sort", "limit:1:max:arrivalTime");
        // The reply returns on _remoteReturnChannel as action "RmtLastArrival" and is dispatched
        // to handleAction_RmtLastArrival by passSmToApp.
        buf.putAsyncParameters( "action", _remoteReturnChannel, "RmtLastArrival", null, null);
        buf.end();
        query.send( _remoteBroker);
    } // requestRmtArrivalTime

    /*
     * query the local index for the latest arrival time
     */
    private void requestLocalArrivalTime()
    {
        SystemMessage query = new SystemMessage( _localGuruChannel, "action", null, null);
        SmCborBuffer buf = query.getPayload();

        buf.startOmap("KA");
        buf.put("scope"); buf.put("local");
        buf.put("query"); buf.put(new SmOmap()); // local search
        buf.put("sort", "max:arrivalTime");
        buf.putAsyncParameters( "action", null, "LocalLastArrival", null, null);
        buf.end();
        query.send( _connection);
    } // requestLocalArrivalTime

    /*
     * request the cids from the local index
     */
    public void requestLocalCids()
    {
        SystemMessage query = new SystemMessage( _localGuruChannel, "action", null, null);
        SmCborBuffer buf = query.getPayload();

        buf.startOmap("GA");
        buf.put("action", "recentCids");
        if( _longSweepProcessing)
        {
            // Paging a large result: the same start marker, bounded above by characters 8 to 15 of
            // the last cid from the previous reply, so those cids need at least 16 characters.
            buf.put("after", _sweepStartMkr);
            buf.put("limit", Integer.toString(_sweepLimit));
            buf.put("before",_lastSweepCid.substring(8,16)); // set before as well
        }
        else
        {
            // A marker already set, or no first-sweep depth, means the regular window of _swpRange
            // hours (168 h = 604800 s). Otherwise it is the first sweep after start or fullBackup,
            // and it reaches back _swpStart days (3600 d = 311040000 s). That product is int
            // arithmetic, so _swpStart must stay under about 24855 days.
            if( _sweepStartMkr != null ||_swpStart == 0)
                _sweepStartMkr = GuruUtilities.getDateForGuruSecs(GuruUtilities.guruTime() - _swpRange * 3600); // hours back
            else
                _sweepStartMkr = GuruUtilities.getDateForGuruSecs(GuruUtilities.guruTime() - _swpStart * 24 * 3600); // days back
            buf.put("after", _sweepStartMkr);
            buf.put("limit", Integer.toString(_sweepLimit));
        }
        buf.putAsyncParameters( "action", null, "LocalCids", null, null);
        buf.end();
        query.send( _connection);
    } // requestLocalCids

    /*
     * send cids to remote to check against its index
     */
    public void requestMissingCids( SmArray list)
    {
        SystemMessage query = new SystemMessage( _rmtGuruChannel, "action", null, null);
        SmCborBuffer buf = query.getPayload();
        buf.startOmap("GA");
        buf.put("action", "compareCids");
        buf.put("cids"); buf.put( list);
        buf.putAsyncParameters( "action", null, "MissingCids", null, null);
        buf.end();
        query.send( _remoteBroker);
    } // requestMissingCids
    /*
     * handle remote disconnect and reconnect. check with remote to see if back up updated
     */
    @Override
    public void bridgeConnectionChanged( boolean state)
    {
        if( state)
        {
            // A reconnect triggers a check at once, still subject to the 50-unit throttle.
            _rmtConnectedPosts++;
            _exec.execute( () ->requestRmtArrivalTime());
        }
        else
        {
            // Stops live forwarding until the remote answers a sweep query again.
            _rmtConnected = false; // force back up reset
        }
    }

    public static void main( String args[])
    {
        HashMap<String,String> startupArgs = parseArgs( args);
        startupArgs.put( "standalone", "true");
        new GuruUpdateBridge( null, startupArgs);
    } // main
} // GuruUpdateBridge
