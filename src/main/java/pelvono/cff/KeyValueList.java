/*
 * Keeps keys and values in two ArrayLists where index i of each forms one pair, so add, remove and
 * clear always change both lists together. size guards that alignment and toString joins the pairs
 * as "k=v, k=v".
 */
package pelvono.cff;

import java.util.ArrayList;

// Parallel lists of keys and values, kept in insertion order.
// For a known set of KeyValPairs you can use KeyValMap.

public class KeyValueList
{
	private ArrayList _keys = null;
	private ArrayList _values = null;
	public KeyValueList()
    { _keys = new ArrayList();
      _values = new ArrayList();
    }
	public KeyValueList(int initialCapacity)
    { _keys = new ArrayList(initialCapacity);
      _values = new ArrayList(initialCapacity);
    }
    public void add(String key, String value)
    { _keys.add(key);
      _values.add(value);
    }
    public String getKeyAt(int ndx) { return (String)_keys.get(ndx); }
    public String getValueAt(int ndx) { return (String)_values.get(ndx); }
    public void remove(int ndx)
    { _keys.remove(ndx);
      _values.remove(ndx);
    }
    public void clear()
    { _keys.clear();
      _values.clear();
    }
    public int size()
    { int klen = _keys.size();
      int vlen = _values.size();
      // If the lists ever differ in length, a message is printed and the shorter length is used so
      // index reads stay within both lists.
      if (klen != vlen)
       {	System.out.println("***Internal Error in class "+getClass().getName()+": Sizes of Keys and values don't match!");
      		klen = (klen<vlen? klen : vlen);  //report the mismatch and use the shorter length
      }		
      return klen;
    }
    public String toString()
    { StringBuffer sb = new StringBuffer();
      int len = this.size();
      int i = 0;
      if(len>0)
      	sb.append(getKeyAt(i)).append('=').append(getValueAt(i));
      // The increment runs even when the list is empty, but the loop bound of 0 then stops it at
      // once.
      ++i;
      for(;i<len;i++)
        sb.append(", ").append(getKeyAt(i)).append('=').append(getValueAt(i));
      return sb.toString();
    }
}
