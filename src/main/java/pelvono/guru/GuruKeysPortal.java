/*
 * Runs a key-value index and object store as a portal on one message channel. passSmToApp takes
 * the command name from the first map of each message sent to this channel and calls one process
 * method. That method reads or changes the keys database (_guruKeys), the local info database
 * (_guruInfo) or the object store (_store), then sends an async or sync reply. Read commands can
 * first ask a configured update guru with sync messages, then merge its newer results or save them
 * locally. Writes build a new signed GAT and go through insertObject, and readOnly blocks most of
 * them.
 */
package pelvono.guru;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.sqlite.Function;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import galriren.WelvevoSet;

import pelvono.cff.CffInfo;
import pelvono.cff.CffReader;
import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbUtilities;
import pelvono.ritdb.functions.RitdbSequenceToDate;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * GuruKeysPortal This is a Ri Communications Protocol portal based on the Ri Time Hierarchical Index database
 * 
 * It runs as an Application Portal running in the Ri Communication Protocol.
 * 
 * The Guru is divided into three parts
 * 
 * 1. KVI PortalMessage Methods
 * 
 * 2. Object Store - Manages the object files and directory structure.
 * 
 * 3. KVI database - Indexes the attributes (GAT) of each guru Object File.
 * 
 * See the passSmToApp method for the handling of each type of message. Each message has an associated process method.
 * 
 * These Messages are:
 * 
 * KV -Key Value - Query to return result as a set of keys and values arrays KT -Key Tuples - Query to return array of values for each key KQ -Key Query - Query to return the key names KR -Key Range - Query
 * to return the distinct values of a key KA -Key All -Query to return all the keys-values for an Object
 * 
 * KS -Key Set -Set or change keys for a guru Object KD -Key Delete -Delete keys for an Object
 * 
 * OA -Object All - return GAT and content file for an GAT/Object Pair OP -Object Path - handled as OA OQ -Object Query - Submit a sql query to an object and return the results in a Array List under the
 * VALUES Key OR -Object Read -Read just an object.
 * 
 * OS -Object Save -Save an object. Creates a new GAT file and inserts the GAT into the index OM -Object Mutate -Apply the keys/values to an Object. The object file is immutable. OD -Object Delete -Obsoletes
 * the object by updating the indexes. Does not remove the object from the file system. OX -Object Remove -Removes an object and its revisions from the indexes and unused files. TR -Targeted Remove
 * 
 * GR -Guru Read GC -Guru Copy GS -Guru Save GU -Guru Update
 * 
 * AA -Attributes All -List all the attributes for a ref AD -Attribute Delete -Delete attributes for a ref AS -Attribute Save -Save attributes for a ref AQ -Attribute Query -Query attributes to return a set
 * of keys and value
 * 
 * IE -Import Export - Import Export to and from standard file system file GA -Guru Admin - cid comparison, key recovery, reindexing and repository checks.
 */
public class GuruKeysPortal extends PelvonoAppPortal {
	/**
	 * Static handle to the running portal, assigned as the constructor's final step, so it is null
	 * until construction has finished.
	 */
	public static GuruKeysPortal guruPortal = null;	// the running portal, set once it is constructed
	/**
	 * Index of object keys in the main, history and deletes tables; answers queryByCid,
	 * querySingleKey and the SQL built from MakeQuery rules, and inserts new GATs.
	 */
	private GuruKeysDatabase _guruKeys = null;
	/**
	 * Local info database holding attributes per ref and temporary keys per Cid; KS, KD, AS, AD,
	 * AQ and AA read or change it.
	 */
	private GuruLocalInfoDatabase _guruInfo = null;
	/**
	 * Object store holding GAT and object files; also tracks space used and the space warning
	 * level reported in ping responses.
	 */
	private GuruObjectStore _store = null;
	/**
	 * Supplies this guru's id, the signing identity passed to createGatBytes and timestamps for
	 * new files.
	 */
	private GuruIdentityManager _identity = null;
	/**
	 * True only when updateGuruChannel is given and is not "false"; every read*FromUpdateGuru
	 * method returns null while it is false.
	 */
	private boolean hasUpdateGuru = false;
	private String _updateGuruChannel = null;
	/**
	 * When true, saves, mutations, deletes and removals are refused or skipped, and the replies
	 * report read only where the handler sends one.
	 */
	private boolean readOnly = false;
	/**
	 * Drives the periodic clean of the keys database started in the constructor.
	 */
	private Timer _timer;

