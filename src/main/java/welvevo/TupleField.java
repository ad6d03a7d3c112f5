package welvevo;

/**
 * Class TupleField stores the database information provided when
 * using an explicit db.table.column arrangement for a tuple field.
 * The db and table parts are optional, and the column may carry a
 * one-character type after a colon.
 * <PRE>
 * E.g.,
 * opt         -> column opt
 * amt.opt     -> table amt, column opt
 * a.amt.opt:s -> db a, table amt, column opt, type s
 * </PRE>
 *
 */
public class TupleField {

	private String _db = null;
	private String _table = null;
	private String _col = null;
	private char _type = ' ';

	public TupleField(String s) throws WelvevoParseException {
		String[] sa = s.split("\\.");
		int salen = sa==null ? 0 : sa.length;

		switch(salen) {
		case 0:
			_db = null;
			_table = null;
			_col = null;
			break;

		case 1:          // Column only
			_db = null;
			_table = null;
			_col = sa[0];
			break;

		case 2:
			_db = null;
			_table = sa[0];
			_col = sa[1];
			break;

		case 3:
			_db= sa[0];
			_table = sa[1];
			_col = sa[2];
			break;

		default:
			// Bogus input
			throw new WelvevoParseException("Expecting up to three fields in 'tuple' but got "+
					salen+" instead ["+s+"].");
		}

		// If col has the form column:type then parse out the type.
		// Otherwise the type stays blank.
		if( _col != null ) {
			int p = _col.indexOf(':');
			if( p >= 0 ) {
				if( p < (_col.length()-1) )
					_type = _col.charAt(p+1);
				_col = _col.substring(0, p);
			}
		}
	}

	public String dbName() { return _db; }
	public void dbName(String s) { _db = s; }

	public String tableName() { return _table; }
	public void tableName(String s) { _table = s; }

	public String columnName() { return _col; }
	public void columnName(String s) { _col = s; }

	public char getType() { return _type; }
	public void setType(char type) { _type = type; }
	public boolean hasType() {
		if( _type != ' ' )
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		boolean first = true;
		if( _db != null ) {
			sb.append(_db);
			first=false;
		}

		if( _table != null ) {
			if(! first )
				sb.append('.');
			sb.append(_table);
			first=false;
		}

		if( _col != null ) {
			if(! first )
				sb.append('.');
			sb.append(_col);
		}

		if( _type != ' ' )
			sb.append(":").append(_type);

		return sb.toString();
	}
}
