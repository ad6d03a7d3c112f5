/*
 * Bridges two MQTT brokers: a local connection made through the portal base class and a second
 * connector to a remote broker, with messages relayed between them by configured subscriptions.
 * Remote traffic arrives in receiveBridgeMessageFromCell and local traffic in passSmToApp. Each
 * message is either answered as an admin ping or property query, dispatched by reflection to a
 * handleAction_ method, or republished on the other broker after mutateTopic rewrites its topic.
 * Forwarding rules sit in two lists filled from the localSub and remoteSub arguments and changed
 * later through handleAdminSet. finishConnection records each connector's mqtt id for routing
 * replies, and its remote branch reads the id that its local branch stored.
 */
package pelvono.bridges;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class SmMqttBridge extends PelvonoAppPortal
  {
  public PelvonoMqttConnector _remoteBroker = null;
  /**
   * Each entry is a cleaned remoteSub spec split on ":": index 0 is the broker subscription, index
   * 1 the match pattern, and any further items are the topic edits mutateTopic applies.
   */
  protected ArrayList<String[]> _remoteMessageList = new ArrayList<>();
  /**
   * Same layout as _remoteMessageList, filled from localSub and used by passSmToApp to decide what
   * goes to the remote broker.
   */
  protected ArrayList<String[]> _localMessageList = new ArrayList<>();
  /**
   * Holds the remote connector's mqtt id once it connects; it stays null if connect fails.
   */
  protected String _remoteReturnChannel;
  protected String _localToRemoteChannel;
  /**
   * Set to the remote connector's mqtt id in the bridge branch of finishConnection, and put into
   * the first topic token of messages sent to the local broker.
   */
  protected String _localToRemoteReply;
  /**
   * Set to the local connection's mqtt id in finishConnection; the remote connector subscribes to
   * it so replies can come back.
   */
  protected String _remoteToLocalReply;

  public SmMqttBridge(SystemMessage sm, HashMap<String, String> map)
    {
    this._args = map;
    // rmtPortal names the remote side; it also serves as the default channel base and the default
    // node name.
    _localToRemoteChannel = map.get("rmtPortal");
    _channel = map.get("channel");
    if (_channel == null)
      _channel = _localToRemoteChannel + " bridge";    
    
    HashMap<String, String> rmtmap = new HashMap<>();
    rmtmap.put("brokerIp", map.get("remoteBroker"));
    // Given a nodeName, the remote node gets that name plus "In" and the local node that name plus
    // "Out". Without one, the local node is named after rmtPortal and the remote node gets
    // rmtPortal plus "Rtn", so the two connectors never share a node name.
    if (map.containsKey("nodeName"))
      {
      rmtmap.put("nodeName", map.get("nodeName") + "In");
      map.put("nodeName", map.get("nodeName") + "Out");
      }
    else
      {
      map.put("nodeName", _localToRemoteChannel);
      rmtmap.put("nodeName", _localToRemoteChannel + "Rtn");
      }
    // The local connection is created before the remote one, because the remote branch of
    // finishConnection reads _remoteToLocalReply and subscribes on _connection.
    createConnection(map);
    rmtmap.put("home", map.get("home"));
    connectToRemoteBroker(rmtmap);
    }

  @Override
  public String getVersion()
    {
    return "191218";
    }

  @Override
  public boolean myChannel(String smChan)
    {
    // Accepts the bridge's own channel, its group channel, and the mqtt ids of both connectors, so
    // replies addressed to either id count as this app's.
    if (this._channel != null && this._channel.equals(smChan))
      return true;
    if (this._groupChannel != null && this._groupChannel.equals(smChan))
      return true;
    if (_connection._mqttId.equals(smChan))  //prob for response
      return true;
    if (_remoteReturnChannel.equals(smChan))  //prob for response
      return true;
    return false;
    }

  private boolean connectToRemoteBroker(HashMap<String, String> args)
    {
    // The connector is built with this portal as owner and flagged as a bridge, which sends it
    // down the bridge branch of finishConnection. SystemMessage logging and handling are switched
    // off on it.
    this._remoteBroker = new PelvonoMqttConnector(this);
    this._remoteBroker.initFromArgs(args);
    this._remoteBroker._logSm = false;
    this._remoteBroker._smMessages = false;
    this._remoteBroker._bridge = true;
    // On failure it returns false before the return channel is recorded.
    if (this._remoteBroker.connect() == false)
      return false;
    this._remoteReturnChannel = _remoteBroker._mqttId;
    return true;
    }

  @Override
  public void finishConnection(PelvonoMqttConnector conn)
    {
    // Remote connector: it listens for admin traffic and its own id, subscribes to the local
    // connection's reply id, and has the local broker subscribe to the remote id. Only then are
    // the configured forwarding subscriptions added, since addSubs needs both connectors.
    if (conn._bridge)
      {
      conn.subscribe("+/nodeAdmin/#", 2);
      conn.subscribe(conn._mqttId + "/#", 2);
      _localToRemoteReply = conn._mqttId;
      conn.subscribe(_remoteToLocalReply + "/#", 2);
      _connection.subscribe(_localToRemoteReply + "/#", 2); //sub for admin ONLY

      addSubs(_args);
      return;
      }

    conn.subscribe("+/nodeAdmin/#", 2);
    if (this._groupChannel != null)
      {
      conn.subscribe(_groupChannel + "/#", 2);
      }
    if (_channel != null)
      conn.subscribe(_channel + "/#", 2);
    if (this._localToRemoteChannel != null)
      conn.subscribe(_localToRemoteChannel + "/#", 2);  //ALL traffic in that stream

    if (this._groupChannel != null)
      {
      conn.subscribe(_groupChannel + "/#", 2);
      }
    conn.subscribe(conn._mqttId + "/#", 2);
    // Saved for the remote branch above; it is also why the local connection is set up first.
    _remoteToLocalReply = conn._mqttId;
    // _connSync, when present, is signalled only after the local connection is fully subscribed.
    if (this._connSync != null)
      this._connSync.offer(this);
    }

  @Override
  public void receiveRawMessageFromCell(byte[] msg, String topic, int qos)
    {
    }

  @Override
  public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos)
    {
// each mqtt message is independent from the prior one... so we can do anything we want with it.
// no worries about order that is guarenteed by mqtt.

    _exec.execute(() ->
    {

    // Topic layout assumed here: index 1 is the domain, index 2 the channel, index 3 the api, and
    // index 4 onward the rest. The SystemMessage is built from indexes 2, 3, 4 and 0, and any
    // tokens after index 4 become its topic extension.
    String[] parts = topic.split("/");

      // Admin traffic for the remote broker's domain is answered here and never forwarded; only
      // ping and getProperties get a reply.
      if (parts[1].equals(_remoteBroker._domain) && topic.contains("nodeAdmin"))  //shouldnt use domain. Should use node name  - doesnt hurt
        {
        SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);  // 0 is actually the domain.. not sent with sm so it's 0 after it's ripped out and use default
        if (parts.length > 5)
          sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
        sm.setDomain(parts[1]);
        sm.setQos(qos);
        sm.setHeaderId(0);
        sm.setPayload(msg);
        SmOmap omap = sm.nextOmap();
        String action = omap.getName();
        // A ping is answered when sent to the general admin channel or directly to the remote mqtt
        // id. The reply names this bridge, its remote node and id, and the local domain it bridges
        // to.
        if (action.equalsIgnoreCase("ping") && (sm.getChannel().equals("admin") || sm.getChannel().equals(_remoteBroker._mqttId)))
          {
          SystemMessage reply = this.createAsyncResponse(sm, omap, _remoteReturnChannel);
          if (reply == null)
            return;
          if (_title != null)
            reply.getPayload().put("title", _title);
          reply.getPayload().put("nodeName", _remoteBroker._nodeName);
          reply.getPayload().put("mqttId", _remoteBroker._mqttId);
          reply.getPayload().put("bridgeTo", _connection._domain);
          reply.getPayload().put("appClass", this.getClass().getName());
          if (_localToRemoteChannel != null)
            reply.getPayload().put("local channel", _localToRemoteChannel);
          reply.getPayload().end();
          reply.send(_remoteBroker);  
          }
        else if (action.equalsIgnoreCase("getProperties") && sm.getChannel().equals(_remoteBroker._mqttId))
          {
          SystemMessage reply = this.createAsyncResponse(sm, omap, _remoteReturnChannel);
          if (reply == null)
            return;
          reply.getPayload().put("props");
          reply.getPayload().startOmap(null);
          // The property query writes its result into an omap nested under "props", so two end()
          // calls follow: one closes that omap and one closes the payload.
          _props.requestPropAction("queryAllCbor", null, reply.getPayload());
          reply.getPayload().end();
          reply.getPayload().end();
          reply.send(_remoteBroker);
          return;
          }
        }
      else if (myChannel(parts[2]) && parts[3].equals("action"))   //these are always Cbor messages but don't have to be admin or even for this channel... like a "mini vrtt"
        {
        //these are accepted, parsed and executed first.
        SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[0]);
        if (parts.length > 5)
          sm.setTopicExtension(Arrays.copyOfRange(parts, 5, parts.length));
        sm.setDomain(parts[1]);
        sm.setQos(qos);
        sm.setHeaderId(0);
        sm.setPayload(msg);
        SmOmap omap = sm.nextOmap();
        String methodName = "handleAction_" + omap.getName();
        try
          {
          Method method = this.getClass().getDeclaredMethod(methodName, SystemMessage.class, SmOmap.class);
          method.invoke(this, sm, omap);
          }
        catch (Exception e)
          {
          e.printStackTrace();
          handleAction(sm, omap);
          }
        return;
        }
      else if (!parts[2].equals(_remoteReturnChannel))
        {
        for (int i = 0; i < _remoteMessageList.size(); i++)
          {
          if (matchPattern(_remoteMessageList.get(i)[1], topic))
            {
            String[] executeThis = _remoteMessageList.get(i);
            _connection.publish(this.mutateTopic(parts.clone(), executeThis, false), msg, qos, false);
            }
          }
        }
      else
        _connection.publish(this.mutateTopic(parts, null, false), msg, qos, false);
    });
    }

  /**
   * Fallback for actions with no matching handleAction_ method; it does nothing unless a subclass
   * overrides it.
   */
  public void handleAction(SystemMessage sm, SmOmap omap)
    {

    }

  @Override
  public void close()
    {
    _remoteBroker.close();
    super.close();
    }

  /**
   * Rewrites a split topic for the other broker. Element 0 is first prefixed with the sending
   * domain and reply id, and the caller's array is changed in place. With mods, entries from index
   * 2 on act token by token: an empty entry keeps the token, "drop" skips it, "add" inserts the
   * next entry without consuming a token, and any other value replaces the token. Tokens not
   * consumed are appended unchanged. Example going local, tokens d/home/lights/state and mods
   * ,drop,add,x give L:R:d/x/lights/state, where L is the local domain and R the remote id.
   */
  protected String mutateTopic(String[] tokens, String[] mods, boolean toRemote)
    {
    ArrayList<String> newTokens = new ArrayList<>();
    if (toRemote)
      tokens[0] = _remoteBroker._domain + ":" + this._remoteReturnChannel + ":" + tokens[0];  //stuff return after domain
    else
      tokens[0] = _connection._domain + ":" + this._localToRemoteReply + ":" + tokens[0];  //stuff return after domain

    int tokenIndex = 0;
    if (mods != null)
      {
      int modIndex = 2;
      while (modIndex < mods.length)
        {
        String mod = mods[modIndex++];
        if (mod.isEmpty())
          {
          newTokens.add(tokens[tokenIndex++]);
          continue;
          }
        if (mod.equals("drop"))
          {
          tokenIndex++;
          continue;
          }
        if (mod.equals("add"))
          {
          newTokens.add(mods[modIndex++]);
          continue;
          }
        newTokens.add(mod);
        tokenIndex++;
        }
      }
    else if (toRemote)
      {
      if (tokens[1].equals(this._localToRemoteChannel))
        {
        tokens[1] = _remoteBroker._domain;
        }
      tokenIndex = 1;  //token skips the domain
      //TODO I think we should skip group but I'll have to add it above and check for it here and on home
      newTokens.add(tokens[0]);
      }
    else
      {
      newTokens.add(tokens[0]);
      // Traffic going local with no rule loses tokens 1 and 2, so a/b/c/d becomes prefix:a/d.
      tokenIndex = 3;  // never mutate the group channel??????
      }

    StringBuffer newTopic = new StringBuffer();
    newTopic.append(newTokens.get(0));
    for (int i = 1; i < newTokens.size(); i++)
      {
      newTopic.append("/" + newTokens.get(i));
      }
    for (int i = tokenIndex; i < tokens.length; i++)
      {
      newTopic.append("/" + tokens[i]);
      }
    return newTopic.toString();
    }

  @Override
  public void passSmToApp(SystemMessage msg)
    {
    // Messages whose domain equals rmtPortal are forwarded whole to the remote broker, before any
    // channel or action checks.
    if (msg.getDomain().equals(_localToRemoteChannel))
      _remoteBroker.publish(mutateTopic(msg.getTopic().split("/"), null, true), msg.getPayload().toBytes(), msg.getQos(), false);
    else
      {
      if (myChannel(msg.getChannel()) && msg.getApi().equalsIgnoreCase("action"))
        {
        SmOmap omap = msg.nextOmap();
        String methodName = "handleAction_" + omap.getName();
        try
          {
          Method method = this.getClass().getDeclaredMethod(methodName, SystemMessage.class, SmOmap.class);
          method.invoke(this, msg, omap);
          }
        catch (Exception e)
          {
          e.printStackTrace();
          handleAction(msg, omap);
          }
        return;
        }
      else if (myChannel(msg.getChannel()))
        return;

      String topic = msg.getTopic();
      // Every matching local rule publishes one copy to the remote broker, with that rule's topic
      // edits applied.
      for (int i = 0; i < _localMessageList.size(); i++)
        {
        if (matchPattern(_localMessageList.get(i)[1], topic))
          {
          String[] executeThis = _localMessageList.get(i);
          _remoteBroker.publish(mutateTopic(topic.split("/"), executeThis, true), msg.getPayload().toBytes(), msg.getQos(), false);
          }
        }
      }
    }

  private void addSubs(HashMap<String, String> map)
    {
    if (map.containsKey("localSub"))
      {
      String v = map.get("localSub");
      String[] subArray;
      // A list starting with "~" is split on "~", which lets entries contain commas; otherwise the
      // list is split on commas.
      if (v.startsWith("~"))
        subArray = v.substring(1).split("~");
      else
        subArray = v.split(",");
      for (int i = 0; i < subArray.length; i++)
        {
        String cleanSub = this.cleanSubscription(subArray[i]);
        String[] sub = cleanSub.split(":");
        this._localMessageList.add(sub);
        // The cleaned subscription is subscribed on the local broker, while the full split entry
        // is kept for pattern matching and topic edits.
        _connection.subscribeBasic(sub[0], 2);
        System.out.println("local bridge " + cleanSub);
        logDebug("local bridge " + v);
        }
      }
    if (map.containsKey("remoteSub"))
      {
      String v = map.get("remoteSub");
      String[] subArray;
      if (v.startsWith("~"))
        subArray = v.substring(1).split("~");
      else
        subArray = v.split(",");
      for (int i = 0; i < subArray.length; i++)
        {
        String cleanSub = this.cleanSubscription(subArray[i]);
        String[] sub = cleanSub.split(":");
        this._remoteMessageList.add(sub);
        _remoteBroker.subscribeBasic(sub[0], 2);
        System.out.println("remote bridge " + v);
        logDebug("remote bridge " + v);
        }
      }

    // A sync value of a/b/c, or a/b, is sent to the cell as one SystemMessage once the
    // subscriptions are in place.
    if (map.containsKey("sync"))
      {
      String[] topic = map.get("sync").split("/");
      SystemMessage reply;
      if (topic.length == 3)
        reply = new SystemMessage(topic[0], topic[1], topic[2], null);
      else
        reply = new SystemMessage(topic[0], topic[1], null, null);
      this.sendSmToCell(reply);
      }
    }

