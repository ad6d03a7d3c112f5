/*
 * Runs a launcher that connects to an MQTT broker, runs a boot file, then starts applications on
 * request, either inside this JVM by reflection or as separate java processes. The constructor
 * merges defaults and boot-file INFO values into the startup map, connects, then runs the boot
 * file's ACTIONS, which send sync or async messages. Later messages reach passSmToApp: the
 * launcher's own channel offers "process", "app" and "monitor", and each message on a monitored
 * channel creates a local app. Every request has the launcher's startup args filled in for any
 * keys it lacks.
 */
package pelvono;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.cff.CffItemHeader;
import pelvono.cff.CffReader;
import pelvono.cff.KeyValPair;
import pelvono.guru.GuruKeysPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class PelvonoMqttLauncher extends PelvonoAppPortal {
	/**
	 * Maps each monitored channel to the args used to create a local app for every message on it;
	 * written by the "monitor" api and read from receiver threads.
	 */
	private HashMap<String, HashMap<String, String>> _monitors = new HashMap<String, HashMap<String, String>>();
	private String _idDirectory;
	/**
	 * Set to true only when home has no guruKey.dat at startup.
	 */
	private boolean _newId = false;
	private AtomicInteger _lastEntityId = new AtomicInteger(0);

	/**
	 * getHomeDirectory must run first so that home, keyFile and boot INFO values are in the map
	 * before initConnection and initFromArgs read it; launch comes after createConnection because
	 * it checks isConnected.
	 */
	public PelvonoMqttLauncher(SystemMessage sm, HashMap<String, String> map) {
		_args = map;
		getHomeDirectory(map);
		_channel = "guiLauncher";
		initConnection(_args);
		_connection._nodeName = "gui";
		// set ip and port and others
		_connection.initFromArgs(_args);
		createConnection(null);
		launch(map);
	}

	// boot=CffArchive file name
	// the boot file structure is a cff stream where items may have attributes.
	// [INFO] section defines startup variables
	// [ACTIONS] section defines subtasks to start
	private void getHomeDirectory(HashMap<String, String> map) {
		if (!map.containsKey("home")) {
			// set the default current directory home
			map.put("home", System.getProperty("user.dir"));
		}
		_idDirectory = map.get("home");
		if (!map.containsKey("keyFile") && map.containsKey("guru")) {
			// default key file name
			map.put("keyFile", "guruKey.dat");
		}
		// INFO values only fill keys that are still absent, so command-line args and the defaults
		// set above take precedence.
		if (map.containsKey("boot")) {
			getBootFileInfo(map.get("boot"), map);
		}
		// the above values override whatever is in the boot file
		File guruKey = new File(_idDirectory + File.separator + "guruKey.dat");
		// The check uses the fixed name guruKey.dat in home, whatever keyFile holds.
		if (!guruKey.exists()) {
			// a new id is being established
			_newId = true;
		}
		GuruObject.createTmpDirectory(map);
		System.out.println("home directory " + map.get("home"));
	}

	private void launch(HashMap<String, String> map) {
		if (!_connection.isConnected()) {
			System.out.println(" no MQTT broker found ");
		} else {
			// Either the guru or the admin key brings up the key portal, and it does so before the
			// boot actions run.
			if (map.containsKey("guru") || map.containsKey("admin")) {
				// put up guru key portal
				@SuppressWarnings("unused")
				GuruKeysPortal guruKeyPortal = new GuruKeysPortal(null, map);
			}
			if (map.containsKey("boot")) {
				loadBootFile(map.get("boot"));
			}
			log("launcher ready");
		}
	}

	@Override
	public void extendPingResponse(SmCborBuffer reply) {
		// the launcher adds nothing to the ping reply
		reply.end();
	}

	// handles messages for monitored channels and the launcher's own api
	@Override
	public void passSmToApp(SystemMessage sm) {
		// Monitored channels are checked before the launcher's own api. Each message gets its own
		// thread, so a slow app constructor does not hold up the receive path.
		if (_monitors.containsKey(sm.getChannel())) {
			try {
				Thread t = new Thread("RtRecvSm") {
					public void run() {
						createLocalApp(sm, _monitors.get(sm.getChannel()));
					}
				};
				t.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return;
		}
		// Messages on any other channel are ignored.
		if (sm.getChannel().equalsIgnoreCase(_channel)) {
			if (sm.getApi().equalsIgnoreCase("lastwill")) {
				// dont do anything here
				return;
			}
			// get the actual startup args
			SmOmap map = sm.nextOmap();
			// there is only one per message for now
			@SuppressWarnings("unused")
			String omapName = map.getName();
			if (sm.getApi().equalsIgnoreCase("process")) {
				try {
					HashMap<String, String> args = map.toMap();
					addBootArgs(args);
					launchInNewProcess(sm, args);
				} catch (Exception e) {
					logError(e);
				}
			} else if (sm.getApi().equalsIgnoreCase("app")) {
				try {
					final HashMap<String, String> args = map.toMap();
					addBootArgs(args);
					Thread t = new Thread("RtRecvSm") {
						public void run() {
							createLocalApp(sm, args);
						}
					};
					t.start();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (sm.getApi().equalsIgnoreCase("monitor")) {
				HashMap<String, String> args = map.toMap();
				addBootArgs(args);
				// The "channel" value names the topic to monitor and is removed from the stored
				// args. A second monitor request for the same channel replaces the earlier args.
				String monitorChannel = args.get("channel");
				HashMap<String, String> monitorArgs = copyArgs(args);
				monitorArgs.remove("channel");
				_monitors.put(monitorChannel, monitorArgs);
				// subscribe to everything below the monitored channel
				_connection.subscribe(monitorChannel + "/#", 2);
			}
		}
	}

	/**
	 * Builds a client id of at most 23 characters unless mqttId is given. For example, "pelvono"
	 * (7 characters) with a 16-digit nanoTime is exactly 23 and is kept whole; with 19 digits the
	 * total is 26, so the first 3 digits are dropped and the fast-changing low digits stay.
	 */
	private String getMqttId(HashMap<String, String> args) {
		String mqttId;
		if (args.containsKey("mqttId")) {
			mqttId = args.get("mqttId");
		} else {
			String nodeName;
			if (args.containsKey("nodeName")) {
				nodeName = args.get("nodeName");
			} else {
				nodeName = "pelvono";
			}
			String tid = Long.toString(System.nanoTime());
			if ((tid.length() + nodeName.length()) > 23) {
				mqttId = nodeName + tid.substring(tid.length() + nodeName.length() - 23);
			} else {
				mqttId = nodeName + tid;
			}
		}

		return mqttId;
	}

	/**
	 * Passes the given strings unchanged after a fixed class path. It does not wait for the child,
	 * and inheritIO sends the child's output to this console.
	 */
	private static void launchInNewProcess(String[] cmdLineArgs) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("java");
		command.add("-classpath");
		command.add("SmLauncher.jar" + File.pathSeparator + "sqlite-jdbc-3.7.15-M1.jar");
		for (String arg : cmdLineArgs) {
			command.add(arg);
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment();
		builder.inheritIO();
		@SuppressWarnings("unused")
		Process process = builder.start();
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	public void createLocalApp(SystemMessage sm, HashMap<String, String> map) {
		Class theClass = null;
		if (_connection._ip != null) {
			map.put("brokerIp", _connection._ip);
		}
		if (_connection._logSm) {
			map.put("logSm", "true");
		}
		if (!map.containsKey("domain")) {
			map.put("domain", _connection._domain);
		}
		String className = map.get("className");
		try {
			theClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Class[] types = { SystemMessage.class, HashMap.class };
		Constructor constructor = null;
		try {
			constructor = theClass.getConstructor(types);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		Object[] parameters = { sm, copyArgs(map) };
		try {
			constructor.newInstance(parameters);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void launchInNewProcess(SystemMessage sm, HashMap<String, String> map) throws Exception {
		List<String> command = new ArrayList<String>();
		// requires java to be in PATH
		command.add("java");
		command.add("-cp");
		String jar = _idDirectory + File.separator + "jars/" + map.get("jar");
		// the jar the message names stays inside <home>/jars, as one entry of the class path
		if (String.valueOf(map.get("jar")).contains(File.pathSeparator) || !new File(jar).toPath().normalize().startsWith(new File(_idDirectory, "jars").toPath().normalize()))
			throw new IOException("jar outside jars: " + map.get("jar"));
		// the class the message names is no option of java
		if (String.valueOf(map.get("className")).startsWith("-"))
			throw new IOException("className is no class: " + map.get("className"));
		command.add(jar + File.pathSeparator + "jars/" + "*");
		command.add(map.get("className"));
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String val = map.get(key);
			command.add(key + "=" + val);
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment();
		builder.inheritIO();
		// all applications are started in the home directory
		builder.directory(new File(_idDirectory));
		@SuppressWarnings("unused")
		Process process = builder.start();
	}

	/**
	 * Reads one multi-line map per action until the reader returns null. A topic of three parts
	 * sets all three message fields, and any other count uses only the first two.
	 */
	private void processAppDef(CffReader din) throws IOException {
		while (true) {
			HashMap<String, String> map = din.readMultiLineAsMap();
			if (map == null)
				return;
			if (map.get("omapName").equalsIgnoreCase("sync")) {
				String[] topic = map.get("topic").split("/");
				SystemMessage sm;
				if (topic.length == 3) {
					sm = new SystemMessage(topic[0], topic[1], topic[2], null);
				} else {
					sm = new SystemMessage(topic[0], topic[1], null, null);
				}
				// Splitting on ^ puts the text before the first ^ at index 0, so index 0 is
				// skipped. For example "^a^b" gives ["", "a", "b"]: a gets the sync field, then b
				// is appended.
				String[] omaps = map.get("omap").split("\\^");
				// The id is taken before the payload is built so that the reply topic and
				// sendSyncSmToCell use the same id.
				String sync = _connection.nextSyncId();

				// the first omap carries the sync reply topic
				GuruUtilities.insertRiri("^" + omaps[1], sm.getPayload());
				// Steps back over the first omap's end marker so that the sync key lands inside
				// it, then closes that omap again.
				sm.getPayload().backupOverEnd();
				sm.getPayload().put("sync", _channel + "/sync/" + sync);
				sm.getPayload().end();
				for (int i = 2; i < omaps.length; i++) {
					GuruUtilities.insertRiri("^" + omaps[i], sm.getPayload());
				}
				if (map.containsKey("timeoutS")) {
					sm.setTimeOutSecs(Integer.parseInt(map.get("timeoutS")));
				}
				sendSyncSmToCell(sm, sync);
			}
			// Async actions insert the whole omap string as written and add no sync reply topic.
			if (map.get("omapName").equalsIgnoreCase("async")) {
				String[] topic = map.get("topic").split("/");
				SystemMessage sm;
				if (topic.length == 3) {
					sm = new SystemMessage(topic[0], topic[1], topic[2], null);
				} else {
					sm = new SystemMessage(topic[0], topic[1], null, null);
				}
				// send the message
				GuruUtilities.insertRiri(map.get("omap"), sm.getPayload());
				sendSmToCell(sm);
			}
		}
	}

	/**
	 * Copies startup args into a request map without overriding the request's own values.
	 */
	private void addBootArgs(HashMap<String, String> map) {
		// now we just need to add any args which are not already in the map
		if (map == null)
			return;
		Set<String> keys = _args.keySet();
		Iterator<String> iter = keys.iterator();
		String ignore = "channel mqttId";
		while (iter.hasNext()) {
			String key = iter.next();
			// This is a substring test on one string, so channel, mqttId and any key contained in
			// that text (for example "Id") are never copied.
			if (ignore.contains(key))
				continue;
			if (!map.containsKey(key)) {
				// not defined so it goes in
				map.put(key, _args.get(key));
			}
		}
	}

	/**
	 * Relative names resolve against home, and only INFO items are read on this pass.
	 */
	private void getBootFileInfo(String bootFileName, HashMap<String, String> map) {
		File bootFile = new File(bootFileName);
		if (!bootFile.isAbsolute()) {
			bootFile = new File(_idDirectory + File.separator + bootFileName);
		}
		System.out.println("boot file is " + bootFile.getAbsolutePath());
		CffReader appDef = CffReader.getCffReaderFor(bootFile);
		CffItemHeader item;
		KeyValPair kv;
		String key;
		// loop over all items in the file, only INFO is read here
		try {
			while ((item = appDef.getNextItemAndAttributes()) != null) {
				String itemName = item.getName();
				if (itemName == null) {
					continue;
				}
				if (itemName.equals("INFO")) {
					// A line without a key is a flag. For example, a line "debug" sets debug=true
					// unless debug is already set.
					while ((kv = appDef.getNextLineAsKeyValPair(false)) != null) {
						key = kv.getKey();
						if (key == null) {
							key = kv.getVal().trim();
							if (!map.containsKey(key)) {
								// not defined so set to true
								map.put(key, "true");
							}
							continue;
						}
						if (!map.containsKey(key)) {
							// not defined so it goes in
							map.put(key, kv.getVal());
						}
					}
					continue;
				}
			}
		} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher get boot file INFO read loop with error: " + e);
		}
	}

	/**
	 * This is a second pass over the same file, made after connecting. The same reader is handed
	 * to processAppDef, which consumes the lines of that ACTIONS item.
	 */
	public void loadBootFile(String bootFileName) {
		File bootFile = new File(bootFileName);
		if (!bootFile.isAbsolute()) {
			bootFile = new File(_idDirectory + File.separator + bootFileName);
		}
		// process the file
		log("processing boot file " + bootFile.getAbsolutePath());
		log("launching in user.dir " + System.getProperty("user.dir"));
		log("home directory " + _idDirectory);
		// note do not close the appDef file until done
		CffReader appDef = CffReader.getCffReaderFor(bootFile);
		CffItemHeader item;
		try {
			while ((item = appDef.getNextItemAndAttributes()) != null) {
				String itemName = item.getName();
				if (itemName == null) {
					continue;
				}
				// now look for actions
				if (itemName.equals("ACTIONS")) {
					String handlerName = item.getAttributes().getValFor("handler");
					log(handlerName + " processing");
					// Only the RtAppLoader handler runs actions; an ACTIONS item with any other
					// handler is skipped.
					if (handlerName.equalsIgnoreCase("RtAppLoader")) {
						processAppDef(appDef);
					}
					continue;
				}
			}
		} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher load boot file with error: " + e);
		}
	}

	@Override
	public void close() {
		// Closing the connection also ends the whole JVM.
		_connection.close();
		System.exit(0);
	}

	public static void main(String[] args) {
		// The constructor connects and runs the boot actions before monitorInput starts reading
		// user input.
		HashMap<String, String> startupArgs = parseArgs(args);
		PelvonoMqttLauncher client = new PelvonoMqttLauncher(null, startupArgs);
		// get user input
		client.monitorInput();
	}

}
