/*
 * Connects an application to a pelvono cell over MQTT using an asynchronous Paho client, and turns
 * broker traffic into SystemMessage objects for the application. initFromArgs fills the fields
 * from an argument map. connect then fills in defaults, optionally advertises the node over mDNS,
 * sets a last-will message and connects. If that attempt fails, retries run every 10 seconds on a
 * daemon Timer. Topics passed to subscribe or subscribeBasic are kept in _activeSubs and
 * subscribed again after a reconnect. messageArrived splits each topic on '/': the first cellinfo
 * query reply fills in the broker fields, $SYS topics update _status, and all other topics go to
 * the application. formTopic and the log methods build outgoing topics, and close stops the timer
 * and the client.
 */
package pelvono;

import java.net.InetAddress;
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

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * class to connect from an app into the pelvono network interacting with a pelvono
 * cell.
 *
 * ## this class is not final.
 * ## subclass to meet requirements
 * over all goal is to mask the details of the transport.
 */
public class PelvonoAdminMqttConnector implements MqttCallback {


    /**
     * Receives every decoded inbound message, sync reply and debug log record produced by this
     * connector.
     */
    protected PelvonoAppPortalInterface _application;
    /**
     * Timestamp prefix for log lines; SimpleDateFormat is not thread-safe, so this instance is
     * shared by every log call.
     */
    public SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /** current mqtt connection */
    public MqttAsyncClient _theClient = null;

    /** mqtt client id of this node */
    public String _mqttId = null;

    /**
     * my name
     */
    public String _nodeName = null;

    /** groupName to be used in bonjour */
    public String _groupName = null;

    /** mqtt domain or alternate name */
    public String _domain;

    /** node id if set */
    public String _nodeId;

    /** key of domain connected to */
    public String _brokerId = null;
    /**
     * Filled from the "cellname" entry of the broker's cellinfo reply and sent back in the
     * adminInfo publish after a reconnect.
     */
    public String _brokerName = null;

    /**
     * Added to the reconnect adminInfo payload only when set.
     */
    public String _clusterName = null;

    /** time zone reported by the broker */
    public String _brokerTimeZone = null;
    /** time zone of this cell */
    public String _cellTimeZone = null;

    /**
     * The broker facility comes from cellinfo; the cell facility falls back to it only if no
     * facilityName argument was given.
     */
    public String _brokerFacility = null;
    public String _cellFacility = null;

    /** user password if needed */
    public String[] _userPass = null;

    /**
     * Built in initFromArgs; getIdentityAttributes and the "key" substitutions for domain and
     * nodeId depend on it.
     */
    public NodeIdentifier _nodeIdentity;
    /** flag to write more logs */
    public boolean _logSm = false;
    /** flag to write info logs */
    public boolean _logVerbose = false;
    /** flag to write logs to the console */
    public boolean _logConsole = false;
    /** maximum msg length for logging - trim if larger */
    public int _logMax = 1000;

    /**
     * A daemon timer, so pending retry tasks do not keep the JVM alive; close cancels it and sets
     * it to null.
     */
    private Timer _reconnectTimer = new Timer(true);
    /**
     * Built once in connect and reused by every connectBasic call, including the timer retries.
     */
    private MqttConnectOptions _connOpts;

    public String _ip = null;

    /**
     * Full topics (after any domain prefix) that are subscribed again after a reconnect; subscribe
     * adds each topic only once, and unsubscribe removes it.
     */
    private ArrayList<String> _activeSubs = new ArrayList<String>();

    //// status information
    /** cell info received from the broker */
    public HashMap<String, String> _cellinfo = null;

    /** true when the broker cell info has been received */
    private boolean _connectionComplete = false;

    /** counter for outbound messages */
    private AtomicInteger _lastMsg = new AtomicInteger(0);

    /** store connection status info */
    public HashMap<String, String> _status = new HashMap<String, String>();

