/*
 * Checks the basic portal against a live test cell. A saveRtDF action sent by a tester client must
 * land as metadata and sqlite files under the cell home. The portal's sync and async riri sends
 * must reach the tester and bring back its replies. The tester answers the sync requests from a
 * separate thread while the test thread blocks in the portal's calls.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pelvono.sm.SystemMessage;

/** The basic portal on channel spotfire: saveRtDF from another portal, and its sends to another portal. */
public class BasicPortalTest {

	@Test
	public void savesRtdfAndItsSendsReachAnotherPortal() throws Exception {
		TestCell cell = TestCell.start();
		try {
			TestCell.Client client = cell.client("tester");
			// its sends come back late, as on a slow link, so a quick reply comes before it waits
			PelvonoBasicPortal basic = new PelvonoBasicPortal(null, cell.args("fromPelvono=rtdf")) {
				public boolean sendSmToCell(SystemMessage sm) {
					boolean sent = super.sendSmToCell(sm);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					return sent;
				}
			};

			SystemMessage save = new SystemMessage("spotfire", "action", null, null);
			save.getPayload().startOmap("saveRtDF");
			save.getPayload().put("name", "run1");
			save.getPayload().end();
			save.getPayload().put("meta".getBytes());
			save.getPayload().put("table".getBytes());
			client.sendSmToCell(save);
			File sqlite = new File(cell._home, "rtdf/run1.sqlite");
			// Polls up to 50 times at 100 ms, about five seconds, until the sqlite file has
			// content; a missing file also has length 0.
			for (int i = 0; i < 50 && sqlite.length() == 0; i++) Thread.sleep(100);
			assertEquals("meta", Files.readString(new File(cell._home, "rtdf/run1.metadata").toPath()));
			assertEquals("table", Files.readString(sqlite.toPath()));

			// Started before the sync calls, since those block until a reply comes. It answers the
			// two ask messages in the order they arrive, first with a riri string, then with raw
			// bytes.
			Thread replier = new Thread(() -> {
				try {
					SystemMessage reply = client.next("ask").syncReplyFrom("tester", "sync");
					reply.addRiriString("^answer+x=2");
					client.sendSmToCell(reply);
					reply = client.next("ask").syncReplyFrom("tester", "sync");
					reply.add("raw".getBytes());
					client.sendSmToCell(reply);
				} catch (InterruptedException e) {
				}
			});
			replier.start();
			assertEquals("^answer+x=2", basic.sendRiriGetRiriSync("/tester/ask", "^q+a=1"));
			assertArrayEquals(new String[] {"raw"}, basic.sendRiriGetArraySync("/tester/ask", "^q+a=2"));

			assertTrue(basic.sendRiriAsync("/tester/note", "^n+b=3"));
			assertEquals("3", client.next("note").nextOmap().get("b"));

			// started without ops, it runs on
			PelvonoBasicPortal.main(new String[] {"home=" + cell._home, "brokerIp=" + cell._ip});
		} finally {
			cell.stop();
		}
	}
}
