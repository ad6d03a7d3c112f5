/*
 * Drives the running admin of TestCell.OneCell through ordered tests, using two clients. One sends
 * commands on the tester channel, and the other listens on the admin's domain for state events.
 * Covered are first-start files, a second launcher exiting, nodeAdmin actions, riri testing and
 * sending, and portals started as app, process and monitor. Also covered are request commands, a
 * timed repeat, and an admin started before its broker. Later tests rely on earlier state, such as
 * the home's jars directory and logSm, which tests switch on and off.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pelvono.guru.GuruKeysPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The admin on a new home, and its commands as another portal sends them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AdminLauncherTest extends TestCell.OneCell {

	/**
	 * Shared by the ordered tests; _events is the client on the admin's own domain, where connect,
	 * disconnect and abort events show up.
	 */
	static TestCell.Client _client;
	static TestCell.Client _events;

	@BeforeAll
	static void start() throws Exception {
		_client = _cell.client("tester");
		_events = _cell.client(_cell._admin.getDomain());
	}

	@Test
	@Order(2)
	public void firstStartMakesTheCellAndASecondAdminExits() throws Exception {
		// The first start creates the guru key file and the guru keys database in the home.
		assertTrue(new File(_cell._home, "guruKey.dat").exists());
		assertTrue(new File(_cell._home, "guru/guruKeys.sqlite").exists());
		assertNotNull(GuruKeysPortal.guruPortal);
		// the client got the retained cellinfo, so it knows the admin's cell
		assertEquals(_cell._admin.getDomain(), _client.getDomain());
		assertEquals("cellInfo", new PelvonoAdminFinder().findAdmin(_cell._ip).getName());
		// A second launcher on the same home and broker must exit with code 0 within 20 seconds
		// while the first keeps running.
		Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"pelvono.PelvonoMqttAdminLauncher", "home=" + _cell._home, "brokerIp=" + _cell._ip).inheritIO().start();
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
	}

	@Test
	@Order(3)
	public void nodeAdminActions() throws Exception {
		// The reply arrives on the action event under the name given by replyEvent and reports the
		// admin's mqttId.
		_client.send("domainAdmin", "nodeAdmin", "^ping+replyEvent=pong");
		SmOmap pong = _client.next("action").nextOmap();
		assertEquals("pong", pong.getName());
		assertEquals("true", pong.get("admin"));
		assertEquals("administrator", pong.get("mqttId"));

		_client.send("domainAdmin", "nodeAdmin", "^setProperty+logSm=true+verbose=true");
		_client.send("domainAdmin", "nodeAdmin", "^getProperties+replyEvent=props");
		assertEquals("props", _client.next("action").nextOmap().getName());
		// The fields are read only after the props reply has come back for the message sent after
		// setProperty; both flags are switched off again afterward.
		assertTrue(_cell._admin._connection._logSm);
		assertTrue(_cell._admin._connection._logVerbose);
		_client.send("domainAdmin", "nodeAdmin", "^setProperty+logSm=false+verbose=false");

		// a wrong password is refused, the right one forces the error
		SystemMessage wrong = new SystemMessage("domainAdmin", "nodeAdmin", null, null);
		wrong.addRiriString("^forceError+password=nope");
		// A refused forceError gets no answer, so the two-second limit yields the error sync
		// timeout.
		wrong.setTimeOutSecs(2);
		assertEquals("sync timeout", _client.sendSyncSmToCell(wrong, null).nextOmap().get("error"));
		SmOmap error = _client.request("domainAdmin", "nodeAdmin", "^forceError+password=admin").nextOmap();
		// With the right password, the reply's error text names the NullPointerException.
		assertTrue(((String)error.get("error")).contains("NullPointerException"));

		String cell = _cell._admin.getDomain();
		// Each action is sent on behalf of app1. Events for other nodes are passed over until one
		// whose topic names app1, and its state must be begin, end or abort for connect,
		// disconnect or abort.
		for (String action : new String[] {"connect", "disconnect", "abort"}) {
			_client.send("admin", "nodeAdmin", "^" + action + "+nodeName=app1+mqttId=app1id+domain=" + cell + "+cell=cellOfApp1");
			SystemMessage event;
			do {
				event = _events.next("events");
			} while (!event.getTopic().contains("/app1/"));
			SmOmap omap = event.nextOmap();
			assertEquals(cell, event.getChannel());
			assertEquals("cellOfApp1", omap.get("EVENT_CELL_ID"));
			assertEquals("app1id", omap.get("EVENT_SRC_ID"));
			assertEquals(action.equals("connect") ? "begin" : action.equals("disconnect") ? "end" : "abort",
					omap.get("EVENT_STATE"));
		}
	}

	@Test
	@Order(4)
	public void ririCommands() throws Exception {
		SystemMessage test = new SystemMessage("admin", "testRiri", null, null);
		// testRiri takes a topic line and a riri line in one string, and echoes the topic as text
		// followed by the parsed omap.
		test.getPayload().put("x/tester/hello\n^greet+a=1");
		SystemMessage echo = _client.sendSyncSmToCell(test, null);
		assertEquals("x/tester/hello", echo.getPayload().getString());
		assertEquals("1", echo.nextOmap().get("a"));

		SystemMessage bad = new SystemMessage("admin", "testRiri", null, null);
		// A riri field with no = is answered with an error starting parse error.
		bad.getPayload().put("x/tester/hello\n^greet+novalue");
		assertTrue(((String)_client.sendSyncSmToCell(bad, null).nextOmap().get("error")).startsWith("parse error"));

		SystemMessage sendRiri = new SystemMessage("admin", "sendRiri", null, null);
		// sendRiri publishes the omap to the topic itself, so the tester client receives it as a
		// hello message.
		sendRiri.getPayload().put("x/tester/hello\n^greet+a=2");
		_client.sendSmToCell(sendRiri);
		assertEquals("2", _client.next("hello").nextOmap().get("a"));
	}

	@Test
	@Order(5)
	public void appProcessAndMonitorStartPortals() throws Exception {
		// Links every class path entry into home/jars. A directory such as target/classes is named
		// by its parent and its own name, targetclasses, which is the jar value used for the
		// process start below.
		File jars = new File(_cell._home, "jars");
		jars.mkdirs();
		for (String path : classPath()) {
			File from = new File(path);
			Files.createSymbolicLink(new File(jars, from.isDirectory() ? from.getParentFile().getName() + from.getName() : from.getName()).toPath(), from.toPath());
		}
		// Three launch kinds start portals on new channels; the process launch names the linked
		// classes directory as its jar.
		_client.send("admin", "app", "^start+className=pelvono.guru.GuruKeysPortal+channel=guru2");
		_client.send("admin", "process", "^start+className=pelvono.guru.GuruKeysPortal+channel=guru3+jar=targetclasses");
		_client.send("admin", "monitor", "^start+className=pelvono.tuples.SmPortalDatabase+channel=dbmon");
		for (String channel : new String[] {"guru2", "guru3"}) {
			assertEquals(channel, ping(channel).get("channel"));
		}
		// the database portal started for the channel's first message says so at its start
		_client.send("dbmon", "action", "^wake");
		waitForEvent("database");

		// the broker's log lines mark the launched app connected
		@SuppressWarnings("unchecked")
		HashMap<String,HashMap<String,String>> launched = (HashMap<String,HashMap<String,String>>)field("_launchedApps");
		assertTrue(launched.values().stream().anyMatch(a -> "guru2".equals(a.get("channel")) && "true".equals(a.get("connected"))));

		// with logSm on, a process killed with kill -9 leaves the launched apps by the broker's log line
		_client.send("domainAdmin", "nodeAdmin", "^setProperty+logSm=true");
		while (!_cell._admin._connection._logSm) Thread.sleep(50);
		// Finds the guru3 JVM among this JVM's descendants by its command line and kills it
		// forcibly.
		ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("channel=guru3"))
				.forEach(ProcessHandle::destroyForcibly);
		// Polls up to 100 times at 100 ms, about ten seconds, for the guru3 entry to leave the
		// map.
		for (int i = 0; i < 100 && launched.values().stream().anyMatch(a -> "guru3".equals(a.get("channel"))); i++)
			Thread.sleep(100);
		assertFalse(launched.values().stream().anyMatch(a -> "guru3".equals(a.get("channel"))));
		_client.send("domainAdmin", "nodeAdmin", "^setProperty+logSm=false");
	}

	@Test
	@Order(6)
	public void requests() throws Exception {
		// newCert writes the private key to the named file in the home, and the first number in
		// the returned public key must be 2048 bits long.
		SmOmap cert = _client.request("admin", "request", "^newCert+keyFile=new.key+name=tester").nextOmap();
		assertEquals("cert", cert.getName());
		assertTrue(new File(_cell._home, "new.key").length() > 0);
		assertEquals(2048, ((BigInteger) GeneratorsTest.number((String) cert.get("publicKey"))[0]).bitLength());
		// a key file that cannot be written is an error, not a cert
		assertTrue(((String) _client.request("admin", "request", "^newCert+keyFile=nodir/new.key").nextOmap().get("error")).contains("nodir"));

		SmOmap info = _client.request("admin", "request", "^getInfo").nextOmap();
		assertEquals(_cell._admin.getDomain(), info.get("brokerId"));
		assertEquals("x", _client.request("admin", "request", "^requestAck+echo=x").nextOmap().get("echo"));
		// welveVoToSql answers with the SQL as text in the payload rather than as an omap.
		String sql = _client.request("admin", "request", "^welveVoToSql+find=~x~v+tuple=~main~main.entityID~main.indexID~main.name~main.value+rule=~set1~main~?e~_~name~?v").getPayload().getString();
		assertTrue(sql.toLowerCase().contains("select"), sql);
		// a query that does not parse is an error, not an empty answer
		assertTrue(_client.request("admin", "request", "^welveVoToSql+find=~x~v+tuple=~main~main.entityID~main.indexID~main.name~main.value+rule=~set1~main~?e~_~name~?v+function=~v").isError());
		assertEquals("command not supported", _client.request("admin", "request", "^nothing").nextOmap().get("error"));
	}

	@Test
	@Order(7)
	public void theRepeatArrives() throws Exception {
		// The loop keeps reading for up to 70 seconds, because next can give null before the
		// repeat fires.
		_client.send("admin", "request", "^repeatMessage+topic=x/tester/tick+id=r1+omap=^tick+n=1");
		long asked = System.currentTimeMillis();
		SystemMessage tick = null;
		while (tick == null && System.currentTimeMillis() < asked + 70000)
			tick = _client.next("tick");
		assertEquals("1", tick.nextOmap().get("n"));
	}

	@Test
	@Order(8)
	public void anAdminStartedBeforeItsBrokerAnswersOnceItConnects() throws Exception {
		// The broker is started and then stopped, waiting for its process to end, so the admin
		// launched next finds no broker until it is started again.
		TestCell cell = new TestCell();
		cell.startBroker();
		cell.stop();
		cell._broker.waitFor();
		cell._home = Files.createTempDirectory("late").toFile();
		new PelvonoMqttAdminLauncher(cell.args(), null);
		cell.startBroker();
		try {
			SmOmap found = null;
			// Up to 25 tries of the finder give the admin time to connect to the broker once it is
			// up.
			for (int i = 0; i < 25 && found == null; i++)
				found = new PelvonoAdminFinder().findAdmin(cell._ip);
			assertNotNull(found);
		} finally {
			cell.stop();
		}
	}

	/**
	 * Resends the ping until a pong named for this channel comes back, skipping other action
	 * replies; it returns null if 20 seconds pass.
	 */
	private SmOmap ping(String channel) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			_client.send(channel, "nodeAdmin", "^ping+replyEvent=pong" + channel);
			SystemMessage reply = _client.next("action");
			if (reply != null) {
				SmOmap omap = reply.nextOmap();
				if (omap.getName().equals("pong" + channel)) return omap;
			}
		}
		return null;
	}

	/**
	 * Passes over domain events until one whose topic names the node, so events of other nodes do
	 * not end the wait.
	 */
	private void waitForEvent(String nodeName) throws Exception {
		SystemMessage event;
		do {
			event = _events.next("events");
		} while (!event.getTopic().contains("/" + nodeName + "/"));
	}

	/**
	 * Reads a private field of the admin that this test cell runs.
	 */
	private Object field(String name) throws Exception {
		Field f = PelvonoMqttAdminLauncher.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(_cell._admin);
	}

	private static String[] classPath() throws Exception {
		// surefire may hand the class path on in a manifest
		String cp = System.getProperty("java.class.path");
		if (cp.endsWith(".jar") && !cp.contains(File.pathSeparator)) {
			try (java.util.jar.JarFile jar = new java.util.jar.JarFile(cp)) {
				// Class-Path holds URLs separated by spaces, which are turned into file paths.
				String[] urls = jar.getManifest().getMainAttributes().getValue("Class-Path").split(" ");
				for (int i = 0; i < urls.length; i++) urls[i] = new java.net.URL(urls[i]).getPath();
				return urls;
			}
		}
		return cp.split(File.pathSeparator);
	}
}
