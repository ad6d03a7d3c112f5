/*
 * Tests the SQL that WelvevoSet builds from riri queries, checking either the end of its text or
 * the values it returns on an in-memory SQLite database, plus one check of OrderedSet. set()
 * parses a riri string into an omap through an SmCborBuffer. sql() puts one comparison operand
 * into a fixed query. rows() seeds two tables and flattens every column of every result row into
 * one list.
 */
package galriren;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmCborBuffer;
import pelvono.util.GuruUtilities;
import welvevo.OrderedSet;

/** The SQL of welveVo sets, as text or as the rows it gives on SQLite. */
public class WelvevoSetSqlTest {

	/**
	 * The riri is written into the buffer, which is then rewound and read back as the omap that
	 * WelvevoSet.parse takes.
	 */
	static WelvevoSet set(String riri) throws Exception {
		SmCborBuffer buffer = new SmCborBuffer();
		GuruUtilities.insertRiri(riri, buffer);
		return WelvevoSet.parse(buffer.rewind().getOmap());
	}

	static String sql(String operand) throws Exception {
		return set("^q+find=~x~?v+tuple=~main~t.name~t.value+rule=~r1~main~size~?v+function=~v~>~" + operand).toSql();
	}

	/** The rows of sql, run on t (a=1, b=5, c=9, d=7) and on main, a tuple table of two entities. */
	static List<String> rows(String sql) throws Exception {
		// A fresh in-memory database for each call, so every query sees exactly these rows.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement st = c.createStatement()) {
			st.executeUpdate("create table t (name TEXT, value TEXT)");
			st.executeUpdate("insert into t values ('a','1'), ('b','5'), ('c','9'), ('d','7')");
			st.executeUpdate("create table main (entityID, indexID, name, value TEXT)");
			st.executeUpdate("insert into main values (1,0,'color','red'), (1,0,'size','5'), (1,0,'weight','9'),"
					+ " (2,0,'color','blue'), (2,0,'size','3'), (2,0,'weight','3')");
			ArrayList<String> rows = new ArrayList<>();
			try (ResultSet rs = st.executeQuery(sql)) {
				// All columns of all rows go into one flat list, so two columns over two rows give
				// four strings in row order.
				while (rs.next())
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.add(rs.getString(i));
			}
			return rows;
		}
	}

	@Test
	public void aNumberStaysUnquotedAndTextIsQuoted() throws Exception {
		// A plain decimal such as -2.5 is expected bare, while exponent form such as 1e3 is
		// expected as a quoted text literal.
		assertTrue(sql("-2.5").endsWith("n0.value > -2.5"), sql("-2.5"));
		assertTrue(sql("1e3").endsWith("n0.value > '1e3'"), sql("1e3"));
	}

	@Test
	public void orGroupsAndTheAliasesOfLaterTuplesRunOnSqlite() throws Exception {
		// Values over 8, under 2 or equal to 5, joined by OR, pick c (9), a (1) and b (5) but not
		// d (7).
		assertEquals(List.of("a", "b", "c"), rows(set("^q+find=~x~?n+tuple=~t~t.name~t.value+rule=~r1~t~?n~?v"
				+ "+function=~v~>~8+function=~v~<~2+function=~v~=~5+function=~x~combineAs~OR~v~v").toSql()));
		// the third tuple's rule is n3, after the two rules of the first and the one of the second
		WelvevoSet three = set("^q+find=~x~?n~?k+tuple=~A~t.name~t.value+tuple=~B~t.name~t.value+tuple=~C~t.name~t.value"
				+ "+rule=~r1~A~?n~_+rule=~r2~A~?n~5+rule=~r3~B~?m~9+rule=~r4~C~?k~1");
		// ?n must have the value 5 (b) and ?k the value 1 (a), so the one row is b, a.
		three.requestedJoinStyle(JoinStyle.INNER_WHERE);
		assertEquals(List.of("b", "a"), rows(three.toSql()));
	}

	@Test
	public void findWordsQuotedTextNoFindAndASortFieldNamedDate() throws Exception {
		// ?v AS total and ?v || '!' reach the select list as written, so a's value 1 gives 1 and
		// 1!.
		assertEquals(List.of("1", "1!"), rows(set("^q+find=~x~?v AS total~?v || '!'+tuple=~t~t.name~t.value"
				+ "+rule=~r1~t~a~?v").toSql()));
		// The only value over 8 is c's 9, and both of its variables come back.
		assertEquals(List.of("c", "9"), rows(set("^q+tuple=~t~t.name~t.value+rule=~r1~t~?n~?v+function=~v~>~8").toSql()));
		// A variable named date is sorted DESC by name, giving d, c, b, a.
		assertEquals(List.of("d", "c", "b", "a"), rows(set("^q+find=~x~?date+tuple=~t~t.name~t.value"
				+ "+rule=~r1~t~?date~_+function=~s~sort~DESC~date").toSql()));
	}

	static HashMap<String, Object> map(String... pairs) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void keyQueriesSortByTwoOtherFieldsAndKeepEveryCriterion() throws Exception {
		// Each row gives eid and color; entity 1 (size 5) comes before entity 2 (size 3) under
		// max:size:weight.
		assertEquals(List.of("1", "red", "2", "blue"), rows(WelvevoSet.queryKeyTuples(map(),
				new ArrayList<>(List.of("eid", "color")), "max:size:weight", "main").toSql()));
		// Only entity 1 has a size of at least 5, so red is the one row; an empty criterion {} is
		// rejected rather than dropped.
		assertEquals(List.of("red"), rows(WelvevoSet.queryKeyRange(map("size", "{>=~5}"), "color", "main").toSql()));
		assertThrows(IllegalArgumentException.class, () -> WelvevoSet.queryKeyRange(map("size", "{}"), "color", "main"));
	}

	/** BuildSql keeps its FROM tables in an OrderedSet. */
	@Test
	public void orderedSetRemoveAllAndRetainAllKeepItsSetAndOrderAlike() {
		// After removeAll and retainAll only b is left, and re-adding a puts it after b, so the
		// order follows insertion.
		OrderedSet<String> set = new OrderedSet<>();
		set.addAll(List.of("a", "b", "c"));
		set.removeAll(List.of("a", "x", "y"));
		set.retainAll(List.of("b"));
		assertEquals(1, set.size());
		assertFalse(set.contains("c"));
		assertTrue(set.add("a"));
		assertEquals("b,a", set.toString());
	}
}
