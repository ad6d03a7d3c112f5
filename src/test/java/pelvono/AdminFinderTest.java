package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmOmap;

/** The admin finder on a broker, before and after an admin runs there. */
public class AdminFinderTest {

	@Test
	public void findsAnAdminOnlyWhenOneAnswers() throws Exception {
		TestCell cell = new TestCell();
		cell.startBroker();
		try {
			assertNull(new PelvonoAdminFinder().findAdmin(cell._ip));
			cell._home = Files.createTempDirectory("cell").toFile();
			cell._admin = new PelvonoMqttAdminLauncher(cell.args(), null);
			SmOmap info = new PelvonoAdminFinder().findAdmin(cell._ip);
			assertNotNull(info);
			assertEquals("cellInfo", info.getName());
		} finally {
			cell.stop();
		}
	}
}
