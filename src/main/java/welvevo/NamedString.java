/*
 * Pairs a string value with a name that stays null unless it is given or set later; toString
 * returns only the value.
 */
package welvevo;

/*
 * A string value with an optional name.
 */

public class NamedString {
	private String _val;
	private String _name = null;
	
	public NamedString(String s, String name) { _val = s; _name = name; }
	public NamedString(String s) { _val = s; } 
	
	public void name(String name) { _name = name; }
	public String name() { return _name; }
	
	public String toString() { return _val; }
}
