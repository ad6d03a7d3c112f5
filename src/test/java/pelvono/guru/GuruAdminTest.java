/*
 * Exercises the guru portal of a test cell over nodeAdmin and GA requests from a watcher client,
 * then runs GuruBootIndexer on the same repo. The watcher's client is shared with
 * GuruKeysPortalTest, and the tests go through that class's req, save, next and array helpers.
 * Objects saved with expireInSecs=1, followed by a 2.1-second sleep, give expired entries for the
 * clean and indexer checks.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The guru's nodeAdmin and GA commands, its clean timer and GuruBootIndexer. */
public class GuruAdminTest extends TestCell.OneCell {

	static TestCell.Client _c;
	static File _repo;

	@BeforeAll
	static void start() throws Exception {
		// Admin commands are queued in _received instead of being handled, so the tests can read
		// them from the same queue as other messages.
		_c = new TestCell.Client(_cell.args("channel=watcher", "nodeName=watcher")) {
			@Override
			public void handleAdminCommand(SystemMessage sm, SmOmap omap) {
				_received.offer(sm);
			}
		};
		// GuruKeysPortalTest's helpers send and read through this field, so it must be set before
		// any of them runs.
		GuruKeysPortalTest._c = _c;
		_repo = new File(_cell._home, "guru/repo");
	}

	static SystemMessage req(String riri) {
		return GuruKeysPortalTest.req(riri);
	}

	static String save(String attrs) {
		return GuruKeysPortalTest.save(attrs, attrs);
	}

	static SmOmap ping() throws Exception {
		// Cleared first so the next pong read is this ping's answer and not one left from earlier.
		_c._received.clear();
		SystemMessage sm = new SystemMessage("guru", "nodeAdmin", null, null);
		sm.addRiriString("^ping+replyEvent=pong");
		_c.sendSmToCell(sm);
		return GuruKeysPortalTest.next("pong");
	}

	static void setProperty(String riri) {
		SystemMessage sm = new SystemMessage("guru", "nodeAdmin", null, null);
		sm.addRiriString("^setProperty+" + riri);
		_c.sendSmToCell(sm);
	}

	static boolean inMain(String cid) {
		return !GuruKeysPortalTest.array(req("^KV+keys=~Cid+query=^Cid=" + cid)).isEmpty();
	}

	@Test
	public void nodeAdminPingSetPropertyCleanAndGuruChange() throws Exception {
		SmOmap pong = ping();
		assertEquals(_repo.getPath(), pong.get("repo"));
		assertNotNull(pong.get("repoSizeMB"));
		setProperty("maxRepoSizeMB=5");
		assertEquals("5", ping().get("maxRepoMB"));

		_c._received.clear();
		String cid = save("ri.sys.ObjClass=RITdb.log+expireInSecs=1+Lot=E1");
		assertEquals(cid, GuruKeysPortalTest.next("guruChange").get("Cid"));
		// The file named by attrPath in the KA answer is watched to see when the clean removes the
		// object.
		File gat = new File(attr(cid, "attrPath"));
		assertTrue(gat.exists() && inMain(cid));
		// Waits past the one-second expireInSecs so that the clean set next finds the object
		// expired.
		Thread.sleep(2100);
		setProperty("clean=true");
		assertTrue(waitFor(() -> !gat.exists()));
		assertFalse(inMain(cid));
	}

	static String attr(String cid, String key) {
		SystemMessage r = req("^KA+query=^ri.sys.Cid=" + cid);
		// Rewinds so nextOmap reads the reply from its first item, whatever was read before.
		r.rewind();
		return (String) r.nextOmap().get(key);
	}

