/*
 * Holds one key and value string, with no setters, and parses "key=value" text by splitting at the
 * first '='. The static helpers apply the same split to a raw string without building a pair, and
 * the getters convert the value to a number, with zero on failure.
 */
package pelvono.cff;

/**
	Preferred KeyValPair class -- Immutable.
 */
public class KeyValPair
{
	protected int _ririLevel = 1;
	private String    _key;
	private String    _val;

	/////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////
	public KeyValPair (Object key, Object val) {
		_key = (key==null ? null : key.toString());
		_val = (val==null ? null : val.toString());
		}
	public KeyValPair (String s) { this(s,false); }
	public KeyValPair (String key, String val) {
		_key = key;
		_val = val;
		}
	// Parses "key=value"; without '=' the whole string is the value and the key is null.
	public KeyValPair (String s, boolean uppercaseTheKey) {
		// A null string gives both parts null.
		if(s==null)
			{ _key = null; _val = null; return; }
		// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c", and "=v" gives an
		// empty key.
		int pos = s.indexOf('=');
		if (pos<0) {
			_key = null;
			_val = s;
			}
		else {
		      _key = s.substring(0,pos);
		      if (uppercaseTheKey) _key = _key.toUpperCase();
		      // A trailing '=', as in "a=", leaves the value null rather than "".
		      if(pos==s.length()-1)
		      	{ _val = null; }   // Signal no value
		      else
		      	{ _val = s.substring(pos+1); }
		}
		}
	/////////////////////////////////////////////////////////////////////////////
    // Utility Methods
    /////////////////////////////////////////////////////////////////////////////
    public static String getKeyFor(String s) {
	// Returns null when there is no '=', whereas the constructor then treats the whole string as
	// the value; the key is never uppercased here.
	if(s==null) return null;
	int pos = s.indexOf('=');
	if (pos<0) return null;
	return s.substring(0,pos);
	}
    public static String getValueFor(String s) {
	if(s==null) return null;
	int pos = s.indexOf('=');
	if (pos<0) return s;
	if(pos==s.length()-1) return null;  //no value after '='
	return s.substring(pos+1);
	}
	/////////////////////////////////////////////////////////////////////////////
    // Accessors and mutators
    /////////////////////////////////////////////////////////////////////////////
    public int compareTo(Object o) {
    	// Orders by key with String.compareTo; a non-pair is compared through its toString(), and
    	// a null argument sorts after this pair.
    	if (o==null) return 1;
    	if (o instanceof KeyValPair)
    		return _key.compareTo(((KeyValPair)o)._key);
    	else
    		return _key.compareTo(o.toString());
    }
    public String getKey() {return _key;}
    public String getVal() {return _val;}
    
    //////////////////////////////////////////////////////////////////////////////
    public double getValAsDouble(){
		if (_val==null) return 0.0;
    	// A parse failure is printed to standard output and 0.0 returned, as is done silently for
    	// a null value.
    	try {return Double.parseDouble(_val);}  catch (Exception e){ System.out.println("KeyValPair.getValAsDouble(): "+e);return 0.0;}
    }
    public int getValAsInt(){
		if (_val==null) return 0;
		try {return Integer.parseInt(_val);}  catch (Exception e){ System.out.println("KeyValPair.getValAsInt(): "+e);return 0;}
    }
}
