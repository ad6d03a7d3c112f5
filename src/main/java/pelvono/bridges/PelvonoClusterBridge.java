package pelvono.bridges;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** @ingroup apps
 * Runs standalone or hosted in a node manager. When connected, forwards messages
 * addressed to the bridge's mqtt id on the remote domain to the pelvono portal, and forwards messages
 * for the bridged domain from the pelvono Cluster to the remote broker.
 * 
 * The bridge subscribes to the domainChannel topic and to "+/bridgeChannel/&hash;" on the main portal.
 * Remote domains must have their own domain names to ensure there are no domain name collisions between
 * the main domain and the remote broker on the bridge. 
 */
public class PelvonoClusterBridge extends PelvonoAppPortal {
  private PelvonoMqttConnector _remoteBroker = null;
  private String _remoteReturnChannel;
  private String _bridgeChannel; // prepended to the source of topics forwarded to the main domain
  private ExecutorService _rmtExec = Executors.newSingleThreadExecutor();
  
  public PelvonoClusterBridge(SystemMessage sm, HashMap<String,String> map) {
    super();
    _args = map;
    // The copy is taken before nodeName is added, so the remote connection gets the caller's args
    // only.
    HashMap<String,String> rmtmap = copyArgs(map);
    
    _bridgeChannel = map.get("bridgeDomain");
    
    _channel = map.get("channel");
    // For example, bridgeDomain "east" gives the default channel "east bridge".
    if (_channel == null)
      _channel = _bridgeChannel + " bridge";
    
    _groupChannel = map.get("domainChannel") == null ? "domainBridges" : map.get("domainChannel" ); // wildcard subscription channel
    
    map.put("nodeName", "bridge");
    // Must run before connectToRemoteBroker, which reads _connection._brokerId for the remote node
    // name.
    createConnection(map);
    
    rmtmap.put("brokerIp", map.get("remoteIp")); // redirect the broker connection to the new domain
    rmtmap.remove("nodeName");     // use B<brokerid> then C<cellid>
    rmtmap.remove("channel");      // no identity needed
    
    rmtmap.remove("bridgeChannel");    // local only arg
    
    connectToRemoteBroker(rmtmap);
    
    if (map.containsKey("sync")) {
        // Accepts "a/b" or "a/b/c". With two parts, the third constructor argument is null.
        String topic[] = map.get("sync").split("/");
        SystemMessage reply;
        if (topic.length == 3)
          reply = new SystemMessage(topic[0], topic[1], topic[2], null);
        else
          reply = new SystemMessage(topic[0], topic[1], null, null);
        sendSmToCell(reply);
      }
  }
  
  @Override
  public String getVersion() {
    return "210105";
  }
  
  private boolean connectToRemoteBroker(HashMap<String, String> args) {
    _remoteBroker = new PelvonoMqttConnector(this);
    _remoteBroker.initFromArgs(args);
    _remoteBroker._domain = null; // Wildcard logic
    _remoteBroker._cellId = null;
    // For example, main broker id 7 gives remote node name "B7".
    _remoteBroker._nodeName = "B" + _connection._brokerId;
    
    _remoteBroker._logSm = false;
    _remoteBroker._smMessages = false;
    _remoteBroker._bridge = true;
    
    if (!_remoteBroker.connect())
      return false;
    
    // The remote mqtt id is known only after connect. If connect fails, it stays null.
    _remoteReturnChannel = _remoteBroker._mqttId;
    return true;
  }
  
  @Override
  public void finishConnection(PelvonoMqttConnector conn) {
    if (conn._bridge) {
      conn.subscribe("+/nodeAdmin/#", 2);
      conn.subscribe(conn._mqttId + "/#", 2);
      
      // When the remote domain name differs from the bridge channel, the main portal also
      // subscribes to traffic for the remote domain.
      if (!_bridgeChannel.equals(conn._domain))
        _connection.subscribeBasic("+/" + conn._domain + "/#", 2); // remote domains must have non-collision domain names already so is OK for remote mqttid
      
      bridgeConnectionChanged(true);
      return;
    }
    
    conn.subscribe("+/nodeAdmin/#", 2);
    
    if (_groupChannel != null)
      conn.subscribe(_groupChannel + "/#", 2);

    conn.subscribe(_channel + "/#", 2); // subscribe all topics on our channel

    conn.subscribeBasic("+/" + _bridgeChannel + "/#", 2);  // use basic on these sends from the main portal 
                                                           // so we can delay mqtt Id subscribe until we know what it is

    if (_groupChannel != null)
      conn.subscribe(_groupChannel + "/#", 2);

    conn.subscribe(conn._mqttId + "/#", 2);
    
    // Releases anyone waiting on the main connection setup.
    if (_connSync != null)
      _connSync.offer(this);
  }
  
  @Override
  public void receiveRawMessageFromCell(byte[] msg, String topic, int qos) {
    
  }
  
