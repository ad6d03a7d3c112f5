package galriren;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pelvono.sm.SmCborBuffer;
import pelvono.util.GuruUtilities;

/** RegexUtil.isNumeric as it shows in the SQL of a welveVo comparison. */
public class WelvevoSetSqlTest {

	static String sql(String operand) throws Exception {
		SmCborBuffer buffer = new SmCborBuffer();
		GuruUtilities.insertRiri("^q+find=~x~?v+tuple=~main~t.name~t.value+rule=~r1~main~size~?v+function=~v~>~" + operand, buffer);
		return WelvevoSet.parse(buffer.rewind().getOmap()).toSql();
	}

	@Test
	public void aNumberStaysUnquotedAndTextIsQuoted() throws Exception {
		assertTrue(sql("-2.5").endsWith("n0.value > -2.5"), sql("-2.5"));
		assertTrue(sql("1e3").endsWith("n0.value > '1e3'"), sql("1e3"));
	}
}
