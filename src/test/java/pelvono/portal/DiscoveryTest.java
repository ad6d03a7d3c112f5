package pelvono.portal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pelvono.PelvonoMqttAdminLauncher;
import pelvono.TestCell;

/** Discovery finds the _ritdb._tcp service that an admin started with dns registers. */
public class DiscoveryTest {

	@Test
	public void findsTheAdminStartedWithDns() throws Exception {
		TestCell cell = new TestCell();
		cell.startBroker();
		try {
			cell._home = Files.createTempDirectory("cell").toFile();
			cell._admin = new PelvonoMqttAdminLauncher(cell.args("dns=true"), null);
			PelvonoDiscovery discovery = new PelvonoDiscovery("_ritdb._tcp.local.");
			// other admins on this machine may be found too: wait for the one on this broker's port
			for (int i = 0; i < 100; i++) {
				if (discovery._foundService != null && discovery._foundService.getInfo().getPort() == cell._port) break;
				Thread.sleep(100);
			}
			assertEquals(cell._port, discovery._foundService.getInfo().getPort());
			assertEquals("PelvonoAdmin", discovery._foundService.getInfo().getPropertyString("type"));
		} finally {
			cell.stop();
		}
	}
}
