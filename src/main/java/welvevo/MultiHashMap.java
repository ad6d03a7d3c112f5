/*
 * Maps each string key to an ArrayList holding every value put under it, in put order; put creates
 * the list the first time a key is used. get returns that list or null, and remove drops a key
 * together with all its values. size counts keys, not values.
 */
package welvevo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MultiHashMap {
	private HashMap _map = new HashMap();

	public MultiHashMap() {}

	public ArrayList get(String key) { return (ArrayList) _map.get(key); }
	
	public Iterator keys () { return _map.keySet().iterator(); }
	
	public void clear () { _map.clear(); }

	public int getEntryCntFor(String key) {
		ArrayList list = this.get(key);
		if (list == null )
			return 0;
		return list.size();
	}

	public void put(String key, Object val) {
		Object vec = _map.get(key);
		if (vec == null) {
			vec = new ArrayList();
			_map.put(key, vec);
		}
		((ArrayList) vec).add(val);
	}
	
	// returns true if the supplied key has an entry
	public boolean contains(String key) { return _map.containsKey(key); }
	
	public void remove(String key) { _map.remove(key); }

	public int size() { return this._map.size(); }

	public Iterator values() { return this._map.values().iterator(); }
}
