package pelvono.cff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pelvono.sm.SmOmap;

/**
 * Keeps keys and values in two parallel lists where index i of _keys pairs with index i of _items,
 * so insertion order is kept. A null key marks a value stored without a name. _keySet is a lazily
 * built cache of the keys, and null means keySet() rebuilds it from _keys.
 */
public class OrderedMap implements Map
{
	private ArrayList _keys, _items;
	private HashSet _keySet=null;
	private boolean _allowDuplicateKeynames=false;
	
	public OrderedMap(boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		_keys=new ArrayList(50);
		_items=new ArrayList(50);
	}

	public OrderedMap(String[] sa,boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		int i, len;
		// A null array gives an empty map. Each element goes through add(), so "k=v" strings
		// become key/value pairs.
		len=(sa==null? 0 : sa.length);
		_keys=new ArrayList(len);
		_items=new ArrayList(len);
		for (i=0; i<len; i++) 
			this.add(sa[i]); // split on '=' as appropriate
	}

	public OrderedMap(int initialCapacity,boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		_keys=new ArrayList(initialCapacity);
		_items=new ArrayList(initialCapacity);
	}

	public OrderedMap(List list,boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		int i, len;
		len=(list==null? 0 : list.size());
		_keys=new ArrayList(len);
		_items=new ArrayList(len);
		for (i=0; i<len; i++) 
			this.add(list.get(i));
	}

	public OrderedMap(SmOmap omap)	{
		// Duplicates are always allowed here, so the name entry and every omap entry are appended
		// in order and none overwrites another.
		_allowDuplicateKeynames=true;
		_keys=new ArrayList();
		_items=new ArrayList();
		// the omap name goes first as a key without a value, followed by all of its entries
		put(omap.getName(),null);
		omap.forEach((k,v)->put(k,v));
	}

	public OrderedMap(Map map,boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		_keys=new ArrayList();
		_items=new ArrayList();
		putAll(map);
	}

	public OrderedMap(KeyValMap kvm,boolean allowDuplicateKeynames)	{
		_allowDuplicateKeynames=allowDuplicateKeynames;
		_keys=new ArrayList();
		_items=new ArrayList();
		putAll(kvm);
	}
	
	/* Adds the value as it would have been put with the put() method. So if
	 * the value contains the '=' sign, then this will split it into a KEY=val pair.
	 * If the val is null, then the key will also be assigned null. 
	 * Returns the value previously stored for the key, or null if none found
	 */
	public Object add(Object value)		{
		// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c", and "a=" gives key
		// "a" with a null value. Text without '=' is appended under a null key even when
		// duplicates are not allowed.
		String s=(value==null? null : value.toString());
		int pos=(s==null? -1 : s.indexOf('='));
		if (pos<0) 
			{ _keys.add(null); _items.add(value); return null; } // not a name/value pair, so it is appended without a key
		// handle the case where the String is a name=value pair.
		String key=s.substring(0,pos), val;
		if (pos==(s.length()-1)) val=null;
		else val=s.substring(pos+1);
		this.keySet(); 
		_keySet.add(key); // Keyset is 'loose.' Any key added is added to the keyset, even if there is no item for it.
		return put(key,val);
	}

	/** Removes all items and nulls out the keyset, so the next call of keySet() will reload it.
	 * Note that clear does not just set keys =null and items=null, because the ArrayLists would have to be recreated.
	 * This simply performs the clear() method on the arrays.
	 */
	public void clear() { _keys.clear(); _items.clear(); _keySet=null;	} 

	public Object clone()
		{
		OrderedMap newOne;
		// The copy shares the element objects but not the lists. Its _keySet starts null and is
		// rebuilt from the copied keys on first use.
		newOne=new OrderedMap(0, this._allowDuplicateKeynames); // create an empty map with same values as this for lists and allowDupKeynames
		newOne._keys=new ArrayList(this._keys); // create new list from this' list (copies item list pointers)
		newOne._items=new ArrayList(this._items); // create new list from this' list
		// note that since the arraylist objects are copies of this.objects, their capacities are THE SIZE of this's keys and items arrays
		return newOne;
		}
	public boolean containsKey(Object key)	{
		// A null key is never reported as present, even when positional entries exist.
		if (key==null) return false;
		this.keySet(); // does nothing if _keySet set already.
		return _keySet.contains(key);
	}
	public boolean containsValue(Object value)		{
		int len=_keys.size();
		Object v;
		for (int i=0; i<len; i++)	{
			v=_items.get(i);
			// A null argument matches a stored null value.
			if (v==null && value==null) return true;
			if (v!=null && v.equals(value)==true) return true;
		}
		return false;
	}	// uses .equals()

