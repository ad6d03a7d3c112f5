/*
 * Runs the admin's boot loader as a separate JVM on a temporary home. Its boot.cff sets a title
 * and a password, then lists one sync and three async ACTIONS. A test client checks that the boot
 * messages arrive and that the ping reply reports the scheduled repeat. It also checks that
 * closeExit ends the process only with the configured password. Two smaller tests check
 * CffReader's running checksum and the CFF map and writer types.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import pelvono.cff.CffReader;
import pelvono.cff.CffWriter;
import pelvono.cff.KeyValMap;
import pelvono.cff.OrderedMap;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The admin started by its boot loader with a boot file, and closed by its password. */
public class AdminBootTest {

	@Test
	public void bootLoaderStartsTheLauncherWithItsBootFile() throws Exception {
		// The broker runs first, and the home with its guru directory exists before the admin is
		// launched.
		TestCell cell = new TestCell();
		cell.startBroker();
		cell._home = Files.createTempDirectory("boot").toFile();
		new File(cell._home, "guru").mkdirs();
		LocalTime now = LocalTime.now();
		// startHour is two hours ahead, wrapped past midnight by % 24, so h2 is scheduled but does
		// not run during the test.
		Files.writeString(new File(cell._home, "boot.cff").toPath(), String.join("\n",
				":INFO", "title=booted", "setPassword=secret",
				":ACTIONS,handler=RtAppLoader",
				"sync", "topic=admin/request", "omap=^getInfo",
				"async", "topic=tester/hello", "omap=^greet+a=3",
				"async", "id=r9", "topic=x/tester/tock", "omap=^tock+n=2",
				"async", "id=h2", "topic=x/tester/later", "startHour=" + (now.getHour() + 2) % 24, "omap=^later", ""));
		// The child JVM reuses this test's class path and shares its console through inheritIO.
		Process admin = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"pelvono.PelvonoAdminBootLoader", "home=" + cell._home, "brokerIp=" + cell._ip,
				"boot=boot.cff", "indexGuru").inheritIO().start();
		try {
			TestCell.Client client = CompletableFuture.supplyAsync(() -> cell.client("tester")).get();
			// the sync boot message waits for the admin's own answer before the async ones go
			assertEquals("3", client.next("hello").nextOmap().get("a"));
			assertEquals("2", client.next("tock").nextOmap().get("n"));

			SystemMessage ping = new SystemMessage("domainAdmin", "nodeAdmin", null, null);
			ping.addRiriString("^ping+replyEvent=pong");
			client.sendSmToCell(ping);
			SmOmap pong = client.next("action").nextOmap();
			assertEquals("booted", pong.get("title"));
			// startHour two hours on: the first run is two hours less the minutes past this hour away
			Matcher next = Pattern.compile("repeat h2 to x/tester/later next (\\d+):").matcher(pong.toString());
			assertTrue(next.find(), pong.toString());
			int minutes = Integer.parseInt(next.group(1));
			// The lower bound allows five minutes of slack; at 10:20 the value must lie between 95
			// and 100.
			assertTrue(minutes <= 120 - now.getMinute() && minutes >= 115 - now.getMinute(), next.group());

			close(client, "admin");
			// With the wrong password the process must still be running after three seconds; the
			// right one ends it with exit code 0, and then no admin answers the finder.
			assertFalse(admin.waitFor(3, TimeUnit.SECONDS));
			close(client, "secret");
			assertTrue(admin.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, admin.exitValue());
			assertNull(new PelvonoAdminFinder().findAdmin(cell._ip));
		} finally {
			// Runs even after a failed assertion, so the child JVM and the broker never outlive
			// the test.
			admin.destroy();
			cell.stop();
		}
	}

	@Test
	public void cffReaderChecksumsWhatItReads() throws Exception {
		// Reading into offset 2 of a four-char buffer still sums only the two chars read, 97 + 98
		// = 195.
		CffReader reader = new CffReader(new StringReader("ab"));
		reader.read(new char[4], 2, 2);
		assertEquals('a' + 'b', reader.getChecksum());
		reader = new CffReader(new StringReader("ab"));
		reader.read("xxxx".toCharArray());
		assertEquals('a' + 'b', reader.getChecksum());
		reader = new CffReader(new StringReader("ab\n:NEXT"));
		// readToNextItem stops before the line that starts with a colon, and the checksum covers
		// only what it returned.
		assertEquals("ab\n", reader.readToNextItem());
		assertEquals('a' + 'b' + '\n', reader.getChecksum());
	}

	@Test
	public void cffMapsAndWriterKeepTheirEntries() {
		// The entry at index 1 is parsed with the spaces around it ignored.
		assertEquals("v", new KeyValMap(new String[] {"ITEM", " k=v "}, 1, true).getValFor("k"));
		OrderedMap map = new OrderedMap(false);
		map.put("a", "1");
		assertTrue(map.containsKey("a"));
		// setValueAt replaces both the key and the value at position 0, so a is gone and b is
		// found.
		map.setValueAt(0, "b", "2");
		assertTrue(map.containsKey("b"));
		assertFalse(map.containsKey("a"));
		StringWriter out = new StringWriter();
		// toCffBytes returns null here, and the writer receives the CRLF lines unchanged.
		assertNull(new CffWriter(out).toCffBytes(":A\r\n:CHECKSUM\r\n".getBytes()));
		assertTrue(out.toString().contains(":A\r\n:CHECKSUM\r\n"));
	}

	private void close(TestCell.Client client, String password) {
		SystemMessage close = new SystemMessage("domainAdmin", "nodeAdmin", null, null);
		close.addRiriString("^closeExit+password=" + password);
		client.sendSmToCell(close);
	}
}
