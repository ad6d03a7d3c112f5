/*
 * Drives the guru portal of a one-cell setup as another portal would. A "tester" client sends guru
 * "action" messages written as riri strings, such as ^OS saves, ^OR/^OA/^OP/^GR reads,
 * ^KV/^KT/^KR/^KQ/^KA key queries, ^KS/^KD info keys, ^AS/^AA/^AQ/^AD info entities, ^OM/^OD/^OX
 * revisions and purges, and ^OQ sql or welvevo queries. The sync reply's api and first item are
 * then checked. Async commands carry a replyEvent, and next scans incoming messages for a first
 * omap of that name. All tests share one guru and its home folder, so each test uses its own
 * ObjClass and Lot values to keep its results apart.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/** The guru's object, key and info commands as another portal sends them to the admin's guru. */
public class GuruKeysPortalTest extends TestCell.OneCell {

	/**
	 * Set in start; GuruPeerTest also assigns it so the static helpers here send through its
	 * client.
	 */
	static TestCell.Client _c;

	@BeforeAll
	static void start() throws Exception {
		_c = _cell.client("tester");
	}

	/** An OS as GuruUtilities.guruObjectSave sends it, with attributes given as riri "a=1+b=2". */
	static SystemMessage os(String attrs, String extra, byte[] body) {
		// The client's channel is passed as the fourth argument; msg passes null there instead.
		SystemMessage sm = new SystemMessage("guru", "action", null, _c.getChannel());
		// Example: os("Lot=L1", "srcPath=/t", null) sends "^OS+srcPath=/t+attributes=^Lot=L1".
		sm.addRiriString("^OS" + (extra == null ? "" : "+" + extra) + "+attributes=^" + attrs);
		// With a null body the object must come from a srcPath or srcPathNoDelete option instead.
		if (body != null) sm.add(body);
		return _c.sendSyncSmToCell(sm, null);
	}

	static String save(String attrs, String body) {
		SystemMessage r = os(attrs, null, body.getBytes());
		// Every reader rewinds before reading, so a reply can be read again from its first item.
		r.rewind();
		// The first omap of an OS reply holds the saved attributes, including the new ri.sys.Cid.
		return (String) r.nextOmap().get("ri.sys.Cid");
	}

	static SystemMessage req(String riri) {
		return _c.request("guru", "action", riri);
	}

	static List<String> array(SystemMessage r) {
		r.rewind();
		// List replies carry their results as one array in the payload.
		return r.getPayload().getArray().toList();
	}

	static String ack(SystemMessage r) {
		// The api of the reply is "ack", "error" or "sync", depending on what the tests expect.
		return r.getApi();
	}

	@Test
	public void objectSaveFromMessageSrcPathAndSrcPathNoDelete() throws Exception {
		SystemMessage r = os("ri.sys.ObjClass=os.test+Lot=L1", null, "os body".getBytes());
		assertEquals("sync", r.getApi());
		r.rewind();
		HashMap<String, String> map = r.nextOmap().toMap();
		assertEquals("L1", map.get("Lot"));
		assertEquals("os.test", map.get("ri.sys.ObjClass"));
		assertEquals(GuruUtilities.hexIt(GuruUtilities.guruHash("os body".getBytes())), map.get("ri.sys.ObjHash"));
		// The body is stored in guru/repo under a file named by the hex guru hash of its bytes.
		assertTrue(new File(_cell._home, "guru/repo/" + map.get("ri.sys.ObjHash")).exists());

		File src = File.createTempFile("osrc", ".bin");
		Files.writeString(src.toPath(), "from srcPath");
		r = os("ri.sys.ObjClass=os.test+Lot=L2", "srcPath=" + src, null);
		// A srcPath source file is removed once saved; the srcPathNoDelete case below keeps it.
		assertFalse(src.exists());
		r.rewind();
		String cid = (String) r.nextOmap().get("ri.sys.Cid");
		assertEquals("from srcPath", new String(body(req("^OR+query=^ri.sys.Cid=" + cid))));

		Files.writeString(src.toPath(), "from srcPathNoDelete");
		r = os("ri.sys.ObjClass=os.test+Lot=L3", "srcPathNoDelete=" + src, null);
		assertTrue(src.exists());
		r.rewind();
		assertEquals("L3", r.nextOmap().get("Lot"));

		// No client channel is set here, so the reply arrives asynchronously as an omap named by
		// replyEvent, with the attributes nested inside it.
		SystemMessage sm = msg("^OS+replyEvent=osA+attributes=^ri.sys.ObjClass=os.test+Lot=L4");
		sm.add("async body".getBytes());
		_c.sendSmToCell(sm);
		assertEquals("L4", ((SmOmap) next("osA").get("attributes")).get("Lot"));
	}

