package pelvono;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 *<pre>
 * PelvonoBasicPortal
 * a cell that deals with the sm messages but only let you send riri and read reply into a string 
 * this has a connection manager
 * </pre>
 */
public class PelvonoBasicPortal extends PelvonoAppPortal {

    private File _toPelvonoDir;
    private File _fromPelvonoDir;
    private SystemMessage _lastReply;
    private AtomicInteger _rtdfCount = new AtomicInteger(0);

    /**
     * constructor
     * 
     * @param sm
     */
    public PelvonoBasicPortal (SystemMessage sm, HashMap<String, String> map) {
        super();
        _args = map;
        _channel = "spotfire";
        // The directories are set up before the connection, from the same map.
        setupDirectories(map);
        initConnection(map);

        // _connection exists only after initConnection, so the node name must be set between that
        // call and createConnection.
        _connection._nodeName = "spotfire";
        createConnection(null);
    }

    /**
     * constructor
     * 
     * @param sm
     */
    public PelvonoBasicPortal (SystemMessage sm, String args) {
        super();

        // The single argument string is split on runs of whitespace, so no value can contain a
        // space.
        HashMap<String, String> startupArgs = parseArgs(args.split("\\s+"));
        _args = startupArgs;
        setupDirectories(_args);

        _channel = "extAnalPortal";
        initConnection(_args);

        // you have to do this after initializing connection
        _connection._nodeName = "extAnalPortal";
        createConnection(null);
    }

    /**
     * implementation specific start of work specified in map
     * 
     */
    public void executeOps(ArrayList<SmOmap> ops) {

        // prints the first operation
        System.out.println(ops.get(0));

        return;
    }

