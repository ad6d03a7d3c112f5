/*
 * Three unit tests. An event built from an EVENT_DTTM_UTC attribute formats back to the same time.
 * A container with auto sequences and a start of 5000 reaches 5001 after one row. A single reused
 * RitdbRow inserts four values, including null and Boolean.TRUE, that read back in sequence order.
 * The last test then calls prepareToCopy and close, and checks that the file still has content.
 */
package pelvono.ritdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmOmap;
import pelvono.util.PelvonoConsoleLogger;

/** Event sequences are milliseconds times 1000 whichever way an event is made; a container starts at the sequence it is given,
 * stores each row's own value and leaves its source file in place. */
public class RitdbSequenceTest {

	@Test
	public void eventFromAMapKeepsTheSequenceUnit() {
		SmOmap attrs = new SmOmap("event");
		attrs.add("EVENT_DTTM_UTC", "2021-01-22T10:00:00.000");
		RitdbEvent event = new RitdbEvent(null, attrs);
		// The formatted time matches the input only if getEventTimeMs gives milliseconds.
		assertEquals("2021-01-22T10:00:00", RitdbEvent.eventTimeToPattern(event.getEventTimeMs(), null, null));
	}

	@Test
	public void startSequenceIsTheOneGiven() throws Exception {
		File db = new File(Files.createTempDirectory("ritdb").toFile(), "seq.db");
		RITdbContainer container = new RITdbContainer(db, false, new PelvonoConsoleLogger());
		// Auto sequencing is switched on before openDb and setStartSequence are called.
		container._seqIsAuto = true;
		container.openDb();
		container.setStartSequence(5000);
		container.beginInsert();
		// One batch row of five parameters, including a null as the fifth.
		container._prepStatement.setLong(1, 1);
		container._prepStatement.setLong(2, 0);
		container._prepStatement.setString(3, "name");
		container._prepStatement.setString(4, "value");
		container._prepStatement.setString(5, null);
		container._prepStatement.addBatch();
		container.endInsert();
		// One row after a start of 5000 gives a maximum sequence of 5001.
		assertEquals(5001, container.getMaxSequence());
		container.close();
	}

	@Test
	public void rowsKeepTheirOwnValuesAndCloseKeepsTheSourceFile() throws Exception {
		File db = new File(Files.createTempDirectory("ritdb").toFile(), "rows.db");
		RITdbContainer container = new RITdbContainer(db, false, new PelvonoConsoleLogger());
		container.openDb();
		container.beginInsert();
		RitdbRow row = new RitdbRow();
		// The same row object is reused, so each insert must take the _value set just before it.
		// Its sequence goes from 1 to 4, which keeps the read order equal to the insert order.
		for (Object value : new Object[] {"red", null, "blue", Boolean.TRUE}) {
			row._sequence++;
			row._value = value;
			row.insert(container._prepStatement);
		}
		container.endInsert();
		ArrayList<String> values = new ArrayList<>();
		ResultSet rs = container.doSql("select value from ritdb1 order by sequence");
		while (rs.next()) values.add(rs.getString(1));
		rs.close();
		// Boolean.TRUE is read back as the string "1", and the null stays null.
		assertEquals(Arrays.asList("red", null, "blue", "1"), values);
		// closed for a copy first, as saveToGuru does
		assertTrue(container.prepareToCopy());
		container.close();
		// The source file still exists with content after prepareToCopy and close.
		assertTrue(db.length() > 0);
	}
}