	@Test
	public void unwrittenObjectsAndKeysAreNotIndexed() throws Exception {
		File repo = new File(_cell._home, "guru/repo"), moved = new File(_cell._home, "guru/repo.moved");
		// The repo folder is swapped for a plain file so that writing the object fails.
		assertTrue(repo.renameTo(moved));
		Files.writeString(repo.toPath(), "not a folder");
		try {
			assertEquals("error", os("ri.sys.ObjClass=os.test+Lot=F1", null, "unwritten".getBytes()).getApi());
		} finally {
			// The folder is restored in finally so that later tests can still save.
			repo.delete();
			moved.renameTo(repo);
		}
		// The failed save must leave no index entry for Lot F1.
		assertTrue(array(req("^KV+keys=~Lot+query=^Lot=F1")).isEmpty());
		// a guru key whose key file cannot be written is not saved
		new GuruCertGenerator().createGuruKey(File.createTempFile("notadir", ".tmp").getPath());
		assertTrue(array(req("^KV+keys=~Name+query=^ObjClass=RiGuruKey")).isEmpty());
	}

	static byte[] body(SystemMessage r) {
		r.rewind();
		// For read replies, the first item is the object body as bytes.
		return r.nextBytes();
	}

	@Test
	public void objectReadsOaOpOrGr() throws Exception {
		String cid = save("ri.sys.ObjClass=read.test+Lot=R1", "read body");
		SystemMessage r = req("^OA+query=^ri.sys.Cid=" + cid);
		r.rewind();
		assertEquals("R1", r.nextOmap().get("Lot"));
		assertEquals("read body", new String(r.nextBytes()));

		File dst = File.createTempFile("opdst", ".bin");
		// OP writes the body to dstPath and answers "sync" instead of returning the bytes.
		r = req("^OP+dstPath=" + dst + "+query=^Lot=R1");
		assertEquals("sync", r.getApi());
		assertEquals("read body", Files.readString(dst.toPath()));

		assertEquals("read body", new String(body(req("^OR+query=^Lot=R1"))));

		// A GR reply has three byte items in order: the GAT, the body, and the guru id of the
		// local guru.
		r = req("^GR+scope=local+query=^ri.sys.Cid=" + cid);
		r.rewind();
		byte[] gat = r.nextBytes();
		assertEquals(cid, GuruAttributesCreator.convertGatCborToMap(gat).get("ri.sys.Cid"));
		assertEquals("read body", new String(r.nextBytes()));
		assertEquals(GuruKeysPortal.guruPortal.getGuruId(), new String(r.nextBytes()));
	}

