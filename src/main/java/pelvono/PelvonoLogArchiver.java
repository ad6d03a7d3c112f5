/*
 * Archives cell activity into a local indexed RITdb log database and answers SQL queries against
 * it. The constructor reads the tuning arguments, opens an aggregate database and an error
 * database under a per-node temporary directory, and subscribes to admin and log topics.
 * processMessage routes each incoming message: admin and log traffic is recorded as event rows by
 * logMessage, and "action" requests with an OQ map are answered by query. A one-minute timer
 * drives checkAutoSave, which tracks a scaled virtual clock to save new sequence windows to the
 * archive channel, drop history older than the configured range, and send periodic pings.
 */
package pelvono;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbContainer;
import pelvono.ritdb.RitdbEvent;
import pelvono.ritdb.RitdbException;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class PelvonoLogArchiver extends PelvonoAppPortal
   {
   String _tmpDirPath;
   /**
    * Derived on each timer tick as elapsed guruTime since _virtualTimeRef multiplied by
    * _timeScale.
    */
   private long _virtualTime      = 0;     // advances at an accelerated rate when timeScale is greater than 1
   private long _virtualTimeRef   = 0;     // wall clock time when virtual time was started
   Timer _timer;
   int   _timeScale              = 1;     // used in testing to accelerate event time
   private int  _pingInterval    = 0;     // if set, log will ping the cell regularly to capture timing information
   private long _nextPingTime    = 0;     // the next virtual time a ping should be sent
   private boolean _pingNow    = false;
   boolean _autosave           = true;
   int     _autoSavePeriod     = 0;
   long    _nextAutoSave       = 0;
   /**
    * Set from historyH as hours times 60; roll multiplies it by 60 again when computing the
    * cutoff.
    */
   int     _aggregateRange     = 0;
   long    _nextAggregateRoll  = 0;
   /**
    * Minutes between history rolls; the default 2 * 60 with historyRollH absent means rolls are
    * checked every 60 * 60 virtual units.
    */
   int     _aggregateRoll      = 2 * 60;
   /**
    * The sequence range of the next window to save; after each save the first value moves past the
    * last one, so windows never overlap.
    */
   private long _aggregateWindowlastSeq  = 0;
   private long _aggregateWindowfirstSeq = 0;
   private int  _windowCount = 0;
   private RITdbContainer _aggregate;
   private RITdbContainer _errorLog;
   private String _targetGuru = "guru";
   private boolean _ready   = false;
   private boolean _replay  = false;

   // sets up instance variables, the connection to the pelvono cell and the log databases
   public PelvonoLogArchiver (SystemMessage sm, HashMap<String,String> args)
      {
      // Each duration argument is given in hours or minutes: historyH, historyRollH and autoSaveH
      // are converted to minutes, while pingM is kept as minutes.
      if (args.containsKey ("timeScale"))
         _timeScale = Integer.parseInt (args.get ("timeScale"));
      if (args.containsKey ("historyH"))
         _aggregateRange = Integer.parseInt (args.get ("historyH")) * 60;
      if (args.containsKey ("pingM"))
         _pingInterval = Integer.parseInt (args.get ("pingM"));
      if (args.containsKey ("historyRollH"))
         _aggregateRoll = Integer.parseInt (args.get ("historyRollH")) * 60;
      if (args.containsKey ("autoSaveH"))
         {
         _autoSavePeriod = Integer.parseInt (args.get ("autoSaveH")) * 60;
         // autoSaveH=0 leaves _autosave false, so no timer is created; since checkAutoSave runs
         // only from the timer, rolling and pinging stop as well.
         if (_autoSavePeriod == 0)
            _autosave = false;         
         }
      if (args.containsKey ("archiveChannel"))
         _targetGuru = args.get ("archiveChannel");
      if (args.containsKey ("replay"))
         if (args.get ("replay").equalsIgnoreCase ("true"))
            _replay = true;
      _channel = args.get ("channel");
      createConnection (args);
      _connection._logSm      = false;
      _connection._logVerbose = false;
      // Each node gets its own subdirectory of the shared temporary directory for its database
      // files.
      _tmpDirPath = GuruObject.tmpDir () + File.separator + _connection._nodeName;
      new File (_tmpDirPath).mkdir ();
      try
         {
         _aggregate = new RITdbContainer (this);
         _aggregate._indexed = true;
         _aggregate._srcFile = new File (_tmpDirPath + File.separator + "logAggregate");
         // The map is the container's own save-attribute map, so these puts become the attributes
         // used when windows are saved.
         HashMap<String,String> attributes = _aggregate._saveAttr;
         attributes.put ("ri.sys.ObjClass"   , "RITdb.log");
         attributes.put ("ObjClass"          , "RITdb.log");
         attributes.put ("Facility", getFacility ());
         attributes.put ("ri.sys.ObjClassVer", "P010");
         attributes.put ("ri.sys.ObjFormat"  , "ritdb");
         attributes.put ("ri.sys.ObjFormatVer", "1.0");
         attributes.put ("ri.sys.SystemID"   , _connection._brokerId);
         attributes.put ("expireInDays"      , "30");
         _aggregate.openDb ();
         _errorLog = new RITdbContainer (this);
         _errorLog._indexed = true;
         _errorLog._srcFile = new File (_tmpDirPath + File.separator + "logErrors");
         _errorLog.openDb ();
         } catch (RitdbException ex) {logError (ex);}
      // Until this flag is set, logMessage drops every message.
      _ready = true;
      _connection.subscribeBasic ("+/admin/#", 2);
      _connection.subscribeBasic ("+/+/log/#", 2);
      _connection.subscribeBasic ("+/+/+/log/#", 2);
      
      if (_autosave)
         {
         _timer = new Timer ();
         // The first check runs immediately and then every 60,000 ms of wall-clock time, whatever
         // the time scale.
         _timer.scheduleAtFixedRate (new AutoSaveTask (), 0, 60 * 1000);
         }
      }

   @Override
   public String getVersion ()
      {      
      return "210122";
      }

   @Override
   public void passSmToApp (SystemMessage sysMsg)
      {      
      String api      = sysMsg.getApi ();
      if (api.equalsIgnoreCase ("action"))
         {
         SmOmap omap = sysMsg.nextOmap (); // only the first omap is processed
         if (omap.getName ().equalsIgnoreCase ("OQ"))
            query (sysMsg, omap);
         return;
         }

      }

   /**
    * Turns one message into a RitdbEvent and inserts its rows into the aggregate database; error
    * messages are also copied into the error database.
    */
   private void logMessage (SystemMessage sm)
      {
      if (!_ready)
         return;
      //-------------------------------------------------------------
      // Process all "admin" activity
      //-------------------------------------------------------------
      if (sm.getChannel ().equals ("admin"))
         {
         // Admin events get fixed rows for class, activity and cell, plus the source node on
         // disconnect, followed by every entry of the admin map.
         RitdbEvent event = new RitdbEvent (0l, getNextEid ());
         sm.getTopicExtension ();        
         event.addRow ("EVENT_CLASS", "ADMIN");
         SmOmap adminOmap = sm.nextOmap ();
         event.addRow ("EVENT_ACTIVITY", adminOmap.getName ());
         event.addRow ("EVENT_CELL_ID", sm.getDomain ());
         if (adminOmap.getName ().equals ("disconnect"))
            event.addRow ("EVENT_SRC_ID", adminOmap.get ("nodeName"));
         adminOmap.forEach ((k,v)-> {event.addRow(k, v);});
         // Each insert holds the container lock and runs between beginInsert and endInsert,
         // writing every row through the shared prepared statement.
         _aggregate.getLock ();
         _aggregate.beginInsert ();
         event.forEachRow (y-> y.insert (_aggregate._prepStatement));
         _aggregate.endInsert ();
         _aggregate.releaseLock ();
         }
      //-------------------------------------------------------------
      // Process all "log" activity
      //-------------------------------------------------------------
      if (sm.getChannel ().equals ("log") || sm.getApi ().equals ("log"))
         {
         RitdbEvent event = new RitdbEvent (0l, getNextEid ());
         Object item = sm.getPayload ().getObject ();
         // An error whose payload is a map is stored as that map's entries alone, without the
         // EVENT_CLASS or source rows added below.
         if (sm.getApi ().equals ("error") && item != null && item.getClass () == SmOmap.class )
            {
            ((SmOmap)item).forEach ((k,v)->{event.addRow (k, v);});
            }
         else
            {
            String [] ext  = sm.getTopicExtension ();
            if (sm.getApi ().equals ("error"))
               event.addRow ("EVENT_CLASS", "ERROR");
            else
               event.addRow ("EVENT_CLASS", "LOG");
            event.addRow ("EVENT_ACTIVITY", sm.getApi ());
            event.addRow ("EVENT_SRC_ID", sm.getSource ());
            event.addRow ("EVENT_CELL_ID", sm.getDomain ());
            if (ext != null && ext.length != 0)
               event.addRow ("SRC_NAME", ext [0]);
            if (item != null)
               {
               if (item.getClass () == SmOmap.class )
                  {
                  ((SmOmap)item).forEach ((k,v)->{event.addRow (k, v);});
                  }
               else if (item.getClass () == SmArray.class )
                  {
                  // Array payloads become one EVENT_TEXT row, each item followed by the platform
                  // line separator, so ["a","b"] yields "a\nb\n" on Unix.
                  StringBuffer buf = new StringBuffer ();
                  ((SmArray)item).forEach ((v)->{buf.append (v).append (System.lineSeparator ());});
                  event.addRow ("EVENT_TEXT", buf.toString ());
                  }
               else
                  event.addRow ("EVENT_TEXT", item.toString ());
               }
            }
         _aggregate.getLock ();
         _aggregate.beginInsert ();
         event.forEachRow (y-> y.insert (_aggregate._prepStatement));
         _aggregate.endInsert ();
         _aggregate.releaseLock ();
         if (sm.getApi ().equals ("error"))
            {
            // The error-log copy gets a new entity id before insertion, so it does not reuse the
            // aggregate copy's id.
            event.setEntityId (getNextEid ());
            _errorLog.getLock ();
            _errorLog.beginInsert ();
            event.forEachRow (y-> y.insert (_errorLog._prepStatement));
            _errorLog.endInsert ();
            _errorLog.releaseLock ();
            }
         }
      }


   @SuppressWarnings ("OverridableMethodCallInConstructor")
   @Override
   public HashMap<String, String> handleAdminSet (SystemMessage sysMsg, HashMap<String, String> set)
      {
      // Removing these keys keeps admin commands from changing the logging flags the constructor
      // switched off.
      set.remove ("logSm");
      set.remove ("verbose");
      return set;
      }

   public class AutoSaveTask extends TimerTask 
      {
      public void run () 
         {
         checkAutoSave ();
         }
      }

   /**
    * Runs once a minute. Example: timeScale=10 and autoSaveH=2 give a period of 120, so a save
    * falls due 7200 virtual units after the first tick, which is 720 units of guruTime.
    */
   public void checkAutoSave ()
      {
      if (_virtualTimeRef == 0)
         _virtualTimeRef = GuruUtilities.guruTime ();
      _virtualTime = (GuruUtilities.guruTime () - _virtualTimeRef) * _timeScale;
      if (_autoSavePeriod != 0 )
         {
         if ( _nextAutoSave == 0)
            _nextAutoSave = _virtualTime + _autoSavePeriod * 60;
         if ( _virtualTime > _nextAutoSave)
            {
            // The schedule advances even in replay mode, but nothing is saved then.
            _nextAutoSave = _nextAutoSave + _autoSavePeriod * 60;
            if (_replay)
               return;
            // The first window starts at the aggregate's lowest sequence; later windows start one
            // after the previous last sequence.
            if (_aggregateWindowfirstSeq == 0)
               _aggregateWindowfirstSeq = _aggregate.getMinSequence ();
            _aggregateWindowlastSeq = _aggregate.getMaxSequence ();
            if (_aggregateWindowlastSeq > _aggregateWindowfirstSeq)
               {
               try
                  {
                  HashMap<String,String> attributes = _aggregate._saveAttr;
                  // Sequence values divided by 1000 are passed as event times and formatted as
                  // UTC, local and timezone-converted timestamps; title and name combine the
                  // system ID with the local start time.
                  attributes.put ("CreationDateUTC", RitdbEvent.eventTimeToPattern (_aggregateWindowlastSeq / 1000, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
                  attributes.put ("ri.sys.CreationDate", RitdbEvent.eventTimeToPattern (_aggregateWindowlastSeq / 1000, getTimeZone (), "yyyy-MM-dd'T'HH:mm:ss"));
                  attributes.put ("ri.sys.StartTimeUTC", RitdbEvent.eventTimeToPattern (_aggregateWindowfirstSeq / 1000, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
                  attributes.put ("ri.sys.EndTimeUTC"  , RitdbEvent.eventTimeToPattern (_aggregateWindowlastSeq / 1000, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
                  attributes.put ("ri.sys.StartTime", GuruUtilities.convertTimeZones (RitdbEvent.eventTimeToPattern (_aggregateWindowfirstSeq / 1000, "UTC", "yyyy-MM-dd'T'HH:mm:ss"), "yyyy-MM-dd'T'HH:mm:ss", "UTC", getTimeZone ()));
                  attributes.put ("ri.sys.EndTime"  , GuruUtilities.convertTimeZones (RitdbEvent.eventTimeToPattern (_aggregateWindowlastSeq / 1000, "UTC", "yyyy-MM-dd'T'HH:mm:ss"), "yyyy-MM-dd'T'HH:mm:ss", "UTC", getTimeZone ()));
                  attributes.put ("ri.sys.Title", attributes.get ("ri.sys.SystemID") + '_' + attributes.get ("ri.sys.StartTime"));
                  attributes.put ("ri.sys.Name", attributes.get ("ri.sys.SystemID") + '_' + attributes.get ("ri.sys.StartTime"));
                  String query = "SELECT * FROM ritdb1 where sequence between " + _aggregateWindowfirstSeq + " and " + _aggregateWindowlastSeq;
                  RITdbContainer window  =  _aggregate.saveWindow (this, query);
                  // The window gets the aggregate's attribute map object itself rather than a
                  // copy.
                  window._saveAttr = attributes;
                  if (_args.containsKey ("sharedFiles"))
                     {
                     if (_args.get ("sharedFiles").equalsIgnoreCase ("true"))
                        window._guruViaFileCopy = true;
                     }
                  window.saveToGuru (this, _targetGuru);
                  window.close ();
                  } catch (Exception ex) {logError (ex);}
               _aggregateWindowfirstSeq = _aggregateWindowlastSeq + 1;
               }
            }
         }
      if (_aggregateRoll != 0 )
         {
         if (_nextAggregateRoll == 0)
            _nextAggregateRoll = _virtualTime + (_aggregateRoll / 2) * 60;
         if (_virtualTime > _nextAggregateRoll)
            {
            // With historyH=24 the range is 1440, so the cutoff is the current sequence divided by
            // 1,000,000 minus 86,400.
            long drop = RitdbEvent.currentEventSeq () / 1000000 - (_aggregateRange * 60);
            _aggregate.getLock ();
            _aggregate.roll (drop);
            _aggregate.releaseLock ();
            _nextAggregateRoll = _virtualTime + (_aggregateRoll / 2) * 60;
            }
         }
      // Pinging takes two ticks: the tick at which a ping is due sets _pingNow and schedules the
      // next one, and the following tick sends it, with a reply cookie of System.nanoTime() in
      // microseconds.
      if (_pingNow)
         {  
         _pingNow = false;
         SystemMessage sm = new SystemMessage ("admin", "nodeAdmin", null, _channel);
         sm.setTopicExtension ("ping");
         sm.addRiriString ("^ping+replyEvent=log+replyApi=log+replyCookie=" + Long.toString (System.nanoTime () / 1000));
         sendSmToCell (sm);
         }
      else if (_pingInterval != 0 && _nextPingTime <= _virtualTime)
         {
         _pingNow = true;
         _nextPingTime = _virtualTime + _pingInterval * 60;
         }      
      }

   @Override
   public void close ()
      {
      // Cancelling the timer stops further checkAutoSave calls before the aggregate database is
      // closed.
      super.close ();
      if (_timer != null)
         _timer.cancel ();
      _aggregate.close ();
      }

   @SuppressWarnings ("TooBroadCatch")
   private void query (SystemMessage sm, SmOmap omap)
      {
      // The SQL comes from a welveVo query structure when present, otherwise from the raw "sql"
      // entry.
      String sql = null;

      if (omap.containsKey ("welveVo"))
         {
         try
            {
            MakeQuery query = MakeQuery.parse ((SmOmap)omap.get ("welveVo"));
            sql = query.toSql ();
            } catch (WelvevoParseException e1)
               {
               logError (e1.getMessage ());
               e1.printStackTrace ();
               }
         }
      else
         sql  = (String)omap.get ("sql");
      SystemMessage reply;
      if (!sm.isSync ())
         {
         // A null async response means no reply is built or sent.
         reply = createAsyncResponse (sm, omap, _channel);
         if (reply == null)
            return;
         }
      else
         {
         reply = sm.syncReplyFrom (_channel, "sync");
         reply.getPayload ().startOmap (null);
         }
      try
         {
         ResultSet result = _aggregate.startQuery (sql);
         reply.getPayload ().put ("keys");
         // Without requested keys, the column names come from the result metadata, whose columns
         // are numbered from 1, hence col + 1.
         if (omap.get ("keys") == null)
            {
            reply.getPayload ().startArray ();
            for (int col = 0; col < result.getMetaData ().getColumnCount (); col++)
               reply._payload.put (result.getMetaData ().getColumnName (col + 1));               
            reply._payload.end ();
            }
         else
            reply.getPayload ().put (omap.getArray ("keys"));
         reply.getPayload ().put ("values");
         reply.getPayload ().startArray ();
         // Values form one flat array, row after row; 3 columns and 2 rows give 6 entries with no
         // row boundaries.
         while (result.next ())
            {
            for (int i = 1; i <= result.getMetaData ().getColumnCount (); i++)
               {
               reply._payload.put (result.getObject (i));
               }
            }
         // The first end closes the values array and the second closes the reply map, with the
         // query released in between.
         reply._payload.end ();
         _aggregate.queryDone ();
         reply._payload.end ();
         } catch (Exception e)
            {
            logError (e.getMessage ());
            e.printStackTrace ();
            }
      // The reply is sent even when the query throws.
      sendSmToCell (reply);
      }


   @Override
   protected void processMessage (SystemMessage sm)
      {
      // Messages outside our own channel that come from another domain are always logged; inside,
      // log traffic is logged, own-domain nodeAdmin messages are logged and then handled, and the
      // rest go to passSmToApp.
      _execDepth.decrementAndGet ();
      if (!myChannel (sm.getChannel ()) && !sm.getDomain ().equals (_connection._domain))
         logMessage (sm);
      else
         {
         if (sm.getApi ().equals ("log") || sm.getChannel ().equals ("log"))
            logMessage (sm);
         else if (sm.getDomain ().equals (_connection._domain) && sm.getApi ().equalsIgnoreCase ("nodeAdmin")) 
            {
            logMessage (sm);
            // logMessage has already read the admin map, so the message is rewound before the
            // admin handler reads it again.
            sm.rewind ();
            handleAdminMessage (sm);
            }
         else 
         passSmToApp (sm);
         }
      }

   public static void main (String [] args)
      {
      HashMap<String,String> startupArgs = parseArgs (args);
      startupArgs.put ("standalone", "true");
      // The temporary directory must exist before construction, because the constructor builds its
      // database path from it.
      GuruObject.createTmpDirectory (startupArgs);
      PelvonoLogArchiver client = new PelvonoLogArchiver (null, startupArgs);
      client.monitorInput ();
      }
   }