	public Set entrySet()	{ throw new Error("OrderedMap.entrySet() called. This method is not implemented"); }
	/** Returns the first item that matches the key, or null. */
	public Object get(Object key)	
		{ 
		return get(0,key);
		} 

	/** Returns the item for the key Object, starting at the given index position, and going up to size(). 
	 * If 0 is given, then the first item to match the key is returned. */
	public Object get(int startIndex, Object key) {
		if (key==null) return null;
		int len=_keys.size();
		Object k;
		// This is a linear scan that returns the first match at or after startIndex, so with
		// duplicate keys a later match needs a later start.
		for (int i=startIndex; i<len; i++) 
			{
			k=_keys.get(i); 
			if (k != null && k.equals(key)) 
				{
				return _items.get(i);
				}
			}
		return null;
	}

	/**
	 * Returns the index position of the first item to match the given key object,
	 * or -1 if no match. If key is null, then -1 is returned.
	*/
	public int getIndexFor(Object key)	{
		if (key==null) return -1;
		int len=_keys.size();
		Object k;
		for (int i=0; i<len; i++) 
			{
			k=_keys.get(i); 
			if (k != null && k.equals(key)) 
				return i;
			}
		return -1;
	}
	public int getIndexForIgnoreCase(Object key)	{
		if (key==null) return -1;
		int len=_keys.size();
		Object k;
		for (int i=0; i<len; i++) 
			{
			k=_keys.get(i); 
			// Both sides are compared by their toString() text, so keys of different types can
			// match.
			if (k != null && k.toString().equalsIgnoreCase(key.toString())) 
				return i;
			}
		return -1;
	}

	/** Returns the Object at the given position. */
	public Object getKeyAt(int ndx)			{	if (ndx<0) return null;		return _keys.get(ndx); }
	public String getKeyAtAsString(int ndx)			{	
		if (ndx<0) return null;		
		Object ob = _keys.get(ndx);
		return (ob==null? null : ob.toString());
	}

	/** Returns the key at ndx position and '=' and its value.
	 * If the value at that position is null, then it's stringified vers is an empty string.
	 */
	public String getKeyValueAt(int ndx)	{		
		Object key=_keys.get(ndx), val=_items.get(ndx);
		// For example, key "a" with a null value gives "a=", and a null key with value "x" gives
		// "x".
		if (val==null) val="";
		if (key==null) return val.toString(); // there is no key, so we return the value.
		return key.toString()+'='+val;
	}
	/** Returns the Object value at position ndx. */
	public Object getValueAt(int ndx)			{	if (ndx<0) return null;		return _items.get(ndx); }
	public String getValueAtAsString(int ndx)			{
		if (ndx<0) return null;		
		Object ob = _items.get(ndx);
		return (ob==null? null : ob.toString());
	}
	public String getValueAsString(Object key)			{	
		int ndx = getIndexFor(key);
		if (ndx<0) return null;		
		return getValueAtAsString(ndx);
	}

	/** Returns the value associated with the key, ignoring uppercase vs lower case, or null */
	public String getValueAsStringIgnoreCase(Object key)			{	
		int ndx = getIndexForIgnoreCase(key);
		if (ndx<0) return null;		
		return getValueAtAsString(ndx);
	}

	public boolean isEmpty()			{	if (_keys.size()==0) return true;	return false; }

	public Set keySet()
		{
		if (_keySet==null) _keySet=new HashSet(_keys);
		return _keySet;
		} 

	public Object put(Object key,Object value)
		{
		int ndx;
		// With duplicates allowed, every put appends. Otherwise a matching key is replaced in
		// place and keeps its position. A null key always appends.
		if (_allowDuplicateKeynames==true) ndx=-1;
		else ndx=(key==null? -1 : this.getIndexFor(key));
		Object prevVal;
		if (ndx<0)
			{
			_keys.add(key); _items.add(value); // appending key/item pair
			prevVal=null;
			}
		else // if there is a matching key, then the ndx to the matching pos is returned above
			{
			prevVal=_items.get(ndx);
			_keys.set(ndx,key);
			_items.set(ndx,value);
			}
		if (key!=null)
			{
			this.keySet(); // _keySet loaded.
			_keySet.add(key); // add the key to the keyset.
			}
		return prevVal;
		}
	public Object put(KeyValPair kvp)
		{
		if (kvp==null) return null;
		String k=kvp.getKey();
		return put(k,kvp.getVal());
		}

