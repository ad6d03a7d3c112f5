/*
 * Holds the raw SQL of an sql command, the text after the first '=' of the message.
 */
package galriren;

public class Welvevo_Sql extends Welvevo_
	{
		private String _sql = "";

		public Welvevo_Sql(String msg)
			{
			super("sql");
			if (msg==null) msg = "";
			int p = msg.indexOf('=');
			// With no '=' or nothing after it, _sql stays ''; 'a=b=c' gives 'b=c'.
			if (p < 0 || p >= msg.length()-1) return;
			_sql = msg.substring(p+1);
			}

		public Welvevo_Sql(Welvevo_Sql r)
			{
			super(r);
			if (r != null) _sql = r._sql;
			}

		public String sql() {return _sql;} // may be "" ... caller should check.

//***
//*** larger methods
//***
		public String getWelvevo(boolean ascii) {return "sql=" + _sql;}

//***
//*** chores
//***
		public String toString() {return _sql;}
	}
