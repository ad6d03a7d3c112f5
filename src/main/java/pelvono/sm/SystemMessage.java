/*
 * Models one message as topic fields, an 8-byte header and a payload buffer. Topics are parsed
 * from, and built as, slash-separated strings of replyTo, domain or destination, channel, api, id
 * and extension. A colon in the second token marks a destination, whose colons become slashes. The
 * payload is filled by add methods, riri text or raw bytes and read back in order through one
 * shared cursor. Reply builders copy the id and QoS and address the reply to this message's
 * source, and send passes the fields and payload bytes to the connector's publish.
 */
package pelvono.sm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.util.GuruUtilities;

/** This class represents a topic + CBOR payload message. It has methods 
 * for encoding, reading and sending the payload as well 
 * as accessing the topic contents. The header holds an 'error' bit
 * in byte 1, the QoS in byte 2, a timeout in seconds in byte 3
 * and a header id in bytes 4 and 5.
 */ 

public class SystemMessage {
	
	/**
	 * Bytes 0, 6 and 7 are never written by this class.
	 */
	public byte[] _header = new byte[8];
	private String _topic = null;
	/**
	 * Stores a destination with its colons turned into slashes; when it is set, getPrintTopic
	 * shows it in place of domain and channel.
	 */
	private String _sendTo = null;
	private String _channel;
	private String _api;
	private String _msgId;
	private String _replyTo;
	private String[] _topicExtensionArray;
	/**
	 * Public and shared: the read methods advance its cursor, so calls must follow the payload's
	 * item order.
	 */
	public SmCborBuffer _payload = null;
	private String _domain = null;
	
	/**
	 * Defaults are a 30 second timeout and QoS 1. An api equal to "error", compared
	 * case-sensitively, also sets the error bit.
	 */
	public SystemMessage(String channel, String api, String id, String replyTo) {
		setChannel(channel);
		_api = api;
		_msgId = id;
		_replyTo =replyTo;
		setTimeOutSecs(30);
		setQos(1);

		_payload = new SmCborBuffer();
		
		if (api != null && getApi().equals("error")) setError();
		
	}
	
	/**
	 * Tokens are replyTo, channel or destination, api, optional id, then extension. For example
	 * "/a:b/get/!7/x/y" gives replyChannel as replyTo, destination "a/b", api "get", id "!7" and
	 * extension [x, y]. An id token of "id", in any case, leaves the id null. Fewer than three
	 * tokens throws ArrayIndexOutOfBoundsException.
	 */
	public static SystemMessage fromRiriString(String topic, String text,String replyChannel) {
		
		String[] tokens = topic.split("/");
		
		SystemMessage sm = new SystemMessage(null,null,null,null);

		if(!tokens[0].isEmpty())
			sm.setReplyTo(tokens[0]);
		else
			sm.setReplyTo(replyChannel);
		
		if(tokens[1].contains(":")) {
			sm.setDestination(tokens[1]);
		}else{
			sm.setChannel(tokens[1]);
		}
		
		sm.setApi(tokens[2]);
		
		if(tokens.length>3) {
			if(!tokens[3].equalsIgnoreCase("id")) {
				sm.setMessageId(tokens[3]);
			}
		}
		
		if(tokens.length>4){
			sm.setTopicExtension(Arrays.copyOfRange(tokens,4, tokens.length));
		}
		if(text!=null) {
			GuruUtilities.insertRiri(text, sm.getPayload());
		}
		
		return sm;
	}
	
	public boolean atEnd() {
		return _payload.atEnd();
	}
	
	public boolean isError() {
		if ((_header[1] & 0x01) != 0) return true;
		return false;
	}
	
	/**
	 * Replaces any existing payload with one error map built from riri text, numbered 000.
	 */
	public void setError(String err) {
		_header[1] |= 0x01;
		_payload = new SmCborBuffer();
		this.addRiriString("^error+number=000+error="+err);
	}
	
