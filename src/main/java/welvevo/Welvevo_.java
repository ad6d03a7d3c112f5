package welvevo;

import java.util.ArrayList;

/**
 * Class Welvevo_ is the root node for all other Welvevo_ classes. It provides data fields, 
 * constructors and methods representing data and behaviors shared by its children.
 * This class is abstract.
 *
 */
public abstract class Welvevo_ {

	// The item's type. E.g., "tuple", "find", "rule", etc. This is that object's data type.
	private String _type = null;

	// The item's name provided in the WELVEVO message object.
	protected String _name = null;

	// No default constructor. All welvevo_ objects have a type.
	//
	protected Welvevo_(String type) {
		_type = type;
	}

	// Copy constructor. Copies the name and type only.
	//
	protected Welvevo_(Welvevo_ item) {
		if( item == null )
			return;
		_name = item._name;
		_type = item._type;
	}

	/**
	 * Function cleanPrefix cleans the basic value of an object. E.g., given the value
	 * ?foo it returns foo. Every ? and # character is removed and surrounding whitespace
	 * is trimmed; nothing else is altered.
	 * @param s The source string to be cleaned.
	 * @return A cleaned string, or null if s is null.
	 *
	 * <PRE>
	 * Examples:
	 *    #foo       // returns foo
	 *    ?bar       // returns bar
	 *    !flubber   // returns !flubber
	 *    3          // returns 3
	 *    ?flip-me   // returns flip-me
	 * </PRE>
	 */
	public static String cleanPrefix(String s) {
		if( s == null )
			return s;
		s = s.replaceAll("[\\?#]", "");
		s = s.trim();
		return s;
	}

	/**
	 * Function initialParse converts the ArrayList of an Welvevo_ message into a String array
	 * holding the same elements in the same order.
	 * @param type The object's assumed type. E.g., "rule." It is not checked.
	 * @param array The ArrayList holding the data to be parsed.
	 * @return A String[] corresponding to the elements of the ArrayList.
	 */
	protected static String[] initialParse(String type, ArrayList<String> array) throws WelvevoParseException {
		String[] rtn = new String[array.size()];
		rtn = array.toArray(rtn);
		return rtn;
	}

	/**
	 * Function type returns the object's type.
	 * @return The object's type.
	 */
	public String type() { return _type; }

	/**
	 * Function name returns the object's name, or null if not defined.
	 * @return The object's declared name.
	 */
	public String name() { return _name; }

	/**
	 * Function getWelvevo returns the object's original definition.
	 * @return The object's definition as a string.
	 * @param withSpaces TRUE ensures the string is easy to read; FALSE strips unnecessary whitespace.
	 */
	public abstract String getWelvevo(boolean withSpaces);

	/**
	 * Function skipLeading skips the leading whitespace of a String.
	 * @param msg The string to skip through.
	 * @param pos  The 0-based character position in the string
	 * to start from. If you use 0 then it'll skip to the first printable character. 
	 * @return The first non-whitespace, 0-based index of the character following pos in msg that
	 * is not a whitespace or control character.
	 */
	protected static int skipLeading(String msg, int pos) {
		for( ; pos<msg.length(); pos++) {
			char ch = msg.charAt(pos);
			switch(ch) {
			case ' ':
			case '\u001c':
			case '\u001d':
			case '\u001e':
			case '\u001f':
				break;
			default:
				if(! Character.isWhitespace(ch) )
					return pos;
			}
		}
		return pos;
	}

	/**
	 * Function getCsvFor returns a comma separated list.
	 * @param list ArrayList&lt;String&gt; containing the elements to convert to a CSV.
	 * @return the String "a,b,c" for the list {a, b, c}.
	 */
	protected static String getCsvFor(ArrayList<String> list) {
		StringBuffer sb = new StringBuffer();
		boolean first=true;

		for(String entry: list) {
			if( first )
				first = false;
			else
				sb.append(",");
			sb.append(entry);
		}

		return sb.toString();
	}

}
