/*
 * Keeps string keys and CBOR-encoded byte values in two parallel lists whose positions always
 * match, so entries stay in insertion order and can be read by key or by index. Typed put methods
 * encode their argument into CBOR before storing, while putCBOR stores bytes as given; get and the
 * typed getters decode on the way out through RiCborBuffer. Lookups by key scan the lists from the
 * front and return the first match, which matters when duplicate key names are allowed. A lazily
 * built HashSet of keys answers containsKey and is dropped by any change that could remove or
 * overwrite keys.
 */
package pelvono.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pelvono.sm.RiriUtilities;

/*

  Ordered map of keys to CBOR-encoded values.

 */
public class SmOrderedMap implements Map<String,byte[]>
{
    /**
     * Entry i's key is _keys[i] and its value is _items[i]; every mutation must change both lists
     * together or the pairing shifts.
     */
    private ArrayList<String> _keys;
    private ArrayList<byte []> _items; // CBOR-encoded values

    /**
     * Cache of _keys for containsKey, built on demand by keySet(); null means it must be rebuilt.
     */
    private HashSet<String> _keySet = null;

    /**
     * When true, every put appends a new entry even if the key already exists, so one key can
     * appear several times.
     */
    private boolean _allowDuplicateKeynames = false;

    private String _tag;
 
    public SmOrderedMap(boolean allowDuplicateKeynames)
    {
    	_allowDuplicateKeynames = allowDuplicateKeynames;
	
        _keys = new ArrayList<String>(50);
  
        _items = new ArrayList<byte []>(50);
    }
  
    public SmOrderedMap(int initialCapacity, boolean allowDuplicateKeynames)
    {
	this._allowDuplicateKeynames = allowDuplicateKeynames;

        _keys = new ArrayList<String>(initialCapacity);
    
       _items = new ArrayList<byte []>(initialCapacity);
    }
  
    /* Usual Map functions */


    
    public void clear()
    {
        _keys.clear();
        _items.clear();
        // Dropping the cache lets keySet() rebuild it empty on next use.
        _keySet = null;
    }


    public boolean containsKey(Object key)
    {
        if (key == null) return false;

	// Builds the key cache if it was invalidated, so _keySet is non-null below.
	keySet();

        return _keySet.contains(key);
      }


    public boolean containsValue(Object value)
    {
        int len = _keys.size();
        for (int i=0; i<len; i++)
	    {
                Object v = _items.get(i);
                if (v == null)
		    {
		      if (value == null) return true;
		      continue;
		    }
                
                // Compares the stored array object with equals, so content that matches in a
                // different array is not counted.
                if (v.equals(value)) return true;
	    }
        return false;
    }


    public byte[] get(String key)
    {
       // Finds the first entry with this key and decodes its CBOR bytes; a missing key gives null
       // without decoding.
       byte []  ob = getCBOR(0, key);
       if (ob == null) return null;

       return RiCborBuffer.bytesFromCBOR(ob);
    }


    /**
     * Scanning from startIndex lets a caller step through duplicate keys: call again with the
     * previous result plus one until it returns -1.
     */
    public int getIndexFor(int startIndex, String key)
    {
        if (key == null) return -1;
    
        int len = _keys.size();
        for (int i=startIndex; i<len; i++)
        {
            Object k = _keys.get(i);
            if (k == null) continue;
            if (k.equals(key)) return i;
        }
        return -1;
     }


    public int getIndexFor(String key)
    {
        if (key == null) return -1;

        int len = _keys.size();
        for (int i=0; i<len; i++)
	    {
                String k = _keys.get(i);
                if (k == null) continue;
                if (k.equals(key)) return i;
            }
        return -1;
    }


    public int getIndexForIgnoreCase(String key)
    {
        if (key == null) return -1;

        int len = _keys.size();
        for (int i=0; i<len; i++)
	    {
                String k = _keys.get(i);
                if (k == null) continue;
                // Matches keys regardless of letter case, returning the first hit; for example
                // "Name" finds an entry stored as "name".
                if (k.toString().equalsIgnoreCase(key.toString())) return i;
            }
        return -1;
    }


