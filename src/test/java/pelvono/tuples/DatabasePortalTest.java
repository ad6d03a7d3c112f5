/*
 * Tests the database portal, which is started by the admin's app message on a cell shared by the
 * class. Helpers build the app message, send synchronous requests, flatten reply rows into lists
 * of column values, and create SQLite files. The tests cover opening a SQLite file and answering
 * SQL, welveVo and MakeQuery key queries. They also start tuple spaces that create tables, insert
 * rows, answer sync and async queries, build indexes and reset. Further tests load a stored object
 * into a table, broadcast, and run riri passed at start.
 */
package pelvono.tuples;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.TestCell;
import pelvono.sm.SmArray;
import pelvono.sm.SystemMessage;
import welvevo.MakeQuery;

/** The database portal started by the admin's app command, and its commands as another portal sends them. */
public class DatabasePortalTest extends TestCell.OneCell {

	/**
	 * Set once before all tests and shared by them.
	 */
	static TestCell.Client _client;

	@BeforeAll
	static void start() throws Exception {
		_client = _cell.client("tester");
	}

	/** An admin app message for the portal; more omaps may follow as its first commands. */
	static SystemMessage app(String... pairs) {
		SystemMessage sm = new SystemMessage("admin", "app", null, null);
		sm.getPayload().startOmap("app");
		sm.getPayload().put("className", SmPortalDatabase.class.getName());
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) sm.getPayload().put(pairs[i], pairs[i + 1]);
		sm.getPayload().end();
		return sm;
	}

	static SystemMessage sync(String channel, String riri) {
		SystemMessage reply = _client.request(channel, "action", riri);
		// The reply topic serves as the failure message.
		assertFalse(reply.isError(), reply.getTopic());
		return reply;
	}

	static List<String> rows(SystemMessage reply) {
		// Rows are flattened: two rows of two columns give four strings in row order.
		return reply.getPayload().getArray().toList();
	}

	/** The names of the tables and indexes in a SQLite file. */
	static List<String> schema(File file) throws Exception {
		ArrayList<String> names = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
				ResultSet rs = c.createStatement().executeQuery("select name from sqlite_master")) {
			while (rs.next()) names.add(rs.getString(1));
		}
		return names;
	}

	static File sqliteFile(String... sql) throws Exception {
		// Each statement runs in order on a new temporary file, which is closed before it is
		// returned.
		File file = File.createTempFile("people", ".sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
			for (String s : sql) st.executeUpdate(s);
		}
		return file;
	}

	@Test
	public void databaseOpensAFileAndAnswersSqlAndWelvevoQueries() throws Exception {
		File file = sqliteFile("create table people (name TEXT, city TEXT)",
				"insert into people values ('ann','oslo'), ('bob','rome')", "create table kv (entityID, indexID, name, value TEXT)",
				"insert into kv values (1,0,'color','red'), (1,0,'size','5'), (1,0,'weight','9'), (2,0,'color','blue'),"
				+ " (2,0,'size','3'), (2,0,'weight','3'), (3,0,'color','green'), (3,0,'size','7'), (3,0,'weight','1')");
		SystemMessage sm = app("channel", "sqldb");
		// The open and query omaps follow the app omap and run as the portal's first commands. The
		// query's answer goes to tester under the omap name "names".
		sm.addRiriString("^open+driver=sqlite+connect=" + file);
		sm.addRiriString("^query+sql=select name from people order by name+replyTo=tester+replyEvent=names");
		_client.sendSmToCell(sm);
		SystemMessage reply = _client.next("action");
		assertEquals("names", reply.nextOmap().getName());
		assertEquals(List.of("ann", "bob"), rows(reply));

		assertEquals(List.of("rome"), rows(sync("sqldb", "^query+sql=select city from people where name='bob'")));

		// find picks the variables, tuple names the columns and rule binds them, giving one name
		// and city per row: ann, oslo, bob, rome.
		assertEquals(List.of("ann", "oslo", "bob", "rome"), rows(sync("sqldb",
				"^query+welveVo=^find=~x~?n~?c+tuple=~main~people.name~people.city+rule=~r1~people~?n~?c")));

		// OR groups, rule 0 joined to no other, a last sort 'date' taken as a name, a name with a hyphen
		String tuple = "+tuple=~main~people.name~people.city";
		// Trace: oslo passes "< p" and rome passes "> r". Nothing passes "like x%", and the three
		// are combined with OR, so both ann and bob are kept.
		assertEquals(List.of("ann", "bob"), rows(sync("sqldb", "^query+welveVo=^find=~x~?n" + tuple + "+rule=~r1~main~?n~?c"
				+ "+function=~c~>~r+function=~c~<~p+function=~c~like~x%+function=~x~combineAs~OR~c~c")));
		// r1 and r2 share no variable, so every name from r1 pairs with bob's city from r2: ann
		// rome, bob rome.
		assertEquals(List.of("ann", "rome", "bob", "rome"), rows(sync("sqldb", "^query+welveVo=^find=~x~?n~?c" + tuple
				+ "+rule=~r1~main~?n~_+rule=~r2~main~bob~?c")));
		// ?date is bound to the name, so sorting DESC gives bob before ann.
		assertEquals(List.of("bob", "ann"), rows(sync("sqldb", "^query+welveVo=^find=~x~?date" + tuple
				+ "+rule=~r1~main~?date~_+function=~s~sort~DESC~date")));
		assertEquals(List.of("ann", "bob"), rows(sync("sqldb", "^query+welveVo=^find=~x~?first-name" + tuple
				+ "+rule=~r1~main~?first-name~_")));

		// key queries: a criterion with '=' in its operator, sort fields that are not keys
		assertEquals(List.of("3", "green", "1", "1", "red", "9"), sqlRows(MakeQuery.queryKeyTuples(new HashMap<>(Map.of("size", "{>=~5}")),
				new ArrayList<>(List.of("eId", "color", "weight")), "max:size", "kv").toSql()));
		// With no criteria, sorting by size gives 3 (7), 1 (5), 2 (3).
		assertEquals(List.of("3", "1", "2"), sqlRows(MakeQuery.queryKeyTuples(new HashMap<>(),
				new ArrayList<>(List.of("eId")), "max:size:weight", "kv").toSql()));

		// a failing query and a welveVo that does not parse are answered as errors of their own
		assertTrue(_client.request("sqldb", "action", "^query+sql=select name from nobody").isError());
		// The rule names a table but binds no variables to the tuple's column, which is answered
		// with a "Mismatched" error.
		SystemMessage bad = _client.request("sqldb", "action", "^query+welveVo=^find=~x~?n+tuple=~main~people.name+rule=~r1~people");
		assertTrue(bad.nextOmap().get("error").toString().contains("Mismatched"));
	}

	static List<String> sqlRows(String sql) {
		SystemMessage sm = new SystemMessage("sqldb", "action", null, null);
		sm.getPayload().startOmap("query");
		sm.getPayload().put("sql", sql);
		sm.getPayload().end();
		// Sent synchronously with a null second argument. The reply's array holds the rows.
		return rows(_client.sendSyncSmToCell(sm, null));
	}

	/** A tuple space started by the admin on its own home, answering when it is up. */
	static File tupleSpace(String channel, String riri) throws Exception {
		// Each tuple space gets a new temporary home. The returned tmpWorkspace file is read later
		// as a SQLite file by schema.
		File home = Files.createTempDirectory("ts").toFile();
		SystemMessage sm = riri == null ? app("channel", channel, "type", "tuplespace", "home", home.getPath())
				: app("channel", channel, "type", "tuplespace", "home", home.getPath(), "riri", riri);
		// The ack omap comes after the app omap, and the answer is awaited, so the space is up
		// when this returns.
		sm.addRiriString("^ack+replyTo=tester+replyEvent=up");
		_client.sendSmToCell(sm);
		assertNotNull(_client.next("action"));
		return new File(home, "tmpWorkspace");
	}

	static void insert(String channel, String table, Object... values) {
		SystemMessage sm = new SystemMessage(channel, "action", null, null);
		sm.addRiriString("^insert+tableName=" + table);
		// All values go into one flat array after the insert omap.
		SmArray array = new SmArray();
		for (Object v : values) array.add(v);
		sm.getPayload().put(array);
		_client.sendSmToCell(sm);
	}

	@Test
	public void tupleSpaceTablesInsertsQueriesIndexesAndReset() throws Exception {
		File ws = tupleSpace("ts", null);
		sync("ts", "^database+command=createTable+tableName=things^ack");
		// Values come in groups of six. The row with name "size" is left out by the color rule, a
		// null value comes back as null and true comes back as "1".
		insert("ts", "things", 1L, 10L, 0L, "color", "red", "a", 2L, 11L, 0L, "color", "blue", null,
				3L, 10L, 0L, "size", 5L, null, 4L, 12L, 0L, "color", null, null, 5L, 13L, 0L, "color", true, null);
		String rule = "+find=~x~?eid~?val+tuple=~main~things.entityID~things.indexID~things.name~things.value"
				+ "+rule=~r1~things~?eid~_~color~?val";
		List<String> found = Arrays.asList("10", "red", "11", "blue", "12", null, "13", "1");
		assertEquals(found, rows(sync("ts", "^query" + rule)));
		// async, answered through replyEvent to replyTo
		SystemMessage async = new SystemMessage("ts", "action", null, null);
		// The same query asked asynchronously, with a cookie, is answered to tester as "found".
		async.addRiriString("^query+replyTo=tester+replyEvent=found+replyCookie=c1" + rule);
		_client.sendSmToCell(async);
		SystemMessage reply = _client.next("action");
		assertEquals("found", reply.nextOmap().getName());
		assertEquals(found, rows(reply));
		// a missing table and a rule that does not parse are answered as errors
		assertTrue(_client.request("ts", "action", "^query+find=~x~?e+tuple=~main~none.entityID+rule=~r1~none~?e").isError());
		SystemMessage bad = _client.request("ts", "action", "^query+find=~x~?e+tuple=~main~things.entityID+rule=~r1~things");
		assertTrue(bad.nextOmap().get("error").toString().contains("Mismatched"));

		sync("ts", "^database+command=createIndex+name=byName+tuple=things+fields=~name"
				+ "^database+command=createIndex+name=standardTuple+tableName=things^ack");
		// After the two createIndex commands, the file holds byName_idx, val and entity.
		assertTrue(schema(ws).containsAll(List.of("byName_idx", "val", "entity")), schema(ws).toString());
		// Nothing more arrives within 200 ms, so the async query was answered once.
		assertNull(_client._received.poll(200, TimeUnit.MILLISECONDS), "one answer to the async query");
		sync("ts", "^database+command=resetdatabase^ack");
		// resetdatabase drops the things table.
		assertFalse(schema(ws).contains("things"), schema(ws).toString());
	}

	@Test
	public void tupleSpaceLoadsAGuruObjectBroadcastsAndAcks() throws Exception {
		tupleSpace("tsl", null);
		File obj = sqliteFile("create table readings (name TEXT, value TEXT)", "insert into readings values ('t','21')");
		// Stores the SQLite file through guru with the attribute ri.sys.Name=loadme,
		// synchronously, so it is stored before the load is sent.
		SystemMessage save = new SystemMessage("guru", "action", null, null);
		save.getPayload().startOmap("OS");
		save.getPayload().put("srcPath", obj.getPath());
		save.getPayload().put("attributes");
		save.getPayload().startOmap(null);
		save.getPayload().put("ri.sys.Name", "loadme");
		save.getPayload().end();
		save.getPayload().end();
		assertFalse(_client.sendSyncSmToCell(save, null).isError());

		SystemMessage load = new SystemMessage("tsl", "action", null, null);
		// Copies the stored object selected by attribute into the table "loaded". The sync query
		// below then reads its row.
		load.addRiriString("^load+tableName=loaded+query=^ri.sys.Name=loadme");
		_client.sendSmToCell(load);
		assertEquals(List.of("t", "21"), rows(sync("tsl",
				"^query+find=~x~?n~?v+tuple=~main~loaded.name~loaded.value+rule=~r1~loaded~?n~?v")));
		// a load that fails, its table being there, does not stop the next one
		for (String table : List.of("loaded", "again")) {
			SystemMessage again = new SystemMessage("tsl", "action", null, null);
			again.addRiriString("^load+tableName=" + table + "+query=^ri.sys.Name=loadme");
			_client.sendSmToCell(again);
		}
		assertEquals(List.of("t", "21"), rows(sync("tsl",
				"^query+find=~x~?n~?v+tuple=~main~again.name~again.value+rule=~r1~again~?n~?v")));

		// the reply goes to bChannel, not to replyTo
		SystemMessage broadcast = new SystemMessage("tsl", "action", null, null);
		// The answer arrives at tester under the event "news", not at the replyTo channel nobody.
		broadcast.addRiriString("^broadcast+bChannel=tester+replyTo=nobody+replyEvent=news");
		_client.sendSmToCell(broadcast);
		assertEquals("news", _client.next("action").nextOmap().getName());
		// a sync broadcast too, though its sender's return address is elsewhere
		SystemMessage syncBroadcast = new SystemMessage("tsl", "action", null, "elsewhere");
		syncBroadcast.addRiriString("^broadcast+bChannel=tester");
		// A three-second timeout bounds the wait for the synchronous broadcast.
		syncBroadcast.setTimeOutSecs(3);
		assertFalse(_client.sendSyncSmToCell(syncBroadcast, null).isError());
	}

	@Test
	public void startCommandsRunAtStart() throws Exception {
		// The start riri creates the table before the ack, and tupleSpace waits for that ack, so
		// the table exists on return.
		File ws = tupleSpace("tsr", "^database+command=createTable+tableName=started");
		assertTrue(schema(ws).contains("started"));
	}
}
