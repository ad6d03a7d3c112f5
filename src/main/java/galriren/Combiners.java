/*
 * Maps an unordered pair of names to a trimmed combiner value. add stores the value under both
 * "name1_name2" and "name2_name1", so getCombinerFor finds it whichever order its two NamedString
 * arguments come in.
 */
package galriren;

import java.util.HashMap;

public class Combiners 
{
  private HashMap<String,String> _entries = new HashMap<String,String>();

  public void clear() {
    _entries.clear();
  }
  
  public void add(String combinerVal, String name1, String name2) {
    // Calls with any null argument are silently ignored.
    if (name1 == null || name2 == null || combinerVal == null) {
      return;
    }
    
    combinerVal = combinerVal.trim();
    name1 = name1.trim();
    name2 = name2.trim();
    
    _entries.put(name1 + "_" + name2, combinerVal);
    // A later add for the same pair overwrites the earlier value under both keys.
    _entries.put(name2 + "_" + name1, combinerVal);
  }

  public String getCombinerFor(NamedString s1, NamedString s2) {
    String name1 = s1 == null ? null : s1.name();
    String name2 = s2 == null ? null : s2.name();
    
    if (name1 == null || name2 == null) {
      return null;
    }
    
    // Names from NamedString are not trimmed here, so surrounding whitespace prevents a match.
    return _entries.get(name1 + "_" + name2);
  }
}
