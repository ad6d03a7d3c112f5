/*
 * Runs the model portal with a model class named by its "model" argument. The portal is expected
 * to hand work messages, nodeAdmin ping, setProperty and close to that model. KeepingModel records
 * each call it receives in a static queue. The test polls that queue with a timeout and checks the
 * ping reply, which carries the model's version and the field that modelExtendPing adds.
 */
package pelvono.models;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The model portal with a model of the caller's: messages, ping, setProperty and close go through it. */
public class ModelPortalTest {

	/** A caller's model that keeps what reaches it; its version is the one BaseModel stores. */
	public static class KeepingModel extends BaseModel {
		/**
		 * The queue is static, so the test can read it without holding the instance that the
		 * portal built.
		 */
		static LinkedBlockingQueue<String> _seen = new LinkedBlockingQueue<>();

		public KeepingModel(PelvonoAppPortal portal, SystemMessage sm, HashMap<String, String> args) {
			_portal = portal;
			// Ping reports this version, as the assertion on the pong reply expects.
			setModelVersion("model-7");
		}
		public void modelReceiveSmFromCell(SystemMessage sm) { _seen.offer("message " + sm.getApi()); }
		public void modelSendSmToCell(SystemMessage sm) { }
		public void modelSendSmToCellSync(SystemMessage sm) { }
		public void modelInit() { }
		public void modelClose() { _seen.offer("close"); }
		public void modelUpdate(ModelInterface rhs) { }
		/**
		 * Adds its own field to the ping reply, which the test reads back as modelSays.
		 */
		public void modelExtendPing(SmCborBuffer cb) { cb.put("modelSays", "ready"); }
		/**
		 * The setProperty arguments arrive already parsed, so "speed=5" is recorded as "set 5".
		 */
		public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> args) { _seen.offer("set " + args.get("speed")); }
	}

	@Test
	public void theModelGetsMessagesAndAnswersAdminCommands() throws Exception {
		TestCell cell = TestCell.start();
		try {
			TestCell.Client client = cell.client("tester");
			PelvonoModelPortal portal = new PelvonoModelPortal(null,
					cell.args("model=" + KeepingModel.class.getName(), "channel=modeled"));
			// The portal builds the model from its class name with this constructor signature.
			assertTrue(portal._model instanceof KeepingModel);
			// a model class that is not there leaves the portal without a model
			assertNull(new PelvonoModelPortal(null, cell.args("model=no.such.Model", "channel=unmodeled"))._model);

			client.send("modeled", "work", "^job+a=1");
			// Delivery happens asynchronously; poll returns null if nothing arrives within 10
			// seconds, and the assertion then fails.
			assertEquals("message work", KeepingModel._seen.poll(10, TimeUnit.SECONDS));

			client.send("modeled", "nodeAdmin", "^ping+replyEvent=pong");
			// The ping reply arrives on the tester client as an "action" message.
			SmOmap pong = client.next("action").nextOmap();
			assertEquals("model-7", pong.get("version"));
			assertEquals("ready", pong.get("modelSays"));

			client.send("modeled", "nodeAdmin", "^setProperty+speed=5");
			assertEquals("set 5", KeepingModel._seen.poll(10, TimeUnit.SECONDS));

			client.send("modeled", "nodeAdmin", "^close+reason=test");
			// Close is given a longer wait than the other calls.
			assertEquals("close", KeepingModel._seen.poll(15, TimeUnit.SECONDS));
		} finally {
			cell.stop();
		}
	}
}
