package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.guru.GuruKeysPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The admin on a new home, and its commands as another portal sends them. */
public class AdminLauncherTest {

	static TestCell _cell;
	static TestCell.Client _client;

	@BeforeAll
	static void start() throws Exception {
		_cell = TestCell.start();
		_client = _cell.client("tester");
	}

	@AfterAll
	static void stop() {
		_cell.stop();
	}

	@Test
	public void firstStartMakesTheCellAndASecondAdminExits() throws Exception {
		assertTrue(new File(_cell._home, "guruKey.dat").exists());
		assertTrue(new File(_cell._home, "guru/guruKeys.sqlite").exists());
		assertNotNull(GuruKeysPortal.guruPortal);
		// the client got the retained cellinfo, so it knows the admin's cell
		assertEquals(_cell._admin.getDomain(), _client.getDomain());
		assertNotNull(new PelvonoAdminFinder().findAdmin(_cell._ip));
		Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"pelvono.PelvonoMqttAdminLauncher", "home=" + _cell._home, "brokerIp=" + _cell._ip).inheritIO().start();
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
	}
}