  @Override
  public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos) {
    // All remote traffic is handled on one worker thread, so messages are forwarded in arrival
    // order and off the connector's receive thread.
    _rmtExec.execute(() -> {
      String parts[];
      StringBuffer newTopic;
      
      if (topic.contains("nodeAdmin")) {
        parts = topic.split("/");
        // The topic is read as source/domain followed by three message fields. Anything past index
        // 4 becomes the topic extension.
        SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
        if (parts.length > 5)
          sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
        sm.setDomain(parts[1]);
        sm.setQos(qos);
        sm.setHeaderId(0);
        sm.setPayload(msg);
        
        SmOmap omap = sm.nextOmap();
        String action = omap.getName();
        
        // Pings are answered on the admin channel or our own channel. getProperties is answered
        // only when it is sent to the bridge's remote mqtt id.
        if (action.equalsIgnoreCase("ping") && (sm.getChannel().equals("admin") || myChannel(sm.getChannel()))) {// ping message
          SystemMessage reply = createAsyncResponse(sm, omap, _remoteReturnChannel);
          // A null reply means no response is wanted, so nothing is sent.
          if (reply == null)
            return;
          
          if (_title != null)
            reply.getPayload().put("title", _title);
          reply.getPayload().put("nodeName", _remoteBroker._nodeName);
          reply.getPayload().put("mqttId", _remoteBroker._mqttId);
          reply.getPayload().put("bridgeTo", _connection._domain);
          reply.getPayload().put("appClass", this.getClass().getName());
          reply.getPayload().put("bridge channel", _bridgeChannel);
          reply.getPayload().end();
          reply.send(_remoteBroker);
        } else if (action.equalsIgnoreCase("getProperties") && sm.getChannel().equals(_remoteBroker._mqttId)) {
          SystemMessage reply = createAsyncResponse(sm, omap, _remoteReturnChannel);
          if (reply == null)
            return;
        
          // The props omap and the action each need their own end(), hence the two closes below.
          reply.getPayload().put("props");
          reply.getPayload().startOmap(null);
          _props.requestPropAction("queryAllCbor", null, reply.getPayload());
          reply.getPayload().end();
          reply.getPayload().end();
          reply.send(_remoteBroker);
        }
        return;
      } else { // forward stuff sent directly to our mqtt address on the main portal
        String tokens[] = topic.split("/");
        
        // Only topics whose third field is our remote mqtt id are forwarded. All others are
        // dropped.
        if (!tokens[2].equals(_remoteReturnChannel)) // make sure its going to the  java bridge mqtt Id
          return;
        
        newTopic = new StringBuffer();
        
        // For example, "src/x/M12/a/b" on main domain "main" with bridge "east" becomes
        // "main:east:src/a/b". Fields 1 and 2 are dropped.
        tokens[0] = _connection._domain + ":" + _bridgeChannel + ":" + tokens[0]; // prepend bridge id to source
        newTopic.append(tokens[0]); 
        for (int i = 3; i < tokens.length; i++)
          newTopic.append("/" + tokens[i]);
        
        _connection.publish(newTopic.toString(), msg, qos, false); // forward it with domain:bridge: prepended to source
      }
    });

  }
  
  @Override
  public void close() {
    // Stops accepting new forwarding tasks before the remote connection is closed.
    _rmtExec.shutdown();
    _remoteBroker.close();
    super.close();
  }
  
  @Override
  public void bridgeConnectionChanged(boolean state) {
    System.out.println("bridge route change " + state);
    
    SystemMessage notify = new SystemMessage("admin", "nodeAdmin", null, null);
    if (state) {
      notify.setTopicExtension("bridgeConnect/" + _bridgeChannel);
      notify._payload.startOmap("connect");
    } else {
      notify.setTopicExtension("bridgeDisconnect/" + _bridgeChannel);
      notify._payload.startOmap("disconnect");
    }
    notify._payload.put("channel", _bridgeChannel);
    notify._payload.put("domain", _remoteBroker._domain);
    notify._payload.end();  // close the action
    sendSmToCell(notify);
  }
  
  @Override
  public void passSmToApp(SystemMessage msg) {
    if (!(msg.getDomain().equals(_bridgeChannel) || msg.getDomain().equals(_remoteBroker._domain)))
      return; // only messages for the bridged domain are forwarded
    
    if (_remoteBroker.isConnected()) {
      // The source is rewritten to remoteDomain:remoteMqttId:source, so replies come back through
      // this bridge's remote address.
      String source = _remoteBroker._domain + ":" + _remoteReturnChannel + ":" + msg.getSource();
      _remoteBroker.publish(null, msg.getChannel(), msg.getApi(), msg.getMessageId(), msg.getTopicExtensionString(), null, source, msg.getPayload().toBytes(), msg.getQos());
      return;
    }
    
    // With no remote connection, sync callers get a noRoute error reply. Async senders only cause
    // an admin broadcast.
    if (msg.isSync()) {
      SystemMessage reply = msg.syncReplyFrom(_channel, "error");
      reply.setError("noRoute", 10);
      sendSmToCell(reply);
    } else {
      SystemMessage notify = new SystemMessage("admin", "nodeAdmin", null, null);
      notify.setTopicExtension("noRoute/" + _bridgeChannel);
      notify._payload.startOmap("noRoute");
      notify._payload.put("channel", _bridgeChannel);
      notify._payload.put("domain", _remoteBroker._domain); // best guess
      notify._payload.put("topic", msg.getTopic());
      notify._payload.end();  // close the action
      sendSmToCell(notify);
    }
  }
  
  @Override
  public void extendPingResponse(SmCborBuffer reply) { // extra I want in AsyncResponse
    reply.put("rmtPortal", _bridgeChannel);
    reply.put("bridgeTo", _remoteBroker._domain);
    reply.end();
  }
  
  @Override
  public void handleAdminCommand(SystemMessage sm, SmOmap omap) {// override to provide application administration
  }
  
  public static void main(String[] args) {
    HashMap<String,String>  startupArgs = PelvonoAppPortal.parseArgs(args);
    startupArgs.put("standalone", "true");
    
    // No system message is passed, and the standalone flag is set for running outside a node
    // manager.
    PelvonoClusterBridge client = new PelvonoClusterBridge(null, startupArgs);
    client.monitorInput();
  }
}
