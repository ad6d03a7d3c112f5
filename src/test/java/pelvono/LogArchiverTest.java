package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The log archiver in a cell: it stores what the cell logs, answers OQ, and saves its window to the guru. */
public class LogArchiverTest extends TestCell.OneCell {

	static PelvonoLogArchiver _archiver;
	static TestCell.Client _client;

	@BeforeAll
	static void start() throws Exception {
		_archiver = new PelvonoLogArchiver(null, _cell.args("channel=logArchive", "nodeName=logArchive",
				"historyH=24", "timeScale=100000", "autoSaveH=1"));
		_client = _cell.client("tester");
	}

	/** The values of an OQ answer, asked until they hold the text or 10 seconds pass. */
	static ArrayList<String> query(String riri, String text) throws Exception {
		ArrayList<String> values = null;
		for (int i = 0; i < 40; i++) {
			SystemMessage reply = _client.request("logArchive", "action", riri);
			assertFalse(reply.isError());
			values = ((SmArray) reply.nextOmap().get("values")).toList();
			if (values.toString().contains(text)) break;
			Thread.sleep(250);
		}
		return values;
	}

	@Test
	public void storesLogAndAdminAndAnswersSqlAndWelvevo() throws Exception {
		_client.log("archive me");
		ArrayList<String> values = query("^OQ+sql=SELECT value FROM ritdb1 "
				+ "WHERE name='EVENT_TEXT' AND value LIKE '%archive me%'", "archive me");
		assertEquals(1, values.size(), values.toString());

		// the admin's answer to a ping comes on channel log with no name in its topic
		_client.send("admin", "nodeAdmin", "^ping+replyEvent=log+replyApi=log+replyTo=log");
		values = query("^OQ+sql=SELECT value FROM ritdb1 WHERE name='broker-version'", "mosquitto");
		assertTrue(values.toString().contains("mosquitto"), values.toString());

		// the tester's connect, an admin message, as a welveVo query
		values = query("^OQ+welveVo=^find=~x~?v+rule=~set1~ritdb1~?eId:I~_~nodeName~?v"
				+ "+tuple=~main~ritdb1.entityID~ritdb1.indexID~ritdb1.name~ritdb1.value", "tester");
		assertTrue(values.contains("tester"), values.toString());
	}

	@Test
	public void autosaveWindowCanBeReadBackFromTheGuru() throws Exception {
		_client.log("window marker");
		query("^OQ+sql=SELECT value FROM ritdb1 WHERE value LIKE '%window marker%'", "window marker");
		Thread.sleep(1100); // a virtual autosave period passes
		_archiver.checkAutoSave();
		SystemMessage reply = _client.request("guru", "action", "^OA+scope=local+query=^ri.sys.ObjClass=RITdb.log");
		assertFalse(reply.isError());
		SmOmap attrs = reply.nextOmap();
		assertEquals("ritdb", attrs.get("ri.sys.ObjFormat"));
		assertTrue(((String) attrs.get("ri.sys.EndTimeUTC")).startsWith(LocalDateTime.now(ZoneOffset.UTC).toString().substring(0, 10)));
		byte[] body = (byte[]) reply.getPayload().getObject();
		assertTrue(new String(body, StandardCharsets.ISO_8859_1).contains("window marker"));
		// the guru's OQ on the saved window knows eventDate
		SmOmap res = _client.request("guru", "action", "^OQ+sql=SELECT eventDate(sequence) FROM ritdb1+eventDate=true"
				+ "+limit=1+query=^ri.sys.Cid=~" + attrs.get("ri.sys.Cid")).nextOmap();
		assertTrue(res.getArray("values").toList().get(0).startsWith(LocalDateTime.now(ZoneOffset.UTC).toString().substring(0, 10)));
	}
}