	/**
	 * Reads the next string from wherever the payload cursor sits; gives null when the error bit
	 * is clear.
	 */
	public String getError() {
		if (!isError()) return null;
		return _payload.getString();
	}
	
	/**
	 * Unlike setError(String), this payload is two bare strings, message then number, such as
	 * "timeout" then "42".
	 */
	public void setError(String err, int num) {
		_header[1] |= 0x01;
		_payload = new SmCborBuffer();
		_payload.put(err);
		_payload.put(Integer.toString(num));
	}
	
	/**
	 * An ack sets the same bit as an error, so isError returns true after setAck.
	 */
	public void setAck(String ack) {
		_header[1] |= 0x01;
		_payload = new SmCborBuffer();
		this.addRiriString("^OK+message="+ack);
	}
	
	public void setError() {
		_header[1] |= 0x01;
	}
	
	public void setQos(int qos) {
		_header[2] = (byte)qos;
	}
	
	/**
	 * The byte is read signed, so a QoS above 127 comes back negative.
	 */
	public int getQos() {
		return _header[2];
	}
	
	/**
	 * Keeps the low 16 bits, high byte first. 3000 is 0x0BB8, so byte 4 is 0x0B and byte 5 is
	 * 0xB8. getHeaderId masks both back to 11*256+184 = 3000, and ids above 65535 wrap.
	 */
	public void setHeaderId(int id){ 
		_header[4] =  (byte)(id >> 8 & 0xFF);  
		_header[5] =  (byte)(id & 0xFF); 
	}
	
	public int getHeaderId() {
		int rtn = (_header[4] & 0xFF) * 256;
		rtn += (_header[5] &0xFF);
		return rtn;
	}
	
	public void setTimeOutSecs(int time) {
		_header[3] = (byte)time;
	}
	
	/**
	 * Masking lets 0 to 255 round-trip, so main's 220 reads back as 220 even though the stored
	 * byte is negative.
	 */
	public int getTimeOutSecs() {
		return _header[3]& 0xFF;
	}
	
	/**
	 * A null payload gives a fresh empty buffer, so later reads and adds still have a buffer to
	 * use.
	 */
	public void setPayload(byte[] payload) {
		if (payload == null) { 
			_payload = new SmCborBuffer();
		}
		else _payload = new SmCborBuffer(payload);
	}
	
	public SmCborBuffer getPayload() {
		return _payload;
	}
	
	public void rewind() {
		_payload.rewind();
	}
	
	public byte[] nextBytes() {
		return _payload.getByteArray();
	}
	
	public ArrayList<String> nextByteStringList() {
		SmArray list = _payload.getArray();
		return list.toList();
	}
	
	public void skipItem() {
		_payload.skip();
	}
	
	public SmOmap nextOmap() {
		return _payload.getOmap();
	}
	
	public String nextItemType() {
		return _payload.type();
	}
	
	/**
	 * Writes an unnamed map header, each entry as key then value, then an end marker, all straight
	 * into the payload in the map's iteration order.
	 */
	public void add(Map<String,String> om) {
		_payload.startOmap(null);
		om.forEach( (k,v)->{
			_payload.put(k);
			_payload.put(v);
		});
		_payload.end();
	}
	
	public void add(ArrayList<String> om) {
		_payload.startArray();
		om.forEach((k) ->{
			_payload.put(k);
		});
		_payload.end();
	}
	
	public void add(String name, Map<String,String> om) {
		_payload.startOmap(name);
		om.forEach( (k,v) -> {
			_payload.put(k);
			_payload.put(v);
		});
		_payload.end();
	}
	
	/**
	 * Uses append on the map's encoded bytes, not put as add(byte[]) does.
	 */
	public void add(SmOmap map) {
		_payload.append(map.toBytes());
	}
	
	public void add(byte[] bytes) {
		_payload.put(bytes);
	}
	
	public void addCbor(byte[] bytes) {
		_payload.append(bytes);
	}
	
	public void addRiriString(String riri) {
		GuruUtilities.insertRiri(riri, _payload);
	}
	
