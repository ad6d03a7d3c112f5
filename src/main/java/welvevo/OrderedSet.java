/*
 * A HashSet that also keeps its elements in an ArrayList in insertion order, so membership checks
 * use the hash side while iteration, get, toArray and toString follow the list. Each mutator here
 * changes both sides.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class OrderedSet<E> extends HashSet<E> {
	private ArrayList<E> _entries = null;
	
	public OrderedSet () { 
		super(); 
		_entries = new ArrayList<>();
	}
	
	public OrderedSet(int initialCapacity) { 
		super();
		_entries = new ArrayList<>(initialCapacity);
	}
		
	/**
	 * A duplicate is rejected before it can reach the list, so the list never holds the same
	 * element twice.
	 */
	public boolean add(E entry) {
		if (contains(entry))
			return false;
		super.add(entry);
		_entries.add(entry);
		return true;
	}
		
	/**
	 * A negative index gives null, so get(getIndexFor(x)) for an absent x returns null. An index
	 * past the end throws.
	 */
	public E get (int ndx) {
		if (ndx < 0)
			return null;
		else
			return _entries.get(ndx);
	}
	
	public String getAsString(int ndx) {
		E value = get(ndx);
		return value == null ? null : value.toString();
	}
	
	public void clear() { super.clear(); _entries.clear(); }
	
	/**
	 * The copy is a new OrderedSet with the same elements in the same order.
	 */
	public Collection<E> clone() { 
		OrderedSet<E> newOne = new OrderedSet<>();
		newOne.addAll (_entries);
		return newOne; 
	}
	
	/**
	 * The hash check answers absent elements without a scan; present ones are found by a linear
	 * search of the list.
	 */
	public int getIndexFor(Object entry) {
		if (!contains(entry))
			return -1;
		for (int len = _entries.size(), i = 0; i < len; i++) {
			Object k = _entries.get(i);
			if (k != null && k.equals(entry)) { 
				return i; 
			}
		}
		return -1;		
	}
	
	public Iterator iterator() { return _entries.iterator(); }

	public boolean addAll(Collection<? extends E> c) {
		if (c == null)
			return false;
		Iterator<? extends E> iter = c.iterator();
		boolean result = false;
		while (iter.hasNext()) {
			if (add(iter.next()))
				result = true;
		}
		return result;
	}
	
	public boolean remove(Object ob) {
		boolean result = super.remove(ob);
		_entries.remove(ob);
		return result;
	}
	
	// HashSet's own removeAll and retainAll may go through iterator(), which walks the list only,
	// so the hash side is changed here through HashSet's iterator.
	public boolean removeAll(Collection<?> c) {
		boolean result = false;
		for (Iterator<E> iter = super.iterator(); iter.hasNext();)
			if (c.contains(iter.next())) { iter.remove(); result = true; }
		_entries.removeAll(c);
		return result;
	}
	
	public boolean retainAll(Collection<?> c) {
		boolean result = false;
		for (Iterator<E> iter = super.iterator(); iter.hasNext();)
			if (!c.contains(iter.next())) { iter.remove(); result = true; }
		_entries.retainAll(c);
		return result;
	}
	
	public Object[] toArray() { return _entries.toArray(); }
	
	public Object[] toArray(Object[] array) { return _entries.toArray(array); }
	
	public String toString() { return toString (0); }
	
	/**
	 * For [a,b,c], toString(1) gives "b,c"; null entries print as empty text.
	 */
	public String toString (int startIndex) {
		StringBuffer sb = new StringBuffer();
		for (int len = _entries.size(), i = startIndex; i < len; i++) {
			if (i > startIndex) 
				sb.append (',');
			Object item = _entries.get(i);
			sb.append (item == null ? "" : item.toString());
		}
		return sb.toString();
	}
}
