/*
 * Maps each key to a list of values. put appends, creating the list on the key's first use, and
 * remove drops a key with its whole list.
 */
package galriren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MultiHashMap <K,E>
{
  private HashMap<K,ArrayList<E>> _map;
  
  public MultiHashMap() {
    _map = new HashMap<K,ArrayList<E>>();
  }
  
  /**
   * Returns the live internal list, so changes to it alter the map; null means the key is absent.
   */
  public ArrayList<E> get(K key) {
    return _map.get(key);
  }
  
  public Iterator<K> keys() {
    return _map.keySet().iterator();
  }
  
  public void clear() {
    _map.clear();
  }
  
  public int getEntryCntFor(K key) {
    ArrayList<E> list = get(key);
    if (list == null) {
      return 0;
    }
    
    return list.size();
  }
  
  public void put(K key, E val) {
    ArrayList<E> vec = _map.get(key);
    if (vec == null) {
      vec = new ArrayList<E>();
      _map.put(key, vec);
    }
    // Duplicate values are kept, so two puts of the same value count twice in getEntryCntFor.
    vec.add(val);
  }
  
  public boolean contains(K key) {
    return _map.containsKey(key);
  }
  
  public ArrayList<E> remove(K key) {
    return _map.remove(key);
  }
  
  /**
   * Counts keys, not stored values: putting "a" twice and "b" once gives 2.
   */
  public int size() {
    return _map.size();
  }
  
  public Iterator<ArrayList<E>> values() {
    return _map.values().iterator();
  }
}