    public String getKeyAt(int ndx)
    {
        if (ndx < 0) return null;
  
        return _keys.get(ndx);
    }


    public String getKeyAtAsString(int ndx)
    {
        if (ndx < 0) return null;
          
        String ob = _keys.get(ndx);
        return ob == null? null : ob;
     }


    public byte[] getValueAt(int ndx)
    {
        if (ndx < 0) return null;

	// Delegates to get(int), which decodes the stored CBOR; negative indexes give null, indexes
	// past the end throw from the list.
	return get(ndx);
    }


    /* Return a byte array from just this index */
    public byte [] get(int ndx)
    {
        if (ndx < 0) return null;
     
	return RiCborBuffer.bytesFromCBOR(_items.get(ndx));
    }



    /* Return a cbor byte array from just this index */
    public byte [] getCBOR (int ndx)
    {
        if (ndx < 0) return null;
     
	// Returns the stored CBOR bytes without decoding them.
	return _items.get(ndx); 
    }


    
    private byte [] getCBOR(int startIndex, String key)
    {
        if (key == null) return null;
  
        int len = _keys.size();
        for (int i=startIndex; i<len; i++)
	    {
                Object k = _keys.get(i);
                if (k == null) continue;
                // Skips null keys, which setValueAt leaves behind when it pads the lists.
                if (k.equals(key)) return _items.get(i);
            }
        return null;
    }


    public byte [] getCBOR(String key)
    {
	byte [] ob = getCBOR(0, key);

	// A stored value whose last byte is zero triggers a console message; the bytes are still
	// returned unchanged.
	if (ob != null && ob.length > 0 && ob[ob.length-1] == 0) // test for bad maps
	    System.out.println("bad map in map get CBOR");

        return ob;
    }
  
    public String getValueAtAsString(int ndx)
    {
        if (ndx < 0) return null;
    
        return RiCborBuffer.stringFromCBOR(_items.get(ndx));
    }
  


    public String getValueAsString(String key)
    {
      int ndx = getIndexFor(key);
      if (ndx < 0) return null;
  
      return getValueAtAsString(ndx);  
    }
  


    public String[] getStringArray(String key)
    {
        String [] rtn = null;

	byte [] tmp  = getCBOR(key);

	if (tmp == null) return null;

	RiCborBuffer buffer = new RiCborBuffer(tmp);
	// An Array value is read as a list of strings; any other type falls through to the byte-string
	// path below.
	if (buffer.nextCborType().equals("Array"))
	    {
		return buffer.nextCborStringList().stream().toArray(String[]::new);
	    }
 
	System.out.println("error - riri in SMOrderedMap get String[]");
	return RiriUtilities.ririBytesToList(buffer.nextCborBytes()).stream().toArray(String[]::new);
    }


    public ArrayList <String> getStringList(String key)
    {
        // Wraps the array in a modifiable list; a missing key makes getStringArray return null,
        // which Arrays.asList cannot accept.
        return new ArrayList<String>(Arrays.asList(getStringArray(key)));
    }


    public String getValueAsStringIgnoreCase(String key)
    {
      int ndx = getIndexForIgnoreCase(key);
      if (ndx < 0) return null;

      return getValueAtAsString(ndx);
    }


    public boolean isEmpty()
    {
      if (_keys.size() == 0) return true;
      return false;
    }

  
    public Set<String> keySet()
    {
	    if (_keySet == null)
	        {
		  // Copies the current keys; duplicate names collapse to one entry and null keys are kept.
		  _keySet =new HashSet<String>(_keys);  
		}
            return _keySet;  
       
    }


