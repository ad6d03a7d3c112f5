package pelvono;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;

/**
 * Test support: Debian's mosquitto started from the project's mosquitto.conf on a free loopback
 * port, an admin launcher on a new home, and a portal that talks to the cell as another one does.
 */
public class TestCell {

	public Process _broker;
	public int _port;
	public String _ip;
	public File _home;
	public PelvonoMqttAdminLauncher _admin;

	public static TestCell start() throws Exception {
		TestCell cell = new TestCell();
		cell.startBroker();
		cell._home = Files.createTempDirectory("cell").toFile();
		HashMap<String,String> args = new HashMap<>();
		args.put("home", cell._home.getPath());
		args.put("brokerIp", cell._ip);
		cell._admin = new PelvonoMqttAdminLauncher(args, null);
		return cell;
	}

	public void startBroker() throws Exception {
		// a broker started again keeps its port
		if (_port == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				_port = s.getLocalPort();
			}
		}
		_ip = "tcp://127.0.0.1:" + _port;
		File conf = File.createTempFile("mosquitto", ".conf");
		String text = Files.readString(new File("mosquitto.conf").toPath())
				.replace("listener 1883 localhost", "listener " + _port + " 127.0.0.1")
				.replace("log_dest stdout\n", "");
		Files.writeString(conf.toPath(), text);
		String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		_broker = new ProcessBuilder(exe, "-c", conf.getPath()).inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", _port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("mosquitto did not start");
	}

	public void stop() {
		_broker.destroy();
	}

	/** Arguments for a portal or app of this cell. */
	public HashMap<String,String> args(String... pairs) {
		HashMap<String,String> args = new HashMap<>();
		args.put("brokerIp", _ip);
		args.put("home", _home.getPath());
		for (String pair : pairs) {
			int pos = pair.indexOf('=');
			args.put(pair.substring(0, pos), pair.substring(pos + 1));
		}
		return args;
	}

	public Client client(String channel) {
		return new Client(args("channel=" + channel, "nodeName=" + channel));
	}

	/** Base of the tests on one cell, with its broker and admin. */
	public static class OneCell {
		protected static TestCell _cell;

		@BeforeAll
		static void startCell() throws Exception {
			_cell = TestCell.start();
		}

		@AfterAll
		static void stopCell() {
			ProcessHandle.current().descendants().forEach(p -> p.destroy());
			_cell.stop();
		}
	}

	/** Base of the tests on two cells, each with its own broker and admin. */
	public static class TwoCells {
		protected static TestCell _a;
		protected static TestCell _b;

		@BeforeAll
		static void startCells() throws Exception {
			_a = TestCell.start();
			_b = TestCell.start();
		}

		@AfterAll
		static void stopCells() {
			ProcessHandle.current().descendants().forEach(p -> p.destroy());
			_a.stop();
			_b.stop();
		}
	}

	/** A portal that keeps every message handed to it. */
	public static class Client extends PelvonoAppPortal {
		public LinkedBlockingQueue<SystemMessage> _received = new LinkedBlockingQueue<>();

		public Client(HashMap<String,String> args) {
			super(args);
		}

		@Override
		public void passSmToApp(SystemMessage sm) {
			_received.offer(sm);
		}

		/** The next message on the given api, or null after 10 seconds. */
		public SystemMessage next(String api) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				SystemMessage sm = _received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (sm != null && (api == null || api.equals(sm.getApi()))) return sm;
			}
			return null;
		}

		public void send(String channel, String api, String riri) {
			SystemMessage sm = new SystemMessage(channel, api, null, null);
			sm.addRiriString(riri);
			sendSmToCell(sm);
		}

		public SystemMessage request(String channel, String api, String riri) {
			SystemMessage sm = new SystemMessage(channel, api, null, null);
			if (riri != null) sm.addRiriString(riri);
			return sendSyncSmToCell(sm, null);
		}
	}
}
