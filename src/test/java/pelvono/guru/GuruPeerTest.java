/*
 * Starts a second guru, guru2, in the same cell beside the admin's guru. Its archive and repo
 * folders are seeded with attribute and body files copied from objects first saved through the
 * admin's guru. The tests then check that guru2 indexes both folders and keeps them apart. They
 * also cover GC copies and GU updates from the admin's guru, a readOnly guru3 refusing OS and GS,
 * and IE export into a zip and a folder followed by import into guru2. GuruKeysPortalTest's static
 * helpers are reused by pointing its _c at this test's client.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.sm.SystemMessage;

/** A second guru, started as GuruKeysPortal's main starts one, beside the admin's guru. */
public class GuruPeerTest extends TestCell.OneCell {

	static TestCell.Client _c;
	static File _archive;
	static String _archived;

	@BeforeAll
	static void start() throws Exception {
		_c = _cell.client("tester");
		// The helpers from GuruKeysPortalTest send through their own static _c, so it must be set
		// before save is called.
		GuruKeysPortalTest._c = _c;
		// an object of the admin's guru, its two files copied into an archive folder
		_archived = GuruKeysPortalTest.save("ri.sys.ObjClass=arch.test+Lot=A1", "archived body");
		_archive = Files.createTempDirectory("archive").toFile();
		// The archived object's files keep their names, and thus its Cid, when guru2 indexes them.
		copyFiles(_archived, _archive);
		// and one in the new guru's repo
		File home = Files.createTempDirectory("guru2").toFile();
		// The repo sits at guru2/repo under the new home.
		File repo = new File(home, "guru2/repo");
		repo.mkdirs();
		for (String lot : new String[] { "A0", "A2" }) {
			copyFiles(GuruKeysPortalTest.save("ri.sys.ObjClass=repo.test+Lot=" + lot, "repo body " + lot), repo);
		}
		// guruArchive points at the archive folder; indexGuru=true is passed alongside it. The
		// portal object is not kept, and the tests reach it only through the guru2 channel.
		new GuruKeysPortal(null, _cell.args("channel=guru2", "nodeName=guru2", "home=" + home, "guruArchive=" + _archive, "indexGuru=true"));
	}

	static void copyFiles(String cid, File dir) throws Exception {
		SystemMessage r = GuruKeysPortalTest.req("^KA+query=^ri.sys.Cid=" + cid);
		r.rewind();
		var map = r.nextOmap().toMap();
		// attrPath and objPath come from the KA reply and give the object's two files.
		for (String path : new String[] { map.get("attrPath"), map.get("objPath") }) {
			Files.copy(new File(path).toPath(), new File(dir, new File(path).getName()).toPath());
		}
	}

	static List<String> cids(String channel, String query) {
		// Lists Cid key values on any guru channel, for example guru2 or guru3.
		return GuruKeysPortalTest.array(_c.request(channel, "action", "^KV+keys=~Cid+query=^" + query));
	}

	static boolean waitFor(java.util.function.BooleanSupplier check) throws Exception {
		return GuruAdminTest.waitFor(check);
	}

	@Test
	public void archiveIsIndexedAndRead() throws Exception {
		// The archived object keeps the Cid it had on the admin's guru.
		assertEquals(List.of(_archived), cids("guru2", "Lot=A1"));
		assertEquals(1, cids("guru2", "Lot=A0").size());
		SystemMessage r = _c.request("guru2", "action", "^OR+query=^ri.sys.Cid=" + _archived);
		assertEquals("archived body", new String(GuruKeysPortalTest.body(r)));
		// archive and repo objects keep apart: each class lists its own values, each Cid its own body
		assertEquals(List.of("A1"), lots("ObjClass=arch.test"));
		assertEquals(List.of("A0", "A2"), GuruKeysPortalTest.sorted(lots("ObjClass=repo.test")));
		for (String lot : new String[] { "A0", "A2" }) {
			// Each repo Lot is read by its own Cid to show that the bodies were not swapped.
			r = _c.request("guru2", "action", "^OR+query=^ri.sys.Cid=" + cids("guru2", "Lot=" + lot).get(0));
			assertEquals("repo body " + lot, new String(GuruKeysPortalTest.body(r)));
		}
	}