    public List<String> sortedKeys(Comparator<String> c)
    {
      // The default comparator orders keys case-insensitively with nulls first; for keys "b",
      // null, "A" the result is null, "A", "b".
      if (c == null) c =  new Comparator<String>()
      {
          public int compare(String s1, String s2)
        {
          try {
              return s1.toLowerCase().compareTo(s2.toLowerCase());
            }
          catch (NullPointerException ex)
            {
              if ((s1 == null) && (s2 == null)) return 0;
              if (s1 == null) return -1;
              return 1;
            }
        }
      };

      // Sorts a copy, so the map's own insertion order stays unchanged.
      List<String> sorted = new ArrayList<String>(_keys);
      Collections.sort(sorted, c);

      return sorted;
    }








    public void put(String key, String value)
    {
      putCBOR(key, RiCborBuffer.convertCBOR(value));
    }

    public void putByteString(String key, byte [] value)
    {
      putCBOR(key, RiCborBuffer.convertByteStringCBOR(value)); 
    }
       

    public SmOrderedMap getMap(String key)
    {
	return RiCborBuffer.smMapFromCBOR(getCBOR(key));
    }

    
    public HashMap <String, String> getHashMap(String key)
    {
	return RiCborBuffer.hashMapFromCBOR(getCBOR(key));
    }


    public byte[] put(String key, byte [] value)
    {
	if (key == null)
	    System.out.println("null key with byte[]");
	
	int ndx;
	if (_allowDuplicateKeynames)
	    ndx = -1;

	else ndx = (key == null)? -1 :  getIndexFor(key);
          
        byte[] prevVal;
      
	if (ndx < 0)
	    {                
		_keys.add(key);
  
		// The raw bytes are CBOR-encoded before storing, so get(String) later decodes back to the
		// same content.
		_items.add(RiCborBuffer.convertCBOR(value));

		prevVal = null;
	    }
	else
	    {
		prevVal = getCBOR(ndx);
         
		_keys.set(ndx, key);
  
		_items.set(ndx, RiCborBuffer.convertCBOR(value));
	    }
         
	if (key != null)
	    {
		// Builds the cache first if needed so the new key lands in it rather than in a null
		// reference.
		keySet();  // need to track as a key and change
       
		_keySet.add(key);
	    }

 
	return value;  
    }

    public RiCborBuffer newCborBuffer()
    {
	return new RiCborBuffer();
    }

    public void put(String key, RiCborBuffer buffer)
    {
	putCBOR(key,buffer.toBytes());
    }

    /**
     * Stores value as already-encoded CBOR, unlike put(String, byte[]), and returns the decoded
     * previous value when an existing entry is replaced, else null.
     */
    public byte[] putCBOR(String key, byte [] value)
    {
	if (key == null) System.out.println("null key with cbor");
	
	int ndx;

	if (_allowDuplicateKeynames)
	    ndx = -1;
	else
	    ndx = (key == null)? -1 :  getIndexFor(key);
         
        byte[] prevVal;
     
	if (ndx < 0)
	    {                
		_keys.add(key);
  
		_items.add(value);

		prevVal = null;
	    }
	else
	    {
		prevVal = getValueAt(ndx);
         
		_keys.set(ndx, key);
  
		_items.set(ndx, value); 
	    }
     
	if (key != null)
	    {
		keySet(); // need to track as a key and change
       
		_keySet.add(key);
	    }


	
	return prevVal;
    }
  


    public byte[] remove(String key)
    {
      // Invalidated before the lookup because the key may have other duplicates, so the set is
      // rebuilt from the remaining keys on next use.
      _keySet = null;

      int ndx = getIndexFor(key);
      if (ndx < 0) return null;

      byte[] prev =  _items.get(ndx);

      // Removing the same index from both lists keeps keys and values paired; later entries shift
      // down by one.
      _keys.remove(ndx);
      _items.remove(ndx);

      return prev;
    }

  
  
