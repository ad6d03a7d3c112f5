/*
 * Implements a SQLite scalar function through the sqlite-jdbc Function class: each argument is
 * handled by its SQLite value type and sets the result. Integer arguments are divided by 1000 and
 * formatted by RitdbEvent; float, text and blob arguments are printed to standard output and
 * answered with the current time as a number, string or bytes. With several arguments, each one
 * sets the result again, so the last one decides it.
 */
package pelvono.ritdb.functions;

import java.sql.SQLException;
import java.util.Date;

import org.sqlite.Function;
import org.sqlite.core.Codes;

import pelvono.ritdb.RitdbEvent;

public class RitdbSequenceToDate extends Function {
	protected void xFunc() throws SQLException {
		int argCnt = args();

		for (int i = 0; i < argCnt; i++) {
			int type = value_type(i);

			// sqlite value types: 1 integer, 2 float, 3 text, 4 blob
			switch (type) {
			case Codes.SQLITE_INTEGER: {
				long time = value_long(i);
				// Integer arguments are taken as event sequences (milliseconds times 1000) and
				// formatted by RitdbEvent, with null passed for both pattern arguments.
				String iAnswer = RitdbEvent.eventTimeToPattern(time / 1000, null, null);
				result(iAnswer);
			}
				break;

			case Codes.SQLITE_FLOAT: {
				double dval = value_double(i);
				System.out.println("     arg" + (i + 1) + "(float)=" + dval);
				// Current epoch milliseconds as a double.
				double dAnswer = new Date().getTime();
				result(dAnswer);
			}
				break;

			case Codes.SQLITE_TEXT: {
				String s = value_text(i);
				System.out.println("     arg" + (i + 1) + "(text)=" + s);
				String sAnswer = new Date().toString();
				result(sAnswer);
			}
				break;

			case Codes.SQLITE_BLOB: {
				byte[] bytes = value_blob(i);
				System.out.println("     arg" + (i + 1) + "(blob)=" + new String(bytes));
				byte[] baAnswer = new Date().toString().getBytes();
				result(baAnswer);
			}
				break;

			default:
				System.out.println(getClass().getName() + " arg" + (i + 1) + "(UNKNOWN TYPE=" + type + ")");
				error(" RiSqliteFunction arg" + (i + 1) + "(UNKNOWN TYPE: " + type + ")");
			}
		}
	}
}
