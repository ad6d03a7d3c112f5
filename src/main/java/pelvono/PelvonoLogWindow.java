/*
 * Shows a Swing window that subscribes to broker topics and prints incoming messages in a
 * scrollable text area, trimming old text once it grows too long. The constructor parses startup
 * arguments, builds the GUI, then opens a PelvonoMqttConnector; finishConnection later installs
 * the monitor subscriptions through updateMonitor. Raw messages arrive in
 * receiveRawMessageFromCell, which sends log topics to the display, passes nodeAdmin topics for
 * its own domain to handleAdminMessage and prints other topics as a timestamp line. All text
 * reaches the area through the emit overloads, which queue the work on the Swing event thread.
 * Closing the window closes the launcher or the connection, and exits the JVM only when started
 * from main.
 */
package pelvono;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.portal.PelvonoPortalProps;
import pelvono.portal.PelvonoPortalPropsInterface;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * The PelvonoLogger class defines an application receives and logs messages in an Pelvono network.
 * works to collect messages on the channel "log" and shows them in a scrollable text area.
 * <p>
 * The Logger app has a cell identity and receives administration messages
 * sent to its channel.
 * <p>
 * The Logger uses the built in mqttConnector to manage the mqtt broker connection.
 *
 */
public class  PelvonoLogWindow extends JFrame implements PelvonoAppPortalInterface {
    protected PelvonoMqttConnector _connection;
    protected String _channel;
    private JTextArea _tareaEmit = new JTextArea();
    private HashMap<String,String> _args;
    /**
     * Topic list used when no monitor argument is given and when the Monitor dialog returns empty
     * text; the leading "~" selects "~" as the separator.
     */
    private String _defaultMonitor = "~+/+/log/#~+/+/error/#~+/+/admin/#";
    /**
     * Monitor string currently in effect, shown as the starting text of the Monitor dialog.
     */
    private String _currentMonitor;
    /**
     * Topics subscribed by the last updateMonitor call, kept so the next call can unsubscribe
     * exactly these before subscribing the new set.
     */
    private ArrayList<String> _monitorSubs = new ArrayList<String>();

    private PelvonoAppPortal _launcher = null;
    public boolean _standalone = false;
    private boolean _verbose = false;


    /**
     * Time-of-day stamp with milliseconds, placed before each logged topic line.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    protected PelvonoPortalPropsInterface _props = new PelvonoPortalProps();

    private int _maxLines = 2000;  // limit to about 2000 lines of text before scrubbing

    // parent frame for the monitor input dialog
    private Frame _dialogParent = this;
    /**
     * When set, replaces "#target" in monitor topics instead of the cell id.
     */
    private String _targetDomain;


    /**
     * Opens the logger window and connects to the broker.
     * The monitor is a list of topics to subscribe to, either separated by "~"
     * (when it starts with "~") or by ",". "*" is read as "+", and "#target" and
     * "#domain" are replaced by the target domain or the cell id.
     *
     * @param sm not used
     * @param args startup arguments (verbose, monitor, targetDomain, brokerIp, maxLines, connection settings)
     */
    public PelvonoLogWindow(SystemMessage sm, HashMap<String, String> args) {
        super("Pelvono Logger Window");
        String title = "Logging local";

        // Any verbose value other than "true" (in any case) turns verbose output off.
        if(args.containsKey("verbose")) {
            if(args.get("verbose").equalsIgnoreCase("true")){
                _verbose = true;
            } else {
                _verbose = false;
            }
        }
        if(args.containsKey("monitor")){
            _defaultMonitor = args.get("monitor");
        }
        if(args.containsKey("targetDomain")){
            _targetDomain = args.get("targetDomain");
        }
        if (args.containsKey("brokerIp")) {
            title = title + " on " + args.get("brokerIp");
        }

        if (args.containsKey("maxLines")) {
            // A non-numeric maxLines value makes parseInt throw, so the constructor fails before
            // the window is built.
            _maxLines = Integer.parseInt(args.get("maxLines"));
        }
        this.setTitle(title);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        guiInit();
        this.setSize(600, 400);
        this.validate();
        // Places the window one window width plus 15 pixels from the left edge, 615 for the
        // 600-pixel width set above.
        this.setLocation(this.getSize().width + 5 + 10, 400);

        this.setVisible(true);
        // The connection is opened only after the window is visible, so messages arriving early
        // already have a text area to append to.
        createConnection(args, null);
    }