    /**
     * Highest $SYS load readings seen since the last resetStatus; they are reported divided by 60.
     */
    private Double _statusMessagesSend = 0D;
    private Double _statusMessagesRcv = 0D;
    private Double _statusBytesSend = 0D;
    /**
     * The drop count since the baseline, and the baseline; resetStatus moves the current count
     * into the baseline.
     */
    private long _statusDropped = 0L;
    private long _totalDropped = 0L;
    private AtomicLong _entityId = null;

    /**
     * Set by each publish and read by deliveryComplete to time the delivery.
     */
    private long _startTime = 0L;

    private boolean _persistent = false;

    private JmDNS _dns;

    /**
     * ctor
     */
    public PelvonoAdminMqttConnector(PelvonoAppPortalInterface app) {
        // Shifting left by 32 leaves the low 32 bits zero, so nextEid counts up from a random base
        // held in the high bits.
        _entityId = new AtomicLong(Math.abs(new SecureRandom().nextLong() << 32));
        _application = app;
    }

    /**
     * initialize the connector
     */
    public void initFromArgs(HashMap<String, String> args) {

        if (args.containsKey("userPass")) {
            // Expects "user:pass"; index 0 becomes the MQTT user name and index 1 the password in
            // connect.
            _userPass = args.get("userPass").split(":");
        }

        if (args.containsKey("maxLog")) {
            _logMax = Integer.parseInt(args.get("maxLog"));
        }

        if (args.containsKey("domain")) {
            _domain = args.get("domain");
        }

        if (args.containsKey("verbose")) {
            _logVerbose = true;
        }

        if (args.containsKey("logConsole")) {
            _logConsole = true;
        }

        if (args.containsKey("brokerIp")) {
            _ip = args.get("brokerIp");
        }

        if (args.containsKey("brokerId")) {
            _brokerId = args.get("brokerId");
        }

        if (args.containsKey("cluster")) {
            _clusterName = args.get("cluster");
        }

        if (args.containsKey("nodeId")) {
            _nodeId = args.get("nodeId");
        }

        if (args.containsKey("groupName")) {
            _groupName = args.get("groupName");
        }

        if (args.containsKey("tz")) {
            _cellTimeZone = args.get("tz");
        }

        if (args.containsKey("facilityName")) {
            _cellFacility = args.get("facilityName");
        }

        if (args.containsKey("nodeName")) {
            _nodeName = args.get("nodeName");
        }

        if (args.containsKey("mqttId")) {
            _mqttId = args.get("mqttId");
        }

        // A persistent session is enabled only when an explicit mqttId was given; a generated id
        // includes nanoTime and changes on every connect, so the broker could not match a stored
        // session to it.
        if (args.containsKey("persistant") && _mqttId != null) {
            _persistent = true;
        }

        if (args.containsKey("dns")) {
            try {
                // If mDNS cannot start, _dns stays null and connect skips the service
                // registration.
                _dns = JmDNS.create(InetAddress.getLocalHost());
            }
            catch (Exception e) {
                _dns = null;
                e.printStackTrace();
            }
        }

        // The identity must exist before the "key" checks below, because both replace their value
        // with its cellID.
        _nodeIdentity = new NodeIdentifier(args);

        if (_domain != null && _domain.equalsIgnoreCase("key")) {
            _domain = _nodeIdentity.cellID;
        }

        if (_nodeId != null && _nodeId.equalsIgnoreCase("key")) {
            _nodeId = _nodeIdentity.cellID;
        }
    }

    /**
     * initiate reconnect task, retrying every 10 seconds until connected.
     */
    @Override
    public void connectionLost(Throwable cause) {
        // Each reconnect attempt runs on the timer thread; this callback returns at once.
        scheduleReconnectTask();
    }

    /**
     * Clears the per-period statistics. The current drop count is added into the baseline, so
     * later $SYS readings are measured from here. Example: baseline 100 and current 5 give a new
     * baseline of 105, and a later reading of 110 reports 5.
     */
    public void resetStatus() {
        _statusMessagesSend = 0D;
        _statusMessagesRcv = 0D;
        _statusBytesSend = 0D;
        _totalDropped += _statusDropped;
        _statusDropped = 0L;
        _status.put("msgDrop", "0");
    }

