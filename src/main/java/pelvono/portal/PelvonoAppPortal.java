package pelvono.portal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import pelvono.models.ModelInterface;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.PelvonoLoggerInterface;

/**
 * The PelvonoAppPortal provides an interface of an application/device attached to the PelvoNo network. 
 * It can be instantiated and then initiated with an argument string or with a
 * HashMap of configuration arguments.
 */

public abstract class PelvonoAppPortal implements PelvonoAppPortalInterface, PelvonoLoggerInterface {
	protected SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	protected SmSyncDelay _syncDelay = new SmSyncDelay(this);
	protected PelvonoMqttConnector _connection;
	/** primary channels allowing multiple nodes to interface to the same source */
	public String _channel;
	/** enable a group channel as well */
	public String _groupChannel;
	/** a more human friendly name to use instead of node name */
	public String _title;
	/**
	 * Admin password taken from the setPassword launch argument.
	 */
	public String _adminPassword = null;
	/** configuration arguments */
	public HashMap<String, String> _args;
	// FIXME remove admin ref?
	public ModelInterface _model = null;
	protected ArrayBlockingQueue<PelvonoAppPortal> _connSync = null;
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	protected AtomicInteger _execDepth = new AtomicInteger(0);
	protected PelvonoPortalPropsInterface _props = new PelvonoPortalProps();
	private long _cycleCount = 0;
	private long _totalTimeNs = 0;
	private ArrayBlockingQueue<SystemMessage> _adminQueue=new ArrayBlockingQueue<SystemMessage>(5);
	static final AtomicLong _msgSeq = new AtomicLong(0);

	public PelvonoAppPortal() {
	}

	public PelvonoAppPortal(String args) {
		HashMap<String, String> startupArgs = parseArgs(args.split("\\s+"));
		_args = startupArgs;
		createConnection(_args);
	}

	public PelvonoAppPortal(HashMap<String, String> args) {
		_args = args;
		createConnection(args);
	}

	public String getVersion() {
		return "210215";
	}
	private String getPelvonoVersion() {
		return "210215";
	}

	/**
	 * Return the value of a launch argument.
	 * 
	 * @param key of the launch argument
	 * @return string value of the argument or null if not present
	 */
	public String getLaunchArg(String key) {
		String val = _args.get(key);
		if (val != null && val.startsWith("#"))
			return _args.get(key);
		else
			return val;
	}

	/**
	 * This method should be called by methods extending this class to create the MQTT connector
	 */
	protected void initConnection(HashMap<String, String> args) {
		_args = args;
		if (_connection != null)
			_connection.close();
		_connection = new PelvonoMqttConnector(this);
		_connection.initFromArgs(_args);
		if (_args.containsKey("channel"))
			_channel = _args.get("channel");
		if (_args.containsKey("group"))
			_groupChannel = _args.get("group");
		if (_args.containsKey("title"))
			_title = _args.get("title");
		if (_args.containsKey("setPassword"))
			_adminPassword = _args.get("setPassword");
		_props.initPropFromArgs(_args);
	}

	protected void createConnection(HashMap<String, String> args) {
		if (_connection == null) {
			_connection = new PelvonoMqttConnector(this);
		}
		if (args != null) {
			_args = args;
			_props.initPropFromArgs(args);
			_connection.initFromArgs(args);
			if (_args.containsKey("channel"))
				_channel = _args.get("channel");
			if (_args.containsKey("group"))
				_groupChannel = _args.get("group");
			if (_args.containsKey("title"))
				_title = _args.get("title");
			if (_args.containsKey("setPassword"))
				_adminPassword = _args.get("setPassword");
		}
		if (createConnectionSync()) {
			try {
				if (_model != null)
					_model.modelInit();
			} catch (Exception e) {
				e.printStackTrace();
				logError(e);
			}
			sendStartupEvent();

		} else {
			// FIXME event/log that a connection can not be made !!!
			System.out.println("connection to broker failed due to timeout");
			close();
		}
	}

