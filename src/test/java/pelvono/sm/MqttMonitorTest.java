/*
 * Tests the monitor window against a running test cell. A client keeps sending one message on a
 * rejected channel and one on a watched channel until the watched text shows in the window's text
 * area. The test then checks that the topic path appears, that the rejected text never does, and
 * that Clear empties the area. Swing state is read on the event thread through onEdt, and
 * components are found by walking the window's component tree with find.
 */
package pelvono.sm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pelvono.TestCell;

/** The monitor window (run under xvfb-run): the filter channel's messages but not the rejected ones, and Clear. */
public class MqttMonitorTest {

	/** The components of a type in a window, in the order they were added. */
	static <T> ArrayList<T> find(Container root, Class<T> type) {
		// The search is depth-first and recursive. A matching Container is both added and
		// searched, so its matching children follow it in the list.
		ArrayList<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	static String onEdt(java.util.concurrent.Callable<String> call) throws Exception {
		// invokeAndWait takes a Runnable, which cannot return a value, so the one-element array
		// carries the result out of the lambda.
		String[] result = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped here, and
				// invokeAndWait reports the failure to the caller as an InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		return result[0];
	}

	static void send(TestCell.Client client, String channel, String text) {
		// The event is always "note" and the last two constructor arguments are null. The text is
		// the payload's only item.
		SystemMessage sm = new SystemMessage(channel, "note", null, null);
		sm.getPayload().put(text);
		client.sendSmToCell(sm);
	}

	@Test
	public void showsTheFilteredMessagesAndClears() throws Exception {
		TestCell cell = TestCell.start();
		try {
			TestCell.Client client = cell.client("tester");
			MqttMonitor monitor = new MqttMonitor(cell.args("filter=+", "reject=noisy"));
			JTextArea area = find(monitor.getContentPane(), JTextArea.class).get(0);
			// This polls at most 50 times with a 200 ms sleep, about ten seconds in all. Both
			// messages are sent again each round, so the loop does not depend on the first send
			// arriving.
			for (int i = 0; i < 50 && !onEdt(area::getText).contains("watched text"); i++) {
				send(client, "noisy", "rejected text");
				send(client, "watched", "watched text");
				Thread.sleep(200);
			}
			assertTrue(onEdt(area::getText).contains("/watched/note/"));
			// The filter "+" is the MQTT single-level wildcard, so the noisy channel matches it.
			// Its text must still be absent because of reject=noisy.
			assertFalse(onEdt(area::getText).contains("rejected text"));
			// The first button whose text is exactly "Clear" is clicked on the event thread. get()
			// throws if there is no such button.
			SwingUtilities.invokeAndWait(() -> find(monitor.getContentPane(), AbstractButton.class).stream()
					.filter(b -> b.getText().equals("Clear")).findFirst().get().doClick());
			assertEquals("", onEdt(area::getText));
			monitor.dispose();
		} finally {
			cell.stop();
		}
	}
}