	@Test
	public void keyQueries() throws Exception {
		save("ri.sys.ObjClass=kq.test+Lot=K1+Wafer=1", "k1");
		save("ri.sys.ObjClass=kq.test+Lot=K2+Wafer=2", "k2");
		save("ri.sys.ObjClass=kq.test+Lot=K3+Wafer=3", "k3");
		// The sort is applied here because the order of KV rows is not fixed.
		assertEquals(List.of("K1", "K2", "K3"), sorted(array(req("^KV+keys=~Lot+query=^ObjClass=kq.test"))));
		// limit:1 with max:Lot keeps the single highest Lot, which is K3.
		assertEquals(List.of("K3"), array(req("^KV+keys=~Lot+sort=limit:1:max:Lot+query=^ObjClass=kq.test")));
		// KT flattens its tuples into one list of key values per row. min:Wafer with limit 2 gives
		// the K1 row then the K2 row.
		assertEquals(List.of("K1", "1", "K2", "2"), array(req("^KT+keys=~Lot~Wafer+sort=limit:2:min:Wafer+query=^ObjClass=kq.test")));
		// a sort field that is no key takes a variable of its own, not that of the third key
		assertEquals(List.of("K2", "kq.test", "2"), array(req("^KT+keys=~Lot~ObjClass~Wafer+sort=limit:1:max:ObjHash+query=^ObjClass=kq.test")));
		// no update guru: nothing
		assertEquals(List.of(), array(req("^KT+keys=~Lot+scope=updateOnly+query=^ObjClass=kq.test")));
		// KQ lists the key names found on matching objects, not their values.
		assertTrue(array(req("^KQ+query=^ObjClass=kq.test")).containsAll(List.of("Lot", "Wafer")));
		assertEquals(List.of("K1", "K2", "K3"), sorted(array(req("^KR+keys=~Lot+query=^ObjClass=kq.test"))));
		// Nothing has been deleted, so the deletes state has no rows.
		assertEquals(List.of(), array(req("^KR+keys=~Lot+state=deletes+query=^ObjClass=kq.test")));
		// async: the reply carries values and keys
		_c._received.clear();
		_c.sendSmToCell(msg("^KR+replyEvent=kr+keys=~Lot+query=^ObjClass=kq.test"));
		SmOmap kr = next("kr");
		assertEquals(List.of("K1", "K2", "K3"), sorted(kr.getArray("values").toList()));
		assertEquals(List.of("K1", "K2", "K3"), sorted(kr.getArray("keys").toList()));
		SystemMessage r = req("^KA+query=^Lot=K2");
		r.rewind();
		assertEquals("2", r.nextOmap().get("Wafer"));
	}

	static SystemMessage msg(String riri) {
		// Used for async sends, where the reply is looked up by its replyEvent name instead of
		// being awaited.
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.addRiriString(riri);
		return sm;
	}

	/** The omap of the next async message whose first omap has the given name. */
	static SmOmap next(String name) throws Exception {
		// _c.next(null) returns null when no message comes, which ends the loop and fails the
		// test.
		for (SystemMessage sm = _c.next(null); sm != null; sm = _c.next(null)) {
			sm.rewind();
			SmOmap m = sm.nextOmap();
			// The first omap's name is the replyEvent given in the request, for example osA, kr or
			// aq.
			if (m != null && name.equals(m.getName())) return m;
		}
		fail("no " + name);
		return null;
	}

	static List<String> sorted(List<String> l) {
		ArrayList<String> s = new ArrayList<>(l);
		// Passing null sorts by natural String order.
		s.sort(null);
		return s;
	}

	@Test
	public void infoKeysSetAndDelete() throws Exception {
		String cid = save("ri.sys.ObjClass=ks.test+Lot=S1", "ks");
		// The attributes are an omap running from ^ to ^. The assertions expect color to be stored
		// while Shade is not kept.
		assertEquals("ack", ack(req("^KS+attributes=^color=blue+Shade=dark^+query=^ri.sys.Cid=~" + cid)));
		SystemMessage r = req("^KA+query=^ri.sys.Cid=" + cid);
		r.rewind();
		HashMap<String, String> map = r.nextOmap().toMap();
		assertEquals("blue", map.get("color"));
		assertFalse(map.containsKey("Shade"));
		// The same key is also written to guruLocalInfo.sqlite, where localInfo reads it back.
		assertEquals("blue", localInfo(cid, "color"));
		// a cid that is not indexed is an error, and the one that is still gets its key
		assertEquals("error", ack(req("^KS+attributes=^tint=pale^+query=^ri.sys.Cid=~" + cid + "~X0000000AAAAAAAA")));
		r = req("^KA+query=^ri.sys.Cid=" + cid);
		r.rewind();
		assertEquals("pale", r.nextOmap().get("tint"));
		// KD removes the named key from both the attributes and the local info table.
		assertEquals("ack", ack(req("^KD+keys=~color+query=^ri.sys.Cid=" + cid)));
		r = req("^KA+query=^ri.sys.Cid=" + cid);
		r.rewind();
		assertFalse(r.nextOmap().toMap().containsKey("color"));
		assertNull(localInfo(cid, "color"));
	}

