/*
 * Stores key=value entries as KeyValPair objects in a LinkedHashMap keyed by each pair's key, so
 * iteration follows first insertion and a later put with the same key replaces the pair in place.
 * Constructors parse "key=value" strings, arrays, lists or another map into that one map, and the
 * typed getters turn a stored value into a number or boolean, falling back to zero or false. A
 * static switch shared by all instances decides whether equals and hashCode compare contents or
 * identity. The display methods build short strings by reducing each dotted key to its last
 * segment.
 */
package pelvono.cff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

// This class is used for KeyValPairs
//
public class KeyValMap
{       // This class is used for KeyValPairs, keyed by their key.
	// Entries are kept in a LinkedHashMap, so they come off in insertion order.
        private static final byte[] _sepArray_1c1d = { 0x1c, 0x1d };  //FYI: not used in this class
	/**
	 * Shared by every instance: while false, equals and hashCode are the identity versions from
	 * Object; once set true through the static setter, all maps compare by their keys and values.
	 */
	private static boolean _comparesBasedOnValuesNotReferences = false;  //WARNING: Modifying this will change semantics of this class.
        protected int _ririLevel = 1;     //WARNING: Set but not read in this class....
	/**
	 * Each key maps to the KeyValPair whose getKey() it is; a pair parsed without '=' has a null
	 * key, so such pairs all land under the null key and each replaces the one before.
	 */
	private LinkedHashMap _map = null;

	// Constructors: 
        public KeyValMap() { initFrom(null,0); }
	public KeyValMap(String[] sa) { initFrom(sa,0); }
	/**
	 * Same parsing as initFrom with uppercasing, e.g. "name=Bob" is stored under "NAME" when
	 * uppercaseTheKey is true.
	 */
	public KeyValMap(String[] sa, boolean uppercaseTheKey)
	{   initFrom(null,0);
	    int len = (sa==null ? 0 : sa.length);
	    for(int i = 0; i<len; i++)
 	     	{ put(new KeyValPair(sa[i],uppercaseTheKey)); }
	}
	public KeyValMap(String[] sa, int startIndex) { initFrom(sa,startIndex); }
	/**
	 * Entries before startIndex are skipped, and a null element still becomes a pair with null key
	 * and value; trimming runs before parsing, so " a=b " yields key "a" and value "b".
	 */
	public KeyValMap(String[] sa, int startIndex, boolean doTrim)
	{   initFrom(null,0);
	    int len = (sa==null ? 0 : sa.length);
	    for(int i = startIndex; i<len; i++)
	     	{ put(new KeyValPair(doTrim && sa[i]!=null ? sa[i].trim() : sa[i])); }
	}
	public KeyValMap(KeyValPair[] kvpa)
	{  initFrom(null,0);
	   int cnt = (kvpa==null ? 0 : kvpa.length);
	   for(int i = 0; i<cnt; i++)
		{ put(kvpa[i]); }
	   return;
	}
	/**
	 * Null elements are skipped; KeyValPair elements are stored as they are, and any other element
	 * is parsed from its toString() as "key=value".
	 */
	public KeyValMap(List list)
	{  initFrom(null,0);
	    if(list==null) return;
	    Object ob=null;
	    Iterator iter = list.iterator();
	    while(iter.hasNext())
	    { ob = iter.next();
	    	if (ob==null) continue;
	    	if (ob instanceof KeyValPair) 
	    		put((KeyValPair)ob);
	    	else 
	    		put(new KeyValPair(ob.toString()));
	    }
	}
	public KeyValMap(KeyValPair kvp) { initFrom(null,0); put(kvp); }
	/**
	 * Copies the mappings into a new LinkedHashMap so later puts and removes on either map leave
	 * the other alone, while both share the same KeyValPair objects.
	 */
	public KeyValMap(KeyValMap kvm) { this._map = new LinkedHashMap(kvm._map); }
	//     
	private void initFrom(String[] sa, int startIndex) { 
	    initFrom(sa,startIndex,false); }   
	/**
	 * Replaces _map with a fresh empty map before parsing, which is why every constructor except
	 * the copy constructor calls an initFrom first.
	 */
	private void initFrom(String[] sa, int startIndex, boolean uppercaseTheKey) {
		_map = new LinkedHashMap();
		if(sa==null) return;
		int len = sa.length;
		for(int i=startIndex; i<len; i++)
		  { put(new KeyValPair(sa[i],uppercaseTheKey)); }
		}
  
