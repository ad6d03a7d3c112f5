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
			PelvonoBasicPortal basic = new PelvonoBasicPortal(null, cell.args("fromPelvono=rtdf"));

			SystemMessage save = new SystemMessage("spotfire", "action", null, null);
			save.getPayload().startOmap("saveRtDF");
			save.getPayload().put("name", "run1");
			save.getPayload().end();
			save.getPayload().put("meta".getBytes());
			save.getPayload().put("table".getBytes());
			client.sendSmToCell(save);
			File sqlite = new File(cell._home, "rtdf/run1.sqlite");
			for (int i = 0; i < 50 && sqlite.length() == 0; i++) Thread.sleep(100);
			assertEquals("meta", Files.readString(new File(cell._home, "rtdf/run1.metadata").toPath()));
			assertEquals("table", Files.readString(sqlite.toPath()));

			Thread replier = new Thread(() -> {
				try {
					SystemMessage ask = client.next("ask");
					SystemMessage reply = ask.syncReplyFrom("tester", "sync");
					reply.addRiriString("^answer+x=2");
					client.sendSmToCell(reply);
				} catch (InterruptedException e) {
				}
			});
			replier.start();
			assertEquals("^answer+x=2", basic.sendRiriGetRiriSync("/tester/ask", "^q+a=1"));

			assertTrue(basic.sendRiriAsync("/tester/note", "^n+b=3"));
			assertEquals("3", client.next("note").nextOmap().get("b"));
		} finally {
			cell.stop();
		}
	}
}
