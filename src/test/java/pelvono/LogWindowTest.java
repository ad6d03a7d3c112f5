/*
 * Drives the log window of a test cell through Swing: a tester client logs lines and sends
 * reports, and the test reads the window's first text area and presses its buttons by label on the
 * event thread. The window is made once for the class and disposed after all tests; waitFor polls
 * the text for up to about ten seconds.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.sm.SystemMessage;

/** The log window on a cell (under xvfb-run): lines as a portal logs them, and its four buttons. */
public class LogWindowTest extends TestCell.OneCell {

	static PelvonoLogWindow _window;
	static TestCell.Client _client;

	@BeforeAll
	static void start() throws Exception {
		_window = new PelvonoLogWindow(null, _cell.args());
		_client = _cell.client("tester");
	}

	@AfterAll
	static void stop() {
		_window.dispose();
	}

	/**
	 * Walks the component tree depth first, adding every match of the type to found, nested ones
	 * included, and returns that same list.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		// Matches the label ignoring case and takes the first hit in tree order; get throws if no
		// button has that text.
		return find(c, AbstractButton.class, new ArrayList<>()).stream()
				.filter(b -> b.getText().equalsIgnoreCase(text)).findFirst().get();
	}

	static String text() throws Exception {
		String[] text = new String[1];
		// Reads the text on the event thread through a one-element array, since the lambda cannot
		// assign a local.
		SwingUtilities.invokeAndWait(() -> text[0] = find(_window, JTextArea.class, new ArrayList<>()).get(0).getText());
		return text[0];
	}

	static String waitFor(String s) throws Exception {
		for (int i = 0; i < 100 && !text().contains(s); i++) Thread.sleep(100);
		assertTrue(text().contains(s), s + " in " + text());
		return text();
	}

	static void click(String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(_window, label).doClick());
	}

	@Test
	public void showsLogAndErrorLinesAndItsButtonsWork() throws Exception {
		_client.log("window log line");
		_client.logError("window error line");
		waitFor("window log line");
		waitFor("window error line");

		_client.send("error", "report", "^report+body=terseBody");
		waitFor("/error/report/");
		click("Verbose");
		_client.send("error", "report", "^report+body=verboseBody");
		assertFalse(waitFor("verboseBody").contains("terseBody"));

		click("Clear");
		assertFalse(text().contains("window log line"));

		click("Ping");
		waitFor(PelvonoMqttAdminLauncher.class.getName());

		// Pressed with invokeLater so the test thread stays free to look for the dialog; the loop
		// checks every 100 ms, up to 50 times, for any showing JDialog.
		SwingUtilities.invokeLater(() -> button(_window, "Monitor").doClick());
		JDialog dialog = null;
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
		}
		JDialog monitor = dialog;
		SwingUtilities.invokeAndWait(() -> {
			find(monitor, JTextArea.class, new ArrayList<>()).get(0).setText("~+/+/custom/#");
			button(monitor, "OK").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {}); // the Monitor press has subscribed
		_client.log("after monitor");
		_client.send("custom", "report", "^report+body=x");
		Thread.sleep(500);
		assertFalse(waitFor("/custom/report/").contains("after monitor"));
	}
}
