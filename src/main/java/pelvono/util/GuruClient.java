/*
 * Builds requests for the guru channel and sends each one synchronously through the caller's
 * portal. Each request opens a named map (KV, KA, OA or OS), writes its fields and closes it, and
 * saves then append raw bytes after the map. Replies are rewound and read back in the order they
 * were written. Reads wait 30 seconds, while saves set no timeout and discard the reply.
 */
package pelvono.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SmArray;
import pelvono.sm.SystemMessage;

public class GuruClient {
	private PelvonoAppPortalInterface _portal;
	/**
	 * Channel that every request here is addressed to.
	 */
	private String _guruChannel = "guru";
	private boolean _useFileSystem = true;
	
	public GuruClient() {
	}
	
	/*
	 * guruKeyValues retrieve key values from Guru
	 * query - list of attributes to be matched in the objects
	 * keys - list of keys whose values are to be returned
	 * sort - sort order, "all" when null
	 */
	public HashMap<String,SmArray> guruKeyValues(Map<String,String> query, ArrayList<String> keys, String sort, PelvonoAppPortal clientPortal) {
		// An error or missing reply yields null, not an empty map.
		SystemMessage sm = new SystemMessage(this._guruChannel,"action",null,null );
		sm.getPayload().startOmap("KV");
		sm.getPayload().put("query");
		sm.add(query);
		if (sort==null) {
			sm.getPayload().put("sort","all");
		} else {
			sm.getPayload().put("sort",sort);
		}
		sm.getPayload().put("keys");
		sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		if (reply!=null) {
			if (reply.isError() ) {
				return null;
			} else {
				reply.rewind();
				HashMap<String,SmArray> answer = new HashMap<String,SmArray>();
				// Each getArray call takes the next array from the reply, so with keys [a, b] the
				// first array goes to a and the second to b.
				keys.forEach(k -> {
					answer.put(k, reply._payload.getArray());
				});
				return(answer);
			}
		} else {
			clientPortal.logError("no response from guru read request");
			return(null);
		}
	}
	
	/*
	 * guruObjectKeys retrieve list of object keys that match query
	 * query - list of attributes to be matched in the objects
	 */
	public GuruObject guruObjectKeys(Map<String,String> query, PelvonoAppPortal clientPortal) {
		SystemMessage sm = new SystemMessage(this._guruChannel,"action",null,null );
		sm.getPayload().startOmap("KA");
		sm.getPayload().put("query");
		sm.add(query);
		sm.getPayload().put("sort","last");
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		// Failures return an empty GuruObject, not null, so callers test isNull. On success the
		// reply's first map becomes the attributes, and an existing objPath file becomes the
		// source.
		if (reply!=null) {
			if (reply.isError() ) {
				return(new GuruObject());
			} else {
				reply.rewind();
				return(new GuruObject(reply.nextOmap().toMap()));
			}
		} else {
			clientPortal.logError("no response from guru read request");
			return(new GuruObject());
		}
	}
	
	/*
	 * guruObjectRetrieve retrieve object that matches query from Guru
	 * query - list of attributes to be matched in the objects
	 */
	public GuruObject guruObjectRetrieve(Map<String,String> query, PelvonoAppPortal clientPortal) {
		SystemMessage sm = new SystemMessage(this._guruChannel,"action",null,null );
		sm.getPayload().startOmap("OA");
		sm.getPayload().put("query");
		sm.add(query);
		sm.getPayload().put("sort","last");
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		if (reply!=null) {
			if (reply.isError() ) {
				return(new GuruObject());
			} 
			reply.rewind();
			// The reply holds the attribute map, then the object's bytes.
			return(new GuruObject(reply.nextOmap().toMap(),reply.nextBytes()));
		}  
		clientPortal.logError("no response from guru read request");
		return(new GuruObject());
	}
	
	public void guruObjectSave(Map<String,String> attrs, byte[] data, PelvonoAppPortal clientPortal) {
		// Passes the portal's own channel, unlike the reads, and the data follows the closed OS
		// map.
		SystemMessage sm = new SystemMessage(this._guruChannel,"action",null, clientPortal._channel );
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(attrs);
		sm.getPayload().end();
		sm.add(data);
		clientPortal.sendSyncSmToCell(sm,null);
	}
	
	public void guruObjectSaveOver(Map<String,String>orig, Map<String,String> attrs, byte[] data, PelvonoAppPortal clientPortal) {
		// Copies ri.sys.RevisionOf from orig into attrs, which changes the caller's map; a missing
		// key stores null.
		attrs.put("ri.sys.RevisionOf",orig.get("ri.sys.RevisionOf"));
		SystemMessage sm = new SystemMessage(this._guruChannel,"action",null, clientPortal._channel );
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(attrs);
		sm.getPayload().end();
		sm.add(data);
		clientPortal.sendSyncSmToCell(sm,null);
	}

}
