package welvevo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class Welvevo_Find represents an Welvevo <code>find</code> function whose
 * message is parsed into a name followed by the rule names to be selected.
 *
 */
public class Welvevo_Find extends Welvevo_ {
	// Cleaned rule names in the order given.
	private ArrayList<String> _ruleNames = new ArrayList<String>();
	private HashMap<String, String> _selectEntries = new HashMap<String, String>();

	/**
	 * Function Find acts as a constructor for a <code>find</code> function object.
	 * 
	 * @param msg An already separated array of Welvevo tokens; the first is the name,
	 * the rest are rule names.
	 */
	public Welvevo_Find(ArrayList<String> msg) throws WelvevoParseException {
		super("find");
		appendFrom(msg, 0);
	}

	/**
	 * Function Find acts as a copy constructor for a <code>find</code> function object.
	 * Only the name and type are copied.
	 * @param item The Find object to make a copy of.
	 */
	public Welvevo_Find(Welvevo_Find item) {
		super(item);
	}

	/**
	 * Function appendFrom reads the name and rule names from a message.
	 * @param msg List of arguments given to the constructor.
	 * @param ndx Position of the name in the given array; the rule names follow it.
	 */
	public void appendFrom(ArrayList<String> msg, int ndx) throws WelvevoParseException {
		String[] entries;

		entries = Welvevo_.initialParse(type(), msg);
		int len = entries == null ? 0 : entries.length;

		if( len < 1 )
			throw new WelvevoParseException("Insufficient parameters for a "+type()+" ["+msg+"].");

		_name = entries[ndx++];

		for(; ndx<len; ndx++)
			appendArg(entries[ndx]);
	}

	/**
	 * Function appendFrom copies a Find object into this one.
	 * @param item The Find object to copy into this object.
	 */
	public void appendFrom(Welvevo_Find item) {
		if( item == null )
			return;

		int len = item._ruleNames == null ? 0 : item._ruleNames.size();

		for(int i=0; i<len; i++)
			_ruleNames.add(item._ruleNames.get(i));

		if( item._selectEntries != null ) {
			Iterator<String> iter = item._selectEntries.keySet().iterator();
			String key;

			while( iter.hasNext() ) {
				key = iter.next();
				_selectEntries.put(key, item._selectEntries.get(key));
			}
		}
	}

	/**
	 * Function appendArg adds another rule name to the list after cleaning its prefix.
	 * 
	 * @param arg The rule name (e.g., {@code ?foo}) or an arithmetic expression of two rule names.
	 */
	public void appendArg(String arg) {
		if( arg == null )
			return;

		arg = cleanPrefix(arg);
		_ruleNames.add(arg);
	}

	/**
	 * Function init clears the list of select entries.
	 */
	public void init() {
		_selectEntries.clear();
	}

	/**
	 * Function addSelectEntry stores rule names with their column expressions so
	 * that the rule name can later be converted into a select entry.
	 * 
	 * @param tableName The name of the table where the data resides
	 * @param colName   The name of the field within the table where the data resides
	 * @param ruleName The name of the rule associated with that column.
	 * @param funcName Optional function name (e.g., min, max)
	 */
	public void addSelectEntry(String tableName, String colName, String ruleName, String funcName) {
		ruleName = cleanPrefix(ruleName);

		String entry;
		if( funcName != null ) {
			if( funcName.equals("seqtime") )
				// The number of microseconds since January 1, 1990 converted into a
				// SQL datetime string (UTC) using a UNIX epoch.
				//
				entry = "datetime("+tableName+"."+colName+" / 1000000 + 631152000, 'unixepoch')";
			else
				entry = funcName+"("+tableName+"."+colName+")";
		}
		else
			entry = tableName+"."+colName;

		_selectEntries.put(ruleName, entry);
	}

	/**
	 * Function getOpIndexFor obtains the index (as would be seen like indexOf()) of the first
	 * of the arithmetic operators + - * / in a string.
	 * @param s String to search for an operator.
	 * @return The offset into s where the first arithmetic operator can be found, or -1 if none.
	 */
	private static int getOpIndexFor(String s) {
		int len = s == null ? 0 : s.length();
		char ch;

		for(int i=0; i<len; i++) {
			ch = s.charAt(i);
			switch(ch) {
			case '+':
			case '-':
			case '*':
			case '/':
				return i;
			}
		}
		return -1;
	}

	/**
	 * Function convertToSelectEntry converts a rule name to a particular "select" column or
	 * expression represented by that rule name.
	 * @param s The name to convert.
	 * @return either a single column or formula leading to a single column or null if not found.
	 */
	private String convertToSelectEntry(String s) {
		String resp = null;

		int p = getOpIndexFor(s);
		if( p >= 0 && !_selectEntries.containsKey(s) ) {
			int slen = s.length();
			String op1 = s.substring(0,p).trim();
			String func = s.substring(p, p+1);
			String op2 = (p+1)<slen ? s.substring(p+1).trim() : "";
			// An operand without an entry leaves the expression out, as a plain name would be.
			String e1 = _selectEntries.get(op1), e2 = _selectEntries.get(op2);
			resp = e1 == null || e2 == null ? null : e1+func+e2;
		}
		else
			resp = _selectEntries.get(s);

		return resp;
	}

	/**
	 * Function getSelectList returns an array of "table.column" expressions to be used in an SQL
	 * <code>select</code>. They are in the same order as the rule names were added; names
	 * without an entry are skipped.
	 * @return The ArrayList of Strings representing the select list.
	 */
	public ArrayList<String> getSelectList() {
		ArrayList<String> list = new ArrayList<String>();
		String tableColumn;

		for(String s: _ruleNames) {
			tableColumn = convertToSelectEntry(s);
			if( tableColumn != null )
				list.add(tableColumn);
		}

		return list;
	}

	/**
	 * Function getRulenames returns the cleaned rule names (e.g., foo, bar)
	 * in the order given in the <code>find</code> command.
	 * 
	 * @return The internal list of names to identify rules.
	 */
	public ArrayList<String> getRulenames() {
		return _ruleNames;
	}

	/**
	 * Function hasEntry returns whether a rule name exists in the list of names
	 * from a <code>find</code> function.
	 * @param name The name to look for.
	 * @return TRUE if the name exists and FALSE if not.
	 */
	public boolean hasEntry(String name) {
		if( _ruleNames == null )
			return false;
		return _ruleNames.contains(name);
	}

	/**
	 * This method is not currently supported.
	 * @return null
	 */
	@Override
	public String getWelvevo(boolean withSpaces) { return null; }
}
