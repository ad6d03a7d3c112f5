/*
 * Wraps an asynchronous MQTT client so an application can connect to a broker, publish and
 * subscribe, and receive incoming messages through PelvonoAppPortalInterface callbacks.
 * initFromArgs fills the identity and broker fields, then connect builds the client, sets a
 * last-will abort message and makes one connection attempt. A failed first attempt, or a later
 * lost connection, hands retries to a daemon timer that tries again every 10 seconds. After
 * connecting, a non-monitor connector subscribes to the cellinfo query topic, and the first such
 * message fills the broker fields and calls finishConnection. Other topics are split on '/' into
 * SystemMessage objects or forwarded raw, and logging goes either to the broker under log topics
 * or to the application as log requests.
 */
package pelvono.portal;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * class to perform common MqttCallback behaviors
 */
public class PelvonoMqttConnector implements MqttCallback
{
    /**
     * Receives decoded and raw incoming messages, connection changes and log requests; set once by
     * the constructor.
     */
    protected PelvonoAppPortalInterface _application;

    /**
     * Time-of-day stamp for log text and retry output, for example 14:03:07.125.
     */
    public SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Created by connect and set back to null by close; most methods return early or report false
     * while it is null.
     */
    public MqttAsyncClient _theClient = null;

    /**
     * Client id given to the broker; generated from the node name and nanoTime when still null at
     * connect, and it leads every log and last-will topic.
     */
    public String _mqttId = null;

    /**
     * Defaults to "pelvono" in connect; only its first 13 characters go into a generated client
     * id.
     */
    public String _nodeName = null;

    /**
     * Second topic level for subscriptions and default publishes; taken from the cellinfo cellId
     * when not configured.
     */
    public String _domain;

    public String _cellId;
    
    public String _nodeId;

    /**
     * Overwritten by the cellinfo cellId; formTopic puts it in the target level when a publish
     * names the domain "broker".
     */
    public String _brokerId = null;

    public String _brokerName = null;

    /**
     * Filled from the cellinfo "tz" entry; _cellTimeZone copies it only when no "tz" argument was
     * given.
     */
    public String _brokerTimeZone = null;

    public String _cellTimeZone = null;

    /**
     * Filled from the cellinfo "facility" entry; _cellFacility copies it only when no facilityName
     * argument was given.
     */
    public String _brokerFacility = null;

    public String _cellFacility = null;

    /** username:password */
    public String[] _userPass = null;

    /**
     * Built from the same argument map in initFromArgs; its cellID replaces domain, cellId or
     * nodeId when any of them is the literal "key".
     */
    public NodeIdentifier _nodeIdentity;

    /** flag enables debug logging */
    public boolean _logSm = false;

    /**
     * Gates logVerbose, whose text goes through logBasic to the broker.
     */
    public boolean _logVerbose = false;

    /** flag enables logging to console */
    public boolean _logConsole = false;

    /** max length for log message to avoid mqtt size problems */
    public int _logMax = 1000;

    /**
     * Daemon timer, so pending retries do not keep the JVM alive; close cancels it and sets it to
     * null, which stops further scheduling.
     */
    private Timer _reconnectTimer = new Timer(true);

    /** connection options */
    private MqttConnectOptions _connOpts;

    /** flag enables parsing incoming topics into system messages */
    public boolean _smMessages = true;

    public String _ip = null;
    
    public boolean _bridge = false;
    
    /**
     * Topics replayed by the reconnect task; subscribe adds the domain-prefixed form and
     * subscribeBasic the topic as given, each once.
     */
    private ArrayList<String> _activeSubs = new ArrayList<>();

    /**
     * Null until the first cellinfo query message; once set, later cellinfo messages fall through
     * to normal handling.
     */
    public HashMap<String, String> _cellinfo = null;

    /**
     * In monitor mode connection events are reported through logToMonitor and finishConnection is
     * called as soon as the connection is made rather than when cellinfo arrives.
     */
    public boolean _isMonitor = false;

