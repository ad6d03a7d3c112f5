package pelvono.ritdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmOmap;
import pelvono.util.PelvonoConsoleLogger;

/** Event sequences are milliseconds times 1000 whichever way an event is made; a container starts at the sequence it is given. */
public class RitdbSequenceTest {

	@Test
	public void eventFromAMapKeepsTheSequenceUnit() {
		SmOmap attrs = new SmOmap("event");
		attrs.add("EVENT_DTTM_UTC", "2021-01-22T10:00:00.000");
		RitdbEvent event = new RitdbEvent(null, attrs);
		assertEquals("2021-01-22T10:00:00", RitdbEvent.eventTimeToPattern(event.getEventTimeMs(), null, null));
	}

	@Test
	public void startSequenceIsTheOneGiven() throws Exception {
		File db = new File(Files.createTempDirectory("ritdb").toFile(), "seq.db");
		RITdbContainer container = new RITdbContainer(db, false, new PelvonoConsoleLogger());
		container._seqIsAuto = true;
		container.openDb();
		container.setStartSequence(5000);
		container.beginInsert();
		container._prepStatement.setLong(1, 1);
		container._prepStatement.setLong(2, 0);
		container._prepStatement.setString(3, "name");
		container._prepStatement.setString(4, "value");
		container._prepStatement.setString(5, null);
		container._prepStatement.addBatch();
		container.endInsert();
		assertEquals(5001, container.getMaxSequence());
		container.close();
	}
}