  public static void setComparesBasedOnValuesNotReferences(boolean b)
		{ _comparesBasedOnValuesNotReferences = b; }
	public int hashCode() //  for comparisons (only) use
	{ 
		if (!_comparesBasedOnValuesNotReferences)
			return super.hashCode();
		// Sums the string hashes of each key and value, so the result does not depend on order,
		// matching equals, which compares values key by key regardless of order.
		Iterator iter  = keys();
		int sum=0;
		while(iter.hasNext())
		{ Object key = iter.next();
			if (key != null)
				sum += key.toString().hashCode();
			Object val = getValFor(key);
			if (val!=null)
				sum += val.toString().hashCode();
		}
		return sum;
	}
	public boolean equals(Object ob) // for comparisons (only) use
	{  	if (!_comparesBasedOnValuesNotReferences)
			return super.equals(ob);
		//  If ANY key is not in both -- return false;
		if (ob==null) return false;
		if (!(ob instanceof KeyValMap)) return false;
		KeyValMap kvm = (KeyValMap)ob;
		int len = this.size();
		if(len != kvm.size()) return false;
		// Walks only this map's keys, comparing each value with the one the other map gives for
		// the same key; a key absent there yields null, which matches a pair whose value is null
		// here.
		Iterator iter  = this.keys();
		while(iter.hasNext())
		{ Object key = iter.next();
		  Object thisVal = getValFor(key);
		  Object thatVal = kvm.getValFor(key);
		  if (thisVal==null && thatVal!=null) return false;
		  if (thisVal!=null && thatVal==null) return false;
		  if (thisVal==null && thatVal==null) continue;
		  if (!thisVal.equals(thatVal)) return false;
		}
		return true;  //didn't hit anything that said go home...
	}

	// General: ---------------------------------------------------------

	public void clear() {/////////////////////////////////////Properties
		_map.clear();
		}
	public boolean containsKey(Object key) {///////////////Properties
		return _map.containsKey(key);
		}
	public boolean containsValue(Object key) {///////////////Properties
		return _map.containsValue(key);
		}
	public Set entrySet() {//////////////////////////////Properties
		return _map.entrySet();
		}	
	public KeyValPair get(Object keyname) {/////////////////Properties
		return (KeyValPair)_map.get(keyname);
		}
	public KeyValPair getKvp(Object keyname) {/////////////////Properties
		return (KeyValPair)_map.get(keyname);
		}
	/**
	 * Returns the pair's value, so a key stored from "k=" (null value) and a missing key both give
	 * null.
	 */
	public String getValFor(Object keyname) {
		Object ob = _map.get(keyname);
		if (ob==null) return null;
		if (ob instanceof KeyValPair)
			return ((KeyValPair)ob).getVal();
		System.err.println("DEBUG: ILLEGAL ENTRY IN KeyValMap. (An entry was found which is not a KeyValPair!): ["+ob+"]");
		return ob.toString();
		}
	/**
	 * A missing key or an unparsable value gives 0, e.g. "12x" or "300" (outside the byte range)
	 * both return 0, so 0 cannot tell a failure from a stored zero.
	 */
	public byte getValForAsByte(Object keyname) {
		try {return Byte.parseByte(this.getValFor(keyname));} catch (java.lang.Exception e) {return (byte)0;}
		}
	public int getValForAsInt(Object keyname) {
		try {return Integer.parseInt(this.getValFor(keyname));} catch (java.lang.Exception e) {return 0;}
		}
	public long getValForAsLong(Object keyname) {
		try {return Long.parseLong(this.getValFor(keyname));} catch (java.lang.Exception e) {return 0;}
		}
	public double getValForAsDouble(Object keyname) {
		try {return Double.parseDouble(this.getValFor(keyname));} catch (java.lang.Exception e) {return 0.0;}
		}
	/**
	 * Case-insensitive "true", "yes", "1" or "ok" give true; anything else, including a missing
	 * key, gives false.
	 */
	public boolean getValForAsBoolean(Object keyname) {
		String s = this.getValFor(keyname);
		if (s==null) return false;
		if ( s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("ok"))
			return true;
		return false;
		}
	