    /**
     * this routine is called by the messageArrived when the sm msgMap is filled in. It passes the sm to the implementation specific class. This
     * implementation class does the work for the cell.
     * 
     * @param sm
     */
    public void passSmToApp(SystemMessage sm) {
        // Perform application specific app processing for this cell.
        if (this.myChannel(sm.getChannel())) {
            // Every message on this channel becomes the last reply, including ones that arrive
            // after asynchronous sends.
            _lastReply = sm;
            if (sm.getApi().equals("action")) {
                SmOmap mdata = sm.nextOmap();
                if (mdata.getName().equals("saveRtDF")) {
                    // The counter gives each portal its own sequence of default names:
                    // rtdfReceived_1, rtdfReceived_2, and so on.
                    String name = "rtdfReceived_" + Integer.toString(_rtdfCount.incrementAndGet());
                    // may have a name suggested
                    if (mdata.containsKey("name"))
                    {
                        String suggested = (String) mdata.get("name");
                        // A suggested name is used only if both of its files resolve inside
                        // _fromPelvonoDir. Otherwise, for example with "../x", the numbered default
                        // is kept.
                        if (isInsideDir(_fromPelvonoDir, suggested + ".metadata") && isInsideDir(_fromPelvonoDir, suggested + ".sqlite")) {
                            name = suggested;
                        }

                    }
                    File metaFile = new File(_fromPelvonoDir.getAbsolutePath() + File.separator + name + ".metadata");
                    // The payload carries the metadata bytes first and the sqlite bytes second,
                    // and they are read in that order.
                    GuruUtilities.saveFile(metaFile, sm.nextBytes());

                    File saveFile = new File(_fromPelvonoDir.getAbsolutePath() + File.separator + name + ".sqlite");
                    GuruUtilities.saveFile(saveFile, sm.nextBytes());

                }
            }
        }
        return;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The directory itself
     * does not count as inside, and an IOException gives false.
     */
    private static boolean isInsideDir(File dir, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File base = dir.getCanonicalFile();
            File target = new File(dir.getAbsolutePath() + File.separator + fileName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath()) && !target.equals(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    // send the riri and wait for reply, returning the reply payload as a riri string (null if there is no reply)

    public String sendRiriGetRiriSync(String topic, String msg) {
        // The last reply is cleared first, so it stays null when no reply comes back.
        _lastReply = null;
        SystemMessage sm = SystemMessage.fromRiriString(topic, msg, _channel);

        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        _lastReply = reply;
        if (_lastReply != null) {
            return RiriUtilities.cborAsRiriString(_lastReply._payload);
        }
        else {
            return null;
        }
    }

    // send the riri and wait for reply, returning the reply as a string array (null on error)

    public String[] sendRiriGetArraySync(String topic, String msg) {
        _lastReply = null;
        SystemMessage sm = SystemMessage.fromRiriString(topic, msg, _channel);

        SystemMessage reply = this.sendSyncSmToCell(sm, null);

        _lastReply = reply;
        if (_lastReply.isError())
        {
            System.out.println(_lastReply.printNextCbor());
            return null;
        }

        return readLastReplyAsStringArray();
    }

    // send the cbor and wait for reply, returning the reply payload

    public SmCborBuffer sendCborSync(String topic, SmCborBuffer msg) {
        _lastReply = null;
        // The message is built with no riri text, and then its payload is replaced by the given
        // buffer.
        SystemMessage sm = SystemMessage.fromRiriString(topic, null, _channel);
        sm._payload = msg;

        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        _lastReply = reply;
        return _lastReply._payload;
    }

    /**
     * A generic call to read a single file from the server. The message is sent and the file is saved under the filename file name.
     * 
     * @param topic
     * @param msg
     * @param fileName
     * @return status text
     */
    public String guruReadSync (String topic, String msg, String fileName) {

        SystemMessage sm = SystemMessage.fromRiriString(topic, msg, _channel);
        // This send passes the message id, while the other synchronous sends pass null.
        SystemMessage reply = this.sendSyncSmToCell(sm, sm.getMessageId());

        // now save the file
        if (reply.isError())
        {
            return "file read error ";
        }
        // The file is written under _fromPelvonoDir using fileName as given.
        File f = new File(this._fromPelvonoDir.getAbsolutePath() + File.separator + fileName);
        GuruUtilities.saveFile(f, reply.nextBytes());

        return "file read";
    }

    // send the riri in string format
    public boolean sendRiriAsync(String topic, String msg) {

        _lastReply = null;
        // with riri
        return this.sendSmToCell(SystemMessage.fromRiriString(topic, msg, this._channel));

    }

    // send the cbor
    public boolean sendCborAsync(String topic, SmCborBuffer msg) {
        _lastReply = null;
        SystemMessage sm = SystemMessage.fromRiriString(topic, null, _channel);
        sm._payload = msg;
        return this.sendSmToCell(sm);
    }

    public SystemMessage readLastReply() {
        return _lastReply;
    }

    public SmCborBuffer readLastReplyAsCbor() {
        return _lastReply._payload;
    }

    /**
     * The buffer is rewound, so repeated calls read from the start. Omaps and arrays are printed
     * with printToBuffer(text, 50, 2), byte arrays are skipped, and all other items are appended
     * with no separator.
     */
    public String readLastReplyAsString() {
        // read the last reply and print its items into one string; byte arrays are skipped
        if (_lastReply == null)
        {
            return "";
        }
        SmCborBuffer buffer = _lastReply._payload;
        buffer.rewind();
        Object item = buffer.getObject();

        StringBuffer text = new StringBuffer();
        boolean handled = false;
        while (item != null) {
            if (item.getClass() == SmOmap.class)
            {
                ((SmOmap) item).printToBuffer(text, 50, 2);
                item = buffer.getObject();
                handled = true;

            }
            // handled stops the later branches from looking at the item just fetched in this pass,
            // which is null at the end of the buffer.
            if (!handled)
            {
                if (item.getClass() == SmArray.class)
                {
                    ((SmArray) item).printToBuffer(text, 50, 2);
                    item = buffer.getObject();
                    handled = true;

                }
            }
            if (!handled)
            {
                if (item.getClass() == byte[].class) {
                    item = buffer.getObject();
                    handled = true;
                }
            }
            if (!handled)
            {
                text.append(item.toString());
                item = buffer.getObject();
            }
            handled = false;
        }
        return text.toString();
    }

    /**
     * Only the first item is read. An empty buffer gives null, and a type not listed below gives
     * an empty array.
     */
    public String[] readLastReplyAsStringArray() {
        if (_lastReply == null)
        {
            return null;
        }
        SmCborBuffer buffer = _lastReply._payload;
        buffer.rewind();

        // now get the values
        ArrayList<String> rtn = new ArrayList<String>();

        if (buffer.atEnd()) {
            return null;
        }
        else {
            String type = buffer.type();

            if (type.equals("String"))
            {
                rtn.add(buffer.getString());
            }

            if (type.equals("Bytes"))
            {
                rtn.add(GuruUtilities.asString(buffer.getByteArray()));
            }

            if (type.equals("Integer"))
            {
                rtn.add(Long.toString(buffer.getLong()));
            }

            if (type.equals("Float"))
            {
                rtn.add(Double.toString(buffer.getDouble()));
            }

            if (type.equals("Array"))
            {
                // An array adds each of its elements as a separate entry.
                rtn.addAll(buffer.getArray().toList());
            }
            if (type.equals("Boolean")) {
                rtn.add(Boolean.toString(buffer.getBoolean()));
            }

            if (type.equals("Omap"))
            {

                SmOmap omap = buffer.getOmap();
                // An Omap is flattened to "d3", its name, and then each key followed by its value.
                // A value that is not a String throws ClassCastException.
                rtn.add("d3");
                rtn.add(omap.getName());
                omap.forEach((k, v) -> {
                    rtn.add(k);
                    rtn.add((String) v);
                });

            }
            if (type.equals("Null"))
            {
                rtn.add("");

            }

        }

        return rtn.toArray(new String[0]);

    }

    private void setupDirectories(HashMap<String, String> map) {
        try {
            // A failed sqlite check is only logged, and setup continues.
            RITdbUtilities.sqliteConnected();
        }
        catch (Exception e) {
            this.logError(e);
        }

        // where to unload and load messages and content (temporary directories)
        if (map.containsKey("toPelvono")) {
            File dir = new File(map.get("toPelvono"));
            // A value that is not an existing directory is taken as relative to home. For example,
            // home /h and toPelvono out give /h/out. mkdir creates only the last level and does
            // nothing if the directory exists.
            if (dir.isDirectory())
            {
                _toPelvonoDir = dir;
                _toPelvonoDir.mkdir();

            }
            else
            {
                _toPelvonoDir = new File(map.get("home") + File.separator + map.get("toPelvono"));
                _toPelvonoDir.mkdir();
            }

        }

        if (map.containsKey("fromPelvono")) {
            File dir = new File(map.get("fromPelvono"));
            if (dir.isDirectory())
            {
                _fromPelvonoDir = dir;
                _fromPelvonoDir.mkdir();

            }
            else
            {
                _fromPelvonoDir = new File(map.get("home") + File.separator + map.get("fromPelvono"));
                _fromPelvonoDir.mkdir();
            }
        }

        // With neither key, both directories are home/toFromPelvono. With only one key, both
        // directories share that one.
        if ((_fromPelvonoDir == null) && (_toPelvonoDir == null))
        {
            _fromPelvonoDir = new File(map.get("home") + File.separator + "toFromPelvono");
            _fromPelvonoDir.mkdir();
            _toPelvonoDir = _fromPelvonoDir;
        }
        else
        {

            if (_fromPelvonoDir == null)
            {
                _fromPelvonoDir = _toPelvonoDir;
            }

            if (_toPelvonoDir == null)
            {
                _toPelvonoDir = _fromPelvonoDir;
            }
        }
        return;
    }

    public static void main(String args[]) {

        HashMap<String, String> startupArgs = parseArgs(args);
        ArrayList<SmOmap> ops = null;

        if (startupArgs.containsKey("ops")) {
            ops = GuruUtilities.convertStringToSmOmaps(startupArgs.get("ops"));
            // "ops" is taken out so it is not passed to the portal as a connection argument.
            // Without it, ops stays null.
            startupArgs.remove("ops");
        }

        PelvonoBasicPortal client = new PelvonoBasicPortal(null, startupArgs);

        if (ops != null)
            client.executeOps(ops);
        return;

    }

}
