package welvevo;

import java.util.HashMap;

public class Combiners {
	
	private   HashMap<String,String> _entries = new HashMap<>(); // combiner value keyed by both orderings of two NamedString names

	public Combiners () {}
	
	public void clear() { _entries.clear(); } 
	
	public void add (String combinerVal, String name1, String name2) {
		if (name1 == null || name2 == null || combinerVal == null)
			return;
		// Both orderings are stored so that getCombinerFor finds the value whichever NamedString
		// comes first. A later add for the same pair overwrites the earlier value.
		_entries.put (name1 + "_" + name2, combinerVal);
		_entries.put (name2 + "_" + name1, combinerVal);
	}
	
	// returns a String representing the combiner for the two supplied NamedStrings, or null if nothing found. 
	public String getCombinerFor(NamedString nstr1, NamedString nstr2) {
		String name1 = nstr1 == null ? null : nstr1.name();
		String name2 = nstr2 == null ? null : nstr2.name();
		// An unnamed NamedString never matches, because add rejects null names.
		if (name1 == null || name2 == null)
			return null;
		else 
			return _entries.get(name1 + "_" + name2);
	}
	
}