	public boolean isEmpty() {/////////////////Properties
		return _map.isEmpty();
		}
	public Iterator keys() {/////////////////Properties
		return _map.keySet().iterator();
		}
	public Set keySet() {/////////////////Properties
		return _map.keySet();
		}
	/**
	 * The pair is keyed by the same key argument, e.g. put("a","1") stores KeyValPair("a","1")
	 * under "a".
	 */
	public void put(String key, String val) {
		_map.put(key, new KeyValPair(key,val));
		}
	public void put(KeyValPair kvp) {
		if (kvp==null) return;
		_map.put(kvp.getKey(),kvp);
		}
	/**
	 * Copies each non-null key's pair from kvm, overwriting existing pairs with the same key; an
	 * overwritten key keeps its original position in iteration order.
	 */
	public void put(KeyValMap kvm) {/////////////////Properties
		if (kvm==null) return;
		Iterator iter = kvm.keys();
		Object key = null;
		while(iter.hasNext())
		{ key = iter.next();
		  if(key!=null)
		  	_map.put(key, kvm.get(key));
		}
		}
	/**
	 * Adds only when get returns null, so an existing pair for the key is kept even if its value
	 * is null.
	 */
	public void putIfNE(String key, String val) {/////////////////Properties
		if(_map.get(key)==null)
			_map.put(key, new KeyValPair(key,val));
		}
	public void putIfNE(KeyValPair kvp) {/////////////////Properties
		// kvp must be non-null here, unlike put(KeyValPair); its key decides whether anything is
		// added.
		String key = kvp.getKey();
		if(_map.get(key)==null)
			_map.put(key, kvp);
		}
	public Object remove(Object key) {/////////////////Properties
		return _map.remove(key);
		}
	/**
	 * Returns how many of the given keys were present and removed; a null array counts 0, and a
	 * name listed twice counts once.
	 */
	public int removeThese(String[] keys) { /////////////////Properties
		int len = (keys==null ? 0 : keys.length);
		int cnt = 0;
		Object ob = null;
		for(int i = 0; i<len; i++)
			{ ob = _map.remove(keys[i]); 
				if (ob!=null) ++cnt;
				}
		return cnt;
		}	
	public void setRiriLevel(int level) {
		_ririLevel = level; 
	}
	public int size() {/////////////////Properties
		return _map.size();
		}
	public Collection values() {/////////////////Properties
		return _map.values();
		}
	public Iterator inOrder()  {/////////////////Properties
		//NOTE: LinkedHashMap retains the insertion order.
		return _map.values().iterator();
		}
		