	/**
	 * Built on each call as replyTo/domain/channel/api/msgId, plus the extension if set. A missing
	 * domain becomes "domain", and other nulls print as "null". main's message gives
	 * "test/domain/dest/action/id", and _sendTo is not used here.
	 */
	public String getTopic() {
		if (_topic == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(_replyTo);
			sb.append('/');
			if (_domain == null)
				sb.append("domain");
			else sb.append(_domain);
			
			sb.append('/');
			sb.append(_channel);
			sb.append('/');
			sb.append(_api);
			sb.append('/');
			sb.append(_msgId);
			if (_topicExtensionArray != null) {
				sb.append('/');
				sb.append(getTopicExtensionString());
			}
			
			return sb.toString();
		} else {
			return _topic;
		}
	}
	
	/**
	 * A null replyTo prints as "self", and a destination replaces both domain and channel. For
	 * example replyTo "me", destination "a/b", api "get" and id "1" give "me/a/b/get/1".
	 */
	public String getPrintTopic() {
		if (_topic == null) {
			StringBuffer sb = new StringBuffer();

			if(this._replyTo == null)
				sb.append("self");
			else
				sb.append(_replyTo);
			sb.append('/');

			if(_sendTo!=null)
				sb.append(_sendTo);
			else {
				if (_domain != null)
					sb.append(_domain);
				else sb.append("domain");
				sb.append('/');
				sb.append(_channel);
			}
			
			sb.append('/');

			sb.append(_api);
			sb.append('/');
			sb.append(_msgId);
			if (_topicExtensionArray != null) {
				sb.append('/');
				sb.append(getTopicExtensionString());
			}
			
			return sb.toString();
		} else {
			return _topic;
		}
	}
	
	/**
	 * Fields go to publish separately rather than as a built topic, with the extension joined by
	 * slashes or passed as null.
	 */
	public boolean send(PelvonoMqttConnector conn) {
		return conn.publish(_domain,_channel,_api,_msgId,getTopicExtensionString(),
				_sendTo,_replyTo,_payload.toBytes(), getQos());
	}
	
	public String getChannel() {
		return _channel;
	}
	
	/**
	 * A value that splits into several parts on colons becomes a destination: "a:b" sets _sendTo
	 * to "a/b" and leaves _channel as it was. "a:" splits to a single part, so it is stored as
	 * channel "a:".
	 */
	public void setChannel(String string) {
		if(string == null){
			_channel = null;
			return;
		}
		if(string.split(":").length==1){
			_channel = string;
			} else {
				setDestination(string);
		}
	}
	
	public void setDomain(String string) {
		_domain = string;
	}
	
	public String getDomain() {
		return _domain;
	}
	
	public String getMessageId() {
		return _msgId;
	}
	
	public void setMessageId(String id) {
		_msgId = id;
	}
	
	public void clearMsgId() {
		_msgId = null;
		
	}
	
	/**
	 * A sync id starts with "!"; reply builders copy the id, so replies keep the marker.
	 */
	public boolean isSync() {
		if(_msgId==null) return false;
		return _msgId.startsWith("!");
	}
	
	public String getSource() {
		return _replyTo;
	}
	
	public String getDestination() {
		return _sendTo;
	}
	
	public void setReplyTo(String rto){
		_replyTo = rto;
	}
	
	/**
	 * Every colon becomes a slash, so "host:app" is stored as "host/app"; a null dest throws
	 * NullPointerException.
	 */
	public void setDestination(String dest) {
		_sendTo = dest.replace(':', '/');
	}
	
	public String getApi() {
		return _api;
	}
	
	public void setApi(String api) {
		this._api = api;
	}
	
	public void setTopicExtension(String[] ext) {
		_topicExtensionArray = ext;
	}
	