	static String localInfo(String cid, String name) throws Exception {
		try (Connection db = RITdbUtilities.openDb(new File(_cell._home, "guru/guruLocalInfo.sqlite"), null)) {
			// The main table keeps the object's Cid in value2 and the key name in name.
			PreparedStatement ps = db.prepareStatement("select value from main where value2=? and name=?");
			ps.setString(1, cid);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			// Returns null when no row matches, for example after the key was deleted.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void infoEntitiesAddQueryAllDelete() throws Exception {
		assertEquals("ack", ack(req("^AS+attributes=^ref=r1+tool=T1+bay=B1")));
		assertEquals("ack", ack(req("^AS+attributes=^ref=r2+tool=T2+bay=B1")));
		// Setting ref r2 again replaces its tool, so AA later returns T3 rather than T2.
		assertEquals("ack", ack(req("^AS+attributes=^ref=r2+tool=T3+bay=B1")));
		SystemMessage r = req("^AA+query=^ref=r2");
		r.rewind();
		assertEquals("T3", r.nextOmap().get("tool"));
		assertEquals(List.of("r1", "r2"), sorted(array(req("^AQ+keys=~ref+query=^bay=B1"))));
		// With two keys, the values come back as ref, tool pairs flattened into one list.
		assertEquals(List.of("r2", "T3"), array(req("^AQ+keys=~ref~tool+query=^tool=T3")));
		assertEquals("ack", ack(req("^AD+query=^ref=r1")));
		assertEquals(List.of("r2"), array(req("^AQ+keys=~ref+query=^bay=B1")));
		// from 12 rows on, the rows still come in the sorted order
		List<String> refs = new ArrayList<>();
		// This adds 15 refs, q10 to q24. All are two digits, so string order equals numeric order.
		// Inserting each new ref at the front builds the descending list that max:ref should
		// return.
		for (int i = 10; i < 25; i++) {
			req("^AS+attributes=^ref=q" + i + "+bay=B9");
			refs.add(0, "q" + i);
		}
		assertEquals(refs, array(req("^AQ+keys=~ref+sort=max:ref+query=^bay=B9")));
		_c.sendSmToCell(msg("^AQ+replyEvent=aq+keys=~ref+sort=max:ref+query=^bay=B9"));
		assertEquals(refs, next("aq").getArray("values").toList());
	}

	@Test
	public void mutateObsoleteAndPurge() throws Exception {
		String cid = save("ri.sys.ObjClass=om.test+ri.sys.Title=first+Lot=M1+Step=s1", "om body");
		// OM is built as a direct omap so that Step can carry an empty value. An empty value
		// removes that key from the new revision.
		SystemMessage om = new SystemMessage("guru", "action", null, null);
		om.getPayload().startOmap("OM");
		om.getPayload().put("attributes");
		om.getPayload().startOmap(null);
		om.getPayload().put("Lot", "M2");
		om.getPayload().put("Step", "");
		om.getPayload().end();
		om.getPayload().put("query");
		om.getPayload().startOmap(null);
		om.getPayload().put("ri.sys.Cid", cid);
		om.getPayload().end();
		om.getPayload().end();
		// Mutating writes a new revision whose RevisionOf points to the old Cid and which has a
		// Cid of its own.
		assertEquals("ack", _c.sendSyncSmToCell(om, null).getApi());
		SystemMessage r = req("^KA+query=^RevisionOf=" + cid);
		r.rewind();
		HashMap<String, String> map = r.nextOmap().toMap();
		assertEquals("M2", map.get("Lot"));
		assertFalse(map.containsKey("Step"));
		assertNotEquals(cid, map.get("ri.sys.Cid"));
		// The replaced revision's Lot, M1, moves to the history state.
		assertEquals(List.of("M1"), array(req("^KV+keys=~Lot+state=history+query=^RevisionOf=" + cid)));

		// Deleting the revision empties the main state and moves its Lot to the deletes state.
		assertEquals("ack", ack(req("^OD+query=^ri.sys.Cid=~" + map.get("ri.sys.Cid"))));
		assertTrue(array(req("^KV+keys=~Lot+query=^RevisionOf=" + cid)).isEmpty());
		assertEquals(List.of("M2"), array(req("^KV+keys=~Lot+state=deletes+query=^RevisionOf=" + cid)));

		// OX purges only with the right password; a wrong one answers "error" and leaves the body
		// file in place.
		assertEquals("error", ack(req("^OX+password=wrong+query=^ri.sys.Cid=~" + cid)));
		File obj = new File(map.get("objPath"));
		assertTrue(obj.exists());
		assertEquals("ack", ack(req("^OX+password=guru+query=^ri.sys.Cid=~" + cid)));
		// After the purge, the object is gone from all three states and its body file is removed.
		for (String state : new String[] { "main", "history", "deletes" }) {
			assertTrue(array(req("^KV+keys=~Lot+state=" + state + "+query=^RevisionOf=" + cid)).isEmpty(), state);
		}
		assertFalse(obj.exists());
	}

	@Test
	public void objectQuerySqlWelvevoEventDateWindowAndLimit() throws Exception {
		File dbFile = File.createTempFile("ritdb", ".ritdb");
		try (Connection db = RITdbUtilities.openDb(dbFile, null)) {
			GuruAttributesIndexer.createTable(db, "ritdb1");
			// Two rows are inserted, Lot Q1 and Lot Q2, with different first columns.
			db.createStatement().executeUpdate("insert into ritdb1 values (1000,1,0,'Lot','Q1',null),(2000,2,0,'Lot','Q2',null)");
		}
		// The database file itself is saved as the object body.
		SystemMessage r = os("ri.sys.ObjClass=RITdb.test", "srcPathNoDelete=" + dbFile, null);
		r.rewind();
		String cid = (String) r.nextOmap().get("ri.sys.Cid");
		// limit=1 leaves one row. Its two columns come back flattened, so values has two items,
		// with the column names under keys.
		SmOmap res = oq("^OQ+sql=SELECT value, eventDate(sequence) FROM ritdb1 order by sequence+eventDate=true+limit=1+query=^ri.sys.Cid=~" + cid);
		assertEquals(List.of("value", "eventDate(sequence)"), res.getArray("keys").toList());
		List<String> values = res.getArray("values").toList();
		assertEquals(2, values.size());
		assertEquals("Q1", values.get(0));
		assertNotNull(values.get(1));
		// A welvevo find over the ritdb1 tuple binds ?v to each Lot value, so both Q1 and Q2 are
		// returned.
		res = oq("^OQ+welvevo=^find=~x~?v+tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~?eId:I~_~Lot~?v^+query=^ri.sys.Cid=~" + cid);
		assertEquals(List.of("Q1", "Q2"), sorted(res.getArray("values").toList()));
		// window=all lets the count cover both rows, which gives "2".
		res = oq("^OQ+sql=SELECT count(*) FROM ritdb1+window=all+query=^ri.sys.Cid=~" + cid);
		assertEquals(List.of("2"), res.getArray("values").toList());
	}

	static SmOmap oq(String riri) {
		SystemMessage r = req(riri);
		// The failure message prints the reply's CBOR and is built only when the assertion fails.
		assertEquals("sync", r.getApi(), () -> { r.rewind(); return r.printNextCbor(); });
		r.rewind();
		return r.nextOmap();
	}
}
