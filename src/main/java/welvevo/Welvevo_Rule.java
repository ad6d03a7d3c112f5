package welvevo;

import java.util.ArrayList;

/**
 * Class Welvevo_Rule represents the Welvevo Rule object, parsed into a name,
 * an associated tuple name and the individual fields.
 *
 */
public class Welvevo_Rule extends Welvevo_ {
	// The rule's fields as given, prefixes included.
	private ArrayList<String> _fields = new ArrayList<String>();

	// The name of the tuple that this rule is associated with.
	private String _assocTupleName = null;
	private Welvevo_Tuple _assocTuple = null;

	// If this object is actually a scope rule.
	private boolean _isScope = false;

	/**
	 * Function Welvevo_Rule acts as the constructor for a rule object.
	 * @param msg An array of fields: name, tuple name, then the rule fields.
	 * An exception is thrown if the array contains fewer than two elements.
	 */
	public Welvevo_Rule(ArrayList<String> msg) throws WelvevoParseException {
		super("rule");

		String[] entries;

		entries = Welvevo_.initialParse(type(), msg);
		int len = entries == null ? 0 : entries.length;

		if( len < 2 )
			throw new WelvevoParseException("Insufficient parameters for a "+type()+" ["+msg+"].");

		int ndx = 0;

		_name = entries[ndx++];
		if( _name != null && _name.equalsIgnoreCase("scope") )
			_isScope = true;
		_assocTupleName = entries[ndx++];

		for(; ndx<len; ndx++)
			_fields.add(entries[ndx]);
	}

	/**
	 * Function fieldCnt returns the number of fields of this rule.
	 * @return The count of values.
	 */
	public int fieldCnt() { return _fields.size(); }

	/**
	 * Function field returns the field at a 0-based offset.
	 * @param which The 0-based field position.
	 * @return The value of the field or null. Leading # or ? are preserved and not removed.
	 * @see #fieldCleaned(int)
	 */
	public String field(int which) {
		try {
			return _fields.get(which);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Function fieldCleaned returns the field at a 0-based offset with any ? or #
	 * removed (see cleanPrefix).
	 * @param which The 0-based field position.
	 * @return The cleaned value of the field or null.
	 * 
	 * <PRE>
	 * Examples:
	 *   ?foo    //  foo is returned
	 *   #foo    //  foo is returned
	 *   !foo    //  !foo is returned
	 *   foo     //  foo is returned
	 *   3       //  3 is returned
	 * </PRE>
	 */
	public String fieldCleaned(int which) {
		try {
			return cleanPrefix(_fields.get(which));
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Function isFindField returns whether the field in question starts with "?".
	 * @param which The 0-based offset index.
	 * @return TRUE if the field starts with "?", FALSE otherwise or if it is null.
	 * E.g., "?foo" returns TRUE but "foo", "#ding" and "!flubber" return FALSE.
	 */
	public boolean isFindField(int which) throws WelvevoParseException {
		try {
			String s = _fields.get(which);
			if( s == null )
				return false;
			return s.startsWith("?");
		}
		catch(Exception e) {
			throw new WelvevoParseException("WARNING Welvevo_Rule.isFindField called on '"+toString()+
					"' for out-of-range value of "+which);
		}
	}

	/**
	 * Function isReplaceField returns whether the field in question starts with "#" or "?".
	 * @param which The 0-based offset index.
	 * @return TRUE if the field starts with "#" or "?", FALSE otherwise or if it is null.
	 * E.g., "#foo" and "?ding" return TRUE but "foo" and "!flubber" return FALSE.
	 */
	public boolean isReplaceField(int which) throws WelvevoParseException {
		try {
			String s = _fields.get(which);
			if( s == null )
				return false;

			if( ! s.startsWith("#") && ! s.startsWith("?") )
				return false;

			return true;
		}
		catch(Exception e) {
			throw new WelvevoParseException("WARNING Welvevo_Rule.isReplaceField called on '"+toString()+
					"' for out-of-range value of "+which);
		}
	}

	/**
	 * Function isNegateField returns whether the field in question is a negated search field.
	 * @param which The 0-based offset index.
	 * @return TRUE if the field starts with "!", FALSE otherwise or if it is null.
	 * E.g., "!foo" returns TRUE but "foo" and "?ding" return FALSE.
	 */
	public boolean isNegateField(int which) throws WelvevoParseException {
		try {
			String s = _fields.get(which);
			if( s == null )
				return false;
			return s.startsWith("!");
		}
		catch(Exception e) {
			throw new WelvevoParseException("WARNING Welvevo_Rule.isNegateField called on '"+toString()+
					"' for out-of-range value of "+which);
		}
	}

	/**
	 * Function isScope returns whether this object represents a scope rule definition.
	 * @return TRUE if this object represents a rule scope.
	 */
	public boolean isScope() {
		return _isScope;
	}

	/**
	 * This method is not currently supported.
	 * @return null
	 */
	@Override
	public String getWelvevo(boolean withSpaces) { return null; }
}