//allow simple pattern matching using <> or </ and >/ for inpu (in <>) combine <our domain>+<our startup name><more> 
//TODO this is NOT complete... you cant hard code these
//TODO parse somehow to include only conn._domain for remote startup name and _connection._domain for ourself and substitute the correct one here
  private String cleanSubscription(String sub)
    {
    return sub.replace("*", "+").replace("/</", "/" + _remoteBroker._domain + "/").replace("/>/", "/" + _connection._domain + "/").replace("<", _remoteBroker._domain).replace(">", _connection._domain);     
    }

  private String[] cleanMatchPattern(String sub)
    {
    
    // "&&" joins substrings that must all appear in a topic.
    return sub.split("&&");  
    }
    
  /**
   * An empty pattern matches every topic. Otherwise this is plain substring matching, not MQTT
   * wildcard matching, and with "&&" only the first two parts are checked: zigbee&&state matches
   * a/zigbee/x/state but not a/zigbee/x.
   */
  public boolean matchPattern(String pattern, String topic)
    {
    if (pattern.isEmpty())
      return true;
    String[] cleanPattern = cleanMatchPattern(pattern);
    boolean rtn = false;
    if (cleanPattern.length == 1)
      rtn =  topic.contains(cleanPattern[0]);  
    else 
      {
      boolean first = topic.contains(cleanPattern[0]);
      rtn = (first && topic.contains(cleanPattern[1]));
      }  
    return rtn;
    }


  
  @Override
  public void extendPingResponse(SmCborBuffer reply)
    {
    reply.put("rmtDomain", this._remoteBroker._domain);
    // "remote" is added only while connected, so its absence means the remote link is down; end()
    // then closes the reply buffer.
    if (this._remoteBroker.isConnected())
      reply.put("remote", "connected");
    reply.end();
    }

  @Override
  public void bridgeConnectionChanged(boolean state)
    {
   
    
    }
  
  @Override
  public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds)
    {
    // localSub + "pattern":delete"   ex: + "mcb//zigbee/#":delete"  used "mcb" in place of rmt broker domain like <c16 uses <name things of startup
    String val = setCmds.remove("localSub");

    if (val != null)
      {
      String[] sub = this.cleanSubscription(val).split(":");
      if (sub[2].equalsIgnoreCase("delete"))
        {
        ArrayList<String[]> poss = new ArrayList<>();
        String subToDrop = this.cleanSubscription(sub[0]);
        for (int i = 0; i < this._localMessageList.size(); i++)
          if (_localMessageList.get(i)[0].equalsIgnoreCase(subToDrop))
            poss.add(_localMessageList.get(i));
        // When exactly one rule has that subscription, only that rule is removed. Otherwise every
        // rule whose pattern occurs in the given pattern text is unsubscribed and removed.
        if (poss.size() == 1)
          {
          this._connection.unsubscribe(poss.get(0)[0], 2);
          this._localMessageList.remove(poss.get(0));
          }
        else
          {
          for (int i = 0; i < this._localMessageList.size(); i++)
            {
            if (this.matchPattern(_localMessageList.get(i)[1], sub[1]))
              {
              this._connection.unsubscribe(_localMessageList.get(i)[0], 2);
              this._localMessageList.remove(_localMessageList.get(i));
              // The index steps back after a removal so the entry that shifted into this slot is
              // still checked.
              i--;
              }
            }
          }//if delete poss > 1
        }   //if delete
      //else TODO no catching updated yet!!
      else
        {
        this._localMessageList.add(sub);
        this._connection.subscribeBasic(this.cleanSubscription(sub[0]), 2);
        }
      }

    val = setCmds.remove("remoteSub");
    if (val != null)
      {
      String[] sub = this.cleanSubscription(val).split(":");
      // Same add and delete handling as localSub, applied to the remote broker and its rule list.
      if (sub[2].equalsIgnoreCase("delete"))
        {
        ArrayList<String[]> poss = new ArrayList<>();
        String subToDrop = this.cleanSubscription(sub[0]);
        for (int i = 0; i < this._remoteMessageList.size(); i++)
          if (_remoteMessageList.get(i)[0].equalsIgnoreCase(subToDrop))
            poss.add(_remoteMessageList.get(i));
        if (poss.size() == 1)
          {
          this._remoteBroker.unsubscribe(poss.get(0)[0], 2);
          this._remoteMessageList.remove(poss.get(0));
          }
        else
          {
          for (int i = 0; i < this._remoteMessageList.size(); i++)
            {
            if (this.matchPattern(_remoteMessageList.get(i)[1], sub[1]))
              {
              this._remoteBroker.unsubscribe(_remoteMessageList.get(i)[0], 2);
              this._remoteMessageList.remove(_remoteMessageList.get(i));
              i--;
              }
            }
          }//if delete poss > 1
        }   //if delete
      //else TODO no catching updated yet!!
      else
        {
        this._remoteMessageList.add(sub);
        this._remoteBroker.subscribeBasic(this.cleanSubscription(sub[0]), 2);
        }
      }

    // Keys not handled here are returned for the caller to process.
    return setCmds;
    }

  @Override
  public void handleAdminCommand(SystemMessage sm, SmOmap omap)
    {
    }

  public static void main(String[] args)
    {
    //This is like running an App from command Line...  And wants to start up with an interactive console
    //included.
    HashMap<String, String> startupArgs = PelvonoAppPortal.parseArgs(args);
    startupArgs.put("standalone", "true");
    // Run from the command line with no triggering message, marked standalone, then handed to the
    // interactive console.
    SmMqttBridge client = new SmMqttBridge(null, startupArgs);
    client.monitorInput();
    }

  }