	/** Puts all key/val pairs of the given map, maintaining key/val position for OrderedMaps. */
	public void putAll(Map t)
		{
		Object key;
		if (t==null) return;
		// OrderedMap sources are copied by position so their order and duplicates carry over.
		// Other maps follow their own keySet iteration order.
		if (t instanceof OrderedMap) { this.putAll((OrderedMap)t); return; }
		for (Iterator it=t.keySet().iterator(); it.hasNext();)
			{
			key=it.next(); 
			this.put(key,t.get(key)); 
			}
		}

	/** Puts the first value of each nested OrderedMap in this map into the provided map, under its key. */
	public void getAll(Map t)
		{
		String key;
		if (t==null) return;
		// Every keyed value must be a non-empty OrderedMap, because each one is cast and its
		// position 0 is read.
		for (Iterator it=this.keySet().iterator(); it.hasNext();)
			{
			key=(String)it.next(); 
			t.put(key,((OrderedMap)this.get(key)).getValueAt(0)); 
			}
		}

	public void putAll(KeyValMap kvm)	{
		if (kvm==null) return;
		for (Iterator it=kvm.keySet().iterator(); it.hasNext();)
			{
			Object key = it.next();
			Object val=kvm.getValFor(key);
			this.put(key,val);
			}
	}	
	/* Assigns this (including duplicates) to t. */
	public void putAll(OrderedMap t)	{
		if (t==null) return;
		int len=t.size();
		for (int i=0; i<len; i++)
		{
			Object key = t.getKeyAt(i);
			Object val=t.getValueAt(i);
			this.put(key,val); // putAll if !duplicateKeynames will not append duplicates.
		} // next i
	} // method
	
	public Object remove(Object key)
		{
		// The cache is dropped before the lookup, so it is rebuilt even when nothing is removed.
		// Only the first matching entry goes, and any later duplicates stay.
		this._keySet=null;
		int ndx=getIndexFor(key);
		if (ndx<0) return null;
		Object prev=_items.get(ndx);
		_keys.remove(ndx);
		_items.remove(ndx);
		return prev;
		}

	public Object remove(int ndx)
		{
		if (ndx<0) return null;
		// Out-of-range indexes return null and leave the keyset cache as it is.
		if (ndx>=this.size()) return null;
		_keySet=null;
		Object prev=_items.get(ndx);
		_keys.remove(ndx);
		_items.remove(ndx);
		return prev;
		}

	/* Puts the key/val pair at the given position. Ensures the capacity of the ArrayLists to hold the value is present. 
	 * Fills in the intervening KeyVals with null values thus making the OMAP larger, if necessary.
	 * Returns the old item in that spot, or null.
	 */
	public Object setValueAt(int ndx,Object key,Object value)		{
		// For example, with size 2 and ndx 4, null/null pairs are appended at positions 2, 3 and
		// 4, and then position 4 is overwritten.
		while (this.size()<=ndx) { _items.add(null); _keys.add(null); }
		Object prevVal=_items.get(ndx);
		_keys.set(ndx,key);
		_items.set(ndx,value);
		_keySet=null;
		return prevVal;
	}

	public int size()			{		return _keys.size();	}

	public String toString()		{	
		StringBuffer sb=new StringBuffer();
		int len=_keys.size();
		if (len>0) sb.append(this.getKeyValueAt(0));
		for (int i=1; i<len; i++) sb.append(',').append(this.getKeyValueAt(i));
		return sb.toString(); 
	}

	/**
	 * For example, with entries a=1, (null)=x and c=3, toString(1) gives "x,c=3".
	 */
	public String toString(int startIndex)		{	
		StringBuffer sb=new StringBuffer();
		int len=_keys.size();
		if (len>startIndex) sb.append(this.getKeyValueAt(startIndex));
		for (int i=startIndex+1; i<len; i++) sb.append(',').append(this.getKeyValueAt(i));
		return sb.toString(); 
	}

	public Collection values()
		{
		// Returns a copy in position order that includes null values and duplicates, so changing
		// it leaves the map untouched.
		return (new ArrayList(_items)); 
		}
	} // class