    private AtomicInteger _lastMsg = new AtomicInteger(0);

    private AtomicLong _entityId = new AtomicLong(0);

    /**
     * Set by connect and by each publish; deliveryComplete measures from the most recent value.
     */
    private long _startTime = 0;

    /**
     * Turns clean session off so the broker keeps this client's session; only set when a fixed
     * mqttId was also given.
     */
    private boolean _persistent = false;

    /**
     * constructor
     * 
     * @param app reference to the application using the mqtt connector
     */
    public PelvonoMqttConnector(PelvonoAppPortalInterface app)
    {
        // Shifting left 32 bits leaves the low 32 bits zero, and Math.abs keeps them zero, so
        // about four billion nextEid increments fit before the random high part changes.
        _entityId = new AtomicLong(Math.abs(new SecureRandom().nextLong() << 32));
        _application = app;
    }

    /**
     * @param args hashmap of argument - see code
     */
    public void initFromArgs(HashMap<String, String> args)
    {
        // Split at ':' into user name and password; connect reads index 0 and index 1.
        if (args.containsKey("userPass")) _userPass = args.get("userPass").split(":");
        
        // A non-numeric maxLog value makes Integer.parseInt throw NumberFormatException.
        if (args.containsKey("maxLog")) _logMax = Integer.parseInt(args.get("maxLog"));
        
        if (args.containsKey("domain")) _domain = args.get("domain");

        // Presence of the key alone switches the flag on; its value is ignored.
        if (args.containsKey("logSm")) _logSm = true;

        if (args.containsKey("verbose")) _logVerbose = true;

        if (args.containsKey("brokerIp")) _ip = args.get("brokerIp");

        if (args.containsKey("brokerId")) _brokerId = args.get("brokerId");
        
        if (args.containsKey("nodeId")) _nodeId = args.get("nodeId");
        
        if (args.containsKey("cellId")) _cellId = args.get("cellId");
        
        if (args.containsKey("tz")) _cellTimeZone = args.get("tz");
        
        if (args.containsKey("facilityName")) _cellFacility = args.get("facilityName");
        
        if (args.containsKey("nodeName")) _nodeName = args.get("nodeName");

        if (args.containsKey("logConsole")) _logConsole = true;

        if (args.containsKey("mqttId")) _mqttId = args.get("mqttId");
        
        // A kept session is only useful with an id that stays the same across runs, so
        // "persistant" is honoured only when mqttId was given.
        if (args.containsKey("persistant") && _mqttId != null) _persistent = true;
        
        // Built before the "key" substitutions below, which read its cellID.
        _nodeIdentity = new NodeIdentifier(args);
        
        if (_domain != null && _domain.equalsIgnoreCase("key")) _domain = _nodeIdentity.cellID;
        
        if (_cellId != null && _cellId.equalsIgnoreCase("key")) _cellId = _nodeIdentity.cellID;
        
        if (_nodeId != null && _nodeId.equalsIgnoreCase("key"))_nodeId = _nodeIdentity.cellID;
        
        // With only a domain given, cell id and domain name the same cell; when neither was given
        // both stay null until cellinfo fills them.
        if (_cellId == null) _cellId = _domain;
    }

    // ******************************************
    // * MqttCallback methods
    // ******************************************

    @Override
    public void connectionLost(Throwable cause)
    {
        // A bridge application learns the link is down before any retry begins.
        if(_bridge) _application.bridgeConnectionChanged(false);
        if (_isMonitor) logToMonitor("Connection lost " + _ip, null);
        // Retries run on the timer thread, so the client's callback thread returns at once.
        scheduleReconnectTask();
    }

