/*
 * Opens one Swing window per MQTT client for publishing test messages to a broker through the Paho
 * client. The Connect, Send and Disconnect buttons call mqttConnect, mqttSend and mqttDisconnect,
 * and any MqttException they throw is shown in the status label. Add Client opens another,
 * non-primary window. The static _clientIndex counts the windows opened so far and sets each new
 * window's default client ID and horizontal position. Paho's callbacks connectionLost,
 * deliveryComplete and messageArrived only update the status label.
 */
package pelvono.sm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An example of using the MQTT client.
 *
 */
public class MqttSender extends JFrame implements MqttCallback {
	
	/**
	 * Shared by all windows; read during construction and incremented only after the window is
	 * shown, so each window sees the number of windows created before it.
	 */
	static int _clientIndex = 0;
	
	// Components
	private JTextField _tfldBroker = new JTextField("tcp://localhost:1883");
	private JTextField _tfldClientId = new JTextField();
	private JTextField _tfldTopic = new JTextField("domain/stuff/thing");
	/**
	 * Each item starts with its QoS digit, which getQosSetting parses back.
	 */
	private JComboBox _cboxQos = new JComboBox(new String[] {"0: At Most Once", "1: At Least Once", "2: Exactly Once"});
	private JCheckBox _chkRetained = new JCheckBox("Retained", false);
	private JTextField _tfldContent = new JTextField();
	private JLabel _lblStatus = new JLabel("");
	
	private MqttClient _theClient = null;
	/**
	 * main passes true and Add Client passes false; on close a primary window exits the JVM, any
	 * other only disposes itself.
	 */
	private boolean _isPrimary = true;
	
	public MqttSender(boolean isPrimary) {
		super("MQTT Packet Sender");
		_isPrimary = isPrimary;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		pack();
		// With index 0 the window sits at x = 10; the next one sits one window width plus 5
		// further right.
		setLocation(_clientIndex * (getSize().width + 5) + 10, 100);
		setVisible(true);
		_clientIndex++;
	}
	