	public void sendStartupEvent() {
		SystemMessage sm = new SystemMessage("admin", "nodeAdmin", null, null);
		sm.setTopicExtension("connect");
		SmCborBuffer buffer = sm.getPayload();
		buffer.startOmap("connect");
		buffer.put("reason", "startup");
		buffer.put("channel", getChannel());
		buffer.put("nodeName", getNodeName());
		buffer.put("mqttId", _connection._mqttId);
		buffer.put("domain", getDomain());
		buffer.put("cell", getCellId());
		buffer.end();
		sendSmToCell(sm);
	}

	public void sendShutdownEvent() {
		SystemMessage sm = new SystemMessage("admin", "nodeAdmin", null, null);
		sm.setTopicExtension("disconnect");
		SmCborBuffer buffer = sm.getPayload();
		buffer.startOmap("disconnect");
		buffer.put("reason", "shutdown");
		buffer.put("channel", getChannel());
		buffer.put("nodeName", getNodeName());
		buffer.put("mqttId", _connection._mqttId);
		buffer.put("domain", getDomain());
		buffer.end();
		sendSmToCell(sm);
	}

	/**
	 * Start the connection and wait up to 10 seconds for it to be finished.
	 * 
	 * @return true if the connection was finished in time
	 */
	private boolean createConnectionSync() {
		_connSync = new ArrayBlockingQueue<PelvonoAppPortal>(1);
		_connection.connect();
		PelvonoAppPortal rtn = null;
		try {
			rtn = _connSync.poll(10, TimeUnit.SECONDS);
			if (rtn != null)
				return true;
			else
				return false;
		} catch (InterruptedException e) {
			logError(e);
		}
		return false;
	}

	/**
	 * This method is called by the PelvonoMqttConnector after the connection is successful. It will
	 * establish additional features associated with a connect and then notifies the application portal
	 * that the connected is available.
	 */
	@Override
	public void finishConnection(PelvonoMqttConnector conn) {
		if (_args.containsKey("mqttId"))
			_args.remove("mqttId");
		conn.subscribe("+/nodeAdmin/#", 2);
		if (_groupChannel != null) {
			conn.subscribe(_groupChannel + "/#", 2);
		}
		if (_args.containsKey("subscribe"))
			conn.subscribe(_args.get("subscribe"), 2);
		conn.subscribe(conn._mqttId + "/#", 2);
		if (_channel != null) {
			conn.subscribe(_channel + "/#", 2);
		} else {
			_channel = conn._mqttId;
		}
		// notify the continuation we are connected
		if (_connSync != null)
			_connSync.offer(this);
	}

	/**
	 * Get access to the connection such as to add additional extras.
	 * 
	 * @return handle to MQTT connection
	 */
	public PelvonoMqttConnector getConnection() {
		return _connection;
	}

	/**
	 * Retrieve the channel identification string for this application
	 * 
	 * @return the channel of this application
	 */
	public String getChannel() {
		return _channel;
	}

	/**
	 * Get the name assigned to the Pelvono node running this application.
	 * 
	 */
	public String getNodeName() {
		return _connection._nodeName;
	}

	/**
	 * Obtain the time zone for the Pelvono node cell
	 */
	public String getTimeZone() {
		return _connection._cellTimeZone;
	}

	/**
	 * Obtain the facility of the Pelvono node cell
	 */
	public String getFacility() {
		return _connection._cellFacility;
	}

