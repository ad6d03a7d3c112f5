/*
 * Checks two things. First, a GAT built by createGatBytes from a fresh identity, object
 * attributes, search attributes and a body decodes back through convertGatCborToMap, either whole
 * or one section at a time. Second, the identity validates its own GAT signatures and the
 * indexer's object-ref update accepts a key map holding only attrFileName.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import pelvono.ritdb.RITdbUtilities;

/** A GAT made by createGatBytes reads back through convertGatCborToMap. */
public class GuruAttributesCreatorTest {

	@Test
	public void gatBytesReadBackAsTheirMaps() throws Exception {
		HashMap<String, String> config = new HashMap<>();
		// The identity manager works from its own fresh temporary home, created just for this
		// test.
		config.put("home", Files.createTempDirectory("gat").toString());
		GuruIdentityManager identity = new GuruIdentityManager(config, null);
		identity.initialize();
		HashMap<String, String> obj = new HashMap<>();
		obj.put("ri.sys.ObjClass", "gat.test");
		obj.put("ri.sys.Title", "a title");
		HashMap<String, String> search = new HashMap<>();
		search.put("Lot", "L7");
		// The four-byte body "body" is what ri.sys.ObjSize is later compared against.
		byte[] gat = GuruAttributesCreator.createGatBytes(identity, obj, search, "body".getBytes());

		HashMap<String, String> all = GuruAttributesCreator.convertGatCborToMap(gat);
		HashMap<String, String> both = new HashMap<>(obj);
		both.putAll(search);
		assertEquals(both, all);
		// Passing a section number decodes only that part: 129 gives back the search map and 130
		// the object map.
		assertEquals(search, GuruAttributesCreator.convertGatCborToMap(129, gat));
		assertEquals(obj, GuruAttributesCreator.convertGatCborToMap(130, gat));
		assertEquals("L7", all.get("Lot"));
		assertEquals(identity.getGuruId(), all.get("Creator"));
		assertEquals(all.get("ri.sys.Cid").substring(8), all.get("Sequence"));
		assertEquals("4", all.get("ri.sys.ObjSize"));
	}

	@Test
	public void signaturesValidateWhateverTheirHighByteAndRefsKeepTheirFile() throws Exception {
		HashMap<String, String> config = new HashMap<>();
		config.put("home", Files.createTempDirectory("sig").toString());
		GuruIdentityManager identity = new GuruIdentityManager(config, null);
		identity.initialize();
		byte[] attr = new byte[20], obj = new byte[20];
		Arrays.fill(obj, (byte) 7);
		// Each round refills attr with 0x35 and then sets the first byte to either 0xF0, which is
		// negative as a Java byte, or 0. Validation must succeed in both cases.
		for (byte high : new byte[] { (byte) 0xF0, 0 }) {
			Arrays.fill(attr, (byte) 0x35);
			attr[0] = high;
			// The signed data is 40 bytes: the 20 attr bytes followed by the 20 obj bytes.
			// validateGatSignature receives the same two arrays separately.
			byte[] sig = identity.signGat(ByteBuffer.allocate(40).put(attr).put(obj).array());
			assertTrue(identity.validateGatSignature(attr, obj, sig, identity.getGuruId()));
		}
		try (Connection db = RITdbUtilities.openDb(File.createTempFile("refs", ".sqlite"), null)) {
			GuruAttributesIndexer.createInitialTables(db);
			HashMap<String, String> keys = new HashMap<>();
			keys.put("attrFileName", "ABC.gat");
			// Given a key map with only attrFileName, updateObjectRefTable must return 1 on
			// freshly created tables.
			assertEquals(1, GuruAttributesIndexer.updateObjectRefTable(db, keys));
		}
	}
}
