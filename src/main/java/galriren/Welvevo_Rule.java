/*
 * Holds a parsed rule command: a name, the name of its tuple and an ordered list of field entries
 * whose first character marks their role. Callers test a field with isFindField ('?'),
 * isReplaceField ('#' or '?') or isNegateField ('!'). Welvevo_Function_Sort matches '?' and '#'
 * fields by position against the tuple found for the rule.
 */
package galriren;

import java.util.ArrayList;

// A rule named 'scope' is flagged as such; see isScope().
public class Welvevo_Rule extends Welvevo_
	{
		private ArrayList<String> _fields = new ArrayList<String>();
		private String _tupleName = null;
		private boolean _isScope = false;

		public Welvevo_Rule(ArrayList<String> msg) throws WelvevoParseException
			{
			super("rule");
			String[] entries = Welvevo_.initialParse(this.type(), msg);
			int len = (entries == null ? 0 : entries.length);
			// Name and tuple name are required; a rule may have no fields.
			if (len < 2)
				throw new WelvevoParseException(
						"Insufficient parameters for a " + this.type() + " [" + msg + "].");

			int ndx = 0;
			_name = entries[ndx++];
			// 'scope' in any case sets the flag; only this constructor and the copy constructor
			// set it.
			if ((_name!=null) && _name.equalsIgnoreCase("scope")) _isScope = true;
			_tupleName = entries[ndx++];
			for( ; ndx < len; ndx++) _fields.add(entries[ndx]);
			}

		public Welvevo_Rule(Welvevo_Rule rule)
			{
			super(rule);
			_fields = new ArrayList<String>();
			// The field list is copied so later edits to either rule stay separate.
			for (String s : rule._fields) _fields.add(s);
			_tupleName = rule._tupleName;
			_isScope = rule._isScope;
			}

//***
//*** getters and setters
//***
		public int fieldCnt() {return _fields.size();}
		public String field(int which)
			{
			// An out-of-range index gives null here, while setField throws and the is...Field
			// tests throw a WelvevoParseException.
			try {return _fields.get(which);}
			catch(Exception e) {return null;}
			}

		public void setField(int which, String newValue) {_fields.set(which, newValue);}

		public String fieldCleaned(int which)
			{
			try {return cleanPrefix(_fields.get(which));}
			catch(Exception e) {return null;}
			}
		public String tupleName() {return _tupleName;}

		/* throws for an out-of-range field index. */
		public boolean isFindField(int which) throws WelvevoParseException
			{
			try
				{
				String s = _fields.get(which);
				if (s == null) return false;
				return s.startsWith("?");
				}
			catch(Exception e)
				{
				throw new WelvevoParseException(
						"WARNING Welvevo_Rule.isFindField called on '" + this.toString()
								+ "' for out-of-range value of " + which);
				}
			}

		/* throws for an out-of-range field index. */
		public boolean isReplaceField(int which) throws WelvevoParseException
			{
			try
				{
				String s = _fields.get(which);
				if (s == null) return false;
				// Both '#x' and '?x' count, so every find field is also a replace field.
				if (s.startsWith(("#")) || s.startsWith("?")) return true;
				return false;
				}
			catch(Exception e)
				{
				throw new WelvevoParseException(
						"WARNING Welvevo_Rule.isReplaceField called on '" + this.toString()
								+ "' for out-of-range value of " + which);
				}
			}

		/* throws for an out-of-range field index. */
		public boolean isNegateField(int which) throws WelvevoParseException
			{
			try
				{
				String s = _fields.get(which);
				if (s == null) return false;
				return s.startsWith("!");
				}
			catch(Exception e)
				{
				throw new WelvevoParseException(
						"WARNING Welvevo_Rule.isNegateField called on '" + this.toString()
								+ "' for out-of-range value of " + which);
				}
			}

		public boolean isScope() {return _isScope;}

//***
//*** larger methods
//***
		public String getWelvevo(boolean ascii)
			{
			char sep = '~';
			StringBuffer sb = new StringBuffer(this.type() + "=");
			sb.append(sep).append(this.name());
			sb.append(sep).append(_tupleName);
			// Fields are written raw, prefixes included, after the name and tuple name.
			for (String s : _fields) sb.append(sep).append(s);
			return sb.toString();
			}

//***
//*** chores
//***
		public String toString() {return getWelvevo(true);}
	}