	/**
	 * Obtain the domain which applies to all cells on the Pelvono network. The domain is used to connect
	 * Pelvono nodes into cells.
	 */
	public String getDomain() {
		return _connection._domain;
	}
	/**
	 * Send a SystemMessage to the mqtt cell. The SystemMessage will be specially formatted and published
	 * to the appropriate MQTT topic as described by its content.
	 * 
	 * @param sm the system message to send to the cell
	 */
	public boolean sendSmToCell(SystemMessage sm) {
		if (_connection._logSm && sm.getMessageId()!=null && !sm.getMessageId().equals("nolog") &&
				(sm.getChannel() == null || !sm.getChannel().equals("log"))) {
			// FIXME add sync to output thread
			String eol = System.getProperty("line.separator");
			if (sm.isSync()) {
				logDebug("publish sync " + sm.getPrintTopic() + " " + sm._payload.size() + eol + "               "
						+ sm.printNextCbor());
			} else {
				logDebug(
						"publish " + sm.getPrintTopic() + " " + sm._payload.size() + eol + "               " + sm.printNextCbor());
			}
		}
		return sm.send(_connection);
	}

	protected boolean logDebug() {
		return _connection._logSm;
	}

	/**
	 * Send a synchronous message to the cell. This method will block until the response is received and
	 * will timeout after set time and return the original message
	 * 
	 * @param sm message to send
	 * @param syncIdIn sync id to use, or null to generate one
	 * @return the response to the message or the message that was sent in case of a timeout
	 */
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncIdIn) {
		if (sm.getSource() == null) {
			sm.setReplyTo(_connection._mqttId);
		}
		String syncId = syncIdIn;
		if (syncIdIn == null) {
			syncId = _connection.nextSyncId();
		}
		sm.setMessageId(syncId);
		SystemMessage rtn = _syncDelay.sendSync(sm, syncId);
		if (rtn == null) {
			sm.setError("sync interupted");
			return sm;
		}
		if (rtn.isError()) {
			logDebug("sync msg resulted in error received " + rtn.getPrintTopic());
		} else {
			logDebug("sync msg successful " + rtn.getPrintTopic());
		}
		return rtn;
	}

	@Override
	public void receiveMessageFromCell(SystemMessage sm) {
		_execDepth.incrementAndGet();
		try {
			_exec.execute(() -> {
				processMessage(sm);
			});
		} catch (RejectedExecutionException e) {
			//FIXME add dropped admin message stat
		}
	}
	public void receiveLogRequestFromCell(SystemMessage sm) {
		_exec.execute(() -> {
			sendSmToCell(sm);
		});
	}

	public void execute(Runnable msg) {
		_exec.execute(msg);
	}

	/**
	 * Hook for derived classes; does nothing by default.
	 * 
	 * @param sm the SystemMessage to reply to
	 */
	public void forkAndReply(SystemMessage sm) {
		
	}

	protected void processMessage(SystemMessage sm) {
		_cycleCount++;
		Long startTime = System.nanoTime();
		if (_connection._logSm && !"log".equals(sm.getChannel()) && !"nolog".equals(sm.getMessageId())) {
			// FIXME add nolog as recursive structure
			String eol = System.getProperty("line.separator");
			logDebug("receive " + sm.getPrintTopic() + " qos " + sm.getQos() + eol + "               "
					+ sm.printNextCbor());
		}
		try {
			if (sm.getDomain().equals(_connection._domain) && sm.getApi().equalsIgnoreCase("nodeAdmin")) {
				handleAdminMessage(sm);
			} else if (_model != null) {
				_model.modelReceiveSmFromCell(sm);
			} else {
				passSmToApp(sm);
			}
		} catch (Exception e) {
			if (sm.isSync()) {
				SystemMessage errMsg = sm.syncReplyFrom(_channel, "error");
				errMsg.setError("Exception " + e);
				sendSmToCell(errMsg);
			} else {
		    SmOmap cmdAttrs = sm.getPayload().rewind().getOmap();
		    SystemMessage errMsg = createAsyncResponse(sm,  cmdAttrs, _connection._mqttId);
		    if (errMsg != null) {
		    	errMsg.setError("Exception " + e);
		    	sendSmToCell(errMsg);
		    }
			}
			logError(e);
		}	finally {
			_totalTimeNs+=System.nanoTime() - startTime;
			_execDepth.decrementAndGet();
		}

	}

	public boolean myChannel(String smChan) {
		if (_channel != null && _channel.equals(smChan))
			return true;
		if (_groupChannel != null && _groupChannel.equals(smChan))
			return true;
		if (_connection._mqttId.equals(smChan))
			return true;
		return false;
	}

	/**
	 * Handle the passing of an admin message from the cell to the Pelvono application portal
	 * 
	 * @param sm the SystemMessage
	 */
	public void handleAdminMessage(SystemMessage sm) {
		SmOmap omap = sm.nextOmap();
		if (omap == null || omap.isEmpty()) {
			return;
		} else {
			{
				String action = omap.getName();
				if (action.equalsIgnoreCase("ping") &&
						(sm.getChannel().equals("admin") || myChannel(sm.getChannel()))) {
					SystemMessage reply = createAsyncResponse(sm, omap, _channel);
					if (reply == null)
						return;
					if (_title != null)
						reply.getPayload().put("title", _title);
					if (_args.containsKey("launchId"))
						reply.getPayload().put("launchId", _args.get("launchId"));
					reply.getPayload().put("nodeName", _connection._nodeName);
					reply.getPayload().put("mqttId", _connection._mqttId);
					reply.getPayload().put("appClass", this.getClass().getName());
					reply.getPayload().put("timeUs", Long.toString(System.nanoTime() / 1000));
					if (_model == null)
						reply.getPayload().put("version", getVersion());
					else
						reply.getPayload().put("version",_model.getVersion());
					reply.getPayload().put("pelvono", getPelvonoVersion());
					reply.getPayload().put("messageCount", Long.toString(_cycleCount));
					reply.getPayload().put("processTimeNs", Long.toString(_totalTimeNs));
					reply.getPayload().put("queueDepth", Long.toString(_execDepth.longValue()));
					if (_channel != null)
						reply.getPayload().put("channel", _channel);
					if (_groupChannel != null) {
						reply.getPayload().put("groupChannel", _groupChannel);
					}
					//add model information
					if (_model != null) {
						reply.getPayload().put("modelClass", _model.getClass().getName());
						_model.modelExtendPing(reply._payload);
					}
					extendPingResponse(reply._payload);
					_cycleCount = 0;
					_totalTimeNs = 0;
					sendSmToCell(reply);
					return;
				} else if (myChannel(sm.getChannel())) {
					if (action.equalsIgnoreCase("updateModel")) {
						// updateModel is not handled here
						return;
					} else if (action.equalsIgnoreCase("setProperty")) {
						HashMap<String, String> setCmds = omap.toMap();
						//model is allowed to process first 
						if (_model != null) {
							_model.modelHandleAdminSet(sm, setCmds);
						}
						//app is allowed to process second
						setCmds = handleAdminSet(sm, setCmds);
						setCmds.forEach((k, v) -> {
							if (k.equals("logSm")) {
								if (v.equals("true"))
									_connection._logSm = true;
								else
									_connection._logSm = false;
							}
							if (k.equals("verbose")) {
								if (v.equals("true"))
									_connection._logVerbose = true;
								else
									_connection._logVerbose = false;
							}
						});
						return;
					} else if (action.equalsIgnoreCase("getProperties")) {
						SystemMessage reply = createAsyncResponse(sm, omap, _channel);
						if (reply == null) {
							return;
						}
						reply.getPayload().put("props");
						reply.getPayload().startOmap(null);
						_props.requestPropAction("queryAllCbor", null, reply.getPayload());
						reply.getPayload().end();
						reply.getPayload().end();
						sendSmToCell(reply);
						return;
					} else if (action.equalsIgnoreCase("reflect")) {
						SystemMessage reply;
						if (!sm.isSync()) {
							reply = createAsyncResponse(sm, omap, _channel);
							if (reply == null) {
								return;
							}
						} else {
							reply = sm.syncReplyFrom(_channel, "sync");
						}
						reply.getPayload().startOmap("event");
						reply.getPayload().put("timeNs");
						reply.getPayload().put(System.nanoTime());
						reply.getPayload().end();
						sendSmToCell(reply);
						return;
					} else if (action.equalsIgnoreCase("close")) {
						close();
						return;
					}
				}
				handleAdminCommand(sm, omap);
			}

		}
	}
	/**
	 * Handle application specific administration commands initiated from admin messages over the
	 * net work. The code should handle returning any feedback message. Extending the admin channel
	 * is allowed but must be done generically. Channels attached to nodes must have a separate
	 * command channel option.
	 * 
	 * @param sm
	 *          message with the admin command
	 * @param omap
	 *          admin command
	 */
	public void handleAdminCommand(SystemMessage sm, SmOmap omap) {

	}
	/**
	 * Handle application specific properties that may be set during run time with the admin set
	 * 
	 * @param sm
	 *          message with the admin set command
	 * @param setCmds
	 *          unprocessed list of setting by the caller which includes application name
	 * @return list of settings that were processed and where the setting was valid
	 */
	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
		return setCmds;
	}
	/** Extend the ping response with run time of the application specific data 
	 * The code must have the reply in CBOR format and in the map with a call the reply.end()
	 * 
	 * @param reply CBOR format message in ready for other elements to have a name and element
	 */
	public void extendPingResponse(SmCborBuffer reply) {
		reply.end();
	}

	@Override
	public void receiveSyncMessageFromCell(SystemMessage sm, String syncMsgId) {
		// deliver the message to the correct waiting thread
		if (_connection._logSm) {
			// FIXME add if logSm is set or next message is saved in sm
			String eol = System.getProperty("line.separator");
			logDebug("receive sync " + sm.getPrintTopic() + eol + "               " + sm.printNextCbor());
		}
		_syncDelay.signal(sm, syncMsgId);
	}

	/**
	 * Custom method to process a message sent to this application
	 * 
	 * @param sm the SystemMessage
	 */
	public abstract void passSmToApp(SystemMessage sm);

	/* ****************** SEVERITY BASED LOGGER INTERFACE ****************** */
	@Override
	public void log(String msg) {
		if (_connection == null)
			System.out.println(msg);
		else
			_connection.logBasic(msg, "info");
	}
	public void log(SmCborBuffer message, String severity) {
		if (_connection != null) {
			_connection.logBasic(message, severity);
		}
	}
	@Override
	public void logDebug(String msg) {
		if (_connection == null)
			System.out.println(msg);
		else
			_connection.logDebug(() -> msg);
	}

	@Override
	public void logVerbose(String msg) {
			logVerbose(()->msg);
	}
	public void logVerbose(Supplier msg) {
		if (_connection == null)
			System.out.println(msg.get());
		else
			_connection.logVerbose(msg);
	}
	@Override
	public void logError(String msg) {
		if (_connection == null)
			System.out.println("ERROR " + msg);
		else {
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_ACTIVITY", "application");
			buffer.put("EVENT_ACTION", "execution");
			buffer.put("EVENT_TEXT", msg);
			buffer.end();
			_connection.logBasic(buffer, "error");
		}
	}
	@Override
	public void logError(Exception e) {
		if (_connection != null) {
			StackTraceElement[] els = e.getStackTrace();
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<els.length; i++) {
				buf.append(els[i]).append(System.lineSeparator());
			}
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_TEXT", e.toString());
			buffer.put("appClass", this.getClass().getName());
			buffer.put("stackTrace", buf.toString());
			buffer.end();
			_connection.logBasic(buffer, "error");
		} else
			e.printStackTrace();
	}