    /**
     * schedule reconnect events.
     */
    private void scheduleReconnectTask() {
        // Each task is one-shot and runs after 10 s; a failed attempt schedules a new task, which
        // chains the retries until a connect succeeds.
        _reconnectTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                System.out.println("reconnect attempt " + _nodeName);
                if (connectBasic() == false) {
                    scheduleReconnectTask();
                }
                else {
                    /** resubscribe */
                    _activeSubs.forEach(topic -> subscribeBasic(topic, 2));
                    log(_nodeName + " reconnected");
                    // Announces this cell's id, name, facility and time zone as a retained QoS 2
                    // message once the connection is back.
                    SmCborBuffer buffer = new SmCborBuffer();
                    buffer.startOmap("adminInfo");
                    buffer.put("cellId", _domain);
                    buffer.put("cellname", _brokerName);
                    buffer.put("facility", _cellFacility);
                    buffer.put("tz", _cellTimeZone);
                    if (_clusterName != null) {
                        buffer.put("cluster", _clusterName);
                    }
                    buffer.end();
                    publish("admin/admin/cellinfo/query/1", buffer.toBytes(), 2, true);

                }
            }


        }, 10000);
    }

    /**
     * schedule connect events.
     */
    private void scheduleConnectTask() {
        // Like the reconnect task, but runs after a failed first connect and publishes no
        // adminInfo.
        _reconnectTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                PelvonoAdminMqttConnector.this.logDebug("connect attempt " + _nodeName);
                if (connectBasic() == false) {
                    scheduleConnectTask();
                }
                else {
                    PelvonoAdminMqttConnector.this.logDebug(_nodeName + " Connected to broker");
                    // subscribe what was asked for while the broker was away
                    _activeSubs.forEach(topic -> subscribeBasic(topic, 2));
                }
            }


        }, 10000);
    }

    /**
     * called by mqtt. handles all the subscribed topics
     */

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        // Example: "node1/cellA/admin/query/7" gives parts node1, cellA, admin, query, 7; parts[2]
        // is the channel and parts[3] the api.
        String[] parts = topic.split("/"); // 0 mac/domain/channel/api/ExecID/...

        // Handled only once: the first cellinfo query message fills the broker fields. Local
        // domain, facility and time zone take the broker's values only if they are still unset.
        // The message is not passed to the application.
        if (parts.length > 3 && _connectionComplete == false && parts[2].equalsIgnoreCase("cellinfo") && parts[3].equalsIgnoreCase("query")) {
            _connectionComplete = true;
            _cellinfo = new SmCborBuffer(message.getPayload()).getOmap().toMap();
            _brokerId = _cellinfo.get("cellId");
            if (_domain == null) {
                _domain = _brokerId;
            }
            _brokerName = _cellinfo.get("cellname");
            _brokerFacility = _cellinfo.get("facility");
            if (_cellFacility == null) {
                _cellFacility = _brokerFacility;
            }
            _brokerTimeZone = _cellinfo.get("tz");
            if (_cellTimeZone == null) {
                _cellTimeZone = _brokerTimeZone;
            }

            log(_nodeName + " Got Broker Info for " + _brokerId + " mqttId " + _mqttId);

            return;
        }

        // Broker $SYS status topics, with parts[2] naming the metric group; every $SYS topic
        // returns below without normal dispatch.
        if (parts[0].equalsIgnoreCase("$SYS")) {

            String statusMsg = new String(message.getPayload(), "UTF-8");

            if (parts[2].equals("subscriptions")) {
                _status.put("subs", statusMsg);
            }

            if (parts[2].equals("clients")) {
                _status.put("clients", statusMsg);
            }

            if (parts[2].equals("uptime")) {
                _status.put("uptime", statusMsg);
            }

            if (parts[2].equals("version")) {
                _status.put("version", statusMsg);
            }


            // The first nonzero reading becomes the baseline, so msgDrop counts drops since then.
            // Example: a first reading of 40 sets the baseline to 40 and reports 0; a later
            // reading of 47 reports 7.
            if (parts[2].equals("publish") && parts[3].equals("messages") && parts[4].equals("dropped")) {
                Long cnt = Long.parseLong(statusMsg);
                if (_totalDropped == 0) {
                    _totalDropped = cnt;
                }
                _statusDropped = cnt - _totalDropped;
                _status.put("msgDrop", Long.toString(_statusDropped));
            }

            // Only the largest value seen is kept, and it is stored divided by 60. Example: 1200
            // becomes "20.0".
            if (parts[2].equals("load") && parts[4].equals("sent")) {
                Double cnt = Double.parseDouble(statusMsg);

                if (parts[3].equals("bytes")) {
                    if (cnt > _statusBytesSend) {
                        _statusBytesSend = cnt;
                    }
                    _status.put("bytesSent/s", Double.toString(_statusBytesSend / 60.0));
                }
                else {

                    if (cnt > _statusMessagesSend) {
                        _statusMessagesSend = cnt;
                    }
                    _status.put("msgsSent/s", Double.toString(_statusMessagesSend / 60.0));
                }
            }

            if (parts[2].equals("load")) {
                Double cnt = Double.parseDouble(statusMsg);

                if (parts[3].equals("bytes") && parts[4].equals("sent")) {
                    if (cnt > _statusBytesSend) {
                        _statusBytesSend = cnt;
                    }
                    _status.put("bytesSent/s", Double.toString(_statusBytesSend / 60.0));
                }
                else if (parts[3].equals("messages") && parts[4].equals("sent")) {
                    if (cnt > _statusMessagesSend) {
                        _statusMessagesSend = cnt;
                    }
                    _status.put("msgsSent/s", Double.toString(_statusMessagesSend / 60.0));
                }
                else if (parts[3].equals("messages") && parts[4].equals("received")) {
                    if (cnt > _statusMessagesRcv) {
                        _statusMessagesRcv = cnt;
                    }
                    _status.put("msgsRcvd/s", Double.toString(_statusMessagesRcv / 60.0));
                }
            }

            // Broker log lines are wrapped in a "broker"/"sys" SystemMessage whose payload holds
            // the topic and the text. The payload is rewound so the application reads it from the
            // start.
            if (parts[2].equals("log")) {

                SystemMessage sm = new SystemMessage("broker", "sys", null, null);
                sm.setDomain(_domain);
                sm.setHeaderId(0);
                SmCborBuffer buffer = sm.getPayload();
                buffer.put(topic);
                buffer.put(statusMsg);
                buffer.rewind();
                _application.receiveMessageFromCell(sm);
            }

            return;
        }

        // Normal messages need at least sender, domain, channel, api and id segments.
        if (parts.length < 5) {
            System.out.println("Short topic recvd: " + topic);
            return;
        }

        logDebug("rcv " + topic);

        // A '!' id, as made by nextSyncId, on a sync, ack or error api marks a reply to a sync
        // request. It is routed with its id so the application can match it to the request.
        if (parts[4].charAt(0) == '!' && (parts[3].equalsIgnoreCase("sync") || parts[3].equalsIgnoreCase("ack") || parts[3].equalsIgnoreCase("error"))) {
            SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
            sm.setDomain(parts[1]);
            if (parts.length > 5) {
                // Segments after the id are passed on as the topic extension.
                sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
            }
            sm.setQos(message.getQos());
            sm.setHeaderId(0);
            sm.setPayload(message.getPayload());
            _application.receiveSyncMessageFromCell(sm, parts[4]);
        }
        else {
            SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
            if (parts.length > 5) {
                sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
            }
            sm.setDomain(parts[1]);
            sm.setQos(message.getQos());
            sm.setHeaderId(0);
            sm.setPayload(message.getPayload());
            _application.receiveMessageFromCell(sm);

        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Measures from the most recent publish call, not from the publish of this token, and
        // prints a warning when this exceeds one second.
        long total = System.nanoTime() - _startTime;
        if (total > 1000000000L) {
            System.out.println("long delivery time " + total + " " + token.getTopics()[0]);
        }
    }

    /**
     * @brief connect to mqtt broker. retries in the background if the first attempt fails.
     * @return boolean false if the client could not be created
     */
    public boolean connect() {

        // Defaults are applied here and not in initFromArgs, so fields set directly on the object
        // before connect are respected.
        if (_nodeName == null) {
            _nodeName = "pelvono";
        }

        if (_nodeId == null) {
            _nodeId = "unknownId";
        }

        if (_mqttId == null) {
            String tid = "0000000000000000" + Long.toString(System.nanoTime());
            // Builds an id of exactly 23 characters, the MQTT 3.1 client id limit: the node name
            // plus the last (23 - name length) digits of nanoTime, padded with zeros. With "pelvono"
            // (7 chars) the last 16 digits are kept. A node name longer than 23 characters makes
            // the substring start past the end and throws.
            _mqttId = _nodeName + tid.substring(tid.length() - 23 + _nodeName.length(), tid.length());
        }

        if (_cellTimeZone == null) {
            _cellTimeZone = "UTC";
        }

        // Broker time zone and facility mirror the local values until the cellinfo reply replaces
        // them.
        _brokerTimeZone = _cellTimeZone; //will initialize later
        if (_cellFacility == null) {
            _cellFacility = "unk";
        }
        _brokerFacility = _cellFacility; //will initialize later
        String broker = _ip;

        if (broker == null) {
            broker = "tcp://localhost:1883";
            _ip = broker;
        }
        if (_dns != null) {
            try {
                String port = broker.split(":")[2];
                HashMap<String, String> props = new HashMap<String, String>();
                if (_groupName == null) {
                    _groupName = "PelvonoAdmin";
                }
                props.put("type", "PelvonoAdmin");
                props.put("fac", _brokerFacility);
                props.put("id", _brokerId);
                // Advertises this node under the "_ritdb._tcp.local." service type with its group
                // name, port and properties; _brokerId may still be null at this point.
                ServiceInfo serviceInfo = ServiceInfo.create("_ritdb._tcp.local.", _groupName, Integer.parseInt(port), 0, 0, props);
                _dns.registerService(serviceInfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            _theClient = new MqttAsyncClient(broker, _mqttId, null);
        }
        catch (MqttException e1) {
            e1.printStackTrace();
            return false;
        }

        _connOpts = new MqttConnectOptions();
        // A clean session is used unless persistent was enabled, so the broker discards
        // subscriptions and queued messages between connections.
        _connOpts.setCleanSession(!_persistent);

        if (_userPass != null) {
            _connOpts.setUserName(_userPass[0]);
            _connOpts.setPassword(_userPass[1].toCharArray());
        }

        SmCborBuffer buffer = new SmCborBuffer();
        buffer.startOmap("abort");
        buffer.put("reason", "lastWill");
        buffer.put("nodeId", _nodeId);
        buffer.put("nodeName", _nodeName);
        buffer.put("mqttId", _mqttId);
        buffer.put("domain", _domain);
        buffer.end();
        // The broker publishes this abort notice, at QoS 1 and not retained, on the node's own
        // admin topic if the connection drops without a disconnect.
        _connOpts.setWill(_mqttId + "/" + _domain + "/" + "admin" + "/nodeAdmin/1/abort", buffer.toBytes(), 1, false);
        _theClient.setCallback(this);
        _connOpts.setConnectionTimeout(5);
        _connOpts.setMaxInflight(100);
        // A keep-alive of 0 turns off MQTT keep-alive pings. The connect times out after 5 s, and
        // at most 100 messages can be in flight.
        _connOpts.setKeepAliveInterval(0);

        if (connectBasic() == true) {
            log(_nodeName + " Connected to broker ");
        }
        else {
            System.out.println("first connection attempt failed");
            scheduleConnectTask();
        }

        // Returns true even when the first attempt failed, because the retry task keeps trying in
        // the background; false means only that the client could not be created.
        return true;
    }

    /**
     * Called before every subscribe and publish. It returns at once when already connected;
     * otherwise it blocks for up to 30 s. A failed or refused attempt returns false instead of
     * throwing.
     */
    private boolean connectBasic() {
        boolean rtn = true;
        if (_theClient.isConnected())
            return rtn;
        try {
            _theClient.connect(_connOpts).waitForCompletion(30000);
        }
        catch (MqttException e1) {
            System.out.println(_nodeName + " error connect basic " + e1.getMessage());
            return false;
        }
        rtn = _theClient.isConnected();
        if (rtn)
            log(_nodeName + " connected");
        return rtn;
    }

    /**
     * subscribe to topics
     */
    public void subscribe(String reqTopic, int qos) {

        if (_theClient == null) {
            return;
        }

        // The leading "+" wildcard matches any sender segment. Example: reqTopic "admin/#" with
        // domain "cellA" becomes "+/cellA/admin/#".
        String topic = "+/" + _domain + "/" + reqTopic;

        connectBasic();

        try {
            _theClient.subscribe(topic, qos).waitForCompletion(1000);
        }
        catch (MqttException e) {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        // The topic is recorded even if the subscribe call threw, so the next reconnect tries it
        // again.
        if (_activeSubs.contains(topic) == false) {
            _activeSubs.add(topic); // track active topics
        }
        logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);

    }

    /**
     * subscribe to topics
     */
    public void subscribeBasic(String topic, int qos) {

        if (_theClient == null) {
            return;
        }

        connectBasic();

        try {
            _theClient.subscribe(topic, qos).waitForCompletion(1000);
        }
        catch (MqttException e) {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        if (_activeSubs.contains(topic) == false) {
            _activeSubs.add(topic); // track active topics
        }
        logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);

    }

    /**
     * unsubscribe from topic
     */
    public void unsubscribe(String topic, int qos) {

        if (_theClient == null) {
            return;
        }

        connectBasic();

        try {
            _theClient.unsubscribe(topic);
        }
        catch (MqttException e) {
            logError(" unsub " + topic + " " + e.toString());
            e.printStackTrace();
        }

        _activeSubs.remove(topic);
        logDebug(_nodeName + " Unsubscribed to '" + topic);

    }

    /**
     * disconnect from mqtt broker
     */
    protected void disconnect() {

        if (_theClient == null) {
            return;
        }

        logDebug(_mqttId + " Disconnected");

        try {
            if (_theClient.isConnected()) {
                _theClient.disconnect().waitForCompletion(10000);
            }
        }
        catch (Exception e) {
            System.out.println("mqtt disconnect error " + _nodeName);
            e.printStackTrace();
        }
    }

    /**
     * Builds the topic with formTopic and publishes it not retained.
     */
    public boolean publish(String domain, String channel, String api, String msgId, String ext, String hops, String ra, byte[] bytes, int qos) {

        return publish(formTopic(domain, channel, api, msgId, ext, hops, ra), bytes, qos, false);

    }

    /**
     * The first segment is "domain:id". The id is ra when given, else _mqttId; an ra that already
     * contains ':' is used as it is. A null domain or "broker" uses _domain. hops, when given,
     * replaces the whole "domain/channel" part. Example: domain null, channel "admin", api
     * "query", no msgId, _domain "cellA", _mqttId "node1" gives "cellA:node1/cellA/admin/query/7".
     * A domain of "broker" puts _brokerId in the second segment.
     */
    public String formTopic(String domain, String channel, String api, String msgId, String ext, String hops, String ra) {

        StringBuffer sb = new StringBuffer();

        if (ra == null) {
            if (domain != null && domain.equalsIgnoreCase("broker") == false) {
                sb.append(domain + ":" + _mqttId);
            }
            else {
                sb.append(_domain + ":" + _mqttId);
            }
        }
        else {
            if (ra.contains(":")) {
                sb.append(ra);
            }
            else {
                if (domain != null && domain.equalsIgnoreCase("broker") == false) {
                    sb.append(domain + ":" + ra);
                }
                else {
                    sb.append(_domain + ":" + ra);
                }
            }
        }

        sb.append('/');

        if (hops != null) {
            sb.append(hops);
        }
        else {
            if (domain == null) {
                sb.append(_domain);
                sb.append('/');
            }
            else {
                if (domain.equalsIgnoreCase("broker")) {
                    sb.append(_brokerId);
                }
                else {
                    sb.append(domain);
                }
                sb.append('/');
            }
            sb.append(channel);

        }

        sb.append('/');
        sb.append(api);
        sb.append('/');
        if (msgId == null) {
            sb.append(nextMsgId());
        }
        else {
            sb.append(msgId);
        }

        if (ext != null) {
            sb.append('/');
            sb.append(ext);
        }

        return sb.toString();
    }

    /**
     * true means the client accepted the message; delivery finishes asynchronously and is reported
     * through deliveryComplete.
     */
    public boolean publish(String topic, byte[] content, int qos, boolean retained) {
        if (_theClient == null) {
            return false;
        }

        connectBasic();

        MqttMessage message = new MqttMessage(content);
        message.setRetained(retained);
        message.setQos(qos);

        try {
            _startTime = System.nanoTime();
            _theClient.publish(topic, message);
            return true;
        }
        catch (MqttPersistenceException e) {
            System.out.println(_nodeName + " error in publish " + topic + " " + e.toString());
            e.printStackTrace();
        }
        catch (MqttException e) {
            System.out.println(_nodeName + " error in publish " + topic + " " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * close all resources used.
     */
    public void close() {

        if (_dns != null) {
            _dns.unregisterAllServices();
        }

        if (_reconnectTimer != null) {
            _reconnectTimer.cancel();
            _reconnectTimer = null;
        }

        try {
            disconnect();
            _theClient.close();
            _theClient = null;
        }
        catch (Exception e) {
            System.out.println("mqtt close error " + _nodeName);
            e.printStackTrace();
        }
    }


    public boolean isConnected() {
        if (_theClient == null) {
            return false;
        }
        return _theClient.isConnected();
    }

    /**
     * output info data
     */
    private void log(String msg) {
        logBasic(msg, "info");
    }

    /**
     * log only when verbose is true
     * @param msg
     */
    public void logVerbose(Supplier msg) {
        if (_logVerbose == true) {
            logBasic((String) msg.get(), "info");
        }
    }

    /**
     * output to debug data
     */
    private void logDebug(String msg) {
        if (_logSm) {
            logPost(msg, "debug");
        }
    }

    public void logDebug(Supplier msg) {
        if (_logSm) {
            logPost((String) msg.get(), "debug");
        }
    }

    /**
     * output error data
     */
    private void logError(String msg) {
        SmCborBuffer buffer = new SmCborBuffer();
        buffer.startOmap(null);
        buffer.put("EVENT_TEXT", msg);
        buffer.end();
        logBasic(buffer, "error");
    }

    /**
     * short UUID with char lead. for weak UUIDs used by this app.
     */
    public static String shortUUID(char lead) {
        int random = Math.abs(new SecureRandom().nextInt());
        byte[] rtn = GuruUtilities.convertBase36(Long.valueOf(random));
        rtn[0] = (byte) lead;
        return GuruUtilities.asString(rtn);
    }


    /*
     * returns one-up counter as string, wrapping after 1000000
     */
    public String nextMsgId() {
        if (_lastMsg.get() > 1000000) {
            _lastMsg.set(1);
        }
        return Integer.toString(_lastMsg.incrementAndGet());
    }

    /*
     * returns a topic safe sync ID that starts with ! (0x21)
     */
    public String nextSyncId() {
        return "!" + nextMsgId();
    }

    /**
     * Messages longer than _logMax are cut and marked; with 1000, a 1500-character message keeps
     * its first 1000 characters plus " ...". When connected, a timestamped CBOR string is
     * published at QoS 0 to mqttId/domain/log/severity/id/nodeName, and the console echo depends
     * on _logConsole. When not connected, the message always goes to stdout.
     */
    public void logBasic(String message, String severity) {
        String msg = message;
        if (message.length() > _logMax) {
            msg = message.substring(0, _logMax) + " ...";
        }


        if (isConnected()) {
            if (severity.equals("error")) {
                if (_logConsole) {
                    System.err.println(msg);
                }
            }
            else {
                if (_logConsole) {
                    System.out.println(msg);
                }
            }


            SmCborBuffer buffer = new SmCborBuffer();
            buffer.put(_dateFormat.format(new Date()) + " " + _nodeName + " " + msg);
            publish(_mqttId + "/" + _domain + "/log/" + severity + "/" + nextMsgId() + "/" + _nodeName, buffer.toBytes(), 0, false);
        }
        else {
            System.out.println(msg);
        }
    }

    /**
     * Same truncation and console handling as logBasic, but the record is passed to the
     * application as a "log" SystemMessage instead of being published. When not connected, it only
     * goes to stdout.
     */
    private void logPost(String message, String severity) {
        String msg = message;
        if (message.length() > _logMax) {
            msg = message.substring(0, _logMax) + " ...";
        }


        if (isConnected()) {
            if (severity.equals("error")) {
                if (_logConsole) {
                    System.err.println(msg);
                }
            }
            else {
                if (_logConsole) {
                    System.out.println(msg);
                }
            }

            SystemMessage log = new SystemMessage("log", severity, nextMsgId(), _mqttId);
            SmCborBuffer buffer = log.getPayload();
            buffer.put(_dateFormat.format(new Date()) + " " + _nodeName + " " + msg);
            buffer.rewind();
            _application.receiveLogRequestFromCell(log);
        }
        else {
            System.out.println(msg);
        }
    }

    /**
     * Each call returns a value one higher than the last; it is safe across threads because of the
     * AtomicLong.
     */
    public long nextEid() {
        return _entityId.incrementAndGet();
    }

    /**
     * Error buffers are rewound and read as an omap, which gains class, source name, cell id and
     * source id before it is published under log/error. Other severities are published as they
     * are. The console echo rewinds before and after printing, so the caller gets the buffer back
     * rewound.
     */
    public void logBasic(SmCborBuffer message, String severity) {

        if (isConnected()) {
            if (severity.equalsIgnoreCase("error")) {
                message.rewind();
                SmOmap omap = message.getOmap(); // get the content
                omap.add("EVENT_CLASS", "ERROR");
                omap.add("SRC_NAME", _nodeName);
                omap.add("EVENT_CELL_ID", _domain);
                omap.add("EVENT_SRC_ID", _mqttId);
                publish(_mqttId + "/" + _domain + "/log/error/" + nextMsgId() + "/" + _nodeName, omap.toBytes(), 0, false);

            }
            else {
                publish(_mqttId + "/" + _domain + "/log/" + severity + "/" + nextMsgId() + "/" + _nodeName, message.toBytes(), 0, false);
            }
        }
        else {
            System.out.println(message.getObject());
        }

        if (_logConsole) {
            message.rewind();
            if (severity.equals("error")) {
                if (_logConsole) {
                    System.err.println(message.getObject());
                }
            }
            else {
                if (_logConsole) {
                    System.out.println(message.getObject());
                }
            }

            message.rewind();
        }
    }

    /**
     * _nodeIdentity is set only by initFromArgs, so that must run before this call.
     */
    public HashMap<String, String> getIdentityAttributes() {
        return _nodeIdentity.getIdentityAttributes();
    }
}
