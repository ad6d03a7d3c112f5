package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** A GAT made by createGatBytes reads back through convertGatCborToMap. */
public class GuruAttributesCreatorTest {

	@Test
	public void gatBytesReadBackAsTheirMaps() throws Exception {
		HashMap<String, String> config = new HashMap<>();
		config.put("home", Files.createTempDirectory("gat").toString());
		GuruIdentityManager identity = new GuruIdentityManager(config, null);
		identity.initialize();
		HashMap<String, String> obj = new HashMap<>();
		obj.put("ri.sys.ObjClass", "gat.test");
		obj.put("ri.sys.Title", "a title");
		HashMap<String, String> search = new HashMap<>();
		search.put("Lot", "L7");
		byte[] gat = GuruAttributesCreator.createGatBytes(identity, obj, search, "body".getBytes());

		HashMap<String, String> all = GuruAttributesCreator.convertGatCborToMap(gat);
		HashMap<String, String> both = new HashMap<>(obj);
		both.putAll(search);
		assertEquals(both, all);
		assertEquals(search, GuruAttributesCreator.convertGatCborToMap(129, gat));
		assertEquals(obj, GuruAttributesCreator.convertGatCborToMap(130, gat));
		assertEquals("L7", all.get("Lot"));
		assertEquals(identity.getGuruId(), all.get("Creator"));
		assertEquals(all.get("ri.sys.Cid").substring(8), all.get("Sequence"));
		assertEquals("4", all.get("ri.sys.ObjSize"));
	}
}