    /**
     * setup timer task to handle reconnections in background
     */
    private void scheduleReconnectTask()
    {
        // A null timer means close has run, so no retry is scheduled.
        if (_reconnectTimer == null) return;
        
        // Each failed run schedules exactly one successor, so attempts repeat 10 seconds apart
        // until connectBasic succeeds or close stops the timer.
        _reconnectTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                System.out.println("reconnect attempt " + _nodeName + " " + _dateFormat.format(new Date()));
                // On success every topic in _activeSubs is subscribed again at QoS 2, whatever QoS
                // it first had, since a clean session loses subscriptions on the broker.
                if (!connectBasic())
                {
                    scheduleReconnectTask();
                }
                else
                {
                    // resubscribe
                    _activeSubs.forEach(s -> subscribeBasic(s,2));
                    
                    log(_nodeName + " reconnected");
                }
            }
        }, 10000);

    }

    /**
     * Retries the first connection every 10 seconds and, on success, finishes the setup connect
     * would have done: bridge notice, then the cellinfo query subscription, or finishConnection
     * directly in monitor mode.
     */
    private void scheduleConnectTask()
    {
        if (_reconnectTimer == null) return;
        
        // Captured so the anonymous TimerTask can pass the connector itself, since this inside the
        // task refers to the task.
        PelvonoMqttConnector owner = this;

        _reconnectTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                logDebug("connect attempt " + _nodeName);
                if (_isMonitor) logToMonitor("connect attempt to" + _ip, null);
                if (!connectBasic())
                {
                    scheduleConnectTask();
                }
                else
                {
                    logDebug(_nodeName + " Connected to broker");
                    
                    if(_bridge) _application.bridgeConnectionChanged(true);

                    if (!_isMonitor)
                    {
                        try
                        {
                            // Non-monitor connections finish later, when the cellinfo reply
                            // reaches messageArrived.
                            _theClient.subscribe("admin/admin/cellinfo/query/#", 2);
                        }
                        catch (MqttException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        _application.finishConnection(owner);
                    }
                }
            }
        }, 10000);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception
    {
        // Levels follow formTopic's layout: return address, domain, channel, api, message id, then
        // extension levels; "n1/cellA/admin/sync/!42/x" gives n1, cellA, admin, sync, !42 and
        // extension [x].
        String[] parts = topic.split("/");

        // Only the first cellinfo query is consumed here; it needs at least four levels with
        // cellinfo at index 2 and query at index 3.
        if (parts.length > 3 && _cellinfo == null && parts[2].equalsIgnoreCase("cellinfo") && parts[3].equalsIgnoreCase("query"))
        {
            // The payload is a CBOR ordered map, flattened to strings read below under cellId,
            // cellname, facility and tz.
            SmOmap cf = new SmCborBuffer(message.getPayload()).getOmap();
            _cellinfo = cf.toMap();

            if (_isMonitor) logToMonitor("got cellInfo", cf);

            _brokerId = _cellinfo.get("cellId");
            // Configured values win; broker values only fill fields still null.
            if(_domain == null) _domain = _brokerId;
            if(_cellId == null) _cellId = _domain;
            
            _brokerName = _cellinfo.get("cellname");
            _brokerFacility = _cellinfo.get("facility");
            if(_cellFacility == null) _cellFacility = _brokerFacility;
            
            _brokerTimeZone = _cellinfo.get("tz");
            if (_cellTimeZone == null) _cellTimeZone = _brokerTimeZone;

            // finishConnection runs here on the client's callback thread.
            if (!_isMonitor) _application.finishConnection(this);

            return;
        }

        if (_smMessages)
        {
            // Fewer than five levels cannot supply channel, api and message id, so the message is
            // printed and dropped.
            if (parts.length < 5)
            {
                System.out.println("Short topic recvd: " + topic);
                return;
            }
            
            // A message id starting with '!', as nextSyncId makes, on a sync, ack or error api
            // takes the sync path with the id passed separately; any other combination is an
            // ordinary message.
            if (parts[4].charAt(0)=='!' && (parts[3].equalsIgnoreCase("sync") 
                    || parts[3].equalsIgnoreCase("ack")
                    || parts[3].equalsIgnoreCase("error")))
            {
                SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
                sm.setDomain(parts[1]);
                if (parts.length > 5) sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
                sm.setQos(message.getQos());
                sm.setHeaderId(0);
                sm.setPayload(message.getPayload());
                _application.receiveSyncMessageFromCell(sm, parts[4]);
            }
            else
            {
                SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
                if (parts.length > 5) sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
                sm.setDomain(parts[1]);
                sm.setQos(message.getQos());
                sm.setHeaderId(0);
                sm.setPayload(message.getPayload());
                _application.receiveMessageFromCell(sm);
            }
        }
        else 
        {
            // With parsing off, payload, topic and QoS are handed on unchanged, and the bridge
            // flag picks which callback gets them.
            if(_bridge) _application.receiveBridgeMessageFromCell(message.getPayload(), topic, message.getQos());
            else _application.receiveRawMessageFromCell(message.getPayload(), topic, message.getQos());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
        // Each publish resets _startTime, so the interval runs from the latest publish to this
        // completion; over one second (1,000,000,000 ns) is printed.
        long total = System.nanoTime() - _startTime;
        if (total > 1000000000) System.out.println("long delivery time " + total + " " + token.getTopics()[0]);
    }

    /**
     * startup the mqtt connection - with retry
     */
    public boolean connect()
    {
        _startTime = System.nanoTime();
        
        if (_nodeName == null) _nodeName = "pelvono";
        if (_nodeId == null) _nodeId = "unknownId";
        String shortName = _nodeName;
        if (_nodeName.length() > 13) shortName = _nodeName.substring(0, 13);

        if (_mqttId == null) 
        {
            // Sixteen leading zeros keep the string at least 23 characters even for a short
            // nanoTime, so the substring below never gets a negative start.
            String tid = "0000000000000000" + Long.toString(System.nanoTime());
            // Keeps the last 23 minus shortName-length digits of the zero-padded nanoTime, so the
            // id is always 23 characters, the MQTT 3.1 client id limit. With shortName "pelvono" (7
            // characters) it keeps 16 digits; the 13-character cap on shortName leaves at least
            // 10.
            _mqttId = shortName + tid.substring(tid.length() - 23 + shortName.length(),tid.length());
        }
        
        String broker = _ip;
        // Default broker is a local plain-TCP listener on the standard MQTT port 1883.
        if (broker == null)
        {
            broker = "tcp://localhost:1883";
            _ip = broker;
        }
        try
        {
            _theClient = new MqttAsyncClient(broker, _mqttId, null);
        }
        catch (MqttException e)
        {
            e.printStackTrace();
            return false;
        }
        _connOpts = new MqttConnectOptions();
        // Clean session is off only for a persistent client.
        _connOpts.setCleanSession(!_persistent);
        if (_userPass != null)
        {
            _connOpts.setUserName(_userPass[0]);
            _connOpts.setPassword(_userPass[1].toCharArray());
        }
        
        // Last-will payload: an abort map with reason lastWill and the identity fields, so
        // listeners can tell which node dropped.
        SmCborBuffer buffer = new SmCborBuffer();
        buffer.startOmap("abort");
        buffer.put("reason","lastWill");
        buffer.put("nodeId", _nodeId);
        buffer.put("nodeName", _nodeName);
        buffer.put("mqttId", _mqttId);
        buffer.put("domain", _domain);
        if(_cellId != null) buffer.put("cellId", _cellId);
        if(_bridge) buffer.put("bridge", "true");
        buffer.end();
        
        if (_domain != null)
        {
            // The broker sends the will at QoS 1, not retained, if the client drops without
            // disconnecting; mqttId n1 and domain cellA give "n1/cellA/admin/nodeAdmin/1/abort",
            // with admin as domain when none is known.
            _connOpts.setWill(_mqttId + "/" + _domain + "/" +"admin" +"/nodeAdmin/1/abort", buffer.toBytes(), 1, false);
        }
        else
        {
            _connOpts.setWill(_mqttId + "/" +"admin" +"/"+"admin" +"/nodeAdmin/1/abort", buffer.toBytes(), 1, false);
        }
        
        // This connector receives messageArrived, connectionLost and deliveryComplete for the
        // client.
        _theClient.setCallback(this);
        // 5-second connect timeout, up to 100 unacknowledged messages in flight, and keep-alive 0,
        // which turns off MQTT keep-alive pings.
        _connOpts.setConnectionTimeout(5);
        _connOpts.setMaxInflight(100);
        _connOpts.setKeepAliveInterval(0);
        // A failed first attempt is left to scheduleConnectTask and connect still returns true;
        // only a failure to construct the client returns false.
        if (connectBasic())
        {
            log(_mqttId + " Connected to broker ");
            if (_isMonitor) logToMonitor("Connected to broker " + _ip, null);
            try
            {
                logDebug(_mqttId + " subscribe '" + "admin/admin/cellinfo/query/#");
                _theClient.subscribe("admin/admin/cellinfo/query/#", 2);
            }
            catch (MqttException e)
            {
                e.printStackTrace();
            }
            // Monitor mode finishes at once; otherwise the cellinfo reply triggers
            // finishConnection.
            if (_isMonitor) _application.finishConnection(this);
        }
        else
        {
            System.out.println("first connection attempt failed");
            scheduleConnectTask();
        }

        return true;
    }

    // try connect to broker
    private boolean connectBasic()
    {

        // An existing connection counts as success, so the subscribe methods can call this before
        // every request.
        boolean rtn = true;
        if(_theClient.isConnected()) return rtn;
        
        try
        {
            // Blocks the caller for up to 30 seconds; any MqttException, a timeout included, gives
            // false.
            _theClient.connect(_connOpts).waitForCompletion(30000);
        }
        catch (MqttException e)
        {
            return false;
        }

        // Success is read from the client's state after the wait.
        rtn =_theClient.isConnected();
        if (rtn)
        {
            log(_nodeName + " connected");
            if (_isMonitor) logToMonitor("Connected to " + _ip, null);
        }
        return rtn;
    }

    /**
     * subscribe to all nodes in the domain with the topic path
     * 
     * @param reqTopic
     * @param qos
     */
    public void subscribe(String reqTopic, int qos)
    {
        // Without a client or a domain nothing is subscribed or remembered.
        if(_theClient == null || _domain == null) return;
        
        // '+' matches any return address in the first level, so reqTopic "admin/#" in domain cellA
        // becomes "+/cellA/admin/#".
        String topic = "+/" + _domain + "/" + reqTopic;
        // One synchronous connect attempt if needed; its result is ignored and a failure surfaces
        // as an exception from subscribe below.
        connectBasic();
        try
        {
            // Waits up to one second for the broker's acknowledgement.
            _theClient.subscribe(topic, qos).waitForCompletion(1000);
            logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);
        }
        catch (MqttException e)
        {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        // Remembered even when the subscribe failed, so the reconnect task tries it again.
        if(!_activeSubs.contains(topic)) _activeSubs.add(topic);
    }

    // subscribe to basic topic - no domain prefixes
    public void subscribeBasic(String topic, int qos)
    {
        if(_theClient == null) return;
        connectBasic();
        try
        {
            _theClient.subscribe(topic, qos).waitForCompletion(1000);
        }
        catch (MqttException e)
        {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        if(!_activeSubs.contains(topic)) _activeSubs.add(topic);
        logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);
    }


    /** 
     * unsubscibe from basic topic - no domain prefixes
     * 
     * @param topic
     * @param qos
     */
    public void unsubscribe(String topic, int qos)
    {
        if(_theClient== null) return;
        connectBasic();
        try
        {
            // Does not wait for the broker's acknowledgement, unlike the subscribe methods.
            _theClient.unsubscribe(topic);
        }
        catch (MqttException e)
        {
            logError(" unsub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        // Removes one equal entry; topics added by subscribe carry the "+/domain/" prefix, so that
        // full string has to be passed here.
        _activeSubs.remove(topic);
        logDebug(_nodeName + " Unsubscribed to '" + topic);
    }

    /**
     * disconnect the client
     */
    protected void disconnect()
    {
        if(_theClient == null) return;
        logDebug(_mqttId + " Disconnecting");

        try
        {
            // Gives in-flight work up to 10 seconds to finish before disconnecting.
            if (_theClient.isConnected()) 
                _theClient.disconnect(10000);
        }
        catch (Exception e)
        {
            System.out.println("mqtt disconnect error " + _nodeName);
            e.printStackTrace();
        }
    }

    /**
     * format topic and publish message - with option to override default domain/cell/api and message id
     * 
     * @param domain may be null
     * @param channel filtering aspect string
     * @param api interaction type string
     * @param msgId topic substring for "reply-to" application domain - usually the requestors msg id
     * @param ext optional topic extension
     * @param hops replaces the domain/channel part of the topic when not null
     * @param ra the return-to-address
     * @param content is the payload
     * @param qos is the MQTT qos level
     * @return true if the message was handed to the client
     */
    public boolean publish(String domain, String channel
    		,String api, String msgId, String ext, String hops, String ra
            , byte[] content, int qos)
    {
        // Builds the topic with formTopic and publishes it not retained.
        return publish(formTopic(domain, channel, api, msgId, ext, hops, ra), content, qos, false);
    }

    /**
     * Builds returnAddress/target/api/msgId[/ext]: the return address is domain:_mqttId, or
     * domain:ra, or ra itself when it holds ':', with null or "broker" domain meaning _domain;
     * target is hops, or domain/channel with "broker" as _brokerId. With _domain cellA, _mqttId
     * n1, _brokerId b7 and next id 5, ("broker","admin","get",null,null,null,null) gives
     * "cellA:n1/b7/admin/get/5".
     */
    public String formTopic(String domain, String channel
    		, String api, String msgId, String ext, String hops, String ra)
    {
        StringBuffer sb = new StringBuffer();
        if (ra == null)
        {
        	if(domain == null || domain.equalsIgnoreCase("broker"))
                sb.append(_domain + ":" + _mqttId);
            else 
                sb.append(domain + ":" + _mqttId);
        }
        else if(ra.contains(":")) {
            sb.append(ra);
        }
        else
        {
        	if(domain == null || domain.equalsIgnoreCase("broker"))
                sb.append(_domain + ":" + ra);
            else
                sb.append(domain + ":" + ra);
        }
        sb.append('/');
        if (hops != null) 
            sb.append(hops);
        else 
        {
        	if(domain == null)
        	{
        		sb.append(_domain);
        		sb.append('/');
        	}
        	else
        	{
        		if(domain.equalsIgnoreCase("broker"))
                    sb.append(_brokerId);
                else 
                    sb.append(domain);
                sb.append('/');  
        	}      	
            sb.append(channel);                       
        }
        sb.append('/');
        sb.append(api);
        sb.append('/');
        // A null msgId draws a fresh id from the shared counter.
        if (msgId == null)
            sb.append(nextMsgId());
        else
            sb.append(msgId);
        if (ext != null) 
        {
            sb.append('/');
            sb.append(ext);
        }        
        return sb.toString();
    }

    /**
     * publish a message to the mqtt broker
     * 
     * @param topic
     * @param content
     * @return true if message sent or false if connection is down. IMPORTANT - does not guarantee
     *         single message queue delivery - that must be handled by the application
     */
    public boolean publish(String topic, byte[] content, int qos, boolean retained)
    {
        // Nothing is queued for later when there is no client or no connection; the caller gets
        // false and must retry.
        if (_theClient == null) 
        {
            System.out.println(_nodeName + " publish before connected " + topic);
            return false;
        }
        if(!_theClient.isConnected())
        {
            System.out.println(_nodeName + " publish while disconnected " + topic);
            return false;
        }
        
        MqttMessage message = new MqttMessage(content);
        message.setRetained(retained);
        message.setQos(qos);
       
        try
        {
            // async send - delivery time is checked in deliveryComplete
            _startTime = System.nanoTime();
            // Returns once the client accepts the message; delivery runs asynchronously, and going
            // over the 100 in-flight limit raises an MqttException caught below.
            _theClient.publish(topic, message);
            return true;

        }
        catch (MqttPersistenceException e)
        {
            System.out.println(_nodeName + " error in publish " + topic + " " + e.toString());
            e.printStackTrace();
        }
        catch (MqttException e)
        {
            System.out.println(_nodeName + " error in publish " + topic + " " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * closes the connection
     */
    public void close()
    {
        // The timer is stopped first so no retry task reconnects the client during or after the
        // close.
        if (_reconnectTimer != null)
        {
            _reconnectTimer.cancel();
            _reconnectTimer = null;
        }
        if (_theClient == null) return;

        try
        {
            disconnect();
            // After close the field is nulled, so other methods behave as if never connected.
            _theClient.close();
            _theClient = null;
        }
        catch (Exception e)
        {
            System.out.println("mqtt close error " + _nodeName);
            e.printStackTrace();
        }
    }

    public boolean isConnected()
    {
        if (_theClient == null) return false;
        return _theClient.isConnected();
    }

    private void log(String msg)
    {
        logBasic(msg, "info");
    }

    /**
     * The Supplier delays building the text until verbose logging is known to be on; it must
     * supply a String or the cast fails.
     */
    public void logVerbose(Supplier msg)
    {
        if (_logVerbose) logBasic((String) msg.get(), "info");
    }

    /**
     * Debug text goes to the application through logPost, not to the broker, and only when _logSm
     * is set.
     */
    private void logDebug(String msg)
    {
        if (_logSm) logPost(msg, "debug");
    }
    
    public void logDebug(Supplier msg)
    {
        if (_logSm) logPost((String)msg.get(), "debug");
    }


    /**
     * Wraps the text in a map under EVENT_TEXT so the error branch of logBasic can add its source
     * fields.
     */
    private void logError(String msg)
    {
        SmCborBuffer buffer = new SmCborBuffer();
        buffer.startOmap(null);
        buffer.put("EVENT_TEXT", msg);
        buffer.end();
        logBasic(buffer, "error");
    }

    /**
     * Converts a non-negative random int to base 36 and overwrites its first character with lead,
     * so lead replaces a digit rather than being prepended.
     */
    public static String shortUUID(char lead)
    {
        // random id in base 36
        int random = Math.abs(new SecureRandom().nextInt());
        byte[] rtn = GuruUtilities.convertBase36(Long.valueOf(random));
        rtn[0] = (byte) lead;
        return GuruUtilities.asString(rtn);
    }

    /**
     * Ids run 1 to 1,000,001 and then restart: once the counter passes 1,000,000 it is set to 1
     * and the increment returns 2.
     */
    public String nextMsgId()
    {
        if (_lastMsg.get() > 1000000)
        {
            _lastMsg.set(1);
        }
        return Integer.toString(_lastMsg.incrementAndGet());
    }

    /**
     * The '!' prefix is what messageArrived checks to route sync, ack and error messages.
     */
    public String nextSyncId()
    {
        return "!" + nextMsgId();
    }
    
    /**
     * Counts up from the random seed set in the constructor.
     */
    public long nextEid()
    {
        return _entityId.incrementAndGet();
    }

    /**
     * Text over _logMax characters is cut and " ..." added, so 1200 characters with the default
     * 1000 become 1004; while disconnected the text is neither printed nor published.
     */
    public void logBasic(String message, String severity)
    {
        String msg = message;
        if (message.length() > _logMax) msg = message.substring(0, _logMax) + " ...";
        if (isConnected())
        {
            if (severity.equals("error"))
            {
                if (_logConsole) System.err.println(msg);
            }
            else
            {
                if (_logConsole) System.out.println(msg);
            }
           
            SmCborBuffer buffer = new SmCborBuffer();
            buffer.put(_dateFormat.format(new Date()) + " " + _nodeName + " " + msg);
            // Published at QoS 0, not retained, as one CBOR string with time and node name in
            // front, under mqttId/domain/log/severity/msgId/nodeName.
            publish(_mqttId + "/" + _domain + "/log/" + severity + "/" + nextMsgId() + "/" + _nodeName,
                    buffer.toBytes(), 0, false);

        }
    }

    /**
     * Error buffers are decoded as a map, given EVENT_CLASS, SRC_NAME, EVENT_CELL_ID and
     * EVENT_SRC_ID, and re-encoded; other severities go out as built, and while disconnected the
     * content is printed to stdout instead.
     */
    public void logBasic(SmCborBuffer message, String severity)
    {
        if (isConnected())
        {
            if (severity.equalsIgnoreCase("error"))
            {
                // Moves the read position back to the start so getOmap decodes from the first
                // item.
                message.rewind();
                SmOmap omap = message.getOmap();
                omap.add("EVENT_CLASS", "ERROR");
                omap.add("SRC_NAME", _nodeName);
                omap.add("EVENT_CELL_ID", _domain);
                omap.add("EVENT_SRC_ID", _mqttId);
                publish(_mqttId + "/" + _domain + "/log/error/" + nextMsgId() + "/" + _nodeName, omap.toBytes(),
                        0, false);
            }
            else
            {
               
                publish(_mqttId + "/" + _domain + "/log/" + severity + "/" + nextMsgId() + "/" + _nodeName,
                        message.toBytes(), 0, false);
            }
        }
        else
        {
            System.out.println(message.getObject());
        }
        
        if (_logConsole)
        {
            // Rewound before and after printing so the read position is left at the start for any
            // later reader.
            message.rewind();
            if (severity.equals("error"))
            {
                if (_logConsole) System.err.println(message.getObject());
            }
            else
            {
                if (_logConsole) System.out.println(message.getObject());
            }
            message.rewind();
        }
    }

    /**
     * Monitor logging
     * 
     * @param topic
     * @param msg
     */
    private void logToMonitor(String topic, Object msg)
    {
        // Monitor messages go straight to the application, not the broker, so they work before any
        // connection exists.
        SystemMessage log = new SystemMessage("log", "", "", "");
        SmCborBuffer buffer = log.getPayload();
        buffer.put(_dateFormat.format(new Date()) + " logger msg: " + topic);
        // The optional second item carries an object such as the cellinfo map.
        if (msg != null) buffer.put(msg);
        // Rewound so the application reads the payload from its first item.
        buffer.rewind();
        _application.receiveLogRequestFromCell(log);
        return;
    }

    // hands the log message to the application as a system message
    private void logPost(String message, String severity)
    {
        // Same truncation and console echo as logBasic, but the text becomes a SystemMessage log
        // request with the severity as api and a fresh message id.
        String msg = message;
        if (message.length() > _logMax) msg = message.substring(0, _logMax) + " ...";
        if (isConnected())
        {
            if (severity.equals("error"))
            {
                if (_logConsole) System.err.println(msg);
            }
            else
            {
                if (_logConsole) System.out.println(msg);
            }

            SystemMessage log = new SystemMessage("log", severity, nextMsgId(), _mqttId);

            SmCborBuffer buffer = log.getPayload();
            buffer.put(_dateFormat.format(new Date()) + " " + _nodeName + " " + msg);
            buffer.rewind();
            try
            {
                _application.receiveLogRequestFromCell(log);
            }
            catch (Exception e)
            {
                // An exception from the application falls back to printing the text.
                System.out.println(msg);
            }
        }
        else
        {
            System.out.println(msg);
        }
    }

    public HashMap<String, String> getIdentityAttributes()
    {

        // Delegates to the identifier built in initFromArgs, which must have run first.
        return _nodeIdentity.getIdentityAttributes();
    }

}