    public byte[] remove(int ndx)
    {
      if (ndx < 0) return null;
      // Out-of-range indexes return null instead of throwing, unlike the index getters.
      if (ndx >= size()) return null;
    
	_keySet = null;

	byte[] prev = _items.get(ndx);
      
	_keys.remove(ndx);
	_items.remove(ndx);
      
	return prev;
    }
  


    /* Sets the value an an index, adds values if needed */
    /* User needs to be sure to use caution when using key since there can be duplicate matches */
    public void setValueAt(int ndx, String key, byte [] value)
    {
      // Pads both lists with null keys and values up to the target index; for size 1 and ndx 3,
      // three null pairs are added, making size 4, then index 3 is set.
      while (size() <= ndx)
	{        
          _items.add(null);              
          _keys.add(null);              
        }                 
        
      _keys.set(ndx,key);
      _items.set(ndx,RiCborBuffer. convertCBOR(value));
      // Overwriting a key at an index can remove a name, so the cache is rebuilt later.
      _keySet = null;
    }





  

    public int size()
    {
      return _keys.size();
    }


    public String getTag()
    {
	return _tag;
    }

    public void setTag(String tag) 
    {
	_tag = tag;
    }

    /***************
 	Get an array of byte arrays. Note this a special case used internally to get 
	an array without first getting a CBOR object. 

    ************/
    public byte[][] getArray(String key) {

	// A missing key gives index -1, which getCBOR(int) turns into null before the buffer is built.
	int index = getIndexFor(key);
	
	return getArray(index);

    }



    private byte[][] getArray(int index) {

	RiCborBuffer buffer = new RiCborBuffer(getCBOR(index));

	// Reads the stored value as a CBOR array of byte strings without going through a decoded
	// object.
	return buffer.nextCborArrayBytes();
	
    }


    public void putByteStringArray(String key, ArrayList<byte[]> value)
    {
	RiCborBuffer buffer = new RiCborBuffer();
	buffer.writeCborByteStringArray(value);

	if (key == null) System.out.println("null key with list");
	
	int ndx;
	if (_allowDuplicateKeynames)
	    ndx = -1;
	else
	    ndx = (key == null)? -1 :  getIndexFor(key);
         
	if (ndx < 0)
	    {                
		_keys.add(key);
		_items.add(buffer.toBytes());
	    }
	else
	    {
		_keys.set(ndx, key);
		_items.set(ndx, buffer.toBytes());
	    }

     
	if (key != null)
	    {
		keySet();  // need to track as a key and change
       
		_keySet.add(key);
	    }
   
    }
	



    
    public void putStringArray(String key, ArrayList<String> value)
    {
	RiCborBuffer buffer = new RiCborBuffer();

	// Writes the array header with the element count first, then each string, so readers can
	// expect exactly value.size() strings.
	buffer.writeCborArraySize(value.size());
	value.forEach(a -> buffer.writeCborString(a));

	if (key == null) System.out.println("null key with list 2");
	
	int ndx;
	if (_allowDuplicateKeynames)
	    ndx = -1;
	else
	    ndx = (key == null)? -1 :  getIndexFor(key);
         
	if (ndx < 0)
	    {                
		_keys.add(key);
		_items.add(buffer.toBytes());
	    }
	else
	    {
		_keys.set(ndx, key);
		_items.set(ndx, buffer.toBytes());
	    }

     
	if (key != null)
	    {
		keySet();  // need to track as a key and change
       
		_keySet.add(key);
	    }
   
    }
	


