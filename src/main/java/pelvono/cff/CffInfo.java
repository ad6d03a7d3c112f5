/*
 * Holds the records of an INFO section as an insertion-ordered map from each record's key to an
 * OrderedMap of that record's fields. readSelf pulls one line at a time from a CffReader until a
 * line yields no fields, keying each record by its first field's key or, when that field has no
 * key, by its upper-cased first value. The typed getters read a record's first value and fall back
 * to an empty string or zero, so a missing record gives a default rather than an error.
 */
package pelvono.cff;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

public class CffInfo implements Serializable {
  private static final String STRING0 = "";
  OrderedMap _data = new OrderedMap(false);
  
  public CffInfo() {
  }

  public CffInfo(CffReader din) throws IOException {
    readSelf(din);
  }

  public OrderedMap getAll() {
    return _data;
  }

  public void clear() {
    _data.clear();
  }

  public OrderedMap get(String key) {
    return (OrderedMap)_data.get(key);
  }

  public OrderedMap get(int ndx) {
    return (OrderedMap)_data.getValueAt(ndx);
  }

  public String getAsString(String key) {
    OrderedMap m = get(key);
    // A missing record and a first field with a null value both give the empty string, which the
    // numeric getters then turn into zero.
    if (m == null) return STRING0;
    Object ob = m.getValueAt(0);
    if (ob == null) return STRING0;
    return ob.toString();
  }

  public int getAsInt(String key) {
    String s = getAsString(key);
    try {
      // Any parse failure, including the empty string from a missing record, yields 0.
      return Integer.parseInt(s);
    }
    catch(Exception e) {
      return 0;
    }
  }

  public double getAsDouble(String key) {
    String s = getAsString(key);
    try {
      return Double.parseDouble(s);
    }
    catch(Exception e) {
      return 0.0d;
    }
  }

  public Iterator getKeys() {
    return _data.keySet().iterator();
  }

  public String getTitle() {
    // The three spellings are tried in this order, and the first one found wins.
    OrderedMap map = get("title");
    if (map == null) {
      map = get("Title");
    }
    if (map == null) {
      map = get("TITLE");
    }
    String theTitle = STRING0;
    if (map != null && map.size() > 0) {
      Object ob = map.getValueAt(0);
      theTitle = (ob == null) ? STRING0 : ob.toString();
    }
    return theTitle;
  }

  public void readSelf(CffReader din) throws IOException {
    // A null reader leaves the records unchanged.
    if (din == null) return;
    int len;
    do {
      // This returns null at the end of input or at the next ':' item line, which the reader
      // pushes back, so the loop stops at the section's end with len 0.
      OrderedMap omap = din.readAsOrderedMap(true);
      len = (omap==null) ? 0 : omap.size();
      if (len > 0) {
        Object key = omap.getKeyAt(0);
        if (key == null) {
          key = omap.getValueAt(0);
          if (key != null) {
            key = key.toString().toUpperCase();
          }
        }
        _data.put(key, omap);
      }
    } while(len>0);
  }

  public void readSelf_SAV(CffReader din) throws IOException {
    if (din == null) return;
    int len;
    do {
      KeyValPair[] kvpa = din.getNextLineAsKeyValPairs(false);
      len = (kvpa==null) ? 0 : kvpa.length;
      if (len > 0) {
        KeyValPair kvp = kvpa[0];
        Object key = null;
        if (kvp != null) {
          key = kvp.getKey();
        }
        if (key == null) {
          key = kvp.getVal();
        }
        OrderedMap omap = new OrderedMap(false);
        for(int i=0; i<len; i++) {
          omap.put(key, kvpa);
        }
        _data.put(key, omap);
      }
    } while(len > 0);
  }

  /**
   * Replace previous occurrence (if any) and set this value directly
   */
  public void set(String key, OrderedMap val) {
    // A null value removes the key rather than storing null.
    if (val == null) {
      _data.remove(key);
    }
    else {
      _data.put(key, val);
    }
  }

  public String toString() {
    int len = _data.size();
    // An empty info still prints as a single line break.
    if (len == 0) return "\r\n";
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<len; i++) {
      sb.append(_data.getValueAt(i).toString()).append("\r\n");
    }
    return sb.toString();
  }
}
