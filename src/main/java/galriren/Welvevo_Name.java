/*
 * Holds a parsed name command: the first entry becomes the name and any later entries become
 * parameters.
 */
package galriren;

import java.util.ArrayList;

public class Welvevo_Name extends Welvevo_
	{
		ArrayList<String> _params = null; // entries following the name, if any

		public Welvevo_Name(ArrayList<String> msg)
			{
			super("name");

			String[] entries = null;
			// A parse failure is ignored, so the name and parameters are not set by this
			// constructor.
			try {entries = Welvevo_.initialParse(this.type(), msg);} catch(WelvevoParseException rpe) {}
			int entryCnt = (entries == null ? 0 : entries.length);
			if (entryCnt > 0)
				{
				// The list exists only with two or more entries, so params() returns null for a
				// bare name.
				if (entryCnt > 1) _params = new ArrayList<String>();
				boolean firstEntry = true;
				for(String entry : entries)
					{
					if (firstEntry)
						{
						_name = entry;
						firstEntry = false;
						}
					else _params.add(entry);
					}
				}

			// A leading 'descrip=' is removed: 'descrip=Sales' becomes 'Sales'.
			if ((_name==null) || !_name.startsWith("descrip=")) {}
			else _name = _name.substring("descrip=".length());
			}

		public Welvevo_Name(Welvevo_Name item)
			{
			super(item);
			// A copy of an item without parameters keeps _params null, like the item.
			if ((item!=null) && (item.paramCnt() > 0))
				{
				_params = new ArrayList<String>();
				for(String p : item._params) _params.add(p);
				}
			}

//***
//*** getters and setters
//***
		public String value() {return _name;}
		public int paramCnt() {return (_params==null ? 0 : _params.size());}
		public String param(int which) {return _params.get(which);}
		public ArrayList<String> params() {return _params;}

//***
//*** larger methods
//***
		public String getWelvevo(boolean ascii)
			{
			char sep = '~';
			String nm = (_name==null ? "" : _name);
			StringBuilder sb = new StringBuilder("name=");
			sb.append(sep).append(nm); // name may be empty
			if (_params != null) for (String p : _params)  sb.append(sep).append(p);
			return sb.toString();
			}

//***
//*** chores
//***
		public String toString() {return getWelvevo(true);}
	}
