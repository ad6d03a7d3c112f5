/*
 * Opens a Swing window that shows, as text, the MQTT traffic under one channel. The constructor
 * reads the filter and reject entries from a key/value map. It builds and shows the window, then
 * hands the same map to a PelvonoMqttConnector, which connects. The subscription waits for the
 * connector's finishConnection callback. Incoming SystemMessages come in through the receive
 * callbacks. Those whose channel matches reject are dropped, and the rest are appended to the text
 * area through emit. main builds the map from command-line arguments and marks the instance as a
 * process, so closing its window exits the JVM.
 */
package pelvono.sm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.util.GuruUtilities;

public class MqttMonitor extends JFrame implements PelvonoAppPortalInterface {

	protected PelvonoMqttConnector _connection;
	protected String _channel;
	private JTextArea _tareaEmit = new JTextArea();
	private boolean _isProcess = false;
	/**
	 * Channel whose messages are skipped, compared case-insensitively; without a reject argument
	 * it stays null, equalsIgnoreCase(null) is false, and nothing is skipped.
	 */
	private String _reject = null;

	public MqttMonitor(HashMap<String, String> args) {
		super("Monitor on ");
		_channel = args.get("filter");
		_reject = args.get("reject");
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setTitle("Monitor on " + _channel);
		guiInit();
		setSize(400, 400);
		this.validate();
		// The window is already 400 wide here, so it is placed at x = 400 + 5 + 10 = 415, y = 400.
		setLocation((this.getSize().width + 5) + 10, 400);
		setVisible(true);
		// The channel is subscribed in finishConnection, once the domain is known.
		createConnection(args);
	}

	protected void createConnection(HashMap<String, String> args) {
		_connection = new PelvonoMqttConnector(this);
		_connection.initFromArgs(args);
		_connection.connect();
	}

	private void guiInit() {
		_tareaEmit.setWrapStyleWord(true);
		_tareaEmit.setLineWrap(true);
		final JButton butnClear = new JButton("Clear");
		final JPanel pnlN = new JPanel();
		pnlN.add(butnClear);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_tareaEmit), BorderLayout.CENTER);
		butnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_tareaEmit.setText("");
			}
		});
	}
	private void emit(final String s) {
		// Posting the append keeps every change to the text area on the Swing event thread,
		// whatever thread delivers the message.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tareaEmit.append(s);
				_tareaEmit.append("\n");
			}
		});
	}
	// if window close button is pressed, close the connection and exit if run as a process
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try { _connection.close(); } catch (Exception ex) {}
			if(_isProcess)System.exit(0);
		}
	}
	@Override								/* when a message is received, display the content*/
	public void receiveMessageFromCell(SystemMessage sm) {
		if(sm.getChannel().equalsIgnoreCase(_reject)) return;
		String msg = GuruUtilities.asString(sm.nextBytes());
		// A payload longer than 1000 characters is shown only as its topic and length, for example
		// "... too large size = 1500".
		if(msg.length()>1000){
			this.emit(sm.getPrintTopic() + " too large size = " + msg.length());
		} else {
			this.emit(sm.getPrintTopic());
			this.emit(msg);
		}
	}
	@Override
	public void receiveSyncMessageFromCell(SystemMessage sm, String syncId) {
		if(sm.getChannel().equalsIgnoreCase(_reject)) return;
		String msg = GuruUtilities.asString(sm.nextBytes());
		if(msg.length()>1000){
			this.emit(sm.getPrintTopic() + " too large size = " + msg.length());
		} else {
			this.emit(sm.getPrintTopic());
			this.emit(msg);
		}
	}
	@Override
	public void receiveRawMessageFromCell(byte[] msg, String topic, int qos) { }
	@Override
	public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos) { }
	@Override
	public void receiveLogRequestFromCell(SystemMessage sm) { }
	@Override								/* called once connected, with the domain set from args or the broker's cellinfo */
	public void finishConnection(PelvonoMqttConnector conn) {
		// The trailing /# wildcard receives the channel and every topic beneath it, so
		// filter=plant matches plant/a and plant/a/b, all at QoS 2.
		_connection.subscribe(_channel + "/#", 2);
	}
	@Override
	public void bridgeConnectionChanged(boolean connected) { }
	@Override
	public boolean sendSmToCell(SystemMessage sm) {return false;}
	@Override
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId) {return null;}

	@Override
	public String getNodeName() {
		return "monitor on ";
	}
	@Override
	public String getChannel() {return _channel;}
	@Override
	public String getDomain() {return _connection._domain;}
	@Override
	public String getFacility() {return _connection._cellFacility;}
	@Override
	public String getVersion() {return null;}
	@Override
	public long getNextEid() {return _connection.nextEid();}
	@Override
	public void log(String msg) {System.out.println(msg);}
	@Override
	public void logDebug(String msg) { }
	@Override
	public void logVerbose(String msg) { }
	@Override
	public void logVerbose(Supplier msg) { }
	@Override
	public void logError(String msg) {System.out.println("ERROR " + msg);}
	@Override
	public void logError(Exception e) {e.printStackTrace();}
	/**
	 * Splits each argument at its first '=': "filter=plant/x" gives filter -> plant/x, "a=b=c"
	 * gives a -> b=c, and a bare word such as "verbose" maps to "true". A repeated key keeps its
	 * last value.
	 */
	protected static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> startupArgs = new HashMap<String, String>();
		int len = args.length;
		for (int i = 0; i < len; i++){
			int pos = args[i].indexOf('=');
			if(pos < 0){
				startupArgs.put(args[i], "true");
			} else {
				startupArgs.put(args[i].substring(0, pos), args[i].substring(pos+1));
			}
		}
		return startupArgs;
	}
	public static void main(String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { }
		// _isProcess is set only after the constructor returns, so only a window started from main
		// exits the JVM when closed.
		new MqttMonitor(startupArgs)._isProcess = true;
	}
}