    /* Return the type of cbor object for this key */
    public String cborType(String key)
    {
	byte [] item = getCBOR(key);

	// Only the first byte is inspected: its top three bits are the CBOR major type and its low
	// five bits hold a length or an additional-information code.
	byte tag = item[0];

	if ((tag & 0b1110_0000) == 0b0100_0000)	return "Bytes";
	
	if ((tag & 0b1110_0000) == 0b0110_0000) return "String";

	if ((tag & 0b1110_0000) == 0b0000_0000) return "Integer";

	if ((tag & 0b1110_0000) == 0b0010_0000) return "Integer";
	
	if (((tag & 0b1110_0000) == 0b1000_0000) || (tag == (byte)0x9f)) {
	    // Array
	    // is it an Omap ?

	    byte size = (byte)(item[0] & 0b0001_1111);

	    // A 0x9f header opens an indefinite-length array, so the marker byte 0xf3 sits directly
	    // after it.
	    if ((tag==(byte)0x9f) && (item[1] == (byte)0xf3)) return "Omap";

	    // The marker is sought just past the header and its length bytes: item[1] for small
	    // counts, item[2] after one length byte, item[3] after two, item[5] after four and item[9]
	    // after eight.
	    if ((size > 0) && (size <= 23) && (item[1] == (byte)0xf3)) return "Omap";

	    else if ((size == 24) && (item[2] == (byte)0xf3)) return "Omap";

	    else if ((size == 25) && (item[3] == (byte)0xf3)) return "Omap";

	    else if ((size == 26) && (item[5] == (byte)0xf3)) return "Omap";

	    else if ((size == 27) && (item[9] == (byte)0xf3)) return "Omap";
	    
	    return "Array";

	}

	// Major type 5 or the indefinite-length map header 0xbf both report as a map.
	if (((tag & 0b1110_0000) == 0b1010_0000) || (tag == (byte)0xbf)) return "Map";

	if ((tag & 0b1110_0000) == 0b1100_0000)	return "Tag";

	if (tag == (byte)0xf5) return "Boolean";

	if (tag == (byte)0xf4) return "Boolean";

	if (tag == (byte) 0xf6) return "Null";
	
	// The Boolean and Null bytes share this major type, so they are tested first; any other value
	// in it reports as Float.
	if ((tag & 0b1110_0000) == 0b1110_0000)	return "Float";

	return "unknown";
	
	
    }
           


    public HashMap <String, String> toMap()
    {
        HashMap <String, String>rtn = new HashMap<String, String>();
        for (int i=0; i<size(); i++)
	    {
                String key = getKeyAtAsString(i);
                String val = getValueAtAsString(i);
                // Entries whose value decodes to null are left out; with duplicate keys a later
                // entry overwrites an earlier one in the result.
                if (val != null) rtn.put(key,val);
	    }
        return rtn;
    }






    
    public byte[] get(Object key) {
	// Map-interface entry points convert the key to a string, turning null into the empty string,
	// and delegate to the String overloads.
	return get((key==null ? "" : key.toString()));
    }

     public byte[] remove(Object key) {
		
	return remove((key==null ? "" : key.toString()));
     }

    
   
    public void putAll(Map<? extends String, ? extends byte[]> m) {

	throw new Error("Put all not implemented for SmOrderedMap");

    }

   
    public Collection<byte[]> values() {
	
	throw new Error("values() not implemented for SmOrderedMap");

    }

   
    public Set<Map.Entry<String, byte[]>> entrySet() {
	throw new Error("Entry Set not implemented for SmOrderedMap");
    }





    public static void main(String [] args)
    {
	// Writes a double, a long and a three-string array into one buffer, stores it as a single
	// value, then reads the three items back in the same order they were written.
	SmOrderedMap map = new SmOrderedMap(false);
	RiCborBuffer buffer = new RiCborBuffer();
	buffer.writeCborDouble(9.0);
	buffer.writeCborNum(3000L);
	
	buffer.writeCborArraySize(3);
	buffer.writeCborString("foo");
	buffer.writeCborString("bar");
	buffer.writeCborString("fool");
	

	map.putCBOR("test", buffer.toBytes());

	RiCborBuffer buffer2 = new RiCborBuffer(map.getCBOR("test"));

	System.out.println(buffer2.nextCborDouble());
	System.out.println(buffer2.nextCborLong());
	System.out.println(buffer2.nextCborStringList());
    
    }



}