	private void guiInit() {
		// Index 0 gives "client-A", 1 gives "client-B".
		_tfldClientId.setText("client-" + ((char)('A' + _clientIndex)));
		_tfldContent.setText("Some Content from " + _tfldClientId.getText());
		// Buttons
		final JButton butnConnect = new JButton("Connect");
		final JButton butnSend = new JButton("Send");
		final JButton butnDisconnect = new JButton("Disconnect");
		final JButton butnNewClient = new JButton("Add Client");
		// Panels
		final JPanel pnlN = new JPanel(new BorderLayout());
		final JPanel pnlNL = new JPanel(new GridLayout(0, 1));
		final JPanel pnlNC = new JPanel(new GridLayout(0, 1));
		final JPanel pnlNR = new JPanel(new GridLayout(0, 1));
		pnlN.add(pnlNL, BorderLayout.WEST);
		pnlN.add(pnlNC, BorderLayout.CENTER);
		pnlN.add(pnlNR, BorderLayout.EAST);
		pnlNL.add(new JLabel("Broker:"));
		pnlNC.add(_tfldBroker);
		pnlNR.add(butnConnect);
		pnlNL.add(new JLabel("Client ID:"));
		pnlNC.add(_tfldClientId);
		pnlNR.add(butnDisconnect);
		pnlNL.add(new JLabel("Topic:"));
		pnlNC.add(_tfldTopic);
		pnlNR.add(butnSend);
		pnlNL.add(new JLabel("QoS:"));
		pnlNC.add(_cboxQos);
		pnlNR.add(butnNewClient);
		pnlNL.add(new JLabel("Content:"));
		pnlNC.add(_tfldContent);
		pnlNR.add(_chkRetained);
		// Status Label
		final JPanel pnlS = new JPanel(new BorderLayout());
		final JPanel pnlS2 = new JPanel(new BorderLayout());
		pnlS.add(pnlS2, BorderLayout.SOUTH);
		_lblStatus.setBorder(new EtchedBorder());
		pnlS2.add(new JLabel("Status:"), BorderLayout.WEST);
		pnlS2.add(_lblStatus, BorderLayout.CENTER);
		// Build UI
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		// Setup Button Actions
		butnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					mqttConnect(_tfldBroker.getText(), _tfldClientId.getText());
				} catch (MqttException ex) { showException(ex); }
			}
		});
		butnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					mqttSend(_tfldTopic.getText(), _tfldContent.getText(), getQosSetting(), _chkRetained.isSelected());
				} catch (MqttException ex) { showException(ex); }
			}
		});
		butnDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					mqttDisconnect();
				} catch (MqttException ex) { showException(ex); }
			}
		});
		butnNewClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new MqttSender(false);
			}
		});
	}

	private int getQosSetting() {
		String s = (String) _cboxQos.getSelectedItem();
		int qos;
		try {
			// "2: Exactly Once" yields 2; any parse failure, including no selection, falls back to
			// 0.
			qos = Integer.parseInt(s.substring(0, 1));
		} catch (Exception ex) { qos = 0; }
		return qos;
	}
	private void status(String s) { _lblStatus.setText(s); }
	private void showException(MqttException e) {
		status("Error: " + e);
	}
	// if window close button is pressed, disconnect, then exit or close this window
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try { mqttDisconnect(); } catch (Exception ex) {}
			if(_isPrimary) {
				System.exit(0);
			} else {
				setVisible(false);
				dispose();
			}
		}
	}
	private void mqttConnect(String broker, String clientId)
			throws MqttException {
		// Disconnect 
		if(_theClient != null && _theClient.isConnected()) {
			mqttDisconnect();
		}
		// Create an MQTT connection
		MemoryPersistence persistence = new MemoryPersistence();
		_theClient = new MqttClient(broker, clientId, persistence);
		MqttConnectOptions connOpts = new MqttConnectOptions();
		// A clean session keeps no state from earlier connections with the same client ID. The
		// broker publishes the will "crashed" at QoS 2, not retained, if this client drops without
		// disconnecting.
		connOpts.setCleanSession(true);
		connOpts.setWill("domain/errors/sclient", "crashed".getBytes(), 2, false);
		_theClient.setCallback(this);
		// Connect
		_theClient.connect(connOpts);
		status("Connected to broker '" + broker + "'");
	}
	private void mqttSend(String topic, String content, int qos, boolean retained)
			throws MqttException {
		if (_theClient == null) {
			status("Cannot send (not connected)");
			return;
		}
		// Create an MQTT message, with the content wrapped in a SystemMessage built from the topic
		MqttMessage message = new MqttMessage();

		// Empty content leaves the payload empty. Otherwise the topic's segments seed a
		// SystemMessage: "domain/stuff/thing" passes all three, a topic with another number of
		// segments passes only the first two, and the content is added as a string.
		if(content.length() != 0) {
			String[] tokens = topic.split("/");
			SystemMessage sm;
			if(tokens.length == 3) {
				sm = new SystemMessage(tokens[0], tokens[1], tokens[2], null);
			} else {
				sm = new SystemMessage(tokens[0], tokens[1], null, null);
			}
			sm.addRiriString(content);
			message.setPayload(sm._payload.toBytes());
		}
		message.setRetained(retained);
		message.setQos(qos);

		// Send the message to the server, control is not returned until
		// it has been delivered to the server meeting the specified
		// quality of service.
		status("Message published (" + new Date() + ")");
		// The status above is set before this call; if publish throws, the Send button's handler
		// overwrites it with the error text.
		_theClient.publish(topic, message);
	}
	private void mqttDisconnect()
			throws MqttException { // Disconnect the client
		if(_theClient == null) return;
		// _theClient stays set afterwards, so a later Send skips the not-connected branch and
		// calls publish on the disconnected client.
		try { _theClient.disconnect(); } catch(Exception ex) { }
		status("Disconnected");
	}
	public void connectionLost(Throwable arg0) {
		status("Connection lost!");
	}
	public void deliveryComplete(IMqttDeliveryToken token) {
		status("Message Delivered - " + new Date().toString());
	}
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The payload is decoded with the platform default charset.
		status("GOT [" + topic + "]: " + new String(message.getPayload()));
	}

	/**
	 * Replaces four printable marker characters with the ASCII separator controls 0x1c to 0x1f, so
	 * "a^b" becomes the bytes 0x61 0x1c 0x62. A null input or an unsupported encoding gives an
	 * empty array.
	 */
	public static byte[] convertSeps(String string) {
		 if (string == null) return new byte[0];
		 byte[] buffer = new byte[0];
		 try { buffer = string.getBytes("US-ASCII"); } catch (UnsupportedEncodingException e1) {return new byte[0];}
		 for (int i = 0; i < buffer.length; i++) {
			 if (buffer[i] == '^') buffer[i] = 0x1c;  // ^ to file separator
			 if (buffer[i] == '+') buffer[i] = 0x1d; // + to group separator
			 if (buffer[i] == '~') buffer[i] = 0x1e;  // ~ to record separator
			 if (buffer[i] == '`') buffer[i] = 0x1f; // ` to unit separator
		 }
		 return buffer;
	}

	public static void main(String[] args) {
		 try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { }
		 new MqttSender(true);
	}
	
}
