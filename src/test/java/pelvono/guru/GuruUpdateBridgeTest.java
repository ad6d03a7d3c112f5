package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.sm.SystemMessage;

/** The guru of cell A backed up to the guru of cell B, each cell with its own broker and admin. */
public class GuruUpdateBridgeTest extends TestCell.TwoCells {

	static String save(TestCell.Client client, String body) {
		SystemMessage os = new SystemMessage("guru", "action", null, null);
		os.addRiriString("^OS+attributes=^ri.sys.ObjClass=Note+ri.sys.Title=" + body);
		os.getPayload().put(body.getBytes());
		return (String) client.sendSyncSmToCell(os, null).nextOmap().get("ri.sys.Cid");
	}

	/** The body of the object in the client's own guru, waiting up to 10 seconds for it. */
	static String read(TestCell.Client client, String cid) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			SystemMessage or = new SystemMessage("guru", "action", null, null);
			or.addRiriString("^OR+scope=local+query=^ri.sys.Cid=" + cid);
			SystemMessage reply = client.sendSyncSmToCell(or, null);
			if (reply.getApi().equals("sync"))
				return new String(reply.nextBytes());
			Thread.sleep(200);
		}
		return null;
	}

	/** A tick of the backup timer once its 50 second throttle has passed. */
	static void tick(GuruUpdateBridge bridge) {
		bridge._lastRmtCheck = 0;
		bridge._rmtConnectedPosts++;
		bridge.execute(bridge::requestRmtArrivalTime);
	}

	@Test
	public void objectsStoredInCellAReachCellB() throws Exception {
		GuruUpdateBridge bridge = new GuruUpdateBridge(null, _a.args("rmtPortal=toB", "nodeName=backup",
				"remoteBroker=" + _b._ip));
		TestCell.Client a = _a.client("tester");
		TestCell.Client b = _b.client("tester");

		// stored before the remote answered a sweep: left to the sweep
		String first = save(a, "first");
		tick(bridge);
		for (int i = 0; i < 50 && bridge._toCopyCids == null; i++)
			Thread.sleep(200);
		assertTrue(bridge._toCopyCids.contains(first));
		tick(bridge);
		assertEquals("first", read(b, first));

		// stored once the remote answers: copied at once on the guru's guruChange
		String second = save(a, "second");
		assertEquals("second", read(b, second));
		bridge.close();
	}
}