	static List<String> lots(String query) {
		return GuruKeysPortalTest.array(_c.request("guru2", "action", "^KV+keys=~Lot+query=^" + query));
	}

	@Test
	public void guruCopySaveAndUpdate() throws Exception {
		String cid = GuruKeysPortalTest.save("ri.sys.ObjClass=gc.test+Lot=C1", "copied body");
		// GC answers "sync" at once, but the copy reaches guru2 later, hence the waitFor below.
		SystemMessage r = GuruKeysPortalTest.req("^GC+copyTo=guru2+query=^ri.sys.Cid=" + cid);
		assertEquals("sync", r.getApi());
		assertTrue(waitFor(() -> cids("guru2", "Lot=C1").equals(List.of(cid))));
		r = _c.request("guru2", "action", "^OA+scope=local+query=^ri.sys.Cid=" + cid);
		r.rewind();
		assertEquals("C1", r.nextOmap().get("Lot"));
		assertEquals("copied body", new String(r.nextBytes()));

		// GU with after=0 returns the GAT, the body, and the first 8 characters of the Cid as its
		// third item.
		r = GuruKeysPortalTest.req("^GU+after=0+scope=local+query=^ri.sys.Cid=" + cid);
		r.rewind();
		assertEquals(cid, GuruAttributesCreator.convertGatCborToMap(r.nextBytes()).get("ri.sys.Cid"));
		assertEquals("copied body", new String(r.nextBytes()));
		assertEquals(cid.substring(0, 8), new String(r.nextBytes()));
	}

	@Test
	public void readOnlyGuruSavesNothing() throws Exception {
		File home = Files.createTempDirectory("guru3").toFile();
		new File(home, "guru3").mkdirs();
		// readOnly=true is set, so both a direct OS and a GS of a GAT and body must answer
		// "error".
		new GuruKeysPortal(null, _cell.args("channel=guru3", "nodeName=guru3", "home=" + home, "readOnly=true"));
		SystemMessage os = new SystemMessage("guru3", "action", null, null);
		os.addRiriString("^OS+attributes=^ri.sys.ObjClass=ro.test+Lot=R1");
		os.add("ro body".getBytes());
		assertEquals("error", _c.sendSyncSmToCell(os, null).getApi());
		String cid = GuruKeysPortalTest.save("ri.sys.ObjClass=ro.test+Lot=R2", "ro body");
		SystemMessage r = GuruKeysPortalTest.req("^GR+scope=local+query=^ri.sys.Cid=" + cid);
		r.rewind();
		SystemMessage gs = new SystemMessage("guru3", "action", null, null);
		gs.addRiriString("^GS");
		// The GAT and body items from the GR reply are passed on in the same order.
		gs.add(r.nextBytes());
		gs.add(r.nextBytes());
		assertEquals("error", _c.sendSyncSmToCell(gs, null).getApi());
		assertTrue(cids("guru3", "ObjClass=ro.test").isEmpty());
	}

	@Test
	public void exportAndImport() throws Exception {
		String cid = GuruKeysPortalTest.save("ri.sys.ObjClass=ie.test+Lot=X1", "exported body");
		File zip = new File(Files.createTempDirectory("ie").toFile(), "export.zip");
		File dir = new File(zip.getParentFile(), "files");
		_c.sendSmToCell(GuruKeysPortalTest.msg("^IE+exportFile=" + zip + "+query=^ObjClass=ie.test"));
		// The second export uses format=file and writes into a folder; the test waits until that
		// folder holds two entries.
		_c.sendSmToCell(GuruKeysPortalTest.msg("^IE+exportFile=" + dir + "+format=file+query=^ObjClass=ie.test"));
		assertTrue(waitFor(() -> dir.exists() && dir.list().length == 2));
		SystemMessage sm = new SystemMessage("guru2", "action", null, null);
		// The zip goes to guru2, where the object must appear under the same Cid.
		sm.addRiriString("^IE+importFile=" + zip);
		_c.sendSmToCell(sm);
		assertTrue(waitFor(() -> cids("guru2", "Lot=X1").equals(List.of(cid))));
		SystemMessage r = _c.request("guru2", "action", "^OR+scope=local+query=^ri.sys.Cid=" + cid);
		assertEquals("exported body", new String(GuruKeysPortalTest.body(r)));
	}
}
