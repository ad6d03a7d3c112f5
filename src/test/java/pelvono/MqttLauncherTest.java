package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The older launcher on channel guiLauncher: its app and monitor commands as another portal sends them. */
public class MqttLauncherTest {

	/** Pings a channel through nodeAdmin until the portal on it answers; gives the answer's omap. */
	static SmOmap ping(TestCell.Client client, String channel) throws Exception {
		for (int i = 0; i < 20; i++) {
			SystemMessage sm = new SystemMessage(channel, "nodeAdmin", null, null);
			sm.addRiriString("^ping+replyEvent=pong");
			client.sendSmToCell(sm);
			SystemMessage reply = client._received.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (reply != null && reply.getApi().equals("action")) return reply.nextOmap();
		}
		return null;
	}

	@Test
	public void appAndMonitorStartPortals() throws Exception {
		TestCell cell = TestCell.start();
		try {
			new PelvonoMqttLauncher(null, cell.args());
			TestCell.Client client = cell.client("tester");
			SystemMessage app = new SystemMessage("guiLauncher", "app", null, null);
			app.addRiriString("^app+className=pelvono.PelvonoBasicPortal+channel=launched");
			client.sendSmToCell(app);
			SmOmap pong = ping(client, "launched");
			assertNotNull(pong);
			assertEquals("pelvono.PelvonoBasicPortal", pong.get("appClass"));

			SystemMessage monitor = new SystemMessage("guiLauncher", "monitor", null, null);
			monitor.addRiriString("^monitor+channel=watched+className=pelvono.PelvonoBasicPortal+fromPelvono=madeByMonitor");
			client.sendSmToCell(monitor);
			// a message on the watched channel starts the app, which makes its directory
			File made = new File(cell._home, "madeByMonitor");
			for (int i = 0; i < 20 && !made.isDirectory(); i++) {
				SystemMessage trigger = new SystemMessage("watched", "anything", null, null);
				trigger.addRiriString("^hello+a=1");
				client.sendSmToCell(trigger);
				Thread.sleep(500);
			}
			assertTrue(made.isDirectory());
		} finally {
			cell.stop();
		}
	}
}
