/*
 * A listener subscribed to log/# reads info messages and keeps only those that come from the
 * generator's MQTT id and contain " test ". Those messages must end in " loadgen test 0", 1 and 2,
 * in that order, at a 50 ms send interval.
 */
package pelvono.portal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.sm.SystemMessage;

/** The load generator's numbered log messages, as a portal that listens to the cell's log gets them. */
public class LoadGeneratorTest {

	@Test
	public void sendsNumberedLogMessages() throws Exception {
		TestCell cell = TestCell.start();
		try {
			TestCell.Client listener = new TestCell.Client(cell.args("channel=listener", "nodeName=listener", "subscribe=log/#"));
			PelvonoLoadGeneratorPortal generator = new PelvonoLoadGeneratorPortal(cell.args("nodeName=loadgen", "sendInterval=50"));
			generator.startTimer();
			String id = generator.getConnection()._mqttId;
			// n advances only on matching messages, so log lines from other portals are skipped.
			for (int n = 0; n < 3;) {
				SystemMessage sm = listener.next("info");
				assertNotNull(sm);
				String text = sm.getPayload().getString();
				if (id.equals(sm.getSource()) && text.contains(" test ")) {
					assertTrue(text.endsWith(" loadgen test " + n), text);
					n++;
				}
			}
			// The timer is cancelled so that no messages keep being sent after the test.
			generator._timer.cancel();
		} finally {
			cell.stop();
		}
	}
}
