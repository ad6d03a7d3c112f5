/*
 * Runs the administrator for one MQTT cell. The constructor quits if another admin already answers
 * on the broker. Otherwise it fills defaults and boot-file INFO settings into the startup
 * arguments, connects, subscribes to the admin, node-admin and broker status topics, and publishes
 * a retained cell-info message. launch then starts the key portal, replays the boot file's app
 * definitions and starts a per-minute timer for repeating messages. Incoming messages are handled
 * one at a time on a single-thread executor. receiveMessageFromCell sends node-admin commands to
 * handleAdminMessage and everything else to passSmToApp, which launches apps, answers requests and
 * logs broker client events.
 */
package pelvono;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.function.Supplier;

import galriren.WelvevoExecException;
import galriren.WelvevoParseException;
import galriren.WelvevoSet;

import pelvono.cff.CffInfo;
import pelvono.cff.CffItemHeader;
import pelvono.cff.CffReader;
import pelvono.cff.KeyValPair;
import pelvono.guru.GuruKeysPortal;
import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.portal.PelvonoPortalProps;
import pelvono.portal.PelvonoPortalPropsInterface;
import pelvono.portal.SmSyncDelay;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class PelvonoMqttAdminLauncher implements PelvonoAppPortalInterface {
	/**
	 * Formats the wall-clock times printed in connect and disconnect notices and passed into
	 * RitdbEvent records.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Blocks sendSyncSmToCell until receiveSyncMessageFromCell signals the reply with the same
	 * sync id.
	 */
	protected SmSyncDelay _syncDelay = new SmSyncDelay(this);
	protected PelvonoAdminMqttConnector _connection;
	/**
	 * Own channel; myChannel and the subscriptions match messages against it.
	 */
	public String _channel = "domainAdmin";
	/**
	 * Group channel; passSmToApp only takes the testRiri, sendRiri and request commands when the
	 * channel equals this exactly.
	 */
	public String _groupChannel = "admin";
	public String _title;
	/**
	 * Stays null until the constructor sets the default or initConnection copies setPassword;
	 * closeExit and forceError compare against it.
	 */
	public String _adminPassword = null;
	/**
	 * Startup arguments kept by initConnection; addBootArgs fills their values into each launch
	 * request.
	 */
	protected HashMap<String,String> _args;
	protected SynchronousQueue<PelvonoAppPortal> _connSync = null;
	/**
	 * Single worker thread; receiveMessageFromCell, the minute scan and each repeated send are
	 * queued here, so they run one after another.
	 */
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	/**
	 * Channel name mapped to the launch arguments registered by a monitor request; each message
	 * later seen on that channel starts a local app with these arguments.
	 */
	private HashMap<String,HashMap<String,String>> _monitors = new HashMap<>();
	/**
	 * MQTT client id mapped to the arguments of each app this launcher started; broker connect and
	 * disconnect notices are matched against these keys.
	 */
	private HashMap<String,HashMap<String,String>> _launchedApps = new HashMap<>();
	/**
	 * Home directory taken from the "home" argument; boot files, key files and the jars folder are
	 * resolved against it.
	 */
	private String _idDirectory;
	private boolean _newId = false;
	protected PelvonoPortalPropsInterface _props = new PelvonoPortalProps();
	private PelvonoAdminBootLoader _loader;
	/**
	 * Repeating messages, counted down once a minute by checkRepeatingMessages.
	 */
	private ArrayList<RepeatingMessage> _repeats = new ArrayList<>();
	private Timer _chronTimer;
	
	/**
	 * A class for holding RepeatMessages instructions.
	 *
	 */
	private class RepeatingMessage {

		String topic;
		SmOmap message;
		int minToRun = 0;
		int repeatCount = 1;
		int repeatRate = 60;
		String id = "unknown";
		boolean cancelled = false;
		
	}	
	
	/**
	 * Work is done in a fixed order. Another admin is ruled out first. Then the home directory and
	 * boot INFO fill map, and the connection is built. The node ids are set, the client connects
	 * and subscribes, and launch runs last, so boot-file messages go out over a live connection.
	 */
	public PelvonoMqttAdminLauncher(HashMap<String, String> map, PelvonoAdminBootLoader loader) {
		String ip = "tcp://localhost:1883";
		_loader = loader;
		
		if(map.containsKey("brokerIp"))
			ip = map.get("brokerIp");
		
		// A reply from PelvonoAdminFinder means an admin already runs against this broker, so this
		// process ends without connecting.
		if(doesAdminExist(ip) != null)
			System.exit(0);
		
		// The default is set before initConnection, so a setPassword argument read there replaces
		// it.
		if (_adminPassword == null)
			_adminPassword = "admin";
		
		// Must run before NodeIdentifier reads map, because it adds the home, keyFile and cellId
		// defaults and the boot-file INFO keys.
		getHomeDirectory(map);
		
		NodeIdentifier nodeId = new NodeIdentifier(map);
		initConnection(map);
		// The fixed client id "administrator" is also the per-client channel that myChannel
		// accepts and that is subscribed below.
		_connection._mqttId = "administrator";
		_connection._nodeName = "admin";
		map.put("brokerId", nodeId.cellID);
		map.put("brokerName", nodeId.cellName);
		map.put("domain", nodeId.cellID);
		
		// The _domain key says what Cell we are administering.
		System.out.println("starting admin for " + nodeId.cellID);
		System.out.println("launcher version " + getVersion());

		_connection._brokerId = nodeId.cellID;
		_connection._domain = nodeId.cellID;
		_connection._brokerName = nodeId.cellName;
		_connection._nodeId = nodeId.cellID;
		
		_connection.initFromArgs(_args);
		_connection.connect();
		
		log("Looking for Cell ID in " + _idDirectory);
		
		if(_newId)
			log("Creating new Cell ID");
		
		log("Cell ID = " + _connection._domain + " Cell Name = " + _connection._brokerName);
		
		_connection.subscribe(_channel + "/#", 2);
		_connection.subscribe(_groupChannel + "/#", 2);
		// Node-admin messages of every domain arrive here; receiveMessageFromCell only gives
		// handleAdminMessage those whose domain equals this cell.
		_connection.subscribe("+/nodeAdmin/#", 2);
		_connection.subscribe(_connection._mqttId + "/#", 2);
		_connection.subscribeBasic("+/admin/admin/request/#",  2);
		// Broker $SYS statistics and log lines; messages on the "broker" channel are parsed by
		// passSmToApp.
		_connection.subscribeBasic("$SYS/broker/publish/messages/dropped",  2);
		_connection.subscribeBasic("$SYS/broker/subscriptions/count", 2);
		_connection.subscribeBasic("$SYS/broker/clients/connected", 2);
		_connection.subscribeBasic("$SYS/broker/uptime",  2);
		_connection.subscribeBasic("$SYS/broker/load/+/+/1min", 2);
		_connection.subscribeBasic("$SYS/broker/log/#", 2);
		_connection.subscribeBasic("$SYS/broker/version", 2);
		
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.startOmap("adminInfo");
			buffer.put("cellId", _connection._domain);
			buffer.put("cellname", _connection._brokerName);
			buffer.put("facility", _connection._cellFacility);
			buffer.put("tz", _connection._cellTimeZone);
			
			if(_connection._clusterName != null)
				buffer.put("cluster", _connection._clusterName);
		
		buffer.end();
		
		// Retained with QoS 2, so clients that subscribe later still get the cell info; close
		// clears it by publishing an empty retained payload.
		_connection.publish("admin/admin/cellinfo/query/1", buffer.toBytes(), 2, true); 
		
		launch(map);
	}
	
	@Override
	public String getVersion() {
		return "210105";
    }	

	/**
	 * Returns an existing mqttId unchanged; otherwise it builds one exactly 23 characters long,
	 * stores it in args and returns it. The node name is cut to 13 characters. The zero-padded
	 * nanoTime fills the rest. For nodeName "guru" the id is "guru" plus the last 19 characters of
	 * the padded time. The 16 zeros keep the padded string long enough for any name. passSmToApp
	 * relies on the 23-character length to spot client ids in broker log lines.
	 */
	private String addMqttIdentifier(HashMap<String, String> args) {
		String mqttId = args.get("mqttId");
		
		if(mqttId != null)
			return mqttId;

		String nodeName = args.get("nodeName");
		
		if(nodeName == null)
			nodeName = "pelvono";
		
		String shortName = nodeName;
		
		if(nodeName.length()>13)
			shortName = nodeName.substring(0,13);
		
		String tid = "0000000000000000" + Long.toString(System.nanoTime());
		
		mqttId = shortName + 
				 tid.substring(tid.length() - 23 + shortName.length(), tid.length());
		
		args.put("mqttId", mqttId);
		
		return mqttId;
	}
	/**
	 * Initializes the connection and the admin settings from the supplied arguments.
	 * 
	 * @param args
	 *            A Dictionary object with the initializing values.
	 */
	protected void initConnection(HashMap<String, String> args) {
		_args = args;

		if(_connection != null)
			_connection.close();
		
		_connection = new PelvonoAdminMqttConnector(this);
		_connection.initFromArgs(_args);
		
		if(_args.containsKey("channel"))
			_args.remove("channel");
		
		if(_args.containsKey("title"))
			_title = _args.get("title");
		
		if(_args.containsKey("setPassword"))
			_adminPassword = _args.get("setPassword");
		
		_props.initPropFromArgs(_args);
	}
	
	/**
	 * Returns the reply of a running admin found at the broker address, or null when none answers.
	 */
	private SmOmap doesAdminExist(String ip) {
		return new PelvonoAdminFinder().findAdmin(ip);	
	}
	
	/**
	 * Does nothing for the admin.
	 */
	@Override
	public void finishConnection( PelvonoMqttConnector conn) {  }
	
	/**
	 * Adds defaults without overwriting given values, then reads INFO from any boot file. Because
	 * home, keyFile and cellId are set before getBootFileInfo, which only adds missing keys, the
	 * boot file cannot change them. _newId only records whether guruKey.dat exists in the home
	 * directory; it is used for the log line in the constructor.
	 */
	private void getHomeDirectory(HashMap<String, String> map) {

		if (!map.containsKey("home"))
			map.put("home", System.getProperty("user.dir"));
		
		_idDirectory =  map.get("home");
		
		if (!map.containsKey("keyFile"))
			map.put("keyFile", "guruKey.dat");
		
		if (!map.containsKey("cellId"))
			map.put("cellId", "key"); 
		
		if (map.containsKey("boot"))
			getBootFileInfo(map.get("boot"), map);
		
		File file = new File(_idDirectory + File.separator + "guruKey.dat");
		
		if (!file.exists())
			_newId = true;
		
		GuruObject.createTmpDirectory(map);
		System.out.println("java default tmp directory " + System.getProperty("java.io.tmpdir"));
		System.out.println("home directory " + map.get("home"));
	}

	/**
	 * Does nothing more than print a message when the broker connection failed. The key portal
	 * gets its own copy of the arguments with a fresh 23-character id and the node name "guru"
	 * unless one is given. That copy is recorded in _launchedApps, so broker notices for it count
	 * as known apps.
	 */
	private void launch(HashMap<String, String> map) {
		if (!_connection.isConnected()) {
			System.out.println(" no MQTT broker found ");
			return;
		}
		
		HashMap<String, String> lArgs = PelvonoAppPortal.copyArgs(map);
		addMqttIdentifier(lArgs);
		
		if (!lArgs.containsKey("nodeName"))
			lArgs.put("nodeName", "guru");
	
		_launchedApps.put(lArgs.get("mqttId"), lArgs);
		
		new GuruKeysPortal(null, lArgs);
			
		if (map.containsKey("boot"))
			loadBootFile(map.get("boot"));
		
		_chronTimer = new Timer();
		// The timer thread only queues the scan on _exec; the scan itself runs on the same thread
		// as message handling. The first run is immediate, then one every 60000 ms.
		_chronTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {		
				_exec.execute(() -> checkRepeatingMessages());
			}
		}, 0, 60000);
		
		log("launcher ready");
	}
	
	/**
	 * Extends the ping response with admin and broker status information.
	 * 
	 * @param reply
	 *            the reply SmCborBuffer. <br>
	 * 
	 */
	public void extendPingResponse(SmCborBuffer reply) {
		long heapFree = Runtime.getRuntime().freeMemory();
		long tmpFree = GuruObject.tmpFreeSize();
		
		if(tmpFree < 0)
			logError("low tmp memory, free = " + tmpFree);
		
		reply.put("version", getVersion());
		reply.put("admin", "true");
		reply.put("facility", _connection._brokerFacility);
		reply.put("domain", _connection._domain);
		reply.put("tz", _connection._brokerTimeZone);
		reply.put("name", _connection._brokerName);
		reply.put("home", _idDirectory);
		reply.put("heapFree", Long.toString(heapFree));				
		reply.put("tmpFree", Long.toString(tmpFree));
		
		if(_connection._clusterName != null)
			reply.put("cluster", _connection._clusterName);
		
		_connection._status.forEach((k, v) -> {
			reply.put("broker-"+k, v);
		});
		_repeats.forEach(r-> {
			reply.put("repeat " + r.id + " to " + r.topic + " next " + r.minToRun + ":" + r.repeatRate + ":" + r.repeatCount);
		});
		reply.end();
		_connection.resetStatus();
	}
	
	/**
	 * Monitored channels come first: each message starts a local app on its own thread with the
	 * stored arguments and nothing else is done. Broker log lines are classified next, then
	 * admin-channel commands. Admin commands on the group channel may be testRiri, sendRiri or
	 * request; any channel named admin may carry process, app or monitor. Lastwill messages are
	 * ignored. Request commands without a handler get a "command not supported" error reply.
	 */
	public void passSmToApp(SystemMessage sm) {		
		if (_monitors.containsKey(sm.getChannel())) {
			try
			{
				Thread t = new Thread("RtRecvSm") {
					public void run() {
						createLocalApp(sm, _monitors.get(sm.getChannel()));
					}
				};
				t.start();
			}
			
			catch (Throwable e) {
				e.printStackTrace();
			}
			return;
		}
		
		// The payload holds two strings, the $SYS topic and then the broker's status text.
		if (sm.getChannel().equalsIgnoreCase("broker")) {
			String topic = sm.getPayload().getString();
			String statusMsg = sm.getPayload().getString();
			
			// "disconnected" also contains "connected", so this test must come before the
			// connected branch. Only the third word is taken as a client id, and only when it has
			// 23 characters, which matches ids made by addMqttIdentifier.
			if (statusMsg.contains("disconnected") || statusMsg.contains("closed its connection")) {
				String[] stsArray = statusMsg.split("\\s+");
				
				if(stsArray.length > 2 && stsArray[2].length() == 23)
					applicationDisconnected(stsArray[2], statusMsg.contains("disconnected"));
				
				_connection.logBasic(topic + " " + statusMsg, "broker");
			
			} else if (statusMsg.contains("connected")) {
				String[] stsArray = statusMsg.split("\\s+");
				
				// In a connect notice the eighth word is the client id; known ids are marked
				// connected, others are printed as external.
				if(stsArray.length > 8 && stsArray[7].length() == 23) {

				if(_launchedApps.containsKey(stsArray[7]))
					_launchedApps.get(stsArray[7]).put("connected", "true");
				else {
					System.out.println("external connection " + stsArray[7] + " " + _dateFormat.format(new Date()));
					}
				}
				_connection.logBasic(topic + " " + statusMsg, "broker");
			} else if (statusMsg.contains("disconnecting")) {
				String[] stsArray = statusMsg.split("\\s+");					
				
				// Here the sixth word has 24 characters and its first 23 form the client id. Such
				// disconnects are always treated as unexpected when the id is known.
				if(stsArray.length > 6 && stsArray[5].length() == 24)
					applicationDisconnected(stsArray[5].substring(0, 23), false);
				
				_connection.logBasic(topic + " " + statusMsg, "broker");
			} else if(statusMsg.contains("dropped")) {
				_connection.logBasic(topic + " " + statusMsg, "error");
			} else
				_connection.logBasic(topic + " " + statusMsg, "broker");
		}
		
		if (sm.getChannel().equalsIgnoreCase("admin")) {
			if (sm.getApi().equalsIgnoreCase("lastwill"))
				return;
			
			// The outer test ignores case but this one does not, so with the default group channel
			// only the exact name "admin" reaches testRiri, sendRiri and request.
			if (sm.getChannel().equals(_groupChannel)
					&& sm.getApi().equals("testRiri")) {
				
				SystemMessage reply = sm.syncReplyFrom("admin", "sync");
				
				// The payload must hold at least two lines. The first is echoed back and the
				// second is parsed into the reply. A parse failure turns the reply into an error;
				// a missing second line throws and is answered by receiveMessageFromCell's
				// handler.
				String[] lines = sm._payload.getString().split("\\R");
				
				reply.getPayload().put(lines[0]);
				
				try {
					GuruUtilities.insertRiri(lines[1], reply.getPayload());
				} catch (Exception e) {
					reply.setError("parse error " + e.getMessage());
				}
				
				sendSmToCell(reply);
				return;
			}
			
			if (sm.getChannel().equals(_groupChannel)
					&& sm.getApi().equals("sendRiri")) {
				
				// Line one is a topic. Token 1 becomes the destination when it holds a colon,
				// otherwise the channel. Token 2 is the api and tokens from index 4 on are the
				// topic extension; tokens 0 and 3 are not used. For "x/logger/write/y/a/b" the
				// channel is logger, the api write and the extension [a, b]. The old payload is
				// replaced by the parse of line two, and errors are only printed.
				String[] lines = sm._payload.getString().split("\\R");
				String[] tokens = lines[0].split("/");
				
				if(tokens[1].contains(":"))
					sm.setDestination(tokens[1]);
				else
					sm.setChannel(tokens[1]);
				
				sm.setApi(tokens[2]);
				
				if(tokens.length>4)
					sm.setTopicExtension(Arrays.copyOfRange(tokens, 4, tokens.length));
				
				sm._payload = new SmCborBuffer();
			
				try {
					GuruUtilities.insertRiri(lines[1], sm.getPayload());
					sendSmToCell(sm);
				} catch (Exception e) {
					System.out.println(e);
				}
				
				return;
			}
			
			SmOmap map = sm.nextOmap();
			String cmd = map.getName();
			
			if (sm.getApi().equalsIgnoreCase("process")) {
				try {
					HashMap<String, String> args = map.toMap();
					// Keys missing from the request are filled from the startup arguments, so a
					// request only needs the values that differ.
					addBootArgs(args);
					launchInNewProcess(sm, args);
				} catch (Exception e) {		
					logError(e);
				}
				return;
			}
			
			if (sm.getApi().equalsIgnoreCase("app")) {
				try
				{
					HashMap<String, String> args = map.toMap();
					addBootArgs(args);
					
					Thread t = new Thread("RtRecvSm") {
						public void run() {
							createLocalApp(sm, args);
						}
					};
					t.start();
				}
				
				catch (Throwable e) {
					e.printStackTrace();
				}
				return;
			}
			
			if (sm.getChannel().equals(_groupChannel)
					&& sm.getApi().equals("request")) {
				
				HashMap<String, String> args = map.toMap();
				
				// Creates a certificate from the request attributes and optionally writes the key
				// file into the home folder. The reply holds a "cert" omap with the key, public
				// certificate, id, type and every request attribute, followed by the raw key file
				// bytes.
				if (cmd.equals("newCert")) {
	
					PelvonoIdentityGenerator gen = new PelvonoIdentityGenerator();
					HashMap<String, String> attr = map.toMap();
					byte[] keyFile = gen.createPelvonoCert(attr, null, this);
	
					if (map.containsKey("keyFile"))
						saveKeyFile((String) map.get("keyFile"), keyFile);
	
					SystemMessage reply = sm.syncReplyFrom("admin", "sync");
					reply._payload.startOmap("cert");
						reply._payload.put("privateKey", gen.key);
						reply._payload.put("publicKey", gen.publicKeyCert);
						reply._payload.put("certId", gen.certID);
						reply._payload.put("certType", "pelvono");
						
						attr.forEach((k, v) -> {
							reply._payload.put(k, v);
						});
					reply._payload.end();
					reply.add(keyFile);
					sendSmToCell(reply);
					
					return;
				}
	
				if (cmd.equals("getCert")) {
					HashMap<String, String> query = new HashMap<>();
	
					// With a passPhrase the stored RiKey object is looked up, otherwise the RiCert
					// object with the same SystemID.
					query.put("ri.sys.SystemID", args.get("certId"));
	
					if (args.containsKey("passPhrase"))
						query.put("ri.sys.ObjClass", "RiKey");
					else
						query.put("ri.sys.ObjClass", "RiCert");
	
					GuruObject found = GuruUtilities.guruObjectRetrieve(query, this);
	
					byte[] objectBody;
	
					if (!found.isNull()) {
	
						if (!args.containsKey("passPhrase"))
							objectBody = found.toBytes();
						else {
							// The AES key is the first 16 bytes of the guruHash of the pass
							// phrase. An empty result from decryptAes is the failure signal that
							// is answered with "recover key failure".
							byte[] passPhraseHash = GuruUtilities.guruHash(GuruUtilities.asBytes(args.get("passPhrase")));
							objectBody = GuruUtilities.decryptAes(found.toBytes(), Arrays.copyOf(passPhraseHash, 16));
	
							if (objectBody.length == 0) {
								SystemMessage reply = sm.syncReplyFrom("admin", "error");
								reply.setError("recover key failure");
								sendSmToCell(reply);
								return;
							}
	
							if (args.containsKey("keyFile"))
								saveKeyFile((String) map.get("keyFile"), objectBody);
						}
	
						SystemMessage reply = sm.syncReplyFrom("admin", "sync");
	
						// The CFF header keys of the object become an omap named "key" or "cert",
						// and the raw object bytes follow it in the payload.
						CffReader reader = new CffReader(new ByteArrayInputStream(objectBody));
						CffInfo info = reader.getInfo();
						try { reader.close(); } catch (IOException e1) {}
						Iterator<String> keys = info.getKeys();
						
						if (args.containsKey("passPhrase"))
								reply._payload.startOmap("key");
						else
							reply._payload.startOmap("cert");
	
						while (keys.hasNext()) {
							String key = keys.next();
							String value = info.getAsString(key);
							reply._payload.put(key, value);
						}
	
						reply._payload.end();
						
						reply._payload.put(objectBody);
						sendSmToCell(reply);
						
						return;
					}
					SystemMessage reply = sm.syncReplyFrom("admin", "error");
					reply.setError("cert not found");
					sendSmToCell(reply);
					return;
				}
	
				if (cmd.equals("getInfo")) {				
					SystemMessage reply = sm.syncReplyFrom("admin", "sync");
					// Both times come from one instant in the broker time zone, formatted like
					// "2020-01-05-13:04:05.1230", with UTC derived from the same instant. timeUs
					// comes from nanoTime, so it is only useful for differences.
					DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss.SSSS");
					ZonedDateTime localTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), 
							ZoneId.of(_connection._brokerTimeZone));
					
					reply._payload.startOmap("cellInfo");
						reply._payload.put("timeUTC", localTime.withZoneSameInstant(ZoneId.of("UTC")).format(timeFormat));
						reply._payload.put("time", localTime.format(timeFormat));
						reply._payload.put("tz", _connection._brokerTimeZone);
						reply._payload.put("timeMs", Long.toString(System.currentTimeMillis()));
						reply._payload.put("brokerId", _connection._brokerId);
						reply._payload.put("brokerName", _connection._brokerName);
						reply._payload.put("facility", _connection._brokerFacility);
						
						if(_connection._clusterName != null)
							reply._payload.put("cluster", _connection._clusterName);
						
						reply._payload.put("timeUs", Long.toString(System.nanoTime()/1000));
					reply._payload.end();
					
					sendSmToCell(reply);
					return; 
				}
	
				if (cmd.equals("requestAck")) {
					SystemMessage reply = sm.syncReplyFrom("admin", "sync");
					DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss.SSSS");
					ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), 
							ZoneId.of(_connection._brokerTimeZone));
									
					// The reply takes the request's own payload, so the sender gets its data
					// echoed back.
					reply._payload = sm.getPayload();
					sendSmToCell(reply);
					return; 
				}
				
				// A repeatCount of 0 does not add anything; it marks every entry with the same id
				// as cancelled, and the next minute scan drops those entries unsent. Otherwise the
				// defaults are one send, 60 minutes between sends and a first send on the next
				// scan.
				if (cmd.equals("repeatMessage")) {
	
					RepeatingMessage repeat = new RepeatingMessage();
	
					repeat.topic = (String) map.get("topic");
					repeat.id = (String) map.get("id");
					
					if (map.containsKey("repeatCount")) {	 				
						repeat.repeatCount = Integer.parseInt((String) map.get("repeatCount"));
						
						if (repeat.repeatCount == 0) {
							_repeats.forEach(m -> {
								if (m.id.equals(repeat.id))
									m.cancelled = true;
							});										
							return;
						}
					}
	
					if (map.containsKey("repeatIntervalM")) {
						repeat.repeatRate = Integer.parseInt((String) map.get("repeatIntervalM"));
					}
	
					// startM is a minute of the day. For startM 360 at 07:30 (minute 450) the
					// difference is -90, which becomes 1350 minutes, the wait until 06:00 the next
					// day.
					if (map.containsKey("startM")) {
						int startM = Integer.parseInt((String) map.get("startM"));
						int curM = LocalTime.now().getHour()*60 + LocalTime.now().getMinute();
						int start = startM - curM;
						if(start < 0) 
							start += 60*24;
						if(start > 60*24-1) 
							start = 60*24 - start;
	
						repeat.minToRun = start;
					}
					repeat.message = (SmOmap) map.get("omap");					
					_repeats.add(repeat);
					return;
				}
				
				if(cmd.equals("welveVoToSql")) {
					SystemMessage reply = sm.syncReplyFrom("admin", "sync");
					try {
						 
						reply.getPayload().put(WelvevoSet.parse(map).toSql());
					} catch (WelvevoExecException | WelvevoParseException e1) {
						e1.printStackTrace();
						reply = sm.syncReplyFrom("admin", "error");
						reply.setError(e1.getMessage());
					}
					sendSmToCell(reply);
					return; 
				}
					
				SystemMessage reply = sm.syncReplyFrom("admin", "error");
				reply.setError("command not supported");
				sendSmToCell(reply);
				return;
			}
	
			// Registers the arguments under the requested channel without the channel key and
			// subscribes to it. From then on, passSmToApp launches an app for each message on that
			// channel. A sync request gets an ack.
			if (sm.getApi().equalsIgnoreCase("monitor")) {
				HashMap<String, String> args = map.toMap();
				
				addBootArgs(args);
				String monitorChannel = args.get("channel");
	
				HashMap<String, String> monitorArgs = PelvonoAppPortal.copyArgs(args);
				monitorArgs.remove("channel");
	
				_monitors.put(monitorChannel, monitorArgs);
				_connection.subscribe(monitorChannel + "/#", 2);
				
				if (sm.isSync()) {
					SystemMessage reply = sm.syncReplyFrom(_channel, "sync");
					reply.setAck("monitoring ");
					sendSmToCell(reply);
				}
			}
		}
	}
	
	/**
	 * Runs once a minute on _exec and decrements every minToRun. Due or cancelled entries are
	 * first gathered into toSend, because removing from _repeats during its own forEach would
	 * throw ConcurrentModificationException. Each due entry loses one from a non-negative count
	 * and is rescheduled after repeatRate minutes. It is removed when the count reaches 0 or it
	 * was cancelled, and it is queued for sending unless cancelled. With the defaults (count 1,
	 * minToRun 0) an entry is sent on the first scan and then removed.
	 */
	private void checkRepeatingMessages() {
		if(_repeats.isEmpty())
			return;
		
		ArrayList<RepeatingMessage> toSend = new ArrayList<>();
		
		_repeats.forEach(m -> {
			m.minToRun--;
			if(m.minToRun <= 0 || m.cancelled)
				toSend.add(m);
		});
		
		if(toSend.isEmpty())
			return;
		
		toSend.forEach(next -> {
			if(next.repeatCount >= 0)
				next.repeatCount--;
			next.minToRun = next.repeatRate;
			if(next.repeatCount == 0 || next.cancelled)
				_repeats.remove(next);
			if(!next.cancelled)
				_exec.execute(() -> sendRepeatingMessage(next));
		});
	}

	/**
	 * Sends the stored omap to the stored full topic, without domain, channel or api fields.
	 */
	private void sendRepeatingMessage(RepeatingMessage msg) {
		System.out.println("repeating message " + LocalTime.now());
		SystemMessage sm = new SystemMessage(null, null, null, null); 
		sm.setTopic(msg.topic);
		sm.add(msg.message);
		sendSmToCell(sm);
	}

	/**
	 * An id that this launcher started is removed; an unexpected disconnect is also printed. Ids
	 * it did not start are printed as external.
	 */
	private void applicationDisconnected(String mqttId, boolean normal) {
		if(_launchedApps.containsKey(mqttId)) {
			_launchedApps.remove(mqttId);
			if(!normal) {
				System.out.println("unexpected disconnect " + mqttId + " " + _dateFormat.format(new Date()));
			}
		} else {
			System.out.println("external disconnect " + mqttId + " " + _dateFormat.format(new Date()));
		}
	}

	/**
	 * Unlike addMqttIdentifier, this neither pads nor stores the id; it only cuts the nanoTime
	 * digits so that name and digits total at most 23 characters. "pelvono" with a 14-digit time
	 * gives a 21-character id.
	 */
	private String getMqttId(HashMap<String, String> args) {
		String mqttId;
		
		if(args.containsKey("mqttId"))
			return args.get("mqttId");
		
		String nodeName;
		
		if(args.containsKey("nodeName"))
			nodeName = args.get("nodeName");
		else
			nodeName = "pelvono";
		
		String tid = Long.toString(System.nanoTime());
		
		
		if(tid.length() + nodeName.length() > 23)
			mqttId = nodeName + tid.substring(tid.length() + nodeName.length() - 23);
		else
			mqttId = nodeName + tid;
		
		return mqttId;
	}
	
	/**
	 * A utility function to launch instances in a new JVM. 
	 * 
	 * @param cmdLineArgs the command line arguments to start the application
	 * @throws Exception all exceptions are passed out in case of errors 
	 */
	private static void launchInNewProcess(String[] cmdLineArgs) throws Exception {
		ArrayList<String> command = new ArrayList<String>();

		command.add("java");
		command.add("-classpath");
		command.add("SmLauncher.jar" + File.pathSeparator + "sqlite-jdbc-3.7.15-M1.jar");
		
		for (String arg : cmdLineArgs) 
	    	command.add(arg);
				
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment();
		builder.inheritIO();
		builder.start();
	}
	
	/**
	 * Launches an application in this JVM by constructing its class on a new thread.
	 * @param sm the instantiating message
	 * @param map the initialization attributes
	 */
	public void createLocalApp(SystemMessage sm, HashMap<String, String> map) {
		
		// A standalone flag is set to false whenever a channel other than "console" is named.
		if(map.containsKey("standalone") && map.containsKey("channel") && !map.get("channel").equals("console"))
			map.put("standalone", "false");
		
		if(!map.containsKey("domain"))
			map.put("domain", getDomain());
		
		Class<?> channelClass = null;
		
		if(_connection._ip != null)
			map.put("brokerIp", _connection._ip);
		
		if(_connection._logSm)
			map.put("logSm", "true");
		
		if(!map.containsKey("domain"))
			map.put("domain", _connection._domain);
		
		String className = map.get("className");
		
		try {
			channelClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		Class[] types;
		types = new Class[2];
		types[0] = SystemMessage.class;
		types[1] = HashMap.class;
		
		try {
			Constructor constructor = channelClass.getConstructor(types);

			HashMap<String, String> lArgs = PelvonoAppPortal.copyArgs(map);
			addMqttIdentifier(lArgs);
			_launchedApps.put(lArgs.get("mqttId"), lArgs);
		
			final Object[] parameters = new Object[2];
			parameters[0] = sm;
			parameters[1] = lArgs;
			
			Thread thread = new Thread() {
				public void run() {
					try {
						constructor.newInstance(parameters);
					} catch (Exception e) {
						_launchedApps.remove(lArgs.get("mqttId"));
						logError("Tennant exception " + className);
						logError(e);
					}
				}
			};
			thread.start();
		} catch (NoSuchMethodException e) {
			logError("Class creation error during launch " + className);
			logError(e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logError("Class creation error during launch " + className);
			logError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Launches an application in a new JVM.
	 * @param sm the instantiating message
	 * @param map the initialization attributes
	 * @throws Exception all exceptions are passed out in case of errors 
	 */
	private void launchInNewProcess(SystemMessage sm, HashMap<String, String> map) throws Exception {
		HashMap<String, String> lArgs = PelvonoAppPortal.copyArgs(map);
	
		addMqttIdentifier(lArgs);
		lArgs.put("standalone", "true");
		
		if(!lArgs.containsKey("domain"))
			lArgs.put("domain", getDomain());
		
		_launchedApps.put(lArgs.get("mqttId"), lArgs);
		
		ArrayList<String> command = new ArrayList<String>();

		command.add("java");
		command.add("-cp");
		String jar = _idDirectory + File.separator + "jars/" + lArgs.get("jar");
		// the jar the message names stays inside <home>/jars, as one entry of the class path
		if (String.valueOf(lArgs.get("jar")).contains(File.pathSeparator) || !new File(jar).toPath().normalize().startsWith(new File(_idDirectory, "jars").toPath().normalize()))
			throw new IOException("jar outside jars: " + lArgs.get("jar"));
		// the class the message names is no option of java
		if (String.valueOf(lArgs.get("className")).startsWith("-"))
			throw new IOException("className is no class: " + lArgs.get("className"));
		command.add(jar + File.pathSeparator + "jars/*");
		command.add(lArgs.get("className"));
		
		Iterator<String> iter = lArgs.keySet().iterator();
		
		while(iter.hasNext()) {
			String key = iter.next();
			String val = lArgs.get(key);
			command.add(key + "=" + val);
		}
		
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment();
		builder.inheritIO();
		builder.directory(new File(_idDirectory));
		builder.start();
	}
	
	/**
	 * Reads one multi-line record at a time until the reader returns null. A "sync" record sends
	 * its message and waits for the reply. An "async" record with an id schedules a repeating
	 * message, and one without an id is sent once. A repeatCount of 0 removes the matching entry
	 * and then returns, so later records in the same section are not read.
	 */
	private void processAppDef(CffReader din) throws IOException {
		while(true) {
			HashMap<String, String> map = din.readMultiLineAsMap();
			
			if(map == null)
				return;
			
			if(map.get("omapName").equalsIgnoreCase("sync")) {
				// A topic of three parts gives domain, channel and api; any other length uses only
				// the first two parts.
				String[] topic = map.get("topic").split("/");
				SystemMessage sm;
				
				if(topic.length == 3)
					sm = new SystemMessage(topic[0], topic[1], topic[2], null);
				else
					sm = new SystemMessage(topic[0], topic[1], null, null);
				
				// The omap text is split on '^', and the part before the first '^' is skipped. For
				// "^a^b" the parts are "", "a" and "b". The sync field is added right after the
				// first omap is written, and the later omaps follow.
				String[] omaps = map.get("omap").split("\\^");
			    	String sync = _connection.nextSyncId();
			    	GuruUtilities.insertRiri("^"+omaps[1], sm.getPayload());
					sm.getPayload().backupOverEnd();
					sm.getPayload().put("sync", _channel + "/sync/" + sync);
					sm.getPayload().end();
					
				for(int i=2;i<omaps.length;i++)
					 GuruUtilities.insertRiri("^"+omaps[i], sm.getPayload());
				
				sendSyncSmToCell(sm, sync);
			}
			
			if(map.get("omapName").equalsIgnoreCase("async")) {
				if(map.containsKey("id")) {
					RepeatingMessage repeat = new RepeatingMessage();
	
					repeat.topic = map.get("topic");
					repeat.id = map.get("id");
					
					if (map.containsKey("repeatCount")) {	 				
						repeat.repeatCount = Integer.parseInt(map.get("repeatCount"));
						
						if (repeat.repeatCount == 0) {
							final RepeatingMessage[] cancel = new RepeatingMessage[1];
							
							_repeats.forEach(m -> {
								if (m.id.equals(repeat.id))
									cancel[0] = m;
							});										
	
							if(cancel[0] != null)
								_repeats.remove(cancel[0]);
							
							return;
						}
					}
	
					if (map.containsKey("repeatIntervalM")) {
						repeat.repeatRate = Integer.parseInt(map.get("repeatIntervalM"));
					}
	
					// startHour is a whole hour of the day. For 6 at 07:30 the wait is 360 - 450 =
					// -90, which becomes 1350 minutes.
					if (map.containsKey("startHour")) {				
						int curM = LocalTime.now().getHour()*60 + LocalTime.now().getMinute();
						int start = Integer.parseInt(map.get("startHour"))*60 - curM;
						if(start < 0)
							start += 60*24;
						repeat.minToRun = start;
					}
					SmCborBuffer buffer = new SmCborBuffer();
					GuruUtilities.insertRiri(map.get("omap"), buffer);
					// The buffer is rewound so that getOmap reads back the omap just written.
					buffer.rewind();
					
					repeat.message = buffer.getOmap();					
					_repeats.add(repeat);
				}
				else {
					SystemMessage sm;
					
					// A topic starting with "/" is used as the full topic as written; otherwise it
					// is split as for sync records.
					if (map.get("topic").startsWith("/")) {
				    	sm = new SystemMessage(null, null, null, null);
				    	sm.setTopic(map.get("topic"));
					} else {
						String[] topic = map.get("topic").split("/");
						
						if (topic.length == 3)
							sm = new SystemMessage(topic[0], topic[1], topic[2], null);
						else
							sm = new SystemMessage(topic[0], topic[1], null, null);
					}
					
					GuruUtilities.insertRiri(map.get("omap"), sm.getPayload());
					sendSmToCell(sm);
				}
			}
		}
	}
	
	/**
	 * Adds each startup argument the map lacks, so values already in the request win. A null map
	 * is ignored.
	 */
	private void addBootArgs(HashMap<String, String> map) {
		
		if(map == null)
			return;
		
		Iterator<String> iter = _args.keySet().iterator();
		while(iter.hasNext()) {
			String key  = iter.next();
			String val = _args.get(key);
			if(!map.containsKey(key))
				map.put(key, val);
		}
		
	}
	/**
	 * Reads only INFO sections. Each line gives a key and value. A line without a key becomes its
	 * trimmed text set to "true". Keys already in map are kept. A relative file name is resolved
	 * against the home directory, and a read error ends the scan with a printed message.
	 */
	private void getBootFileInfo(String bootFileName, HashMap<String, String> map) {
		File bootFile = new File(bootFileName);
		
		if (!bootFile.isAbsolute())
			bootFile = new File(_idDirectory + File.separator + bootFileName);

		System.out.println("boot file is " + bootFile.getAbsolutePath());

		CffReader appDef = CffReader.getCffReaderFor(bootFile);

		try {
			while (true) {
				CffItemHeader item = appDef.getNextItemAndAttributes();
				if (item == null)
					return;
				String itemName = item.getName();

				if (itemName != null)
					if (itemName.equals("INFO")) {
						while (true) {
							KeyValPair kv = appDef.getNextLineAsKeyValPair(false);

							if (kv == null)
								break;

							String key = kv.getKey();
							
							if (key == null) {
								key = kv.getVal().trim();
								if(!map.containsKey(key))
									map.put(key, "true");
							} else if(!map.containsKey(key))
								map.put(key, kv.getVal());
						}
					}
			}
		} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher get boot file INFO read loop with error: " + e);
			return;
		}
	}
	
	/**
	 * Reads the boot file's ACTIONS sections. Sections whose handler is RtAppLoader are passed to
	 * processAppDef, which reads the records that follow. A relative file name is resolved against
	 * the home directory, as in getBootFileInfo.
	 */
	public void loadBootFile(String bootFileName) {
		File bootFile = new File(bootFileName);
		
		if(!bootFile.isAbsolute())
			bootFile = new File(_idDirectory + File.separator + bootFileName);

		log("processing boot file " + bootFile.getAbsolutePath());
		log("launching in user.dir " + System.getProperty("user.dir"));
		log("home directory " + _idDirectory);
		CffReader appDef = CffReader.getCffReaderFor(bootFile);
		
        try {
			while(true) {
                CffItemHeader item = appDef.getNextItemAndAttributes();
                
                if(item == null)
                	return;
			    String itemName = item.getName();

			    if(itemName != null)
				    if(itemName.equals("ACTIONS")) {
				    	String handlerName = item.getAttributes().getValFor("handler");
				    	log(handlerName + " processing");
					
				    	// RtJarLoader sections are skipped
				    	if(handlerName.equalsIgnoreCase("RtJarLoader")) {}
				    	else if(handlerName.equalsIgnoreCase("RtAppLoader"))
				    		processAppDef(appDef);
				    }
				}
			} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher load boot file with error: " + e);
			return;
		}
	}
	
	/**
	 * Writes the bytes to a file under the home folder and wraps any IOException as
	 * UncheckedIOException. Errors while closing are ignored, as is the case where the stream was
	 * never opened.
	 */
	private void saveKeyFile(String keyFile, byte[] file) {
		FileOutputStream fout = null;

		try {
			// the key file the message names stays inside the home folder
			if (!new File(_idDirectory, keyFile).toPath().normalize().startsWith(new File(_idDirectory).toPath().normalize()))
				throw new IOException("key file outside home: " + keyFile);
			fout = new FileOutputStream(_idDirectory + File.separator + keyFile);
			fout.write(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The empty retained payload removes the retained cell-info message from the broker. Without a
	 * boot loader the process exits here; otherwise closing is passed to the loader.
	 */
	public void close() {
		System.err.println("admin closing by receiving close message");
		// clear the retained cell info message
		_connection.publish("admin/admin/cellinfo/query/1", new byte[0], 0, true);
		_connection.close();
		
		if(_loader == null)
			System.exit(0);
		
		_loader.close();
	}
	
	@Override
	public void receiveSyncMessageFromCell(SystemMessage sm, String syncId) {	
		if (_connection._logSm) {
			String eol = System.getProperty("line.separator");
			logDebug("receive sync " + sm.getPrintTopic() + eol + "               "
				+ sm.printNextCbor());
		}

		_syncDelay.signal(sm, syncId);
	}
	
	@Override
	public void receiveMessageFromCell(SystemMessage sm) {	
		_exec.execute(() -> {	
			if(_connection._logSm 
					&& !"log".equals(sm.getChannel())
					&& !"nolog".equals(sm.getMessageId())) {
				String eol = System.getProperty("line.separator");
				logDebug("receive "
					+ sm.getPrintTopic()
					+ " qos "
					+ sm.getQos() + eol + "               "
					+ sm.printNextCbor());
			}
			
			try {
				// Admin handling needs this cell's domain, the nodeAdmin api and either the
				// "admin" channel or one of this launcher's own channels.
				if (sm.getDomain().equals(_connection._domain) 
 					&& sm.getApi().equalsIgnoreCase("nodeAdmin")
						&& (sm.getChannel().equals("admin") || myChannel(sm.getChannel()))) {
					
						handleAdminMessage(sm);
						
				} else
					passSmToApp(sm);
		
			} catch (Exception e)	{
	
				if(sm.isSync()) {
					SystemMessage errMsg = sm.syncReplyFrom(_channel, "error");
					errMsg.setError("Exception " + e);
					sendSmToCell(errMsg); 	 			
				}
				else {
		 			SmOmap cmdAttrs = sm.getPayload().rewind().getOmap();
		 			SystemMessage errMsg = PelvonoAppPortal.createAsyncResponse(sm, cmdAttrs, _connection._mqttId);
		 			
		 			if(errMsg != null) {
		 				errMsg.setError("Exception " + e);
		 				sendSmToCell(errMsg);
		 			}
				}
				logError(e);
			}
		});
	}
	
	@Override
	public void log(String msg) {
		if(_connection == null)
			System.out.println(msg);
		else
			_connection.logBasic(msg,"info");
    }

	@Override
	public void logDebug(String msg) {		
		if(_connection == null)
			System.out.println(msg);
		else if(_connection._logSm)
			_connection.logBasic(msg, "debug");		
	}

	@Override
	public void logVerbose(String msg) {
		if(_connection == null)
			System.out.println(msg);
		else if(_connection._logVerbose)
			_connection.logVerbose(() -> msg);
	}

	@Override
	public void logVerbose(Supplier msg) {
		if(_connection == null)
			System.out.println(msg);
		else if(_connection._logVerbose)
			_connection.logVerbose(msg);
	}
	
	@Override
	public void logError(String msg) {
		if(_connection == null)
			System.out.println("ERROR " + msg);
		else {
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_TEXT", msg);
			buffer.end();
			_connection.logBasic(buffer, "error");
		}
	}
	
	@Override
	public void logError(Exception e) {
		if(_connection != null) {
			StackTraceElement[] els = e.getStackTrace();
			StringBuffer buf = new StringBuffer();
			
			for(int i = 0; i < els.length; i++)
				buf.append(els[i]).append(System.lineSeparator());

			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_TEXT", e.toString());
			buffer.put("appClass", this.getClass().getName());
			buffer.put("stackTrace", buf.toString());
			buffer.end();
			_connection.logBasic(buffer, "error");
			return;	
		}
		e.printStackTrace();
	}
	
	/**
	 * The constructor connects and runs launch itself; monitorInput then keeps the main thread
	 * parked.
	 */
	public static void main(String args[]) {
		HashMap<String, String> startupArgs = PelvonoAppPortal.parseArgs(args);
		PelvonoMqttAdminLauncher client = new PelvonoMqttAdminLauncher(startupArgs, null);
		client.monitorInput();
		System.err.println("admin main terminated");
	}
	
	@Override
	public boolean sendSmToCell(SystemMessage sm) {
		
		if(_connection._logSm 
				&& sm.getMessageId() != null 
				&& !sm.getMessageId().equals("nolog")
				&& !(sm.getChannel() != null && sm.getChannel().equals("log"))) {
			
			String eol = System.getProperty("line.separator");
			
			if(sm.isSync())
				logDebug("publish sync " +  sm.getPrintTopic()
					+ " " + sm._payload.size() + eol + "               " + sm.printNextCbor());
			else
				logDebug("publish " + sm.getPrintTopic() 
				+ " " + sm._payload.size() + eol + "               " + sm.printNextCbor());
		}
		
		return _connection.publish(sm.getDomain(), sm.getChannel(), sm.getApi(), sm.getMessageId(),
				sm.getTopicExtensionString(), sm.getDestination(), sm.getSource(), sm.getPayload().toBytes(), sm.getQos());
	}
	
	@Override
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncIdIn) {
	
		if(sm.getSource() == null)
			sm.setReplyTo(_connection._mqttId);
		
		String syncId = syncIdIn;
		
		if(syncIdIn == null)
			syncId = _connection.nextSyncId();	
		
		sm.setMessageId(syncId);
		
		SystemMessage rtn = _syncDelay.sendSync(sm, syncId);
		
		if(rtn == null) {
			sm.setError("sync interupted");
			return sm;
		}
		
		if(rtn.isError())
			logDebug("sync msg resulted in error received " + rtn.getPrintTopic());
		else
			logDebug("sync msg successful " + rtn.getPrintTopic());
		
		return rtn;
	}

	@Override
	public void receiveRawMessageFromCell(byte[] msg, String topic, int qos) { }

	@Override
	public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos) { }

	@Override
	public void receiveLogRequestFromCell(SystemMessage msg) { }
	
	@Override
	public String getNodeName() { return null; }
	
	@Override
	public String getChannel() { return _channel; }
	
	/**
	 * Waits on a local object that no other code can reach, so it only returns after an interrupt.
	 */
	public void monitorInput() { 		
		Object o = new Object();
		
		synchronized(o) {
			try {
				o.wait();
			} catch (InterruptedException e) {
				logError(e);
			}
		}
	}
	
	/**
	 * ping, connect, disconnect and abort are served for any node-admin message of this cell.
	 * connect, disconnect and abort publish a FLOOR_STATUS execution event (begin, end or abort)
	 * to the sender's events channel. The commands after the channel check only run for this
	 * launcher's own channels. closeExit and forceError need the admin password, and wrong or
	 * missing passwords are ignored without a reply.
	 */
	public void handleAdminMessage(SystemMessage sm) {
	
			SmOmap omap = sm.nextOmap();
			
			if(omap == null)
				System.out.println("no omap " + sm.getTopic());
			
			String action = omap.getName();
			
			if (action.equalsIgnoreCase("ping")) {
				// createAsyncResponse may return null, in which case no reply is sent.
				SystemMessage reply = PelvonoAppPortal.createAsyncResponse(sm, omap, _channel);
				
				if(reply == null)
					return;
				
				if(_title != null)
					reply.getPayload().put("title",  _title);
				
				reply.getPayload().put("nodeName", _connection._nodeName);
				reply.getPayload().put("mqttId", _connection._mqttId);
				reply.getPayload().put("appClass", this.getClass().getName());
				
				if(_channel != null)
					reply.getPayload().put("channel", _channel);
				
				if(_groupChannel != null)
					reply.getPayload().put("groupChannel", _groupChannel);
				
				extendPingResponse(reply._payload);				
				sendSmToCell(reply);
				
				return;
			}
			
			if (action.equalsIgnoreCase("connect")) {
				RitdbEvent event = new RitdbEvent("FLOOR_STATUS", "Application",
						  "execution", "begin", null, _dateFormat.format(new Date()),
						  (String)omap.get("cell"), (String)omap.get("mqttId"), getNextEid());
				event.addRow("SRC_NAME", (String)omap.get("nodeName")); 			
				
				SystemMessage eventSm = new SystemMessage((String)omap.get("domain"), 
						"events", null, null);
				eventSm.setTopicExtension("detail/" + (String)omap.get("nodeName") + "/FLOOR_STATUS/Application/execution");
				event.copyToMessage(eventSm.getPayload());				
				sendSmToCell(eventSm);
			}
			
			if (action.equalsIgnoreCase("disconnect")) {
				RitdbEvent event = new RitdbEvent("FLOOR_STATUS", "Application",
						  "execution", "end", null, _dateFormat.format(new Date()),
						   (String)omap.get("cell"), (String)omap.get("mqttId"), getNextEid());
			event.addRow("SRC_NAME", (String)omap.get("nodeName")); 			
				
				SystemMessage eventSm = new SystemMessage((String)omap.get("domain"), 
						"events", null, null);
				eventSm.setTopicExtension("detail/" + (String)omap.get("nodeName") + "/FLOOR_STATUS/Application/execution");
				event.copyToMessage(eventSm.getPayload());				
				sendSmToCell(eventSm);
			}
			
			if (action.equalsIgnoreCase("abort")) {
				RitdbEvent event = new RitdbEvent("FLOOR_STATUS", "Application",
						  "execution", "abort", null, _dateFormat.format(new Date()),
						  (String)omap.get("cell"), (String)omap.get("mqttId"), getNextEid());
			event.addRow("SRC_NAME", (String)omap.get("nodeName")); 			
				
				SystemMessage eventSm = new SystemMessage((String)omap.get("domain"), 
						"events", null, null);
				eventSm.setTopicExtension("detail/" + (String)omap.get("nodeName") + "/FLOOR_STATUS/Application/execution");
				event.copyToMessage(eventSm.getPayload());				
				sendSmToCell(eventSm);
			}
			
			if(myChannel(sm.getChannel()) == false)
				return;
			
			if (action.equalsIgnoreCase("updateModel"))
				return;

			if (action.equalsIgnoreCase("setProperty")) {
				// Only logSm and verbose are acted on, each set to true only by the exact value
				// "true". handleAdminSet may change the map first.
				HashMap<String, String> setCmds = omap.toMap(); //order is lost
				setCmds = handleAdminSet(sm, setCmds);

				setCmds.forEach((k, v)-> {
					if(k.equals("logSm")) {
						if(v.equals("true"))
							_connection._logSm = true;
						else
							_connection._logSm = false;
					}

					if(k.equals("verbose")) {
						if(v.equals("true"))
							_connection._logVerbose = true;
						else
							_connection._logVerbose = false;
					}
				});
				
				return;
			}

			if (action.equalsIgnoreCase("getProperties")) {
				SystemMessage reply = PelvonoAppPortal.createAsyncResponse(sm, omap, _channel);
				
				if(reply == null)
					return;

				// The "props" key is followed by an omap filled by the property store. The two end
				// calls close that omap and then the reply's outer omap.
				reply.getPayload().put("props");
				reply.getPayload().startOmap(null);
				
				_props.requestPropAction("queryAllCbor", null, reply.getPayload());

				reply.getPayload().end();
				reply.getPayload().end();
				
				sendSmToCell(reply);
				
				return;
			}

			if (action.equalsIgnoreCase("closeExit")) {
				if(!omap.containsKey("password"))
					return;
				if(!((String)omap.get("password")).equals(_adminPassword))
					return;
				// close may already exit when there is no boot loader; the exit here ends the
				// process in the other case too.
				close();
				System.exit(0);
				return;
			}
			if (action.equalsIgnoreCase("forceError")) {
				if(!omap.containsKey("password"))
					return;
				if(!((String)omap.get("password")).equals(_adminPassword))
					return;
				// Calling equals on the null string throws a NullPointerException, which
				// receiveMessageFromCell catches and reports like any other failure.
				String test = null;
				if(test.equals("foo"))
					System.out.println("null test"); 
			}
	}
	
	/**
	 * Returns the set commands unchanged; a subclass can rewrite them before setProperty acts on
	 * them.
	 */
	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
		//can be extended
		return setCmds;
	}
	
	/**
	 * True for this launcher's channel (by default "domainAdmin") or its client id
	 * ("administrator").
	 */
	public boolean myChannel(String smChan) {
		if(_channel != null)
			if(_channel.equals(smChan))
				return true;
	
		if(_connection._mqttId.equals(smChan))
			return true;
		
		return false;
	}
	
	@Override
	public void bridgeConnectionChanged(boolean state) {	}
	
	@Override
	public String getFacility() { return _connection._cellFacility; }
	
	@Override
	public String getDomain() {	return _connection._domain; }

	@Override
	public long getNextEid() { return _connection.nextEid(); }
}