/** Send a custom event message when performed by the application 
 *  
 * @param attrs attributes of the event, including event details
 * @param evClass the event class
 * @param evActivity the event activity
 * @param evAction the event action 
 * @param evState the event state typically passed or failed
 */
	public void sendEvent(HashMap<String, String> attrs, String evClass, String evActivity, String evAction,
			String evState) {
		RitdbEvent event = new RitdbEvent(evClass, evActivity, evAction, evState, null, _dateFormat.format(new Date()),
				getDomain(), _connection._mqttId, getNextEid());
		attrs.forEach((k, v) -> {
			event.addRow(k, v);
		});
		SystemMessage eventSm = new SystemMessage(getDomain(), "events", null, null);
		eventSm.setTopicExtension("detail/" + getNodeName() + "/" + evClass + "/" + evActivity + "/" + evAction);
		event.copyToMessage(eventSm.getPayload());
		sendSmToCell(eventSm);
	}
	///////////////////////// HELPER methods ///////////////////////
	/**
	 * subscribe to MQTT topics. This method must be used instead of subscribing on the connection.
	 * 
	 * @param topic the MQTT topic filter to subscribe to
	 */
	public void subscribe(String topic) {
		_connection.subscribe(topic, 2);
	}

	public void unsubscribe(String topic) {
		_connection.unsubscribe(topic, 2);
	}

	public String nextSyncId() {
		return _connection.nextSyncId();
	}

	public String shortUUID() {
		// use short UUID for node based ids
		return PelvonoMqttConnector.shortUUID('T');
	}

	public void close() {
		Runnable shutdown = () -> {
			_exec.shutdown();
			try {
				_exec.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			if (_model != null)
				_model.modelClose();
			sendShutdownEvent();
			_connection.close();
			if (_args.containsKey("standalone") && _args.get("standalone").equalsIgnoreCase("true")) {
				// FIXME launch ender in queue and await it to shutdown cleanly
				System.out.println("system exit " + _channel);
				System.exit(0);

			}
		};
		// TODO Exit code needs to be added to args and properties requiring a launch ender object
		// instantiated
		new Thread(shutdown).start();
	}

	// //////////////////////// STATIC UTILITY METHODS ////////////////
	/**
	 * Convenience method to parse arguments with [a..z]+=value patterns. These values can be extracted
	 * from the options using a HashMap.
	 * 
	 * @param args array of strings from the command line
	 */
	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> startupArgs = new HashMap<String, String>();
		int len = args.length;
		for (int i = 0; i < len; i++) {
			int pos = args[i].indexOf('=');
			if (pos < 0) {
				startupArgs.put(args[i], "true");
			} else {
				startupArgs.put(args[i].substring(0, pos), args[i].substring(pos + 1, args[i].length()));
			}
		}
		if (!startupArgs.containsKey("home")) {
			startupArgs.put("home", System.getProperty("user.dir"));
		}
		return startupArgs;
	}

	/**
	 * Copy a set of startup arguments shallow
	 * 
	 * @param srcArgs arguments to copy
	 * @return new map with the same entries
	 */
	public static HashMap<String, String> copyArgs(HashMap<String, String> srcArgs) {
		HashMap<String, String> rtn = new HashMap<>();
		srcArgs.forEach((k, v) -> {
			rtn.put(k, v);
		});
		return rtn;
	}

	/**
	 * Monitor input blocks the calling thread indefinitely so that other threads can run.
	 */
	public void monitorInput() {
		Object o = new Object();
		synchronized (o) {
			try {
				o.wait();
			} catch (InterruptedException e) {
				logError(e);
			}
		}
	}

	/**
	 * Obtain the cell identification from the connector. Retrieving the cell will depend on the mqtt
	 * client delaying the connect until the cell is defined. 
	 * <p>Note it isn't necessarily immutable can can be updated during the running of the application.
	 * @return the cell id
	 */
	public String getCellId() {
		return _connection._cellId;
	}


	public long getNextEid() {
		return _connection.nextEid();
	}
	/**
	 * Return a new SystemMessage formatted with the source and source reply automatically created. The
	 * payload is empty.
	 * 
	 * @param channel the other party Pelvono node channel to communicate with
	 * @param api the other party's Pelvono like interface to access their services
	 * @return a SystemMessage ready for call setup
	 */
	public SystemMessage getNewSm(String channel, String api) {
		return new SystemMessage(channel, api, null, _channel);
	}
	/**
	 * Subscribe to topics to be monitored by this node; "*" is replaced by "+"
	 * 
	 * @param monitor string of filters delimited by "," or, when starting with "~", delimited by "~"
	 */
	public void monitorTopics(String monitor) {
		String[] topics;
		if (monitor.startsWith("~"))
			topics = monitor.substring(1).split("~");
		else
			topics = monitor.split(",");
		for (int i = 0; i < topics.length; i++) {
			_connection.subscribeBasic(topics[i].replace("*", "+"), 2);
		}
	}
	/** 
	 * Create an async response to a SystemMessage using the command map
	 * from the a original PelvoNo message. Null is returned if there is no command map,
	 * no replyEvent set or replyTo is "none". The source and source reply is swapped.  The
	 * API of the reply is from the ReplyApi attribute. A replyEvent decoder and the optional properties 
	 * replySelector, replyCookie and replyMethod are added.
	 * 
	 * @param request the SystemMessage request to respond to
	 * @param cmdAttrs the command attributes from the request 
	 * @param from the source optional source to use replacing the replyTo
	 * @return SystemMessage prepared for reply or null if no reply is requested  
	 */
	public static SystemMessage createAsyncResponse(SystemMessage request, SmOmap cmdAttrs, String from) {
		String api="action";
    if (cmdAttrs==null) {
    	return null;
    }
    if (!cmdAttrs.containsKey("replyEvent")) {
    	return null;
    }
    //FIXME remove replyTo NULL directive since it should be a boolean
    String replyTo = (String) cmdAttrs.get("replyTo");
    if (replyTo != null && replyTo.equalsIgnoreCase("none")) {
    	return null;
    }
    if (cmdAttrs.containsKey("replyApi"))
        api = (String) cmdAttrs.get("replyApi");  //override the default api for the reply
	  SystemMessage reply = request.replyFrom(from, api, replyTo);
	  Object re = cmdAttrs.get("replyEvent");
	  if (re.getClass() == SmOmap.class) {
	    //setup for simplified backup over reply  and direct properties
	    reply.getPayload().put(re);
	    reply.getPayload().backupOverEnd();
	  } else {
	    String replyEvent[] = ((String) cmdAttrs.get("replyEvent")).split(":");
	    reply.getPayload().startOmap(replyEvent[0]);
	    //FIXME should replaceable key/values be used for these instead?
	    if (cmdAttrs.containsKey("replySelector"))
	      reply.getPayload().put("selector", (String) cmdAttrs.get("replySelector"));
	    if (cmdAttrs.containsKey("replyCookie")) {
	      reply.getPayload().put("cookie");
	      reply.getPayload().put(cmdAttrs.get("replyCookie"));
	    }
			if (cmdAttrs.containsKey("replyMethod")) {
				reply.getPayload().put("executeMethod");
	      reply.getPayload().put(cmdAttrs.get("replyMethod"));
			}
	  }
	  return reply;
	}

	/**
	 * process raw messages logged directly from MQTT. This messages are logged outside of PelvoNo. Default
	 * action is to ignore them.
	 * 
	 * @param msg the byte array with CBOR data bytes. Use the SmCborBuffer to access them.
	 * @param topic the MQTT topic the message was sent on (this is only used for matching)
	 * @param qos the Quality of Services use to transfer the message
	 */
	@Override
	public void receiveRawMessageFromCell(byte[] msg, String topic, int qos) {
		//nothing implemented
	}

	@Override
	public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos) {
			// nothing implemented
	}
	@Override
	public void bridgeConnectionChanged(boolean state) {
			// nothing implemented
	}
}
