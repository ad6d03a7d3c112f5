/*
 * Drives the sender window through its buttons on the event thread, against a test cell. It fills
 * the host, topic and riri fields, then clicks Connect and Send, and checks that the client
 * receives the greet event with who=sender in its omap. It then clicks Disconnect, expects a
 * status label starting "Disc", and checks that Add Client leaves two visible sender windows.
 */
package pelvono.sm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;

/** The sender window (run under xvfb-run): Connect, Send of riri content wrapped in a SystemMessage, Disconnect, Add Client. */
public class MqttSenderTest {

	/**
	 * Clicks the first button whose text matches exactly. get() throws NoSuchElementException if
	 * there is none, which fails the test.
	 */
	static void click(MqttSender sender, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> MqttMonitorTest.find(sender.getContentPane(), AbstractButton.class).stream()
				.filter(b -> b.getText().equals(text)).findFirst().get().doClick());
	}

	@Test
	public void sendsRiriToAPortal() throws Exception {
		TestCell cell = TestCell.start();
		try {
			TestCell.Client client = cell.client("tester");
			MqttSender sender = new MqttSender(false);
			// The fields come back in the order they were added. Index 0 takes the host, 2 the
			// topic and 3 the riri payload; field 1 keeps its default.
			ArrayList<JTextField> fields = MqttMonitorTest.find(sender.getContentPane(), JTextField.class);
			SwingUtilities.invokeAndWait(() -> {
				fields.get(0).setText(cell._ip);
				fields.get(2).setText("someone/" + client.getDomain() + "/tester/greet/1");
				fields.get(3).setText("^hello+who=sender");
			});
			click(sender, "Connect");
			click(sender, "Send");
			// next("greet") waits for the event named by the fourth level of the topic set above.
			SystemMessage got = client.next("greet");
			assertNotNull(got);
			assertEquals("sender", got.nextOmap().get("who"));
			click(sender, "Disconnect");
			JLabel status = MqttMonitorTest.find(sender.getContentPane(), JLabel.class).stream()
					.filter(l -> l.getText().startsWith("Disc")).findFirst().orElse(null);
			assertNotNull(status);
			click(sender, "Add Client");
			// The first window plus the one opened by Add Client gives 2 visible frames with this
			// title.
			assertEquals(2, Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f.getTitle().equals("MQTT Packet Sender")).count());
		} finally {
			cell.stop();
		}
	}
}