	/**
	 * Works on a copy so this map is untouched, strips the listed bookkeeping keys and builds
	 * "title [abbreviated entries]".
	 */
	public String userViewOfKeys(boolean showCidAndRid) 
	{   KeyValMap temp = new KeyValMap(this);

	    temp.removeThese(new String[] {	
	    	"ri.sys.Obsoleted",
		"ri.sys.Owner",
		"local.ri.sys.Signer",
		"ri.sys.CreationDate",
		"local.ri.sys.Copy1",
		"local.ri.sys.Copy2",
		"local.ri.sys.Copy3",
		"local.ri.sys.Copy4",
		"local.ri.sys.Copy5",
		"local.ri.sys.Copy6",
		"local.ri.sys.Copy7",
		"local.ri.sys.Copy8" 	} );
	    if(!showCidAndRid)
	    	{ temp.removeThese(new String[] {
					"ri.sys.Cid",
					"ri.sys.RevisionOf" 	} );
	    }
	    String title = temp.getValFor("ri.sys.Title");
	    String name = temp.getValFor("ri.sys.Name");
	    temp.remove("ri.sys.Title");
	    //See if you need name as well
	    if(title ==null || !title.equals(name)) 
	    	{} //keep it
	    else
	    	{temp.remove("ri.sys.Name");}  //title and name are equal 
	    // With no Title the Name stands in as the title and is removed from the list; with
	    // neither, the title is empty and the result starts with " [".
	    if (title == null)
		{ title = name; temp.remove("ri.sys.Name"); }
	    if (title==null) title = "";
	    	
	    return title+" ["+temp.toStringAbbrev(true)+"]";
	}
	public String toStringAbbrev() { return toStringAbbrev(true); }
	public String toStringAbbrev(boolean spaceEmOut) { return toStringAbbrev(spaceEmOut,true); }
	/**
	 * Entries are joined in map order, each as abbreviated key, "=", value with no spaces;
	 * spaceEmOut only widens the separator to ", ".
	 */
	public String toStringAbbrev(boolean spaceEmOut, boolean includeSecurityKeys) 
	{   StringBuffer sb = new StringBuffer();
	    Iterator iter = _map.keySet().iterator();
	    String key = null;
	    String val = null;
	    Object ob = null;
	    boolean firstOne = true;
	    while(iter.hasNext())
	    { ob = iter.next();
	      key = (ob==null ? null : ob.toString());
	      // The security keys are matched against the full key ignoring case, so a dotted key such
	      // as "x.Signer" is not skipped.
	      if (!includeSecurityKeys && key != null )
	      		  if (key != null &&  (key.equalsIgnoreCase("SIGNER") 
	      		  			|| key.equalsIgnoreCase("SIGN") 
	      		  			|| key.equalsIgnoreCase("ObjHash") 
	      		  			|| key.equalsIgnoreCase("AttrHash") ) )
	      	        continue;
	      val = null;
	      // A pair with a null value prints as "key=" since getAbbrevKeyValString turns null into
	      // "".
	      ob = _map.get(key);
	      if (ob instanceof KeyValPair)
	      	val = ((KeyValPair)ob).getVal();
	      String s = getAbbrevKeyValString(key, val, false);
	      if (s!=null)
	      {	if (!firstOne)
	      		sb.append(spaceEmOut ? ", " : ",");
	      	else
	      		firstOne = false;
	      	sb.append(s);
		}
	    }
	    return sb.toString();
        }

	public static String getGuruKeyAbbreviation(String key)  
	{   // Dotted keys are reduced to their last segment, e.g. a.b.c ==> c
	    int len = (key==null ? 0 : key.length());
	    if (len==0) return "";
	    int pos = key.lastIndexOf('.');
	    // When there is no dot pos is -1 and substring(0) keeps the whole key; a trailing dot, as
	    // in "a.b.", leaves the key unchanged.
	    if (pos<len-1)
	    	key = key.substring(pos+1);
	    return key; 
	}

	public static String getAbbrevKeyValString(String key, String val, boolean spaceEmOut) {
	    if (val==null) val = "";
	    String eq = (spaceEmOut ? " = " : "=");
	    return getGuruKeyAbbreviation(key) + eq + val;
		}
	/**
	 * A null array gives an empty array, and null names abbreviate to "".
	 */
	public static String[] getGuruKeyAbbreviationsFor(String[] keyNames) {
	    int len = (keyNames==null ? 0 : keyNames.length);
	    String[] abbrev = new String[len];
	    for(int i = 0; i<len; i++) {
	    	abbrev[i] = getGuruKeyAbbreviation(keyNames[i]);
	   	}
	   return abbrev;
	}
	/**
	 * Null elements become "" before abbreviation, so the result has one entry per input element;
	 * a null list gives an empty list.
	 */
	public static List<String> getGuruKeyAbbreviationsFor(List<String> keyNames) {
	    int len = (keyNames==null ? 0 : keyNames.size());
	    ArrayList<String> abbrev = new ArrayList<String>();
	    String ob = null;
	    for(int i = 0; i<len; i++) {
	        ob = keyNames.get(i);
	        if (ob==null) ob = "";
	    	abbrev.add(getGuruKeyAbbreviation(ob));
	   	}
	   return abbrev;
	}
}