	/**
	 * Parses like fromRiriString, but an empty first token keeps the current replyTo, and the
	 * payload is left alone.
	 */
	public void setTopic(String topic) {
		
		String[] tokens = topic.split("/");
	
		if(!tokens[0].isEmpty())
			this.setReplyTo(tokens[0]);

		if(tokens[1].contains(":")) {
			this.setDestination(tokens[1]);
		}else{
			this.setChannel(tokens[1]);
		}
			
		this.setApi(tokens[2]);
		
		if(tokens.length>3) {
			if(!tokens[3].equalsIgnoreCase("id")) {
				this.setMessageId(tokens[3]);
			}
		}
		
		if(tokens.length>4){
			this.setTopicExtension(Arrays.copyOfRange(tokens,4, tokens.length));
		}
	}
	
	public void setTopicExtension(String ext) {
		_topicExtensionArray = ext.split("/");
	}
	
	public String[] getTopicExtension() {
		return _topicExtensionArray;
	}
	
	/**
	 * Joins with slashes and no trailing one; an empty array gives an empty string rather than
	 * null.
	 */
	public String getTopicExtensionString() {
		if (_topicExtensionArray == null) return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < _topicExtensionArray.length; i++) {
			buf.append(_topicExtensionArray[i]);
			if (i < _topicExtensionArray.length - 1 ) buf.append("/");
		}
		return buf.toString();
	}
	
	/**
	 * The reply keeps this id and QoS and is addressed to this message's source. A null api
	 * becomes "sync", and the timeout is the constructor's 30 seconds, not copied from here.
	 */
	public SystemMessage syncReplyFrom(String channelName, String api) {
		SystemMessage rtn =null;
		
		if(api==null)
			rtn = new SystemMessage(null,"sync",getMessageId(),channelName);
		else
			rtn = new SystemMessage(null,api,getMessageId(),channelName);
		
		rtn.setDestination(this.getSource());
		
		rtn.setQos(getQos());
		return rtn;
	}
	
	public SystemMessage asyncReplyFrom(SystemMessage sm,SmOmap attrs,String from) {
		return PelvonoAppPortal.createAsyncResponse(sm, attrs, from);
	}
	
	/**
	 * api may be "api/id/ext...": "put/77/a/b" gives the reply api "put" and id "77". The tokens
	 * [a, b] go through setTopicExtension on this message, not on the reply. An empty id token
	 * keeps this message's id. A sendTo goes through setChannel, so a colon form becomes a
	 * destination.
	 */
	public SystemMessage replyFrom(String srcRA,String api, String sendTo) {
		String[] apiTokens = api.split("/");
		
		String msgid = getMessageId();
		
		if(apiTokens.length>1) {
			if(!apiTokens[1].isEmpty())
				msgid = apiTokens[1];
			if(apiTokens.length>2) {
				this.setTopicExtension(Arrays.copyOfRange(apiTokens, 2, apiTokens.length));
			}
		}
		
		SystemMessage rtn = new SystemMessage(null,apiTokens[0],msgid,srcRA);
		
		if(sendTo == null)
			rtn.setDestination(this.getSource());
		else
			rtn.setChannel(sendTo);
		rtn.setQos(getQos());
		
		return rtn;
	}
	
	private static String tokensToTopic(String[] tokens, Character sep,int start) {
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < tokens.length; i++) {
			sb.append(tokens[i]);
			if (i < tokens.length - 1) sb.append(sep);
		}
		return sb.toString();
	}
	/**
	 * Reads the first item, rewinding before and after; when it decodes to null, the type name is
	 * returned instead.
	 */
	public String printNextCbor() {
		_payload.rewind();
		String rtn;
		Object item = _payload.getObject();
		if (item == null) {
			rtn = _payload.type();
		}
		else {
			rtn = item.toString();
		}
		
		_payload.rewind();
		return rtn;

	}
	public static void main(String[] args) { 
		SystemMessage send = new SystemMessage("dest","action","id","test");
		send.setHeaderId(3000);
		System.out.println(send.getHeaderId());
		send.setError("foo");
		send.setTimeOutSecs(220);
		System.out.println(send.getTimeOutSecs());
		System.out.println(send.isError());
		String[] foo = {"etste/domain/channel/api/!12"};
		System.out.println(foo);
	}

}