	static boolean waitFor(java.util.function.BooleanSupplier check) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then returns the last check's result
		// so the caller can assert on it.
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return check.getAsBoolean();
	}

	@Test
	public void guruAdminCidsChecksAndKeys() throws Exception {
		String cid = save("ri.sys.ObjClass=ga.test+Lot=G1");
		// Of the two cids given, only the one never saved comes back.
		assertEquals(List.of("X0000000AAAAAAAA"), GuruKeysPortalTest.array(req("^GA+action=compareCids+cids=~" + cid + "~X0000000AAAAAAAA")));
		assertTrue(GuruKeysPortalTest.array(req("^GA+action=recentCids+after=2000-01-01T00:00:00+limit=100")).contains(cid));

		assertEquals("OK", name(req("^GA+action=verifyGat+password=guru")));
		// Junk files named like repo entries, a .gat and its bare object, must show up as bad in
		// the verify answers and then be removed by bulkRemove and removeUnused.
		File junkGat = new File(_repo, "0123456789ABCDEF0123456789ABCDEF01234567.gat");
		File junkObj = new File(_repo, "0123456789ABCDEF0123456789ABCDEF01234567");
		Files.writeString(junkGat.toPath(), "junk");
		Files.writeString(junkObj.toPath(), "junk");
		SystemMessage r = req("^GA+action=verifyGat+password=guru");
		r.rewind();
		assertEquals(List.of(junkGat.getName()), r.nextOmap().getArray("bad").toList());
		r = req("^GA+action=verifyGob+password=guru");
		r.rewind();
		assertEquals(List.of(junkObj.getName()), r.nextOmap().getArray("bad").toList());
		r = req("^GA+action=bulkRemove+password=guru+clean=true");
		r.rewind();
		assertEquals(List.of(junkGat.getPath()), r.nextOmap().getArray("files").toList());
		r = req("^GA+action=removeUnused+password=guru+clean=true");
		r.rewind();
		assertEquals(List.of(junkObj.getPath()), r.nextOmap().getArray("files").toList());
		assertFalse(junkGat.exists() || junkObj.exists());
		assertEquals("OK", name(req("^GA+action=verifyGob+password=guru")));

		String id = GuruKeysPortal.guruPortal.getGuruId();
		assertEquals("ack", req("^GA+action=addKey+password=guru+certId=" + id + "+passPhrase=" + id).getApi());
		assertTrue(req("^GA+action=addKey+password=guru+certId=+passPhrase=x").getError().endsWith("pass phrase invalid"));
		assertEquals("error", req("^GA+action=recoverKey+password=guru+passPhrase=wrong").getApi());
		assertEquals("ack", req("^GA+action=recoverKey+password=guru+passPhrase=" + id).getApi());
	}

	static String name(SystemMessage r) {
		r.rewind();
		return r.nextOmap().getName();
	}

	@Test
	public void reIndexRepoKeepsInfoKeysAndTrash() throws Exception {
		String cid = save("ri.sys.ObjClass=ri.test+Lot=I1");
		assertEquals("ack", req("^KS+attributes=^color=green^+query=^ri.sys.Cid=~" + cid).getApi());
		assertEquals("ack", req("^GA+action=reIndexRepo+password=guru").getApi());
		assertEquals("I1", attr(cid, "Lot"));
		assertEquals("green", attr(cid, "color"));
		// the clean after a reindex still empties the trash
		String log = save("ri.sys.ObjClass=RITdb.log+expireInSecs=1+Lot=I2");
		File gat = new File(attr(log, "attrPath"));
		Thread.sleep(2100);
		setProperty("clean=true");
		assertTrue(waitFor(() -> !gat.exists()));
	}

	@Test
	public void bootIndexerRebuildsKeysFromGatFiles() throws Exception {
		String cid = save("ri.sys.ObjClass=bi.test+Lot=B1");
		String old = save("ri.sys.ObjClass=bi.test+expireInSecs=1+Lot=B2");
		Thread.sleep(2100);
		File home = Files.createTempDirectory("bootidx").toFile();
		GuruBootIndexer.main(new String[] { "home=" + home, "repo=" + _repo });
		assertEquals("main", table(home, cid));
		assertEquals("trash", table(home, old));
		// With indexGuru and ignoreExpires=true, the expired object that went to trash on the
		// first run is indexed into main.
		GuruBootIndexer.main(new String[] { "home=" + home, "repo=" + _repo, "indexGuru", "ignoreExpires=true" });
		assertEquals("main", table(home, old));
	}

	/**
	 * Checks main before trash and returns the first table holding a ri.sys.Cid row with that
	 * value, or null if neither does.
	 */
	static String table(File home, String cid) throws Exception {
		try (Connection db = RITdbUtilities.openDb(new File(home, "guruKeys.sqlite"), null)) {
			for (String t : new String[] { "main", "trash" }) {
				PreparedStatement ps = db.prepareStatement("select 1 from " + t + " where name='ri.sys.Cid' and value=?");
				ps.setString(1, cid);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) return t;
			}
		}
		return null;
	}
}