    @Override
    public String getVersion() {return "210116";}

    private void createConnection(HashMap<String, String> args, String monDomain) {
        // _args must be stored before any updateMonitor or handleAdminMessage call, since both
        // read it for the broker address.
        _args = args;
        _connection = new PelvonoMqttConnector(this);  // default init
        // These defaults are set before initFromArgs so that command line arguments can override
        // them.
        _connection._smMessages = false;
        _connection._isMonitor = true;
        _connection._nodeName = "logWindow";
        _connection._domain = monDomain;

        _connection.initFromArgs(args); // override defaults with command line args.
        _connection.connect();
        _props.initPropFromArgs(args);
    }

    /**
     * Installs the monitor subscriptions and also subscribes to every topic under the connection's
     * mqtt id, with QoS 2; the flag is cleared on the passed connector while subscribing goes
     * through _connection.
     */
    public void finishConnection(PelvonoMqttConnector conn) {
        conn._logSm = false;
        updateMonitor(_defaultMonitor);
        _connection.subscribe(conn._mqttId + "/#", 2);
    }

    private void updateMonitor(String newMonitor) {
        // Null comes from a cancelled Monitor dialog and leaves the subscriptions unchanged.
        if(newMonitor == null){
            return;
        } else if (newMonitor.isEmpty()){
            _currentMonitor = _defaultMonitor;
        } else {
            _currentMonitor = newMonitor;
            String title = _currentMonitor;
            if (_args.containsKey("brokerIp")) {
                title = title + " on " + _args.get("brokerIp");
            }
        }
        String subArray[];
        // The default "~+/+/log/#~+/+/error/#~+/+/admin/#" drops its leading "~" and splits into
        // three topics; a string without a leading "~" is split on commas instead.
        if (_currentMonitor.startsWith("~")){
            subArray = _currentMonitor.substring(1).split("~");
        } else {
            subArray = _currentMonitor.split(",");
        }
        // Old subscriptions are dropped first, so topics left out of the new monitor stop
        // arriving.
        _monitorSubs.forEach(s -> _connection.unsubscribe(s,2));
        _monitorSubs.clear();
        String sub;
        for(int i = 0; i < subArray.length; i++){
            sub = subArray[i].split(":")[0].replace("*", "+");
            // "#target" prefers the target domain argument and falls back to the cell id; with
            // neither it stays in the topic unchanged.
            if(_targetDomain != null){
                sub = sub.replace("#target",_targetDomain);
            } else if (_connection._cellId != null){
                sub = sub.replace("#target", _connection._cellId);
            }
            if (_connection._cellId != null){
                sub = sub.replace("#domain", _connection._cellId);
            }


            _connection.subscribeBasic(sub, 2);
            _monitorSubs.add(sub);
        }
    }

    private void guiInit() {

        // Gui Elements
        _tareaEmit.setWrapStyleWord(true);
        // Wraps long messages at word boundaries, so the area scrolls only vertically.
        _tareaEmit.setLineWrap(true);

        JButton butnClear = new JButton("Clear");
        JButton butnMonitor = new JButton("Monitor");
        JButton butnPing  = new JButton("Ping");
        JButton butnVerbose  = new JButton("Verbose");

        JPanel pnlN = new JPanel();
        pnlN.add(butnClear);
        pnlN.add(butnMonitor);
        pnlN.add(butnPing);
        pnlN.add(butnVerbose);



        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlN, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(_tareaEmit), BorderLayout.CENTER);

        butnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _tareaEmit.setText("");
            }
        });

        butnVerbose.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button label names the mode the next click will switch to.
                _verbose = ! _verbose;
                if (_verbose){
                    butnVerbose.setText("terse");
                } else {
                    butnVerbose.setText("verbose");
                }
            }
        });

        butnPing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Addresses a ping to the domain admin of this cell on the nodeAdmin channel; the
                // payload asks for the reply event and API to be "log".
                SystemMessage ping = new SystemMessage(_connection._cellId + ":domainAdmin",
                        "nodeAdmin", null, "log");
                SmCborBuffer buf = ping.getPayload();
                buf.startOmap("ping");
                buf.put("replyEvent", "log");
                buf.put("replyApi", "log");
                buf.end();
                sendSmToCell(ping);
            }
        });

        butnMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A cancelled dialog yields null and keeps the current monitor; OK on empty text
                // restores the default.
                updateMonitor(showMultilineInputDialog(_dialogParent,
                        "Enter New Monitor", "e.g. ~+/+/log/#~+/+/error/# no lf", _currentMonitor));
            }
        });

    }

    private void checkMaxLines(){
        // With the default 2000, once the area exceeds 2000 lines the text up to the end of line
        // index 500 is removed, dropping 501 lines and leaving about 1500.
        if (_tareaEmit.getLineCount() > _maxLines){
            try {
                int posOfLastLineToDrop = _tareaEmit.getLineEndOffset(_maxLines/4);
                _tareaEmit.replaceRange("", 0, posOfLastLineToDrop);
            } catch (BadLocationException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Swing components must be changed on the event thread, so the append is queued with
     * invokeLater instead of run on the caller's thread.
     */
    private void emit(String s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _tareaEmit.append(s);
                _tareaEmit.append("\n");
                checkMaxLines();
            }
        });
    }
    /**
     * All lines of the array are appended in one queued task, and trimming is checked once
     * afterwards.
     */
    private void emit(String s[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < s.length; i++) {
                    _tareaEmit.append(s[i]);
                    _tareaEmit.append("\n");
                }
                checkMaxLines();
            }
        });
    }
    private void emit(ArrayList<String> s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Here trimming is checked after each appended line rather than once for the whole
                // list.
                s.forEach(y -> {
                    _tareaEmit.append(y);
                    _tareaEmit.append("\n");
                    checkMaxLines();
                });
            }
        });
    }

    protected void processWindowEvent(WindowEvent e) {
        // The superclass runs first so the normal frame close handling happens before the
        // connection is shut down.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (_launcher == null) {
                // Close failures are ignored so that window closing and exit still go ahead.
                try {_connection.close();} catch (Exception ee) {};
            } else {
                try {_launcher.close();} catch (Exception ee) {};
            }
            // _standalone is set only by main, so a window created by other code leaves the JVM
            // running.
            if (_standalone) {
                System.exit(0);  // forces a close.
            }
        }
    }

    public void receiveMessageFromCell(SystemMessage msg) {

    }
    public void receiveSyncMessageFromCell(SystemMessage msg, String syncID){}

    public void receiveRawMessageFromCell(byte[] msg, String topic, int qos) {
        try {
            // For a topic like "dom/cell/log/x" the tokens are ["dom","cell","log","x"], and
            // tokens[2] is the channel.
            String[] tokens = topic.split("/");
            String channel = "";
            if(tokens.length > 3){ channel = tokens[2]; }
            // A topic with fewer than four levels throws on tokens[3] here, and the exception is
            // reported through logBasic in the catch block below.
            if (channel.equals("log") || tokens[3].equals("log")) {
                SmCborBuffer buffer = new SmCborBuffer(msg);
                Object item = null;
                // Every CBOR item in the payload is rendered: maps and arrays get a timestamp and
                // topic header and are pretty-printed, while scalar items are printed bare with no
                // header.
                while (!buffer.atEnd()) {
                    item = buffer.getObject();
                    if (item != null) {
                        if (item.getClass() == SmOmap.class || item.getClass() == SmArray.class) {
                            StringBuffer text = new StringBuffer();
                            text.append(" ");
                            if (item.getClass() == SmOmap.class)
                                ((SmOmap) item).printToBuffer(text, 50, 2);
                            else
                                ((SmArray) item).printToBuffer(text, 50, 2);
                            emit(_dateFormat.format(new Date()) + " " + topic);
                            emit(text.toString());
                        } else {
                            emit(item.toString());
                        }
                    }
                }
                return; // log found.
            }
            // nodeAdmin traffic for this connector's own domain is turned back into a
            // SystemMessage and handled as an admin command rather than displayed.
            if(tokens[1].equals(_connection._domain) && tokens[3].equalsIgnoreCase("nodeAdmin")) {
                SystemMessage sm = new SystemMessage(tokens[2], tokens[3], tokens[4], tokens[0]);
                if (tokens.length > 5){
                    // Topic levels beyond the fifth are kept as the message's topic extension.
                    sm.setTopicExtension(Arrays.copyOfRange(tokens,5,tokens.length));
                }
                sm.setDomain(tokens[1]);
                sm.setHeaderId(0);  // nopError
                sm.setPayload(msg);
                handleAdminMessage(sm);
                return;
            }

            // Every other topic shows at least its timestamp and topic; the payload is decoded and
            // printed only in verbose mode.
            emit(_dateFormat.format(new Date()) + " " + topic);
            if (_verbose) {
                SmCborBuffer buffer = new SmCborBuffer(msg);
                Object item = null;
                while (!buffer.atEnd()) {
                    item = buffer.getObject();
                    if (item != null) {
                        if (item.getClass() == SmOmap.class || item.getClass() == SmArray.class) {
                            StringBuffer text = new StringBuffer();
                            text.append(" ");
                            if (item.getClass() == SmOmap.class)
                                ((SmOmap) item).printToBuffer(text, 50, 2);
                            else
                                ((SmArray) item).printToBuffer(text, 50, 2);
                            emit(text.toString());
                        } else {
                            emit(item.toString());
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any failure while parsing the topic or decoding the payload is reported as an ERROR
            // log through the connector, not shown in the window.
            _connection.logBasic(e.getMessage(),"ERROR");
        }
    }


    public void handleAdminMessage(SystemMessage sm) {
        // The name of the first map in the payload is the action; a payload without a non-empty
        // map is only printed to the console.
        SmOmap omap = sm.nextOmap();
        if(omap == null || omap.isEmpty()){
            System.out.println("no omap " + sm.getTopic());
        } else {
            String action = omap.getName();
            // Ping is answered on the shared admin channel as well as on this app's own channel;
            // the other actions need its own channel.
            if (action.equalsIgnoreCase("ping") && (sm.getChannel().equals("admin") || myChannel(sm.getChannel()))) {
                SystemMessage reply = PelvonoAppPortal.createAsyncResponse(sm, omap,_channel);
                // When no reply message can be built, the ping is dropped without an answer.
                if(reply == null) return;
                String title = "Pelvono Logger Window for ";
                if(_args.containsKey("monitor")) {
                    title += _args.get("monitor");
                }
                if (_args.containsKey("brokerIp")) {
                    title = title + " on " + _args.get("brokerIp");
                }
                reply.getPayload().put("title", title);
                reply.getPayload().put("nodeName", _connection._nodeName);
                reply.getPayload().put("mqttId", _connection._mqttId);
                reply.getPayload().put("appClass", this.getClass().getName());
                // Uses System.nanoTime, a monotonic clock, so timeUs only supports measuring
                // intervals and is not a wall-clock time.
                reply.getPayload().put("timeUs", Long.toString(System.nanoTime() / 1000L));
                reply.getPayload().put("version",getVersion());
                if(_channel != null){reply.getPayload().put("channel",_channel);}
                reply.getPayload().end();
                sendSmToCell(reply);
                return;
            } else if (myChannel(sm.getChannel())) {
                if (action.equalsIgnoreCase("updateModel")) {
                } else if (action.equalsIgnoreCase("setProperty")) {
                    // Only the logSm and verbose keys are acted on; each turns its connector flag
                    // on only for the exact value "true", and other keys are ignored.
                    HashMap<String, String> setCmds = omap.toMap();
                    setCmds.forEach((k, v) -> {
                        if (k.equals("logSm")) {
                            if (v.equals("true")) {
                                _connection._logSm = true;
                            } else {
                                _connection._logSm = false;
                            }
                        }
                        if (k.equals("verbose")) {
                            if (v.equals("true")) {
                                _connection._logVerbose = true;
                            } else {
                                _connection._logVerbose = false;
                            }
                        }
                    });
                } else if (action.equalsIgnoreCase("getProperties")) {
                    SystemMessage reply = PelvonoAppPortal.createAsyncResponse(sm, omap,_channel);
                    if(reply == null) return;
                    // The reply carries a "props" key whose value is a map filled by the property
                    // store; the two end calls close that inner map and then the reply map.
                    reply.getPayload().put("props");
                    reply.getPayload().startOmap(null);
                    _props.requestPropAction("queryAllCbor", null, reply.getPayload());
                    reply.getPayload().end();
                    reply.getPayload().end();
                    sendSmToCell(reply);
                }
            }
        }
    }

    // True if the message channel is this app's channel or its mqtt id.
    public boolean myChannel(String smChan) {
        if (_channel != null && _channel.equals(smChan)) return true;
        // Needs a connected _connection, because the mqtt id is read from it.
        if (_connection._mqttId.equals(smChan)) return true;
        return false;
    }


    public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId) {
        return null;
    }

    public boolean sendSmToCell(SystemMessage sm){
        // The message is sent over this window's connector; the return value is false whatever the
        // outcome of the send.
        sm.send(_connection);
        return false;
    }
    public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos) {
    }

    public String getNodeName() {
        return _connection._nodeName;
    }

    static public void main(String args[]) {
        // The window is marked standalone after construction, so closing it from then on also
        // exits the JVM.
        HashMap<String,String> startupArgs = PelvonoAppPortal.parseArgs(args);

        PelvonoLogWindow window = new PelvonoLogWindow(null, startupArgs);
        window._standalone = true;
    }

    public void logError(String msg) {
    }

    public String getChannel(){ return _channel; }

    /**
     * Called by the connector to keep the Gui informed about the connection state.
     *
     * @param state true if connected.
     */
    public void bridgeConnectionChanged(boolean state) {
    }

    /**
     * Sends the exception text, a timestamp and the full stack trace as one map to the error log
     * over the connection; without a connection the trace goes to stderr.
     */
    public void logError(Exception e) {
        if (_connection != null) {
            StackTraceElement[] els = e.getStackTrace();
            StringBuffer buf = new StringBuffer();
            // Each stack frame goes on its own line using the platform line separator.
            for (int i = 0; i < els.length; i++) {
                buf.append(els[i]).append(System.lineSeparator());
            }
            SmCborBuffer buffer = new SmCborBuffer();
            buffer.startOmap(null);
            buffer.put("EVENT_DATE", _dateFormat.format(new Date()));
            buffer.put("EVENT_TEXT", e.toString());
            buffer.put("stackTrace", buf.toString());
            buffer.end();
            _connection.logBasic(buffer, "error");
        } else {
            e.printStackTrace();
        }
    }

    public String getFacility() {
        return _connection._cellFacility;
    }

    public String getDomain(){
        return _connection._domain;
    }

    @Override
    public long getNextEid() {
        // Event ids come from the connector, so every caller of this app shares its sequence.
        return _connection.nextEid();
    }


    @Override
    public void log(String message) {

    }

    @Override
    public void logDebug(String message) {

    }


    @Override
    public void logVerbose(String message) {

    }

    @Override
    public void logVerbose(Supplier msg){}

    @Override
    public void receiveLogRequestFromCell(SystemMessage msg) {
        // Renders the log request payload with the same map, array and scalar rules as the raw log
        // path, but without a timestamp or topic header.
        SmCborBuffer buffer = msg.getPayload();
        Object item = null;
        while (!buffer.atEnd()) {
            item = buffer.getObject();
            if (item != null) {
                if (item.getClass() == SmOmap.class || item.getClass() == SmArray.class) {
                    StringBuffer text = new StringBuffer();
                    text.append(" ");
                    if (item.getClass() == SmOmap.class)
                        ((SmOmap) item).printToBuffer(text, 50, 2);
                    else
                        ((SmArray) item).printToBuffer(text, 50, 2);

                    emit(text.toString());
                } else {
                    emit(item.toString());
                }
            }
        }
    }

    public static String showMultilineInputDialog(Component parent, String title, String prompt, String content) {
        // The editable area starts with the given content, five rows by forty columns.
        JTextArea text = new JTextArea(content, 5, 40);  // multi-line
        text.setLineWrap(true);
        JOptionPane pane = new JOptionPane(
                new Object[] { prompt, new JScrollPane(text) },
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // Input is gathered from the text area above, so the option pane's own input field is
        // turned off.
        pane.setWantsInput(false);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.pack();
        // The dialog made by createDialog is modal, so this call blocks until the user closes it
        // and the value can then be read.
        dialog.setVisible(true);
        Integer value = (Integer) pane.getValue();   
        // Text is returned only for OK; Cancel, closing the window or no selection all yield null,
        // which updateMonitor treats as no change.
        if (value != null && 
            value != JOptionPane.CANCEL_OPTION && 
            value != JOptionPane.CLOSED_OPTION) {

            return text.getText();
        }   
        return null;
    }

}