	/**
	 * Wires the portal in a fixed order: connection and node name, channel, repository root, then
	 * identity, store, info and keys databases, then identity initialization. The cert check reads
	 * through _guruKeys, so it must follow their creation, and the subscription and cleaning timer
	 * come only after everything they use exists.
	 */
	public GuruKeysPortal(SystemMessage sm, HashMap<String, String> map) {
		initConnection(map);
		// checking for a guruName. Every cell has a cell name.
		// for a guru it is typically guru.
		System.out.println("guru version " + this.getVersion());
		// A default admin password is used when none was configured; OX and the password-protected
		// GA actions compare against it.
		if (_adminPassword == null) {
			_adminPassword = "guru";
		}
		// The node name follows the channel argument, falling back to guru, and is set before
		// createConnection uses the connection.
		if (_args.containsKey("channel")) {
			_connection._nodeName = _args.get("channel");
		} else {
			_connection._nodeName = "guru";
		}

		// now create the cell connection to other Ri cells and the core.
		_channel = null;
		createConnection(null);

		// setting the channel from the command line.
		if (_args.containsKey("channel")) {
			_channel = _args.get("channel");
		} else {
			_channel = "guru";
		}

		// Root resolution: repo wins over home plus channel, and a guru argument overrides both.
		// Example: home=/data, channel=guru2 and neither repo nor guru gives /data/guru2, joined
		// with the platform separator.
		String guruRoot = _args.get("repo");
		if (guruRoot == null) {
			guruRoot = _args.get("home") + File.separatorChar + _channel;
		}
		if (_args.containsKey("guru")) {
			guruRoot = _args.get("guru");
		}
		System.out.println("guru root " + guruRoot);
		this.logDebug("checking for guru database " + guruRoot);

		// The identity and store are built before the two databases, which both receive this
		// portal; initialize runs only after all four exist.
		_identity = new GuruIdentityManager(_args, this);
		_store = new GuruObjectStore(_args, this);
		_guruInfo = new GuruLocalInfoDatabase(guruRoot, this);
		_guruKeys = new GuruKeysDatabase(guruRoot, this, _args);

		_identity.initialize();

		// this allows a local guru to grab an update from some other guru.
		if ((_args.containsKey("updateGuruChannel")) && (!(_args.get("updateGuruChannel").equalsIgnoreCase("false")))) {
			// Any value other than false turns on forwarding of reads to the named channel.
			hasUpdateGuru = true;
			_updateGuruChannel = _args.get("updateGuruChannel");
		}
		// enforce read only with this switch
		if (_args.containsKey("readOnly") && _args.get("readOnly").equalsIgnoreCase("true")) {
			readOnly = true;
		}
		// max repository size
		if (_args.containsKey("maxRepoMB")) {
			// maxRepoMB sets the store's space warning level in MB; extendPingResponse treats 0 as
			// no limit and logs when the level has gone negative. A non-numeric value throws here
			// and aborts construction.
			_store._spaceWarningLevel = Long.parseLong(_args.get("maxRepoMB"));
		}
		// if guru check for cert

		if (_channel.equalsIgnoreCase("guru")) {
			// Only the channel literally named guru checks for its own cert object and creates one
			// when it is missing.
			this.checkGuruForCert(_args);
		}

		// Subscribes to every topic below the channel; passSmToApp still drops any message whose
		// channel differs.
		_connection.subscribe(_channel + "/#", 2);
		// Seconds between cleaning runs, 60 unless checkRepoS is given.
		int checkRepoSecs = 60;
		if (_args.containsKey("checkRepoS")) {
			checkRepoSecs = Integer.parseInt(_args.get("checkRepoS"));
		}
		_timer = new Timer();
		// Runs clean at once and then every checkRepoSecs seconds; the timer thread only hands the
		// work to _exec.execute. Example: checkRepoS=300 gives a period of 300000 ms.
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				_exec.execute(() -> GuruKeysPortal.this._guruKeys.clean());
			}
		}, 0, checkRepoSecs * 1000);

		// tell the requester the guru has started
		if (_args.containsKey("sync")) {
			// sync holds a topic such as a/b/c; three parts fill the first three message fields,
			// otherwise only the first two are used, and the message tells the requester this guru
			// has started.
			String[] topic = _args.get("sync").split("/");
			SystemMessage reply;
			if (topic.length == 3) {
				reply = new SystemMessage(topic[0], topic[1], topic[2], null);
			} else {
				reply = new SystemMessage(topic[0], topic[1], null, null);
			}
			sendSmToCell(reply);
		}

		guruPortal = this;
	}

	@Override
	public String getVersion() {
		return "210105";
	}

	public String getGuruId() {
		return this._identity.getGuruId();
	}

	public GuruObjectStore getObjectStore() {
		return this._store;
	}

	public GuruIdentityManager getIdentity() {
		return this._identity;
	}

	@Override
	public void extendPingResponse(SmCborBuffer reply) {
		// A negative warning level is logged as a shortage. Sizes are reported in units of
		// 1,000,000 bytes, so 2,500,000 bytes used reads as 2.
		if (_store._spaceWarningLevel < 0) {
			this.logError("low repo memory, shortage = " + _store._spaceWarningLevel);
		}

		reply.put("repoSizeMB", Long.toString(_store._spaceUsed / 1000000));
		// A warning level of 0 means no configured limit, reported as a very large maximum without
		// a free-space figure.
		if (_store._spaceWarningLevel == 0) {
			reply.put("maxRepoMB", "1000000000000");
		} else {
			reply.put("maxRepoMB", Long.toString(_store._spaceWarningLevel));
			reply.put("maxRepoMBFree", Long.toString(_store.getSpaceRemainingMb()));
		}
		reply.put("repo", _store._objDirectory.getPath());
		reply.put("index", _store._gatDirectory.getPath());
		reply.put("guruId", _identity.getGuruId());
		// Closes the map that the ping reply opened before calling this method.
		reply.end();

	}

	@Override
	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
		// Each handled command is removed from setCmds, so the returned map holds only the
		// commands this portal did not act on.
		if (setCmds.containsKey("maxRepoSizeMB")) {
			String maxRepoSize = setCmds.remove("maxRepoSizeMB");
			_store._spaceWarningLevel = Long.parseLong(maxRepoSize);
		}
		if (setCmds.containsKey("clean")) {
			setCmds.remove("clean");
			// Unlike the timer run, this clean runs on the calling thread before the reply is
			// built.
			_guruKeys.clean();
		}
		return setCmds;
	}

	private String insertObject(byte[] gat, HashMap<String, String> infoAttrs, byte[] object, String source) {
		// Returns the Cid of the inserted GAT; processObjectSave uses it to look the new object up
		// again. source is the guru the object came from, or null.
		return _guruKeys.insertObject(gat, infoAttrs, object, _store, source);
	}

	public long getMaxTimestamp(String guruId) {
		return _guruKeys.getMaxTimestamp(guruId);
	}

	@Override
	public void close() {
		_guruKeys.close();
		super.close();
	}

	@Override
	public void passSmToApp(SystemMessage sm) {

		// Messages for other channels are ignored even though the subscription uses a wildcard.
		if (!sm.getChannel().equalsIgnoreCase(_channel)) {
			return;
		}

		// Reading restarts at the beginning of the payload, so the first map taken is always the
		// command map.
		sm.rewind();
		SmOmap cmdAttrs = sm.nextOmap();
		String cmd = cmdAttrs.getName();
		// The checks are separate ifs, but the command names differ, so at most one handler runs;
		// an unknown command gets no reply.
		if (cmd.equals("KV")) {
			this.processKeyValues(sm, cmdAttrs);
		}
		if (cmd.equals("KT")) {
			this.processKeyTuples(sm, cmdAttrs);
		}
		if (cmd.equals("KQ")) {
			this.processKeyNames(sm, cmdAttrs);
		}
		if (cmd.equals("KR")) {
			this.processKeyRange(sm, cmdAttrs);
		}
		if (cmd.equals("KA")) {
			this.processKeysAll(sm, cmdAttrs);
		}
		if (cmd.equals("KS")) {
			this.processKeySet(sm, cmdAttrs);
		}
		if (cmd.equals("KD")) {
			this.processKeyRemove(sm, cmdAttrs);
		}

		if (cmd.equals("OA")) {
			this.processObjectAll(sm, cmdAttrs);
		}
		// OP is served by the same handler as OA.
		if (cmd.equals("OP")) {
			this.processObjectAll(sm, cmdAttrs);
		}
		if (cmd.equals("OQ")) {
			// OQ runs on its own thread because it may copy and index a database file;
			// processObjectQuery is synchronized, so concurrent OQ requests still run one at a
			// time.
			new Thread("OQ") {
				@Override
				public void run() {
					processObjectQuery(sm, cmdAttrs);
				}
			}.start();
		}
		if (cmd.equals("OR")) {
			this.processObjectRead(sm, cmdAttrs);
		}

		if (cmd.equals("GR")) {
			this.processGuruRead(sm, cmdAttrs);
		}
		if (cmd.equals("GC")) {
			this.processGuruCopy(sm, cmdAttrs);
		}
		if (cmd.equals("OS")) {
			this.processObjectSave(sm, cmdAttrs);
		}
		if (cmd.equals("GS")) {
			this.processGuruSave(sm, cmdAttrs);
		}
		if (cmd.equals("OD")) {
			this.processObjectDelete(sm, cmdAttrs);
		}
		if (cmd.equals("TR")) {
			this.processTargetedRemove(sm, cmdAttrs);
		}
		if (cmd.equals("OX")) {
			this.processObjectRemove(sm, cmdAttrs);
		}

		if (cmd.equals("IE")) {
			this.processImportExport(sm, cmdAttrs);
		}

		if (cmd.equals("GU")) {
			this.processGuruUpdate(sm, cmdAttrs);
		}
		if (cmd.equals("GA")) {
			this.processGuruAdmin(sm, cmdAttrs);
		}

		if (cmd.equals("OM")) {
			this.processObjectMutateKeys(sm, cmdAttrs);
		}
		if (cmd.equals("AS")) {
			this.processAttributesAdd(sm, cmdAttrs);
		}
		if (cmd.equals("AD")) {
			this.processAttributesRemove(sm, cmdAttrs);
		}
		if (cmd.equals("AQ")) {
			this.processAttributesQuery(sm, cmdAttrs);
		}
		if (cmd.equals("AA")) {
			this.processAttributesKeysAll(sm, cmdAttrs);
		}

	}

	/**
	 * This method processes a KV (Key Value) request from the message plane
	 * 
	 * This method is called internally or from an application portal message KV in outline format:
	 * 
	 * {query:{Key1:Value1,Key2:Value2} keys:[Key3,Key4...] sort:max:Key3 scope:{local|update|updateOnly|all|guruId}, state={main, history,deletes} }
	 * 
	 * If scope is local then only results from this guru are returned. Otherwise the results from the update guru are merged with the local ones, keeping the newest revision of each object.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processKeyValues(SystemMessage sm, SmOmap omap) {

		// The three system keys always come first, so every row holds Permission, RevisionOf and
		// Cid at positions 0 to 2. The deduplicate methods use positions 1 and 2 and emit only the
		// requested keys after them.
		ArrayList<String> nkeys = new ArrayList<String>();
		nkeys.add("ri.sys.Permission");
		nkeys.add("ri.sys.RevisionOf");
		nkeys.add("ri.sys.Cid");
		nkeys.addAll(omap.getArray("keys").toList());

		ArrayList<String> results = new ArrayList<String>();
		// Starts empty rather than null; deduplicateValues treats both the same.
		ArrayList<String> remote = new ArrayList<String>();
		String state = (String) omap.get("state");
		if (state == null) {
			state = "main";
		}
		String scope = (String) omap.get("scope");
		if (scope == null) {
			scope = "update";
		}
		String sort = null;
		// Any scope other than local also asks the update guru, when one is configured.
		if ((!scope.equalsIgnoreCase("local")) && (hasUpdateGuru)) {
			remote = this.readKeyTuplesFromUpdateGuru(omap, nkeys, state);
		}
		// The local index is queried for this guru's id, local, update or all, while updateOnly
		// and any other guru id leave results empty. sort is read only in this branch, so with
		// updateOnly the merged rows are never re-sorted.
		if ((scope.equalsIgnoreCase(_identity.getGuruId()) || scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))
				&& (!scope.equalsIgnoreCase("updateOnly"))) {

			SmOmap query = (SmOmap) omap.get("query");
			sort = (String) omap.get("sort");
			results = queryKeyTuples(query, nkeys, sort, state);
		}

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			// Async payload: keys holds the requested keys without the system keys, and values
			// holds one array per key. The two ends close the values array and the reply map.
			reply.getPayload().put("keys");
			reply.getPayload().put(omap.getArray("keys"));
			reply.getPayload().put("values");
			reply.getPayload().startArray();

			deduplicateValues(remote, results, nkeys, sort, reply.getPayload());
			reply.getPayload().end();
			reply.getPayload().end();

		} else {
			// The sync reply carries only the column arrays, without the keys list.
			reply = sm.syncReplyFrom(_channel, "sync");
			deduplicateValues(remote, results, nkeys, sort, reply.getPayload());
		}
		sendSmToCell(reply);

	}

	/**
	 * Writes one array per requested key (column order) from flat rows of keys.size() strings.
	 * Example: keys [Permission, RevisionOf, Cid, title, size], local [p,r1,c1,t1,s1,
	 * p,r2,c2,t2,s2] and no remote give [t1,t2] then [s1,s2].
	 */
	private void deduplicateValues(ArrayList<String> remote, ArrayList<String> local, ArrayList<String> keys, String sort, SmCborBuffer buffer) {
		// With only one source no merging is needed, and rows keep the order the query returned,
		// which already reflects its SQL sort.
		if (((remote == null) || (remote.size() == 0))) {
			for (int i = 3; i < keys.size(); i++) {
				buffer.startArray();
				for (int j = i; j < local.size(); j += keys.size()) {
					buffer.put(local.get(j));
				}
				buffer.end();
			}
			return;
		}
		if (((local == null) || (local.size() == 0))) {
			for (int i = 3; i < keys.size(); i++) {
				buffer.startArray();
				for (int j = i; j < remote.size(); j += keys.size()) {
					buffer.put(remote.get(j));
				}
				buffer.end();
			}
			return;
		}
		// Merging appends the local rows to the remote list itself, so the caller's list changes.
		// Rows are then walked with a 1-based position counter that resets after each row.
		remote.addAll(local);
		Iterator<String> iter = remote.iterator();
		String tmp;
		int index = 1;
		HashMap<String, Long> rids = new HashMap<String, Long>();
		HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
		String rid = null;
		Boolean retain = false;
		ArrayList<String> tarray = new ArrayList<String>();
		while (iter.hasNext()) {
			tmp = iter.next();
			// Position 2 is RevisionOf: a revision group seen for the first time is kept.
			if (index == 2) {
				rid = tmp;
				if (!rids.containsKey(rid)) {
					retain = true;
				}
			}
			if (index == 3) {
				// Position 3 is the Cid. The characters after its first eight are decoded by
				// convertBase36 into a number for comparing revisions. A later row of the same
				// group replaces the kept one only when its number is strictly larger, so on a tie
				// the remote row, which comes first, stays.
				Long tstamp = GuruUtilities.convertBase36(GuruUtilities.asBytes(tmp.substring(8)));
				if (retain) {
					rids.put(rid, tstamp);
				} else {
					if (tstamp > rids.get(rid)) {
						rids.put(rid, tstamp);
						retain = true;
					}
				}
			}
			// Only rows marked for keeping collect their requested values.
			if (index > 3) {
				if (retain) {
					tarray.add(tmp);
				}
			}
			// At the end of a row, a kept row is stored under its RevisionOf, replacing any
			// earlier row of that group, and the flags reset for the next row.
			if (index == keys.size()) {
				index = 0;
				if (retain) {
					values.put(rid, tarray);
					tarray = new ArrayList<String>();
				}

				retain = false;
				rid = null;
			}

			index++;
		}
		// values is a HashMap, so without a sort the merged rows come out in hash order, not in
		// the order the queries returned.
		ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>(values.values());
		if (sort != null) {
			// Only min or max followed by a key name sorts here. For sort=max:size the list is
			// [max, size], dir becomes 1, and sortIndex is keys.indexOf(size) minus 3, its
			// position in the stored value rows (size at 4 gives 1). limit and groupby parts act
			// only inside the SQL.
			String[] sParms = sort.split(":");
			List<String> sortP = Arrays.asList(sParms);
			int dir = 0;
			int dirLoc = sortP.indexOf("min");
			if (dirLoc == -1) {
				dirLoc = sortP.indexOf("max");
				dir = 1;
			}
			if (dirLoc != -1) {
				int sortIndex = keys.indexOf(sortP.get(dirLoc + 1)) - 3;
				if (dir == 0) {
					// Ascending order uses compareValuesAsc, so empty values end up last.
					results.sort((o1, o2) -> compareValuesAsc(o1.get(sortIndex).toString(), o2.get(sortIndex).toString()));

				} else {

					// Descending order compares the values case-insensitively.
					results.sort((o1, o2) -> o2.get(sortIndex).toString().compareToIgnoreCase(o1.get(sortIndex).toString()));
				}

			}
		}
		// Turns the kept rows into one column array per requested key.
		for (int i = 3; i < keys.size(); i++) {

			buffer.startArray();
			for (int j = 0; j < results.size(); j++) {
				buffer.put(results.get(j).get(i - 3));
			}

			buffer.end();
		}
	}

	/**
	 * Ascending comparator that puts empty strings after non-empty ones and compares the rest
	 * ignoring case; for example "", "b", "A" sorts to "A", "b", "".
	 */
	private int compareValuesAsc(String v1, String v2) {
		if (v1.isEmpty() && v2.isEmpty()) {
			return 0;
		} else if (v1.isEmpty()) {
			return 1;
		} else if (v2.isEmpty()) {
			return -1;
		} else {
			return v1.compareToIgnoreCase(v2);
		}

	}

	private void processKeyNames(SystemMessage sm, SmOmap omap) {

		// A set, so names from both sources are merged without duplicates but lose any order the
		// queries gave.
		HashSet<String> results = new HashSet<String>();
		String state = null;
		String scope = (String) omap.get("scope");
		state = (String) omap.get("state");
		if (state == null) {
			state = "main";
		}
		if (scope == null)
			scope = "update";
		if ((!scope.equalsIgnoreCase("local")) && (hasUpdateGuru)) {
			ArrayList<String> tmp = readKeyNamesFromUpdateGuru(omap, state);
			if (tmp != null) {
				results.addAll(tmp);
			}
		}
		SmOmap query;
		if ((scope.equalsIgnoreCase(_identity.getGuruId()) || scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))
				&& (!scope.equalsIgnoreCase("updateOnly"))) {
			SmOmap tquery = (SmOmap) omap.get("query");
			// A missing query becomes an empty map, so every key name in the chosen table is
			// listed.
			if (tquery == null) {
				query = new SmOmap();
			} else {
				query = tquery;
			}
			results.addAll(queryKeyNames(query, state));
		}

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			reply.getPayload().put("values");
			reply.getPayload().startArray();
			results.forEach(y -> reply.getPayload().put(y));
			reply.getPayload().end();
			reply.getPayload().end();

		} else {
			// The sync reply is a bare array of names.
			reply = sm.syncReplyFrom(_channel, "sync");
			SmCborBuffer bb = reply.getPayload();
			bb.startArray();
			results.forEach(y -> bb.put(y));
			bb.end();
		}
		sendSmToCell(reply);

	}

	/**
	 * This method processes a KT (Key Tuples) request from the message plane
	 * 
	 * This method is called internally or from an application portal message KT in outline format:
	 * 
	 * {query:{Key1:Value1,Key2:Value2} keys:[Key3,Key4...] sort:max:Key3 scope:{local|update|updateOnly|all|guruId}, state={main, history,deletes} }
	 * 
	 * If scope is local then only results from this guru are returned. Otherwise the results from the update guru are merged with the local ones, keeping the newest revision of each object.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processKeyTuples(SystemMessage sm, SmOmap omap) {

		// Same row layout as KV: the three system keys come first and the deduplicate methods skip
		// them on output.
		ArrayList<String> nkeys = new ArrayList<String>();
		nkeys.add("ri.sys.Permission");
		nkeys.add("ri.sys.RevisionOf");
		nkeys.add("ri.sys.Cid");
		nkeys.addAll(omap.getArray("keys").toList());

		ArrayList<String> results = new ArrayList<String>();
		// null here means no remote rows; the deduplicate methods treat null and empty alike.
		ArrayList<String> remote = null;

		String scope = (String) omap.get("scope");
		String state = (String) omap.get("state");
		if (state == null) {
			state = "main";
		}
		if (scope == null)
			scope = "update";
		String sort = null;
		if ((!scope.equalsIgnoreCase("local")) && (hasUpdateGuru)) {
			remote = readKeyTuplesFromUpdateGuru(omap, nkeys, state);
		}
		if ((scope.equalsIgnoreCase(_identity.getGuruId()) || scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))
				&& (!scope.equalsIgnoreCase("updateOnly"))) {

			SmOmap query = (SmOmap) omap.get("query");
			sort = (String) omap.get("sort");
			results = queryKeyTuples(query, nkeys, sort, state);
		}

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			reply.getPayload().put("keys");
			reply.getPayload().put(omap.getArray("keys"));
			reply.getPayload().put("values");
			// The history table holds every revision, so its rows are merged by Cid instead of by
			// revision group.
			if (state.equals("history")) {
				deduplicateHistoryTuples(remote, results, nkeys, sort, reply.getPayload());
			} else {
				deduplicateTuples(remote, results, nkeys, sort, reply.getPayload());
			}
			reply.getPayload().end();

		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
			if (state.equals("history")) {
				deduplicateHistoryTuples(remote, results, nkeys, sort, reply.getPayload());
			} else {
				deduplicateTuples(remote, results, nkeys, sort, reply.getPayload());
			}
		}
		sendSmToCell(reply);

	}

	/**
	 * Like deduplicateValues, but writes one flat array of rows, each row being the requested
	 * values in key order. Example: local [p,r1,c1,t1,s1, p,r2,c2,t2,s2] and no remote give
	 * [t1,s1,t2,s2]. With no rows at all an empty array is still written, so the reply shape stays
	 * the same.
	 */
	private void deduplicateTuples(ArrayList<String> remote, ArrayList<String> local, ArrayList<String> keys, String sort, SmCborBuffer buffer) {
		if (((remote == null) || (remote.size() == 0))) {
			if (local.size() == 0) {
				buffer.startArray();
				buffer.end();
				return;
			}
			buffer.startArray();
			// Each row starts at a multiple of keys.size(), and its first three entries are
			// skipped.
			for (int i = 0; i < local.size(); i = i + keys.size()) {
				for (int j = 3; j < keys.size(); j++) {
					buffer.put(local.get(i + j));
				}
			}
			buffer.end();
			return;
		}
		if (((local == null) || (local.size() == 0))) {
			buffer.startArray();
			for (int i = 0; i < remote.size(); i = i + keys.size()) {
				for (int j = 3; j < keys.size(); j++) {
					buffer.put(remote.get(i + j));
				}
			}
			buffer.end();
			return;
		}
		// Merging uses the same revision-group rule as deduplicateValues: the larger number
		// decoded from the Cid wins within each RevisionOf, and the remote row stays on a tie.
		remote.addAll(local);
		Iterator<String> iter = remote.iterator();
		String tmp;
		int index = 1;
		HashMap<String, Long> rids = new HashMap<String, Long>();
		HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
		String rid = null;
		Boolean retain = false;
		ArrayList<String> tarray = new ArrayList<String>();
		while (iter.hasNext()) {
			tmp = iter.next();
			if (index == 2) {
				rid = tmp;
				if (!rids.containsKey(rid)) {
					retain = true;
				}
			}
			if (index == 3) {
				Long tstamp = GuruUtilities.convertBase36(GuruUtilities.asBytes(tmp.substring(8)));
				if (retain) {
					rids.put(rid, tstamp);
				} else {
					if (tstamp > rids.get(rid)) {
						rids.put(rid, tstamp);
						retain = true;
					}
				}
			}
			if (index > 3) {
				if (retain) {
					tarray.add(tmp);
				}
			}
			if (index == keys.size()) {
				index = 0;
				if (retain) {
					values.put(rid, tarray);
					tarray = new ArrayList<String>();
				}

				retain = false;
				rid = null;
			}

			index++;
		}
		ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>(values.values());
		if (sort != null) {
			String[] sParms = sort.split(":");
			List<String> sortP = Arrays.asList(sParms);
			int dir = 0;
			int dirLoc = sortP.indexOf("min");
			if (dirLoc == -1) {
				dirLoc = sortP.indexOf("max");
				dir = 1;
			}
			if (dirLoc != -1) {
				int sortIndex = keys.indexOf(sortP.get(dirLoc + 1)) - 3;
				if (dir == 0) {
					// Ascending order here compares the raw strings ignoring case, so unlike
					// deduplicateValues empty values sort first.
					results.sort((o1, o2) -> o1.get(sortIndex).toString().compareToIgnoreCase(o2.get(sortIndex).toString()));

				} else {

					results.sort((o1, o2) -> o2.get(sortIndex).toString().compareToIgnoreCase(o1.get(sortIndex).toString()));
				}

			}
		}
		buffer.startArray();
		// Flattens the kept rows into the single output array.
		results.forEach(v -> v.forEach(a -> buffer.put(a)));
		buffer.end();
	}

	/**
	 * Merges by Cid instead of RevisionOf. cids is only read and never filled, so every row is
	 * kept and a later row with the same Cid replaces the earlier one in values. The result holds
	 * one row per distinct Cid, and the local copy wins because local rows come last.
	 */
	private void deduplicateHistoryTuples(ArrayList<String> remote, ArrayList<String> local, ArrayList<String> keys, String sort, SmCborBuffer buffer) {
		if (((remote == null) || (remote.size() == 0))) {
			if (local.size() == 0) {
				buffer.startArray();
				buffer.end();
				return;
			}
			buffer.startArray();
			for (int i = 0; i < local.size(); i = i + keys.size()) {
				for (int j = 3; j < keys.size(); j++) {
					buffer.put(local.get(i + j));
				}
			}
			buffer.end();
			return;
		}
		if (((local == null) || (local.size() == 0))) {
			buffer.startArray();
			for (int i = 0; i < remote.size(); i = i + keys.size()) {
				for (int j = 3; j < keys.size(); j++) {
					buffer.put(remote.get(i + j));
				}
			}
			buffer.end();
			return;
		}
		remote.addAll(local);
		Iterator<String> iter = remote.iterator();
		String tmp;
		int index = 1;
		HashSet<String> cids = new HashSet<String>();
		HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
		String cid = null;
		Boolean retain = false;
		ArrayList<String> tarray = new ArrayList<String>();
		while (iter.hasNext()) {
			tmp = iter.next();
			// Position 3 holds the Cid that keys the merged rows.
			if (index == 3) {
				cid = tmp;
				if (!cids.contains(cid)) {
					retain = true;
				}
			}
			if (index > 3) {
				if (retain) {
					tarray.add(tmp);
				}
			}
			if (index == keys.size()) {
				index = 0;
				if (retain) {
					values.put(cid, tarray);
					tarray = new ArrayList<String>();
				}

				retain = false;
				cid = null;
			}

			index++;
		}
		ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>(values.values());
		if (sort != null) {
			String[] sParms = sort.split(":");
			List<String> sortP = Arrays.asList(sParms);
			int dir = 0;
			int dirLoc = sortP.indexOf("min");
			if (dirLoc == -1) {
				dirLoc = sortP.indexOf("max");
				dir = 1;
			}
			if (dirLoc != -1) {
				int sortIndex = keys.indexOf(sortP.get(dirLoc + 1)) - 3;
				if (dir == 0) {
					results.sort((o1, o2) -> o1.get(sortIndex).toString().compareToIgnoreCase(o2.get(sortIndex).toString()));

				} else {

					results.sort((o1, o2) -> o2.get(sortIndex).toString().compareToIgnoreCase(o1.get(sortIndex).toString()));
				}

			}
		}
		buffer.startArray();
		results.forEach(v -> v.forEach(a -> buffer.put(a)));
		buffer.end();
		return;
	}

	private void processKeyRange(SystemMessage sm, SmOmap omap) {

		// A set, so values from both sources are merged without duplicates.
		HashSet<String> results = new HashSet<String>();

		String scope = (String) omap.get("scope");
		String state = (String) omap.get("state");
		if (state == null) {
			state = "main";
		}
		if (scope == null)
			scope = "update";
		if ((!scope.equalsIgnoreCase("local")) && (hasUpdateGuru)) {
			ArrayList<String> tmp = readKeyRangeFromUpdateGuru(omap, state);
			if (tmp != null) {
				results.addAll(tmp);
			}
		}

		if ((scope.equalsIgnoreCase(_identity.getGuruId()) || scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))
				&& (!scope.equalsIgnoreCase("updateOnly"))) {
			SmOmap query = (SmOmap) omap.get("query");
			// Only the first entry of keys is used; its distinct values are listed.
			ArrayList<String> keys = ((SmArray) omap.get("keys")).toList();
			results.addAll(queryKeyRange(query, keys.get(0), state));
		}

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			// The async reply writes the same distinct values under both values and keys.
			Iterator<String> iter = results.iterator();
			String tmp;
			reply.getPayload().put("values");
			reply.getPayload().startArray();
			while (iter.hasNext()) {
				tmp = iter.next();
				reply.getPayload().put(tmp);
			}
			reply.getPayload().end();
			reply.getPayload().put("keys");
			reply.getPayload().startArray();
			iter = results.iterator();
			while (iter.hasNext()) {
				tmp = iter.next();
				reply.getPayload().put(tmp);
			}
			reply.getPayload().end();
			reply.getPayload().end();

		} else {
			// The sync reply is a bare array of the values.
			reply = sm.syncReplyFrom(_channel, "sync");
			Iterator<String> iter = results.iterator();
			String tmp;
			reply.getPayload().startArray();
			while (iter.hasNext()) {
				tmp = iter.next();
				reply.getPayload().put(tmp);
			}
			reply.getPayload().end();
		}
		sendSmToCell(reply);

	}

	/**
	 * Get a list of keys and values for a Cid
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processKeysAll(SystemMessage sm, SmOmap omap) {
		SmOmap item = null;
		String[] paths;
		SmOmap query = (SmOmap) omap.get("query");
		String state = (String) omap.get("state");
		if (state == null) {
			state = "main";
		}
		// The local match is found first. paths[2], its index, is later sent as after so the
		// update guru answers only with something newer; 0 is sent when nothing exists locally.
		paths = queryObject(query, state);
		String scope = (String) omap.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if ((!scope.equalsIgnoreCase("local")) && hasUpdateGuru) {
			if (paths != null)
				item = this.readKeysAllFromUpdateGuru(omap, paths[2]);
			else
				item = this.readKeysAllFromUpdateGuru(omap, "0");
		}
		HashMap<String, String> replyMap = null;

		// item has the most recent version
		if (item != null) {
			// A remote map is returned only when it is newer than the local copy, so it takes
			// precedence; otherwise the local attributes are read by the Cid in paths[3].
			replyMap = item.toMap();
		} else {
			if (paths != null) {
				replyMap = _guruKeys.getAttributesForCid(state, paths[3]);
			}
		}
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			// No remote map and no local match means the object was not found.
			if (replyMap == null) {
				reply.setError();
				reply.getPayload().end();
			} else {
				reply.getPayload().put("attributes");
				reply.getPayload().startOmap(null);
				replyMap.forEach((k, v) -> reply.getPayload().put(k, v));
				reply.getPayload().end();
				reply.getPayload().end();
			}

		} else {
			if (replyMap == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				reply.add(replyMap);
			}
		}
		sendSmToCell(reply);
	}

	/**
	 * read from an update guru if it is avaiable and requested. Check can be made if a local is desired.
	 * 
	 * @param req
	 * @param after must be newer then after to be returned. after is a GAT CID. Set after to 0 to get all.
	 * @return
	 */

	private byte[][] readFromUpdateGuru(SmOmap req, String after) {
		// Sends a GU request and returns the GAT bytes, the body and the source guru id in that
		// order. This matches what processGuruUpdate on the other side adds to its sync reply.
		// Returns null without an update guru or on an error reply, and also null, with a logged
		// error, when no reply arrives within 30 seconds.
		SystemMessage sm, reply;

		if (!hasUpdateGuru) {
			return null;
		}
		String scope = (String) req.get("scope");
		if (scope == null) {
			scope = "update";
		}
		// update and updateOnly are forwarded as local, so the update guru answers from its own
		// index and does not ask its own update guru in turn; all and guru ids pass through
		// unchanged.
		if (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("updateOnly")) {
			scope = "local";
		}
		sm = new SystemMessage(_updateGuruChannel, "action", null, _channel);
		sm.getPayload().startOmap("GU");
		HashMap<String, String> query = ((SmOmap) req.get("query")).toMap();
		sm.getPayload().put("query");
		// A Cid in the query narrows the forwarded query to that Cid alone; otherwise the whole
		// query map is sent.
		if ((query.containsKey("ri.sys.Cid"))) {
			sm.getPayload().startOmap(null);
			sm.getPayload().put("ri.sys.Cid", query.get("ri.sys.Cid"));
			sm.getPayload().end();
		} else {
			sm.getPayload().put((SmOmap) req.get("query"));
		}
		// after carries the local index so the other guru returns only a newer object; 0 asks for
		// any match.
		sm.getPayload().put("sort", "last");
		sm.getPayload().put("after", after);
		sm.getPayload().put("scope", scope);
		sm.getPayload().end();
		byte[][] ret = null;
		// send sync message

		sm.setTimeOutSecs(30);
		reply = sendSyncSmToCell(sm, null);
		if (reply != null) {
			if (reply.isError())
				return null;
			query = ((SmOmap) req.get("query")).toMap();
			this.logDebug("found newer " + query + " than " + after);
			ret = new byte[3][];
			reply.rewind();
			ret[0] = reply.nextBytes();
			ret[1] = reply.nextBytes();
			ret[2] = reply.nextBytes();
		} else {
			this.logError("no response from updateGuru read request");
		}
		return ret;
	}

	/**
	 * read a key range from an update guru
	 * 
	 * @param req
	 * @param state table to query, main if null
	 * @return
	 */

	private ArrayList<String> readKeyRangeFromUpdateGuru(SmOmap req, String state) {
		// Forwards a KR request and returns the update guru's flat string list; null when there is
		// no update guru, on an error reply or after 10 seconds without a reply. state is added
		// only when given.
		SystemMessage sm, reply;

		if (!hasUpdateGuru) {
			return null;
		}
		String scope = (String) req.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("updateOnly")) {
			scope = "local";
		}
		sm = new SystemMessage(_updateGuruChannel, "action", null, _channel);
		sm.getPayload().startOmap("KR");
		sm.getPayload().put("query");
		sm.getPayload().put((SmOmap) req.get("query"));
		String sort = (String) req.get("sort");
		if (sort == null)
			sort = "all";
		sm.getPayload().put("sort", sort);
		sm.getPayload().put("scope", scope);
		if (state != null) {
			sm.getPayload().put("state", state);
		}
		sm.getPayload().put("keys");
		// The requested keys are forwarded unchanged; the other side ranges over the first one.
		sm.getPayload().put((SmArray) req.get("keys"));
		sm.getPayload().end();
		ArrayList<String> ret = null;
		// send sync message
		this.logDebug("KR to update guru from:guru");
		sm.setTimeOutSecs(10);
		reply = sendSyncSmToCell(sm, null);
		if (reply != null) {
			if (reply.isError()) {
				return null;
			}
			reply.rewind();
			ret = reply.nextByteStringList();
		} else {
			System.out.println("no response from updateGuru key range request");
		}
		return ret;
	}

	/**
	 * read key tuples from an update guru
	 * 
	 * @param req
	 * @param keys keys to return
	 * @param state table to query, main if null
	 * @return
	 */
	private ArrayList<String> readKeyTuplesFromUpdateGuru(SmOmap req, ArrayList<String> keys, String state) {
		// The forwarded keys already begin with the three system keys. The other guru prefixes
		// them again and then drops its first three positions, so the rows it returns keep the
		// full layout the local deduplicate methods expect. Returns null when unavailable, on
		// error or after 10 seconds.
		SystemMessage sm, reply;

		if (!hasUpdateGuru) {
			return null;
		}
		String scope = (String) req.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("updateOnly")) {
			scope = "local";
		}
		sm = new SystemMessage(_updateGuruChannel, "action", null, _channel);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.getPayload().put((SmOmap) req.get("query"));
		sm.getPayload().put("scope", scope);
		if (state != null) {
			sm.getPayload().put("state", state);
		}
		String sort = (String) req.get("sort");
		// all matches none of limit, groupby, min or max, so addSortFunctions adds no SQL sort for
		// it on the other side.
		if (sort == null)
			sort = "all";
		sm.getPayload().put("sort", sort);
		sm.getPayload().put("keys");
		sm.getPayload().put(keys);
		sm.getPayload().end();
		ArrayList<String> ret = null;
		// send sync message
		this.logDebug("KT to update guru from guru");
		sm.setTimeOutSecs(10);
		reply = sendSyncSmToCell(sm, null);
		if (reply != null) {
			if (reply.isError()) {
				return null;
			}
			reply.rewind();
			ret = reply.nextByteStringList();
		} else {
			System.out.println("no response from updateGuru key tuple request");
		}
		return ret;
	}

	/**
	 * read key names from an update guru
	 * 
	 * @param req
	 * @param state table to query, main if null
	 * @return
	 */

	private ArrayList<String> readKeyNamesFromUpdateGuru(SmOmap req, String state) {
		// Forwards a KQ request with the same scope mapping; returns the key names, or null when
		// unavailable, on error or after 10 seconds.
		SystemMessage sm, reply;

		if (!hasUpdateGuru) {
			return null;
		}
		String scope = (String) req.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("updateOnly")) {
			scope = "local";
		}
		sm = new SystemMessage(_updateGuruChannel, "action", null, _channel);
		sm.getPayload().startOmap("KQ");
		sm.getPayload().put("query");
		sm.getPayload().put((SmOmap) req.get("query"));
		String sort = (String) req.get("sort");
		if (sort == null)
			sort = "all";
		sm.getPayload().put("sort", sort);
		sm.getPayload().put("scope", scope);
		if (state != null) {
			sm.getPayload().put("state", state);
		}
		sm.getPayload().end();
		ArrayList<String> ret = null;
		// send sync message
		this.logDebug("KQ to update guru from:guru");
		sm.setTimeOutSecs(10);
		reply = sendSyncSmToCell(sm, null);
		if (reply != null) {
			if (reply.isError()) {
				return null;
			}
			reply.rewind();
			ret = reply.nextByteStringList();
		} else {
			this.logError("no response from updateGuru key names request");
		}
		return ret;
	}

	/**
	 * read all keys of an object from an update guru
	 * 
	 * @param req
	 * @param after must be newer then after to be returned. after is a GAT CID. Set after to 0 to get all.
	 * @return
	 */

	private SmOmap readKeysAllFromUpdateGuru(SmOmap req, String after) {
		// Sends KA and returns the remote attribute map only when it is newer than after;
		// otherwise returns null.
		SystemMessage sm, reply;

		if (!hasUpdateGuru) {
			return null;
		}
		String scope = (String) req.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("updateOnly")) {
			scope = "local";
		}
		sm = new SystemMessage(_updateGuruChannel, "action", null, _channel);
		sm.getPayload().startOmap("KA");
		sm.getPayload().put("query");
		// As in readFromUpdateGuru, a Cid in the query narrows the forwarded query to that Cid
		// alone.
		if ((((SmOmap) req.get("query")).containsKey("ri.sys.Cid"))) {
			sm.getPayload().startOmap(null);
			sm.getPayload().put("ri.sys.Cid", (String) ((SmOmap) req.get("query")).get("ri.sys.Cid"));
			sm.getPayload().end();
		} else {
			sm.getPayload().put((SmOmap) req.get("query"));
		}
		String sort = (String) req.get("sort");
		if (sort == null)
			sort = "all";
		sm.getPayload().put("sort", sort);
		sm.getPayload().put("scope", scope);
		sm.getPayload().end();
		SmOmap ret = null;
		// send sync message
		this.logDebug("KA to update guru from:guru");
		sm.setTimeOutSecs(10);
		reply = sendSyncSmToCell(sm, null);
		if (reply != null) {
			if (reply.isError()) {
				return null;
			}
			reply.rewind();
			ret = reply.nextOmap();
			// after is the local index as a decimal string; it is compared with the number decoded
			// from the remote Cid after its first eight characters. A reply without ri.sys.Cid, or
			// one not strictly newer, yields null. With after 0, any remote Cid that decodes to
			// more than 0 is accepted.
			if ((after != null) && (ret.containsKey("ri.sys.Cid"))) {
				Long localCid = Long.parseLong(after);
				Long rmtCid = GuruUtilities.convertBase36(GuruUtilities.asBytes(((String) ret.get("ri.sys.Cid")).substring(8)));
				if (localCid >= rmtCid) {
					ret = null;
				}
			} else {
				ret = null;
			}
		} else {
			this.logError("no response from updateGuru key names request");
		}
		return ret;
	}

	/**
	 * Pulls a newer copy from the update guru unless scope is local, stores it here and re-runs
	 * the query, so the reply is served from the local store.
	 */
	private void processGuruRead(SystemMessage sm, SmOmap omap) {
		String[] paths;
		SystemMessage reply;
		byte[][] item = null;

		SmOmap query = (SmOmap) omap.get("query");
		// A null state queries the main table.
		paths = queryObject(query, null);
		String scope = (String) omap.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (!scope.equalsIgnoreCase("local")) {
			if (paths != null)
				item = this.readFromUpdateGuru(omap, paths[2]);
			else
				item = this.readFromUpdateGuru(omap, "0");
			if (item != null) {
				insertObject(item[0], null, item[1], GuruUtilities.asString(item[2]));
				paths = queryObject(query, null);
			}
		}

		if (paths != null) {
			this.logDebug(" file read " + paths[1]);
		}

		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (paths == null) {
				reply.setError();
				reply.getPayload().end();
			} else {
				// The async map names this guru as the source, and the GAT bytes and body follow
				// the map as separate parts.
				reply.getPayload().put("sourceGuru", _identity.getGuruId());
				reply.getPayload().end();
				byte[][] verifiedObject = _store.getVerifiedObject(paths);
				reply.add(verifiedObject[0]);
				reply.add(verifiedObject[1]);
			}

		} else {
			if (paths == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				// The sync reply carries GAT bytes, body and this guru's id: the same three parts
				// readFromUpdateGuru reads.
				reply = sm.syncReplyFrom(_channel, "sync");
				byte[][] verifiedObject = _store.getVerifiedObject(paths);
				reply.add(verifiedObject[0]);
				reply.add(verifiedObject[1]);
				reply.add(GuruUtilities.asBytes(_identity.getGuruId()));
			}

		}
		sendSmToCell(reply);

	}

	/**
	 * Pushes a locally found object to another guru as a GS message; copyTo=update means the
	 * configured update guru channel.
	 */
	private void processGuruCopy(SystemMessage sm, SmOmap omap) {
		String[] paths;
		SystemMessage reply;

		SmOmap query = (SmOmap) omap.get("query");
		paths = queryObject(query, null);

		if (paths != null) {
			this.logDebug(" file read " + paths[1]);
			// send object to destination guru as a GS message

			if (((String) omap.get("copyTo")).equals("update")) {
				reply = sm.replyFrom(_channel, "action", _updateGuruChannel);
			} else {
				reply = sm.replyFrom(_channel, "action", (String) omap.get("copyTo"));
			}
			if (reply == null) {
				return;
			}
			SmCborBuffer buffer = reply.getPayload();
			buffer.startOmap("GS");
			reply.getPayload().put("sourceGuru", _identity.getGuruId());
			// With sharedFiles only the file paths are sent, as attrPath and srcPathNoDelete, so
			// the receiving guru reads the files in place and leaves them. Otherwise the GAT and
			// body bytes follow the map in the order processGuruSave reads them.
			if (omap.containsKey("sharedFiles")) {
				reply.getPayload().put("attrPath", paths[0]);
				reply.getPayload().put("srcPathNoDelete", paths[1]);
				reply.getPayload().end();
			} else {
				reply.getPayload().end();
				byte[][] verifiedObject = _store.getVerifiedObject(paths);
				reply.add(verifiedObject[0]);
				reply.add(verifiedObject[1]);
			}
			sendSmToCell(reply);
		}
		// The sync ack only confirms the GS message was sent, not that the copy was saved.
		if (sm.isSync()) {
			if (paths == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				reply.setAck("GS sent");
			}
			sendSmToCell(reply);
		}

	}

	private void processImportExport(SystemMessage sm, SmOmap omap) {

		// Imports from, or exports to, a zip file or a directory. No reply is sent, and IO
		// failures are only printed.
		try {
			if (omap.containsKey("importFile")) {
				File importSrc = new File((String) omap.get("importFile"));
				if (!importSrc.exists()) {
					// A missing import file ends the request silently.
					return;
				}
				ZipFile zf = new ZipFile((String) omap.get("importFile"));
				final Enumeration<? extends ZipEntry> entries = zf.entries();
				// save the byte array to be imported
				while (entries.hasMoreElements()) {
					final ZipEntry zipEntry = entries.nextElement();
					InputStream in = zf.getInputStream(zipEntry);
					ByteArrayOutputStream gatOut = new ByteArrayOutputStream();
					byte[] buf1 = new byte[1024];
					int len;
					// Reads the whole entry into memory before deciding how to store it.
					while ((len = in.read(buf1)) > 0) {
						gatOut.write(buf1, 0, len);
					}
					// Entries ending in .gat, in any case, are converted to the new format if
					// needed and indexed with no body. Every other entry is stored in the object
					// store under its hash.
					if (zipEntry.getName().toLowerCase().endsWith(".gat")) {
						// two formats for gat files.
						byte[] gat = gatOut.toByteArray();
						insertObject(convertOldGatToNew(gat), null, null, null);
					} else {
						// object files are saved under their hash
						_store.hashAndSaveGuruObject(gatOut.toByteArray());
					}

				}
				zf.close();

			}
			if (omap.containsKey("exportFile")) {
				ArrayList<String> nkeys = new ArrayList<String>();
				nkeys.add("ri.sys.Cid");

				// The export set is the Cid of every row matching query; sort all adds no SQL
				// sort. Each Cid's attribute file and object file, paths 0 and 1, are exported.
				ArrayList<String> cidList = queryKeyTuples((SmOmap) omap.get("query"), nkeys, "all", null);
				// format=file copies both files into the exportFile directory, overwriting files
				// of the same name, and returns before any zip is written.
				if ((omap.containsKey("format")) && ((String) omap.get("format")).equals("file")) {
					File dstDir = new File((String) omap.get("exportFile"));
					dstDir.mkdir();
					for (int i = 0; i < cidList.size(); i++) {
						String[] paths = _guruKeys.queryByCid(cidList.get(i));
						for (int j = 0; j < 2; j++) {
							File fileToCopy = new File(paths[j]);
							File dstFile = new File(dstDir.getAbsolutePath() + File.separator + fileToCopy.getName());
							Files.copy(fileToCopy.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
					return;
				}
				FileOutputStream fout = new FileOutputStream((String) omap.get("exportFile"));
				ZipOutputStream destFile = new ZipOutputStream(fout);
				for (int i = 0; i < cidList.size(); i++) {
					String[] paths = _guruKeys.queryByCid(cidList.get(i));

					for (int j = 0; j < 2; j++) {

						File fileToZip = new File(paths[j]);
						FileInputStream fis = new FileInputStream(fileToZip);
						ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
						try {
							// ZipOutputStream rejects a second entry with the same name by
							// throwing ZipException, as when two Cids point to one file; that
							// entry is skipped and the export goes on.
							destFile.putNextEntry(zipEntry);
							int length;
							byte[] bytes = new byte[1024];
							while ((length = fis.read(bytes)) >= 0) {
								destFile.write(bytes, 0, length);
							}
							fis.close();
						} catch (ZipException e) {

						}
					}
				}
				destFile.close();
				fout.close();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detects if a byte array gat is an old format - if it is converts it to new format. Otherwise return the array.
	 * 
	 * @param gatBytes
	 * @return
	 */
	private byte[] convertOldGatToNew(byte[] gatBytes) {
		// A first byte of 0xd8 is taken to mean the GAT is already in the new format, so it is
		// returned unchanged.
		if ((gatBytes[0] == (byte) 0xd8))
			return gatBytes;
		// Otherwise the bytes are read as the old format, starting at the first 0x1c byte.
		HashMap<String, String> guruKeyMap = GuruAttributesIndexer.convertGatBytesToMap(gatBytes, GuruUtilities.findFirstByte(gatBytes, (byte) 0x1c));
		if (guruKeyMap.containsKey("ri.sys.ExtAttr")) {
			// ri.sys.ExtAttr carries a new-format GAT as hex. It replaces the old bytes only when
			// its Cid equals the old one's; otherwise the original bytes are kept.
			byte[] newGat = GuruUtilities.unHexIt(guruKeyMap.get("ri.sys.ExtAttr"));

			HashMap<String, String> map = GuruAttributesCreator.convertGatCborToMap(0x82, newGat);
			if (!(map.get("ri.sys.Cid").equalsIgnoreCase(guruKeyMap.get("ri.sys.Cid")))) {
				return gatBytes;
			}
			return newGat;

		}

		return gatBytes;

	}

	/**
	 * Get the GAT attr map file and or return the Object. optionally save the object to a destination file.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectAll(SystemMessage sm, SmOmap omap) {
		String[] paths;
		SystemMessage reply;
		byte[][] item = null;

		SmOmap query = (SmOmap) omap.get("query");
		String state = (String) omap.get("state");
		// state selects the table; null means main.
		paths = queryObject(query, state);
		String scope = (String) omap.get("scope");
		boolean peek = false;
		// peek is on only for the exact string true.
		if ((omap.containsKey("peek")) && ((String) omap.get("peek")).equals("true")) {
			peek = true;
		}
		if (scope == null) {
			scope = "update";
		}
		if (!scope.equalsIgnoreCase("local")) {
			if (paths != null) {
				item = this.readFromUpdateGuru(omap, paths[2]);
			} else {
				item = this.readFromUpdateGuru(omap, "0");
			}
			if ((!peek) && (item != null)) { // peek returns the update guru's item without saving it here.
				// Unless peeking, the newer object is saved here and the query re-run, so paths
				// points at the saved copy.
				insertObject(item[0], null, item[1], GuruUtilities.asString(item[2]));
				paths = queryObject(query, state);
			}
		}

		if (paths != null) {
			this.logDebug(" file read " + paths[1]);
		}

		HashMap<String, String> replyMap = null;
		byte[] body = null;
		// A fetched item supplies both attributes and body; otherwise the verified local GAT is
		// used. Null attributes mean not found.
		if (item != null) {
			replyMap = GuruAttributesIndexer.convertGatToMap(item[0]);
			body = item[1];
		} else {
			if (paths != null) {
				replyMap = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
			}
		}
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (replyMap == null) {
				reply.setError();
				reply.getPayload().end();
			} else {

				reply.getPayload().put("attributes");
				reply.add(replyMap);
				reply.getPayload().end();
				File dstPath = null;
				if (omap.containsKey("dstPath")) {
					dstPath = new File((String) omap.get("dstPath"));
				}
				// dstPath is used only when it already exists. The body is then written there,
				// copied from the store file or saved from fetched bytes, instead of being added
				// to the reply. Write failures are logged and the reply still goes out.
				if ((dstPath != null) && dstPath.exists()) {
					try {
						if (body == null) {
							Files.copy(new File(paths[1]).toPath(), dstPath.toPath(), StandardCopyOption.REPLACE_EXISTING);

						} else {
							GuruUtilities.saveFile(dstPath, body);

						}
					} catch (IOException e) {
						this.logError(e);
					}
				} else {
					if (body != null) {
						reply.add(body);
					} else {
						// The body is read through getVerifiedObject, the same path used for the
						// attributes.
						reply.add(_store.getVerifiedObject(paths)[1]);
					}
				}
			}

		} else {
			if (replyMap == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				reply.add(replyMap);
				File dstPath = null;
				if (omap.containsKey("dstPath")) {
					dstPath = new File((String) omap.get("dstPath"));
				}
				if ((dstPath != null) && dstPath.exists()) {
					try {
						if (body == null) {
							Files.copy(new File(paths[1]).toPath(), dstPath.toPath(), StandardCopyOption.REPLACE_EXISTING);

						} else {
							GuruUtilities.saveFile(dstPath, body);

						}
					} catch (IOException e) {
						this.logError(e);
					}
				} else {
					if (body != null) {
						reply.add(body);
					} else {
						reply.add(_store.getVerifiedObject(paths)[1]);
					}
				}
			}
		}
		sendSmToCell(reply);
	}

	/**
	 * return just the object
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectRead(SystemMessage sm, SmOmap omap) {
		String[] paths;
		SystemMessage reply;
		byte[][] item = null;

		SmOmap query = (SmOmap) omap.get("query");
		String state = (String) omap.get("state");
		paths = queryObject(query, state);
		String scope = (String) omap.get("scope");
		if (scope == null) {
			scope = "update";
		}
		if (!scope.equalsIgnoreCase("local")) {
			if (paths != null) {
				item = this.readFromUpdateGuru(omap, paths[2]);
			} else {
				item = this.readFromUpdateGuru(omap, "0");
			}
			if (item != null) {
				insertObject(item[0], null, item[1], GuruUtilities.asString(item[2]));
				paths = queryObject(query, state);
			}
		}

		if (paths != null) {
			this.logDebug(" file read " + paths[1]);
		}

		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			// An async reply to a found object carries its attributes map followed by the body.
			if (paths == null) {
				reply.setError();
				reply.getPayload().end();
			} else {
				byte[][] verifiedObject = _store.getVerifiedObject(paths);
				HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(verifiedObject[0]);
				reply.getPayload().put("attributes");
				reply.add(replyMap);
				reply.getPayload().end();
				reply.add(verifiedObject[1]);
			}

		} else {
			if (paths == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				// The sync reply carries only the body, and no part at all when the body is null.
				byte[] body = _store.getVerifiedObject(paths)[1];
				if (body != null) {
					reply.add(body);
				}
			}

		}
		sendSmToCell(reply);

	}

	/**
	 * Return the local object if it is newer than the requested sequence, after pulling any newer version from the update guru.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processGuruUpdate(SystemMessage sm, SmOmap omap) {
		// Answers a GU request from another guru. It may first refresh from its own update guru,
		// then returns the local object only when it is newer than the after number supplied.
		String[] paths;
		SystemMessage reply;
		byte[][] item = null;
		HashMap<String, String> replyMap = null;

		SmOmap query = (SmOmap) omap.get("query");
		paths = queryObject(query, null);
		String scope = (String) omap.get("scope");
		if (scope == null) {
			scope = "update";
		}

		// Only update or all scopes pull from this guru's own update guru. Requests forwarded by
		// readFromUpdateGuru arrive as local, which stops the chain.
		if (hasUpdateGuru && ((scope.equalsIgnoreCase("update")) || scope.equalsIgnoreCase("all"))) {
			if (paths != null) {
				item = this.readFromUpdateGuru(omap, paths[2]);
			} else {
				item = this.readFromUpdateGuru(omap, "0");
			}
		}

		if (item != null) {
			insertObject(item[0], null, item[1], GuruUtilities.asString(item[2]));
			paths = queryObject(query, null);
		}

		// now send back any object from the local GAT if there is one
		Long rmtCid = Long.parseLong((String) omap.get("after"));
		// after must be a decimal number. The local GAT's Sequence value, decoded by
		// convertBase36, must be strictly greater, or the object is treated as not found. With
		// equal numbers the reply is an error, telling the caller it already has the newest copy.
		if (paths != null) {
			replyMap = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
			Long localCid = GuruUtilities.convertBase36(GuruUtilities.asBytes(replyMap.get("Sequence")));
			if (localCid <= rmtCid) {
				paths = null;
			}

		}
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (paths == null) {
				reply.setError();
				reply.getPayload().end();
			} else {
				// returns -the GAT map, body and sending guru.

				reply.getPayload().put("attributes");
				reply.add(replyMap);
				reply.getPayload().end();
				byte[] body = _store.getVerifiedObject(paths)[1];

				// empty payload if there is no body

				if (body != null) {
					reply.add(body);
				} else {
					// An empty body part keeps the three-part layout the caller reads.
					reply.add(new byte[0]);
				}
				reply.add(GuruUtilities.asBytes(_identity.getGuruId()));
			}

		} else {
			if (paths == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				// The sync reply carries the raw GAT bytes rather than a map, so the caller can
				// insert them directly.
				byte[] attr = _store.getVerifiedObject(paths)[0];
				reply.add(attr);
				byte[] body = _store.getVerifiedObject(paths)[1];
				if (body != null) {
					reply.add(body);
				} else {
					reply.add(new byte[0]);
				}
				reply.add(GuruUtilities.asBytes(_identity.getGuruId()));
			}

		}
		sendSmToCell(reply);

	}

	/**
	 * Save an object from the Message plane or a File
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processGuruSave(SystemMessage sm, SmOmap omap) {
		// Saves an object whose GAT is already built, either from files or from bytes in the
		// message.
		byte[] body = null;
		byte[] attr = null;
		if (readOnly) {
			// a read only guru reads, deletes and saves nothing; the reply says so
		} else if (omap.containsKey("srcPath") || omap.containsKey("srcPathNoDelete")) {
			// srcPath files are read and then deleted; a failed delete is only printed.
			// srcPathNoDelete, as sent by GC with sharedFiles, leaves the files in place. In both
			// cases attrPath names the GAT file.
			if (omap.containsKey("srcPath")) {
				body = GuruUtilities.getFile((String) omap.get("srcPath"));
				if ((body != null) && (!(new File((String) omap.get("srcPath")).delete()))) {
					System.out.println("delete failed " + omap.get("srcPath"));
				}
				attr = GuruUtilities.getFile((String) omap.get("attrPath"));
				if ((attr != null) && (!(new File((String) omap.get("attrPath")).delete()))) {
					System.out.println("delete failed " + omap.get("attrPath"));
				}
			} else {
				body = GuruUtilities.getFile((String) omap.get("srcPathNoDelete"));
				attr = GuruUtilities.getFile((String) omap.get("attrPath"));
			}
		} else {

			// attributes and body follow in the message

			attr = sm.nextBytes();
			// The GAT bytes come first and the body second, the order processGuruCopy adds them.
			body = sm.nextBytes();
		}
		if (readOnly) {
			// nothing to save
		} else if (omap.containsKey("sourceGuru")) {
			// The sending guru, when named, is passed on as the object's source.
			this.insertObject(attr, null, body, (String) omap.get("sourceGuru"));
		} else {

			this.insertObject(attr, null, body, null);
		}
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (readOnly) {
				reply.setError();
				reply.getPayload().put("error", "read only");
			}
			reply.getPayload().end();

		} else if (readOnly) {
			reply = sm.syncReplyFrom(_channel, "error");
			// Read-only refusals use error number 102.
			reply.setError("read only", 102);
		} else {
			// The ack is sent once insertObject returns; its result is not checked here.
			reply = sm.syncReplyFrom(_channel, "ack");
			reply.setAck("save accepted");
		}

		sendSmToCell(reply);

	}

	/**
	 * Do a direct query on the object SQLLite data base. Creates a local copy if needed.
	 * 
	 * @param sm
	 * @param omap
	 */
	private synchronized void processObjectQuery(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		String error = null;
		int col;
		Statement stmt = null;
		ResultSet resultSet = null;
		ArrayList<String> colNames = new ArrayList<String>();
		int colCnt = 0;
		int maxRecords = 0;
		ArrayList<String> results = new ArrayList<String>();
		// limit caps the number of rows returned; 0, the default, means no cap.
		if (omap.containsKey("limit"))
			maxRecords = Integer.parseInt((String) omap.get("limit"));

		SmOmap query = (SmOmap) omap.get("query");

		// The reply is created first; a null async reply ends the request with no work done.
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
		}
		if (reply == null) {
			return;
		}
		// Only a Cid query is accepted, since the query runs against a single object's database.
		if (!query.containsKey("ri.sys.Cid")) {
			error = "Must have ri.sys.Cid in query";
		} else {

			File tmpFile = null;
			Connection objectConnection = null;

			try {
				byte[][] item = null;
				// ri.sys.Cid must be an array here, and only its first entry is queried.
				ArrayList<String> cidList = query.getArray("ri.sys.Cid").toList();
				// file to store the object .db
				tmpFile = GuruObject.generateTmpFile("oq", cidList.get(0), "");

				// if existing tmp file open

				if (tmpFile.exists()) {
					// An existing temp file for this Cid is reopened as it is, so a copy built
					// earlier, with its indexes, is reused.
					objectConnection = RITdbUtilities.openDb(tmpFile, this);
				} else {
					// get the path to the object from guru database

					String[] paths = _guruKeys.querySingleKey("ri.sys.Cid", cidList.get(0));
					// A local object without cache or window is opened in place, and tmpFile is
					// set to null. getVerifiedObject is called on its paths after opening.
					if ((paths != null) && (!omap.containsKey("cache")) && (!omap.containsKey("window"))) {
						// open the stored database directly
						objectConnection = RITdbUtilities.openDb(new File(paths[1]), this);
						tmpFile = null;
						if (omap.containsKey("eventDate")) {
							Function.create(objectConnection, "eventDate", new RitdbSequenceToDate());
						}
						_store.getVerifiedObject(paths);
					} else if ((paths != null) && (omap.containsKey("window") && (((String) omap.get("window")).equals("all")))) {
						// need to initialize with a copy of the object
						String pquery = "SELECT n1.value FROM main n0 JOIN main n1 ON n0.entityID=n1.entityID AND n1.name = 'ObjPath' JOIN main n2 ON n0.entityID=n2.entityID AND n2.name = 'ri.sys.PartOf' and n2.value = "
								+ "(SELECT n4.value FROM main n3 JOIN main n4 ON n4.entityID=n3.entityID AND n4.name = 'ri.sys.PartOf'  where n3.name = 'Cid' and n3.value = ?) where n0.name = 'ri.sys.SortOrder' order by n0.value asc";
						// The parts query finds the objPath of every entity sharing the object's
						// ri.sys.PartOf value, ordered by ri.sys.SortOrder ascending; the Cid is
						// bound as a parameter.
						PreparedStatement partsStatement = _guruKeys.getDatabase().prepareStatement(pquery);
						partsStatement.setString(1, cidList.get(0));
						ResultSet toattach = partsStatement.executeQuery();
						// The first row of the ordered list is passed over. The object's own file
						// is copied to the temp file, and each later part is copied into its
						// ritdb1 table.
						toattach.next();
						GuruUtilities.copyFile(new File(paths[1]), tmpFile);
						tmpFile.setWritable(true);
						objectConnection = RITdbUtilities.openDb(tmpFile, this);
						if (omap.containsKey("eventDate")) {
							Function.create(objectConnection, "eventDate", new RitdbSequenceToDate());
						}
						while (toattach.next()) {
							RITdbUtilities.copyFileToRITdb(objectConnection, (new File(toattach.getString(1))), "ritdb1", false);
						}
						toattach.close();
						partsStatement.close();

						// Indexes and analyze run after all parts are copied, so they cover the
						// merged data.
						RITdbUtilities.createEntityIndex(objectConnection);
						RITdbUtilities.createNameValueIndex(objectConnection);
						RITdbUtilities.executeSql(objectConnection, "analyze");
					}

					else {
						// For cache requests, or a Cid not held here, the body is fetched from the
						// update guru with after 0 or copied from the local file. Name and entity
						// indexes are then added to ritdb1 and eventDate is registered.
						if (paths == null) {
							// the object cid is not here
							// read from update guru
							item = this.readFromUpdateGuru(omap, "0");
							if (item != null) {
								GuruUtilities.saveFile(tmpFile, item[1]);
							}
						} else {
							GuruUtilities.copyFile(new File(paths[1]), tmpFile);
						}

						tmpFile.setWritable(true);
						objectConnection = RITdbUtilities.openDb(tmpFile, this);
						RITdbUtilities.executeSql(objectConnection, "create index if not exists name on ritdb1 (name DESC)");
						RITdbUtilities.executeSql(objectConnection, "create index if not exists entity on ritdb1 (entityID DESC)");
						RITdbUtilities.executeSql(objectConnection, "analyze");
						Function.create(objectConnection, "eventDate", new RitdbSequenceToDate());
					}
				}

				// The database is now open for queries

				if (objectConnection != null) {
					// now do the query
					SmOmap welvevo = (SmOmap) omap.get("welvevo");
					String sql = null;
					if (welvevo != null) {
						// A welvevo map is turned into SQL by WelvevoSet instead of taking raw
						// SQL.
						sql = WelvevoSet.parse(welvevo).toSql();
					} else {
						sql = (String) omap.get("sql");
						// Raw SQL must start with SELECT exactly as written, since startsWith is
						// case-sensitive; anything else becomes an error.
						if (!sql.startsWith("SELECT"))
							sql = null;
					}
					if (sql != null) {
						stmt = objectConnection.createStatement();
						resultSet = stmt.executeQuery(sql);
						ResultSetMetaData meta = resultSet.getMetaData();
						colCnt = meta.getColumnCount();
						// Column names are collected only when the request gives no keys list of
						// its own.
						if (omap.get("keys") == null) {
							for (col = 0; col < colCnt; col++) {
								String colName = meta.getColumnName(col + 1);
								colNames.add(colName);
							}
						}

						// grab result values row by row
						// items returned as strings.
						int row = 0;
						while (resultSet.next()) {

							// Values are flattened row by row as strings; two columns over three
							// rows give six values.
							for (col = 0; col < colCnt; col++) {
								results.add(resultSet.getString(col + 1));
							}
							row++;
							// With limit=2, reading stops after the second row.
							if ((maxRecords > 0) && (row >= maxRecords))
								break;
						}
					} else {
						error = "sql not valid ";
					}
				} else {
					error = "object not found " + cidList.get(0);
				}

			} catch (Exception e) {
				// Any failure, including SQL errors, becomes the reply's error text.
				error = "sql exception " + e.toString();

			} finally {
				// The connection is closed whether or not the query succeeded.
				if (objectConnection != null) {
					try {
						objectConnection.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (!sm.isSync()) {

			if (error != null) {
				reply.setApi("error");
				reply.setError();
				reply.getPayload().put("error", error);
				reply.getPayload().end();
			} else {
				reply.getPayload().put("keys");
				if (omap.get("keys") == null) {
					reply.getPayload().put(colNames);
				} else {
					reply.getPayload().put(omap.getArray("keys"));
				}
				reply.getPayload().put("values");
				reply.getPayload().put(results);
				reply.getPayload().end();
			}
		} else {
			if (error != null) {
				reply.setApi("error");
				reply.setError(error, 100);
			} else {
				reply.getPayload().startOmap(null);
				reply.getPayload().put("keys");
				if (omap.get("keys") == null) {
					reply.getPayload().put(colNames);
				} else {
					reply.getPayload().put(omap.getArray("keys"));
				}
				reply.getPayload().put("values");
				reply.getPayload().put(results);
				reply.getPayload().end();
			}
		}
		// The reply is handed to execute rather than sent from the query thread.
		this.execute(() -> this.sendSmToCell(reply));

	}

	/**
	 * Obsolete a guru object by Cid - does not remove it from the GAT indexes.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectDelete(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;

		String error = null;
		if (!readOnly) {
			SmOmap query = (SmOmap) omap.get("query");

			if (query.containsKey("ri.sys.Cid")) {
				ArrayList<String> cidList = query.getArray("ri.sys.Cid").toList();

				// Every listed Cid is processed. A missing one only records the error, and the
				// last missing Cid is the one reported in async replies.
				for (int i = 0; i < cidList.size(); i++) {
					String[] paths = _guruKeys.querySingleKey("ri.sys.Cid", cidList.get(i));
					if (paths != null) {
						// Temporary info keys for the Cid are removed before its new revision is
						// written.
						_guruInfo.removeEntitiesTmpKeys(cidList.get(i));
						HashMap<String, String> map = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
						// Obsoleting writes a new revision: the attributes with
						// ri.sys.Obsoleted=true are re-signed with the same body and inserted,
						// leaving the old GAT file as it is.
						map.put("ri.sys.Obsoleted", "true");
						ArrayList<HashMap<String, String>> maps = GuruAttributesCreator.getAttributeMaps(map);
						byte[] body = _store.getVerifiedObject(paths)[1];
						// getAttributeMaps yields three maps: the first two build the GAT, and the
						// third is passed to insertObject as info attributes.
						byte[] gat = GuruAttributesCreator.createGatBytes(_identity, maps.get(0), maps.get(1), body);
						insertObject(gat, maps.get(2), body, this._identity.getGuruId());
					} else {
						error = "object not found " + cidList.get(i);
					}
				}
			} else {
				error = "Must have ri.sys.Cid in query";
			}
		} else {
			error = "read only";
		}
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (error != null) {
				reply.setError();
				reply.getPayload().put("error", error);
			}
			reply.getPayload().end();
		} else {
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				// Every sync failure is reported with the same text and number 102.
				reply.setError("object not found", 102);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}

		}
		this.sendSmToCell(reply);

	}

	/**
	 * Mutate a guru object by Cid replacing keys and values
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectMutateKeys(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;

		String error = null;
		if (!readOnly) {
			HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
			HashMap<String, String> newAttrs = ((SmOmap) omap.get("attributes")).toMap();
			if (!query.containsKey("ri.sys.Cid")) {
				error = "Must have ri.sys.Cid in query";
			} else {
				String[] paths = _guruKeys.querySingleKey("ri.sys.Cid", query.get("ri.sys.Cid"));

				if (paths != null) {
					HashMap<String, String> map = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
					newAttrs.forEach((k, v) -> {
						// An empty value removes the key, and any other value adds or replaces it;
						// for example, {title: New, note: ""} sets title and drops note.
						if (v.isEmpty()) {
							map.remove(k);
						} else {
							map.put(k, v);
						}
					});
					ArrayList<HashMap<String, String>> maps = GuruAttributesCreator.getAttributeMaps(map);
					byte[] body = _store.getVerifiedObject(paths)[1];
					// The changed attributes and the unchanged body form a new GAT signed by this
					// guru, inserted as a new revision.
					byte[] gat = GuruAttributesCreator.createGatBytes(_identity, maps.get(0), maps.get(1), body);
					insertObject(gat, maps.get(2), body, this._identity.getGuruId());
				} else {
					error = "object not found";
				}
			}
		} else {
			error = "read only";
		}

		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (error != null) {
				reply.setError();
				reply.getPayload().put("error", error);
			}
			reply.getPayload().end();
		} else {
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}

		}
		this.sendSmToCell(reply);

	}

	/**
	 * remove a guru object and all its revisions by Cid from the indexes, and remove object files no longer referenced. Requires the admin password.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectRemove(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		String error = null;

		// The checks run in sequence without stopping, so the reported error is the last one that
		// failed; any error skips all removal.
		if (!omap.containsKey("password")) {
			error = "missing password";
		}

		if (omap.containsKey("password") && !((String) omap.get("password")).equals(this._adminPassword)) {
			error = "bad password";
		}

		if (readOnly) {
			error = "error = data base is read only";
		}
		SmOmap query = (SmOmap) omap.get("query");

		if (!query.containsKey("ri.sys.Cid")) {
			error = "Must have ri.sys.Cid in query";
		}
		if (error == null) {
			ArrayList<String> cidList = query.getArray("ri.sys.Cid").toList();
			for (int i = 0; i < cidList.size(); i++) {
				String[] paths = _guruKeys.queryByCid(cidList.get(i));
				if (paths != null) {
					_guruInfo.removeEntitiesTmpKeys(cidList.get(i));
					HashMap<String, String> map = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
					// here we can see if we need to keep the object
					String rid = map.get("ri.sys.RevisionOf");
					// Removal works on the whole revision group named by RevisionOf, not only on
					// the requested Cid.
					try {
						// All entities of the revision group are removed from main, history and
						// deletes, while their objPath values are collected.
						ArrayList<String> eids = this._guruKeys.getEidsForAttribute("main", "ri.sys.RevisionOf=" + rid);
						ArrayList<String> objs = this._guruKeys.getAttributeValuesForEids("main", "objPath", eids);
						this._guruKeys.removeEntities("main", eids);
						eids = this._guruKeys.getEidsForAttribute("history", "ri.sys.RevisionOf=" + rid);
						objs.addAll(this._guruKeys.getAttributeValuesForEids("history", "objPath", eids));
						this._guruKeys.removeEntities("history", eids);
						eids = this._guruKeys.getEidsForAttribute("deletes", "ri.sys.RevisionOf=" + rid);
						objs.addAll(this._guruKeys.getAttributeValuesForEids("deletes", "objPath", eids));
						this._guruKeys.removeEntities("deletes", eids);
						// A collected file is kept when any remaining entity in any table still
						// names it. Example: revisions A and B of group r use file f, and an
						// unrelated object C also uses f; removing r drops A and B from the index
						// but keeps f.
						ArrayList<String> used = this._guruKeys.checkForAttribute("main", "objPath", objs);
						used.addAll(this._guruKeys.checkForAttribute("history", "objPath", objs));
						used.addAll(this._guruKeys.checkForAttribute("deletes", "objPath", objs));
						HashSet<String> keep = new HashSet<String>(used);
						objs.forEach(a -> removeUnusedFile(a, keep));
					} catch (SQLException e) {
						this.logError(e);
					}
				} else {
					// A Cid with no index entry records an error, but later Cids are still
					// processed.
					error = "file not found";
				}
			}
		}
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (error != null) {
				reply.setError();
				reply.getPayload().put("error", error);
			}
			reply.getPayload().end();
		} else {
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found", 102);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}

		}
		this.sendSmToCell(reply);

	}

	private void removeUnusedFile(String name, HashSet<String> keep) {
		// Read-only gurus never delete files, even if called.
		if (readOnly)
			return;
		if (!keep.contains(name)) {
			_store.removeFile(name);
		}
	}

	/**
	 * Targeted remove requests are accepted but do nothing.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processTargetedRemove(SystemMessage sm, SmOmap omap) {
		// No reply is sent, whether or not the guru is read only.
		if (readOnly) {
			return;
		}

	}

	/**
	 * Remove the keys listed in the 'keys' array of the query
	 */
	private void processKeyRemove(SystemMessage sm, SmOmap omap) {
		// remove the non system keys from the database;
		String error = null;
		HashMap<String, String> map = ((SmOmap) omap.get("query")).toMap();
		// The entity id is looked up by Cid in the main table; a missing entity means not found.
		String eid = _guruKeys.eidForCid("main", map.get("ri.sys.Cid"));
		if (eid != null) {
			ArrayList<String> keys = ((SmArray) omap.get("keys")).toList();
			PreparedStatement ps;
			try {
				ps = _guruKeys.getDatabase().prepareStatement("DELETE FROM main WHERE entityId = ? AND name = ?");
				keys.forEach(k -> {
					try {
						// Keys starting with an uppercase letter or containing a dot are skipped.
						// Only the rest are deleted from main and from the info database, so
						// system and GAT keys stay.
						if (Character.isUpperCase(k.charAt(0)) || k.contains(".")) {

						} else {
							this._guruInfo.keyDelete(map.get("ri.sys.Cid"), k);
							ps.setString(1, eid);
							ps.setString(2, k);
							ps.addBatch();
						}

					} catch (SQLException e1) {
						this.logError(e1);
					}
				});
				// All deletes run as one batch after every key is queued.
				ps.executeBatch();
				ps.close();
			} catch (SQLException e) {
				this.logError(e);
			}

		} else {
			error = "object not found";
		}
		// Only sync requests get a reply.
		if (sm.isSync()) {
			SystemMessage reply = guruAsyncResponse(sm, omap, _channel);
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found", 102);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}
			this.sendSmToCell(reply);
		}

	}

	/**
	 * set keys /value for a guru object. Keys checked for validity. Adds or change a key/value to a guru object by cid in the query.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processKeySet(SystemMessage sm, SmOmap omap) {
		String error = null;
		SmOmap query = (SmOmap) omap.get("query");
		if (readOnly) {
			error = "read only";
		} else if (query.containsKey("ri.sys.Cid")) {
			HashMap<String, String> map = ((SmOmap) omap.get("attributes")).toMap();
			PreparedStatement ps;
			try {
				ps = _guruKeys.getDatabase().prepareStatement("insert or replace into main values (?,?,?,?,?,?);");
				ArrayList<String> cidList = query.getArray("ri.sys.Cid").toList();

				// A missing Cid records an error and is skipped, and the others are still set.
				for (int i = 0; i < cidList.size(); i++) {

					String eid = _guruKeys.eidForCid("main", cidList.get(i));
					if (eid == null) {
						error = "object not found " + cidList.get(i);
						continue;
					}
					Iterator<String> iter = map.keySet().iterator();
					String key;
					while (iter.hasNext()) {
						key = iter.next();
						// Same rule as KD: only keys starting with a lowercase letter and without
						// a dot are written.
						if (Character.isUpperCase(key.charAt(0)) || key.contains(".")) {

						} else {
							// Each row gets a fresh sequence, the object's entity id, index 0, the
							// key, its value and the tag info.
							ps.setLong(1, GuruAttributesIndexer.getSequence());
							ps.setLong(2, Long.parseLong(eid));
							ps.setLong(3, 0);
							ps.setString(4, key);
							ps.setString(5, map.get(key));
							ps.setString(6, "info");
							ps.addBatch();
							// The same key and value are mirrored into the info database under the
							// Cid.
							this._guruInfo.keySet(cidList.get(i), key, map.get(key));
						}
					}
				}
				// One batch covers every Cid and key; an SQL failure becomes the reply's error.
				ps.executeBatch();
				ps.close();
			} catch (SQLException e) {
				this.logError(e);
				error = e.getMessage();
			}

		} else {
			error = "object not found, query must be ri.sys.Cid";
		}
		// Only sync requests get a reply.
		if (sm.isSync()) {
			SystemMessage reply = guruAsyncResponse(sm, omap, _channel);
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError(error, 102);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}
			this.sendSmToCell(reply);
		}
	}

	/**
	 * remove attributes (INFO Keys) from a guru object by ref
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processAttributesRemove(SystemMessage sm, SmOmap omap) {
		HashMap<String, String> map = ((SmOmap) omap.get("query")).toMap();
		// Deletes the whole info entity named by the ref in the query.
		_guruInfo.deleteInfoEntity(map.get("ref"));
		if (sm.isSync()) {
			SystemMessage reply = sm.syncReplyFrom(_channel, "ack");
			reply.setAck("OK");
			this.sendSmToCell(reply);
		}
	}

	/**
	 * return selected attributes (INFo Keys) matching a query
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processAttributesQuery(SystemMessage sm, SmOmap omap) {
		SmOmap query = (SmOmap) omap.get("query");
		String sort = (String) omap.get("sort");
		ArrayList<String> nkeys = new ArrayList<String>();
		nkeys.addAll(((SmArray) omap.get("keys")).toList());
		int ksize = nkeys.size();
		ArrayList<String> results = new ArrayList<String>();
		// Queries the info database's main table, not the history.
		results.addAll(queryInfo(query, nkeys, sort, false));

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			reply.getPayload().put("keys");
			reply.getPayload().put((SmArray) omap.get("keys"));
			reply.getPayload().put("values");
			Iterator<String> iter = results.iterator();
			String tmp;
			int index = 1;
			// Results are grouped into rows of ksize values in a LinkedHashMap keyed by row
			// number, so rows keep query order. For example, keys [a,b] and results [1,2,3,4] give
			// rows 0=[1,2] and 1=[3,4], written back flat.
			HashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
			String rid = null;
			Boolean retain = false;
			ArrayList<String> tarray = new ArrayList<String>();
			while (iter.hasNext()) {
				tmp = iter.next();
				tarray.add(tmp);
				retain = true;
				if (index == ksize) {
					index = 0;
					rid = Integer.toString(values.size());
					if (retain) {
						values.put(rid, tarray);
						tarray = new ArrayList<String>();
					}
				}
				index++;
			}
			reply.getPayload().startArray();
			values.forEach((k, v) -> v.forEach(a -> reply.getPayload().put(a)));
			reply.getPayload().end();
			reply.getPayload().end();

		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
			Iterator<String> iter = results.iterator();
			String tmp;
			int index = 1;
			HashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
			String rid = null;
			Boolean retain = false;
			ArrayList<String> tarray = new ArrayList<String>();
			while (iter.hasNext()) {
				tmp = iter.next();
				tarray.add(tmp);
				retain = true;
				if (index == ksize) {
					index = 0;
					rid = Integer.toString(values.size());
					if (retain) {
						values.put(rid, tarray);
						tarray = new ArrayList<String>();
					}
				}
				index++;
			}
			reply.getPayload().startArray();
			values.forEach((k, v) -> v.forEach(a -> reply.getPayload().put(a)));
			reply.getPayload().end();
		}
		sendSmToCell(reply);
	}

	/**
	 * return all attributes (INFo Keys) for a ref
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processAttributesKeysAll(SystemMessage sm, SmOmap omap) {
		SmOmap query = (SmOmap) omap.get("query");
		HashMap<String, String> replyMap;

		// Reads every attribute stored for the ref; null means not found.
		replyMap = _guruInfo.getInfoEntity((String) query.get("ref"));

		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (replyMap == null) {
				reply.setError();
				reply.getPayload().end();
			} else {
				reply.getPayload().put("attributes");
				reply.getPayload().startOmap(null);
				replyMap.forEach((k, v) -> reply.getPayload().put(k, v));
				reply.getPayload().end();
				reply.getPayload().end();
			}

		} else {
			if (replyMap == null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError("object not found");
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				reply.add(replyMap);
			}
		}
		sendSmToCell(reply);
	}

	/**
	 * add attributes (INFO Keys) for a ref, replacing any existing ones
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processAttributesAdd(SystemMessage sm, SmOmap omap) {
		HashMap<String, String> map = ((SmOmap) omap.get("attributes")).toMap();
		// Adding replaces: the ref's existing entity is deleted before the new map is inserted.
		_guruInfo.deleteInfoEntity(map.get("ref"));
		_guruInfo.insertInfoEntity(map);
		if (sm.isSync()) {
			SystemMessage reply = sm.syncReplyFrom(_channel, "ack");
			reply.setAck("OK");
			this.sendSmToCell(reply);
		}
	}

	/**
	 * Save an object from the message plane or a file and reply with its attributes.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processObjectSave(SystemMessage sm, SmOmap omap) {
		String[] paths = null;
		HashMap<String, String> map = ((SmOmap) omap.get("attributes")).toMap();
		// The request's attributes are split into the three maps used to build the GAT and the
		// info attributes.
		ArrayList<HashMap<String, String>> maps = GuruAttributesCreator.getAttributeMaps(map);
		byte[] msg = null;
		if (readOnly) {
			// a read only guru reads, deletes and saves nothing; the reply says so
		} else if (omap.containsKey("srcPath") || omap.containsKey("srcPathNoDelete")) {
			// As in GS, srcPath is read and then deleted; srcPathNoDelete leaves the file.
			if (omap.containsKey("srcPath")) {
				msg = GuruUtilities.getFile((String) omap.get("srcPath"));
				if ((msg != null) && (!(new File((String) omap.get("srcPath")).delete()))) {
					System.out.println("delete failed " + omap.get("srcPath"));
				}
			} else {
				msg = GuruUtilities.getFile((String) omap.get("srcPathNoDelete"));
			}
		} else {

			// the body follows in the message

			msg = sm.nextBytes();
		}

		if (msg != null) {
			// The GAT is built from the attributes and the body and signed by this guru.
			// insertObject returns the new Cid, which is looked up again to answer with the stored
			// attributes.
			byte[] gat = GuruAttributesCreator.createGatBytes(_identity, maps.get(0), maps.get(1), msg);

			String cid = this.insertObject(gat, maps.get(2), msg, this._identity.getGuruId());

			// for a reply
			paths = _guruKeys.querySingleKey("ri.sys.Cid", cid);
		}
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}

			// Error numbers: 102 read only, 200 missing srcPath file, 120 otherwise.
			if (paths == null) {
				reply.setError();
				if (readOnly) {
					reply.getPayload().put("errorNumber=102");
					reply.getPayload().put("error=read only");
				} else if (omap.containsKey("srcPath")) {
					reply.getPayload().put("errorNumber=200");
					// The path in the message is read from the attributes map, not from the
					// request map.
					reply.getPayload().put("error=" + "srcPath not found - " + map.get("srcPath"));
				} else {
					reply.getPayload().put("errorNumber=120");
					reply.getPayload().put("error=Object not found");
				}
			} else {
				HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
				reply.getPayload().put("attributes");
				reply.add(replyMap);
			}
			reply.getPayload().end();

		} else {
			// The sync reply starts as an error and is replaced only when the saved object was
			// found again.
			reply = sm.syncReplyFrom(_channel, "error");
			if (paths == null) {
				if (readOnly) {
					reply.setError("read only", 102);
				} else if (omap.containsKey("srcPath")) {
					reply.setError("srcPath not found - " + map.get("srcPath"), 200);
				} else {
					reply.setError("object not found", 120);
				}
			} else {
				reply = sm.syncReplyFrom(_channel, "sync");
				HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(_store.getVerifiedObject(paths)[0]);
				reply.add(replyMap);
			}

		}

		sendSmToCell(reply);

	}

	/**
	 * Save an object with the given attributes, signed by this guru. Ignored when read only.
	 * 
	 * @param map
	 * @param body
	 */
	public void objectSave(HashMap<String, String> map, byte[] body) {
		// Builds and inserts a GAT signed by this guru from attributes and body; saveCertToGuru
		// stores the cert and key objects this way.
		if (readOnly) {
			return;
		}
		ArrayList<HashMap<String, String>> maps = GuruAttributesCreator.getAttributeMaps(map);
		byte[] gat = GuruAttributesCreator.createGatBytes(_identity, maps.get(0), maps.get(1), body);

		this.insertObject(gat, maps.get(2), body, this._identity.getGuruId());

	}

	/**
	 * Finds the newest indexed object matching the query. Returns attrPath, objPath, index as a
	 * decimal string, and Cid, or null when nothing matches or the query fails.
	 */
	private String[] queryObject(SmOmap queryMap, String state) {
		String table = "main";
		if (state != null)
			table = state;
		AtomicInteger cnt = new AtomicInteger(1);
		// A Cid in the query skips rule building and is looked up directly.
		if (queryMap.containsKey("Cid")) {
			return _guruKeys.queryByCid((String) queryMap.get("Cid"));
		}
		if (queryMap.containsKey("ri.sys.Cid")) {
			return _guruKeys.queryByCid((String) queryMap.get("ri.sys.Cid"));
		}

		MakeQuery query = new MakeQuery();
		try {
			// The rules bind attrPath, objPath and ri.sys.Cid of one entity and add one rule per
			// query pair. The result is sorted by index descending and only the last kept, so the
			// highest index wins.
			query.addNonRiri("find=~x~?attrPath~?objPath~?index~?cid");
			query.addNonRiri(
					"tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table + ".value");
			query.addNonRiri("range=last");
			query.addNonRiri("function=~x~sort~DESC~index");
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~?index~attrPath~?attrPath");
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~_~objPath~?objPath");
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~_~ri.sys.Cid~?cid");
			String base = "rule=~set1~" + table + "~?eId:I~_~";
			// A parse error in one pair is only printed; the remaining pairs are still added.
			queryMap.forEach((key, val) -> {
				try {
					this.addKvToRule(query, base, key, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e2) {
					e2.printStackTrace();
				}
			});
		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}

		ResultSet results = null;
		String[] rtn = null;
		try {
			results = _guruKeys.executeQuery(query);
			if (results.next()) {
				rtn = new String[4];
				rtn[0] = results.getString(1);
				rtn[1] = results.getString(2);
				rtn[2] = Long.valueOf(results.getLong(3)).toString();
				rtn[3] = results.getString(4);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the statement releases the result set; errors on close are ignored.
				if (results != null)
					results.getStatement().close();
			} catch (Exception e) {
				// nothing to do
			}
		}
		return rtn;
	}

	/**
	 * Same shape as queryKeyTuples, but run against the info database, with history choosing its
	 * history table.
	 */
	private ArrayList<String> queryInfo(SmOmap queryMap, ArrayList<String> keys, String sort, boolean history) {
		MakeQuery query = new MakeQuery();
		String table = "main";
		if (history)
			table = "history";

		// Builds find=~x~var0~var1... and marks every variable nullable, so an entity lacking a
		// key still yields a row with null there. Example: keys [a,b] give find=~x~var0~var1 and
		// function=~x~nullable~var0~var1.
		StringBuffer sb = new StringBuffer("find=~x");
		StringBuffer nulls = new StringBuffer("function=~x~nullable");
		for (int i = 0; i < keys.size(); i++) {
			String varName = "var" + i;
			sb.append('~');
			sb.append(varName);
			nulls.append('~');
			nulls.append(varName);
		}
		try {

			query.addNonRiri(sb.toString());
			query.addNonRiri(nulls.toString());
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			String rule = null;

			String base = "rule=~set1~" + table + "~?eId:I~_~";
			AtomicInteger cnt = new AtomicInteger(1);
			queryMap.forEach((key, val) -> {
				try {
					this.addKvToRule(query, base, key, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e2) {
				}
			});

			// Each requested key is bound to its own ?var{i} on the same entity.
			for (int i = 0; i < keys.size(); i++) {
				String varName = "?var" + i;
				rule = base + keys.get(i) + "~" + varName;
				query.addNonRiri(rule);
			}
			// Sort keys outside the list get new variables numbered from keys.size().
			addSortFunctions(query, sort, "rule=~set1~" + table + "~?eId:I~_~", keys, keys.size());
		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}

		ResultSet results = null;
		ArrayList<String> rtn = new ArrayList<String>();
		try {
			results = _guruInfo.executeQuery(query);
			while (results.next()) {
				for (int i = 1; i <= keys.size(); i++) {
					String tmp = null;

					tmp = results.getString(i);
					// Nulls become empty strings, so every row has exactly keys.size() entries.
					if (tmp == null)
						rtn.add("");
					else
						rtn.add(tmp);
				}

			}
			results.getStatement().close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return rtn;
	}

	/**
	 * Returns the distinct values of one key across matching entities, sorted ascending.
	 */
	private ArrayList<String> queryKeyRange(SmOmap queryMap, String key, String state) {
		String table = "main";
		if (state != null)
			table = state;
		MakeQuery query = new MakeQuery();
		try {
			query.addNonRiri("find=~x~?values");
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~_~" + key + "~?values");
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			query.addNonRiri("function=~x1~sort~ASC~values");
			query.addNonRiri("function=~x2~distinct");
			AtomicInteger cnt = new AtomicInteger(1);
			String base = "rule=~set1~" + table + "~?eId:I~_~";

			queryMap.forEach((tmpKey, val) -> {
				try {
					this.addKvToRule(query, base, tmpKey, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e2) {
				}
			});

		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}
		ResultSet results = null;
		ArrayList<String> rtn = new ArrayList<String>();
		try {
			results = _guruKeys.executeQuery(query);
			while (results.next()) {
				rtn.add(results.getString(1));

			}
		} catch (SQLException e) {
			e.printStackTrace();

		} finally {
			try {
				if (results != null)
					results.getStatement().close();
			} catch (Exception e) {
				// nothing to do
			}
		}
		return rtn;
	}

	private ArrayList<String> queryKeyNames(SmOmap queryMap, String state) {
		String table = "main";
		if (state != null)
			table = state;
		MakeQuery query = new MakeQuery();
		try {
			query.addNonRiri("find=~x~?values");
			// The name position holds ?values and the value position _, so key names rather than
			// values are collected.
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~_~?values~_");
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			query.addNonRiri("function=~x1~sort~ASC~values");
			query.addNonRiri("function=~x2~distinct");
			AtomicInteger cnt = new AtomicInteger(1);
			String base = "rule=~set1~" + table + "~?eId:I~_~";

			queryMap.forEach((key, val) -> {
				try {
					this.addKvToRule(query, base, key, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e2) {
				}
			});

		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}
		ResultSet results = null;
		ArrayList<String> rtn = new ArrayList<String>();
		try {
			results = _guruKeys.executeQuery(query);
			while (results.next()) {
				rtn.add(results.getString(1));

			}
		} catch (SQLException e) {
			e.printStackTrace();

		} finally {
			try {
				if (results != null)
					results.getStatement().close();
			} catch (Exception e) {
				// nothing to do
			}
		}
		return rtn;
	}

	/**
	 * Returns matching rows flattened, keys.size() strings per row in key order, with missing
	 * values as empty strings.
	 */
	private ArrayList<String> queryKeyTuples(SmOmap queryMap, ArrayList<String> keys, String sort, String state) {
		MakeQuery query = new MakeQuery();
		String table = "main";
		if (state != null)
			table = state;
		StringBuffer sb = new StringBuffer("find=~x");
		StringBuffer nulls = new StringBuffer("function=~x~nullable");
		for (int i = 0; i < keys.size(); i++) {
			String varName = "var" + i;
			sb.append('~');
			sb.append(varName);
			nulls.append('~');
			nulls.append(varName);
		}
		try {

			query.addNonRiri(sb.toString());
			query.addNonRiri(nulls.toString());
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			String rule = null;

			String base = "rule=~set1~" + table + "~?eId:I~_~";
			AtomicInteger cnt = new AtomicInteger(1);
			queryMap.forEach((key, val) -> {
				try {
					this.addKvToRule(query, base, key, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e2) {
				}
			});

			for (int i = 0; i < keys.size(); i++) {
				String varName = "?var" + i;
				String tmpVar = keys.get(i);

				// function:key applies a function to the key's value
				if (tmpVar.contains(":")) {
					// A key written as function:name binds name to the variable and applies the
					// named function to it. For example, f:title at index 3 adds
					// function=~~f~?var3 and a rule binding title to ?var3.
					String[] var = tmpVar.split(":");
					tmpVar = var[1];
					query.addNonRiri("function=~~" + var[0] + "~" + varName);
				}

				rule = base + tmpVar + "~" + varName;
				query.addNonRiri(rule);
			}
			// Sort keys outside the list get new variables numbered from keys.size().
			addSortFunctions(query, sort, "rule=~set1~" + table + "~?eId:I~_~", keys, keys.size());
		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}

		ResultSet results = null;
		ArrayList<String> rtn = new ArrayList<String>();
		try {
			results = _guruKeys.executeQuery(query);
			while (results.next()) {
				for (int i = 1; i <= keys.size(); i++) {
					String tmp = null;

					tmp = results.getString(i);
					if (tmp == null)
						rtn.add("");
					else
						rtn.add(tmp);
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();

		} finally {
			try {
				if (results != null)
					results.getStatement().close();
			} catch (Exception e) {
				// nothing to do
			}
		}
		return rtn;
	}

	protected SystemMessage guruAsyncResponse(SystemMessage sm, SmOmap omap, String from) {
		// Every caller treats a null result as "send no reply".
		return PelvonoAppPortal.createAsyncResponse(sm, omap, from);

	}

	public byte[] readObjectSimple(String query) {
		// query is k=v pairs separated by ~, for example ri.sys.Name=x~ri.sys.Type=y. Returns the
		// verified body of the newest match, or null.
		String[] paths = queryObject(GuruUtilities.stringsAsSmOmap(query.split("~")), null);
		if (paths == null)
			return null;
		return _store.getVerifiedObject(paths)[1];
	}

	public byte[][] readObjectAll(String query) {
		// Returns both the verified GAT bytes and the body, or null when nothing matches.
		String[] paths = queryObject(GuruUtilities.stringsAsSmOmap(query.split("~")), null);
		if (paths == null)
			return null;
		byte[][] ret = _store.getVerifiedObject(paths);
		return ret;
	}

	/**
	 * Adds the rule lines for one query pair. cnt numbers the helper variable ?xxx{cnt}, so
	 * several pairs do not clash; a null value adds nothing.
	 */
	private void addKvToRule(MakeQuery query, String base, String key, Object val, int cnt) throws WelvevoParseException {
		String newValue;
		String value;
		if (val == null) {
			return;
		}
		if (val.getClass() != SmArray.class) {
			value = (String) val;
			// values in {..} are functions applied to the key's value
			if (value.startsWith("{")) {
				// Text in {} is a function. Inner text starting with ? is used as the variable
				// itself, with a function line built around it. Otherwise the key binds ?xxx{cnt},
				// and the function line is function=~xxx{cnt}~ plus the inner text: {f~1} with cnt
				// 2 gives ~?xxx2 and function=~xxx2~f~1.
				newValue = value.substring(1, value.indexOf("}"));
				if (value.startsWith("{?")) {
					query.addNonRiri(base + key + "~" + newValue);
					query.addNonRiri("function=" + value.substring(1, value.indexOf("~")) + "~" + newValue);
				} else {
					query.addNonRiri(base + key + "~" + "?xxx" + cnt);
					query.addNonRiri("function=~xxx" + cnt + "~" + newValue);
				}
			} else {
				// An empty value puts _ in the value position, the same placeholder the base rule
				// uses for the index column, instead of a literal.
				if (value.isEmpty()) {
					query.addNonRiri(base + key + "~_");
				} else {
					query.addNonRiri(base + key + "~" + value);
				}
			}
		} else {
			// Array values become a list function on ?xxx{cnt}; a key ending in ! loses the ! and
			// uses !list instead.
			if (key.endsWith("!")) {
				query.addNonRiri(base + key.substring(0, key.length() - 1) + "~" + "?xxx" + cnt);
				query.addNonRiri("function=~xxx" + cnt + "~!list" + val.toString());
			} else {
				query.addNonRiri(base + key + "~" + "?xxx" + cnt);
				query.addNonRiri("function=~xxx" + cnt + "~list" + val.toString());
			}
		}

	}

	/**
	 * Example, with five keys and title at 3: sort=limit:10:groupby:title:max:date:created adds
	 * function=~~limit~10 and function=~~groupby~var3. It also adds a rule binding created to
	 * ?var5 and function=~sort1~sort~DESC~date~var5.
	 */
	private void addSortFunctions(MakeQuery query, String sort, String base, ArrayList<String> keys, int nextVar) throws WelvevoParseException {
		/**
		 * process sort request
		 * 
		 * generates function=~~limit~{n}, function=~~groupby~var{key} and function=~sort1~sort~{ASC|DESC}~[date~]var{key}...
		 * 
		 * sort keys not in the requested keys each get a new rule with var{nextVar}, var{nextVar+1}...
		 */
		if (sort != null) {
			// formats limit:n, groupby:key, max:keyF1:keyF2, min:keyF1:keyF2
			String[] sParms = sort.split(":");
			int i = 0;
			// limit and groupby parts must come first, and each consumes the argument after it.
			while ((i < sParms.length) && (sParms[i].equals("limit") || sParms[i].equals("groupby"))) {
				if (sParms[i].equals("limit")) {
					StringBuffer sorta = new StringBuffer("function=~~limit~");
					sorta.append(sParms[++i]);
					i++;
					query.addNonRiri(sorta.toString());
					continue;
				} else {
					StringBuffer sorta = new StringBuffer("function=~~groupby~");
					int parmIndex = keys.indexOf(sParms[++i]);
					sorta.append("var" + parmIndex);
					i++;
					query.addNonRiri(sorta.toString());
					continue;
				}
			}

			// A sort made only of limit and groupby parts adds no ordering.
			if (sParms.length <= i) {
				return;
			}

			StringBuffer sortb = new StringBuffer();
			if (sParms[i].equals("min") || sParms[i].equals("max")) {
				sortb = new StringBuffer("function=~sort1~sort~");
				if (sParms[i].equals("max")) {
					sortb.append("DESC");
				} else {
					sortb.append("ASC");
				}
			} else {
				// Anything other than min or max at this point ends without an ordering, which is
				// how all is handled.
				return;
			}
			i++;
			do {
				if (sParms[i].equals("date")) {
					i++;

					int parmIndex = keys.indexOf(sParms[i]);
					// A sort key not among the requested keys gets its own rule and the next free
					// variable.
					if (parmIndex == -1) {
						query.addNonRiri(base + sParms[i] + "~?var" + nextVar);
						sortb.append("~date~var" + nextVar++);
					} else {
						sortb.append("~date~var" + parmIndex);
					}
				} else {
					int parmIndex = keys.indexOf(sParms[i]);
					if (parmIndex == -1) {
						query.addNonRiri(base + sParms[i] + "~?var" + nextVar);
						sortb.append("~var" + nextVar++);
					} else {
						sortb.append("~var" + parmIndex);
					}
				}
			} while (++i < sParms.length);
			if (sortb.length() != 0) {
				query.addNonRiri(sortb.toString());
			}
		}
	}

	private void checkGuruForCert(HashMap<String, String> args) {
		// The cert object is looked up by this guru's id; a missing one is created.
		byte[] file = this.readObjectSimple("ri.sys.objClass=RiCert~ri.sys.Name=" + this._identity.getGuruId());
		if (file == null) {
			this.logError("guru missing cert " + this._identity.getGuruId());
			this.saveCertToGuru(args);
		}

	}

	/**
	 * save this guru's cert and encrypted key to the guru
	 * 
	 * @param args
	 * @return
	 */
	private boolean saveCertToGuru(HashMap<String, String> args) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ri.sys.ObjClass", "RiCert");
		map.put("ri.sys.Name", _identity.getGuruId());
		map.put("ri.sys.Title", _identity.getGuruId());
		map.put("ri.sys.ObjFormat", "cff");
		map.put("ri.sys.Type", "pelvono");
		map.put("ri.sys.SystemID", _identity.getGuruId());
		NodeIdentifier nodeId = new NodeIdentifier(args);
		RtByteBuffer bb = new RtByteBuffer();
		// The cert is a CFF INFO block holding the cell id, public key, name and title.
		bb.appendLine(":INFO");
		bb.appendLine("serialNumber=" + nodeId.cellID);
		bb.appendLine("CERT_ID=" + nodeId.cellID);
		bb.appendLine("PELVONO_ID=" + nodeId.cellID);
		bb.appendLine("CERT_TYPE=pelvono");
		bb.appendLine("CERT=" + nodeId.publicKey); // modulus string
		bb.appendLine("NAME=" + _identity.getGuruId());
		bb.appendLine("TITLE=" + _identity.getGuruId());
		// Saved as an RiCert object, stamped with the identity's next guru timestamp.
		this.objectSave(map, GuruUtilities.writeCff(bb, _identity.nextGuruTimeStamp()).toBytes());
		// now save key to guru
		String key = GuruUtilities.toModPowHex(_identity.getGuruPrivateKey());
		// The same buffer, now with a KEY line holding the private key as hex, is saved as RiKey
		// in bin format. map is reused, so name, title and the other attributes stay the same.
		bb.appendLine("KEY=" + key);
		map.put("ri.sys.ObjClass", "RiKey");
		map.put("ri.sys.ObjFormat", "bin");
		byte[] pp = GuruUtilities.guruHash(GuruUtilities.asBytes(_identity.getGuruId()));
		byte[] keyFile = GuruUtilities.writeCff(bb, GuruUtilities.convertBase36(GuruUtilities.guruTime())).toBytes();
		// The key file is AES-encrypted with the first 16 bytes of a hash; recoverGuruKey and
		// addGuruKey derive their 16 bytes the same way from the supplied pass phrase.
		this.objectSave(map, GuruUtilities.encryptAes(keyFile, Arrays.copyOf(pp, 16)));
		return true;
	}

	private void processGuruAdmin(SystemMessage sm, SmOmap omap) {
		// compareCids and recentCids run without a password. Every other action needs password
		// equal to the admin password, and a missing or wrong password returns silently with no
		// reply.
		String action = (String) omap.get("action");
		if (action.equalsIgnoreCase("compareCids")) {
			this.processGuruAdminCompareCids(sm, omap);
		}
		if (action.equalsIgnoreCase("recentCids")) {
			this.processGuruAdminRecentCids(sm, omap);
		}
		if (!omap.containsKey("password")) {
			return;
		}
		if (!((String) omap.get("password")).equals(this._adminPassword)) {
			return;
		}

		if (action.equalsIgnoreCase("recoverKey")) {
			this.recoverGuruKey(sm, omap);
		}
		if (action.equalsIgnoreCase("addKey")) {
			this.addGuruKey(sm, omap);
		}
		if (action.equalsIgnoreCase("reIndexRepo")) {
			this.reIndexRepo(sm, omap);
		}
		if (action.equalsIgnoreCase("verifyGat")) {
			this.verifyGatFiles(sm, omap);
		}
		if (action.equalsIgnoreCase("verifyGob")) {
			this.verifyGobFiles(sm, omap);
		}
		if (action.equalsIgnoreCase("removeUnused")) {
			this.removeUnused(sm, omap);
		}
		if (action.equalsIgnoreCase("bulkRemove")) {
			this.bulkRemoveFromIndex(sm, omap);
		}

	}

	private void recoverGuruKey(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		String newId = this._identity.getGuruId();
		if (omap.containsKey("certId")) {
			newId = (String) omap.get("certId");
		}
		// The key object is looked up by certId, or by this guru's id when certId is absent.
		byte[] file = this.readObjectSimple("ri.sys.objClass=RiKey~ri.sys.Name=" + newId);
		String error = null;
		if (file == null) {
			error = "File not found";
		}
		byte[] pp = null;
		if (!omap.containsKey("passPhrase")) {
			error = " no pass phrase";
		}
		if (error == null) {
			// The pass phrase is hashed, and its first 16 bytes become the AES key.
			pp = GuruUtilities.guruHash(GuruUtilities.asBytes((String) omap.get("passPhrase")));
			if (pp == null) {
				error = " no pass phrase";
			}
		}

		byte[] key = null;
		if (error == null) {
			key = GuruUtilities.decryptAes(file, Arrays.copyOf(pp, 16));
			if (key == null) {
				error = " decryption failed";
			}

		}
		// The decrypted text must contain CERT_ID= followed by the id; this rejects a wrong pass
		// phrase whose decryption still returned bytes.
		if ((error == null) && (!(new String(key)).contains("CERT_ID=" + newId))) {
			error = " pass phrase invalid";
		}
		if (error == null) {
			// The recovered key replaces the node's key file only when no error occurred.
			_connection._nodeIdentity.saveKeyFile(key);
		}
		// The identity is refreshed even after an error.
		this._identity.updateIdentity();
		if (sm.isSync()) {
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError(error);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}

			this.sendSmToCell(reply);
		}
		return;

	}

	/**
	 * Like recoverGuruKey, but it does not replace this node's key. Instead it reads CERT from the
	 * decrypted CFF info and caches the key and cert under certId.
	 */
	private void addGuruKey(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		byte[] file = this.readObjectSimple("ri.sys.objClass=RiKey~ri.sys.Name=" + (String) omap.get("certId"));
		String error = null;
		if (file == null) {
			error = "File not found";
		}
		byte[] pp = null;
		if (error == null) {
			pp = GuruUtilities.guruHash(GuruUtilities.asBytes((String) omap.get("passPhrase")));
			if (pp == null) {
				error = " no pass phrase";
			}
		}

		byte[] key = null;
		if (error == null) {
			key = GuruUtilities.decryptAes(file, Arrays.copyOf(pp, 16));
			if (key == null) {
				error = " decryption failed";
			}

		}
		if ((error == null) && (!(new String(key)).contains("CERT_ID=" + (String) omap.get("certId")))) {
			error = " pass phrase invalid";
		}
		if (error == null) {
			CffReader reader = new CffReader(new ByteArrayInputStream(key));
			CffInfo info = reader.getInfo();
			try {
				reader.close();
			} catch (IOException e) {
			}
			// The cert text comes from the CERT entry of the decrypted file's INFO block.
			String cert = info.getAsString("CERT");
			this._identity.addKeyToCache((String) omap.get("certId"), GuruUtilities.asString(key), cert);
		}
		if (sm.isSync()) {
			if (error != null) {
				reply = sm.syncReplyFrom(_channel, "error");
				reply.setError(error);
			} else {
				reply = sm.syncReplyFrom(_channel, "ack");
				reply.setAck("OK");
			}

			this.sendSmToCell(reply);
		}
		return;

	}

	private void verifyGatFiles(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		boolean clean = false;
		if (omap.containsKey("clean") && ((String) omap.get("clean")).equals("true")) {
			clean = true;
		}
		ArrayList<String> bad = new ArrayList<String>();
		ArrayList<String> missing = new ArrayList<String>();
		// Each queryValuesForKey call receives the previous call's set, and the final set is
		// treated as the referenced attribute files. The store reports bad and missing files and
		// acts on them only when clean=true.
		HashSet<String> mainGoodFiles = _guruKeys.queryValuesForKey("main", "attrPath", null);
		HashSet<String> deleteGoodFiles = _guruKeys.queryValuesForKey("deletes", "attrPath", mainGoodFiles);
		HashSet<String> goodFiles = _guruKeys.queryValuesForKey("history", "attrPath", deleteGoodFiles);
		this._store.verifyGatFiles(goodFiles, bad, missing, clean);
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_channel, "ack");
			if ((bad.size() == 0) && (missing.size() == 0)) {
				reply.setAck("OK");
			} else {
				// Problems are returned in an ERROR map listing bad and missing files; a clean
				// result is a plain OK ack.
				reply._payload.startOmap("ERROR");
				reply._payload.put("bad");
				reply._payload.put(bad);
				reply._payload.put("missing");
				reply._payload.put(missing);
				reply._payload.end();
			}
			this.sendSmToCell(reply);
		}

	}

	private void verifyGobFiles(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		boolean clean = false;
		if (omap.containsKey("clean") && ((String) omap.get("clean")).equals("true")) {
			clean = true;
		}
		ArrayList<String> bad = new ArrayList<String>();
		ArrayList<String> missing = new ArrayList<String>();
		// Same check as verifyGatFiles, but over the objPath values and the object files.
		HashSet<String> mainGoodFiles = _guruKeys.queryValuesForKey("main", "objPath", null);
		HashSet<String> deleteGoodFiles = _guruKeys.queryValuesForKey("deletes", "objPath", mainGoodFiles);
		HashSet<String> goodFiles = _guruKeys.queryValuesForKey("history", "objPath", deleteGoodFiles);
		this._store.verifyGobFiles(goodFiles, bad, missing, clean);
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_channel, "ack");
			if ((bad.size() == 0) && (missing.size() == 0)) {
				reply.setAck("OK");
			} else {
				reply._payload.startOmap("ERROR");
				reply._payload.put("bad");
				reply._payload.put(bad);
				reply._payload.put("missing");
				reply._payload.put(missing);
				reply._payload.end();
			}
			this.sendSmToCell(reply);
		}

	}

	/**
	 * remove object files not referenced by the main, deletes or history index.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void removeUnused(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		boolean clean = false;
		if (omap.containsKey("clean") && ((String) omap.get("clean")).equals("true")) {
			clean = true;
		}
		HashSet<String> mainGoodFiles = _guruKeys.queryValuesForKey("main", "objPath", null);
		HashSet<String> deleteGoodFiles = _guruKeys.queryValuesForKey("deletes", "objPath", mainGoodFiles);
		HashSet<String> goodFiles = _guruKeys.queryValuesForKey("history", "objPath", deleteGoodFiles);
		// The store returns the unreferenced object files it found; with clean=true it also acts
		// on them.
		ArrayList<String> rtn = this._store.removeUnused(goodFiles, clean);
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_channel, "ack");
			if (rtn.size() != 0) {
				reply._payload.startOmap("OK");
				reply._payload.put("files");
				reply._payload.put(rtn);
				reply._payload.end();
			} else {
				reply.setAck("OK");
			}
			this.sendSmToCell(reply);
		}

	}

	/**
	 * remove GAT files not referenced by the main, deletes or history index.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void bulkRemoveFromIndex(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		boolean clean = false;
		if (omap.containsKey("clean") && ((String) omap.get("clean")).equals("true")) {
			clean = true;
		}

		HashSet<String> mainGoodFiles = _guruKeys.queryValuesForKey("main", "attrPath", null);
		HashSet<String> deleteGoodFiles = _guruKeys.queryValuesForKey("deletes", "attrPath", mainGoodFiles);
		HashSet<String> goodFiles = _guruKeys.queryValuesForKey("history", "attrPath", deleteGoodFiles);
		// Same pattern over attrPath values, passing the set to the store's GAT removal.
		ArrayList<String> rtn = this._store.removeUnusedGat(goodFiles, clean);
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_channel, "ack");
			if (rtn.size() != 0) {
				reply._payload.startOmap("OK");
				reply._payload.put("files");
				reply._payload.put(rtn);
				reply._payload.end();
			} else {
				reply.setAck("OK");
			}
			this.sendSmToCell(reply);
		}

	}

	private void reIndexRepo(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		// The keys database is rebuilt first, because the info index is rebuilt from it.
		_guruKeys.reindex();
		_guruInfo.rebuildIndex(_guruKeys);
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_channel, "ack");
			reply.setAck("OK");
			this.sendSmToCell(reply);
		}

	}

	private void processGuruAdminCompareCids(SystemMessage sm, SmOmap omap) {
		// Returns the Cids from the request that this guru lacks; an empty result leaves out
		// values.
		ArrayList<String> missing = _guruKeys.missingCids(omap.getArray("cids").toList());
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (!missing.isEmpty()) {
				reply.getPayload().put("values");
				reply.getPayload().put(missing);
			}
			reply.getPayload().end();
		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
			if (!missing.isEmpty()) {
				reply.getPayload().put(missing);
			}
		}
		sendSmToCell(reply);

	}

	/**
	 * 
	 * Returns an Array List of cids selected by after, limit and before.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void processGuruAdminRecentCids(SystemMessage sm, SmOmap omap) {
		// after, limit and before are passed as strings and may be null when absent.
		ArrayList<String> newcids = _guruKeys.allCids((String) omap.get("after"), (String) omap.get("limit"), (String) omap.get("before"));
		SystemMessage reply;
		if (!sm.isSync()) {
			reply = this.guruAsyncResponse(sm, omap, _channel);
			if (reply == null) {
				return;
			}
			if (!newcids.isEmpty()) {
				reply.getPayload().put("values");
				reply.getPayload().put(newcids);
			}
			reply.getPayload().end();
		} else {
			reply = sm.syncReplyFrom(_channel, "sync");
			if (!newcids.isEmpty()) {
				reply.getPayload().put(newcids);
			}
		}
		sendSmToCell(reply);
	}

	public static void main(String[] args) {
		HashMap<String, String> startupArgs;
		GuruKeysPortal _client;
		// Startup arguments become the map the constructor reads, and monitorInput then keeps the
		// process handling input.
		startupArgs = parseArgs(args);
		_client = new GuruKeysPortal(null, startupArgs);
		_client.monitorInput();
	}
}
