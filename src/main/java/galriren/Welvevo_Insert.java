/*
 * Holds a parsed insert command, whose only value is the destination name from the first entry;
 * further entries are ignored.
 */
package galriren;

import java.util.ArrayList;

public class Welvevo_Insert extends Welvevo_
{
	private String _destName = null; // null/"" = canvas, ow e.g. ?a or ?tab1

	public Welvevo_Insert(ArrayList<String> msg) throws WelvevoParseException
	{
		super("insert");
		String[] entries = Welvevo_.initialParse(this.type(), msg);
		int len = (entries == null ? 0 : entries.length);
		if (len < 1) throw new WelvevoParseException("Insufficient parameters for a "+this.type()+" ["+msg+"].");
		
		int ndx = 0;
		this.setDestName(entries[ndx++]);
	}
	
	
    public Welvevo_Insert(Welvevo_Insert item)
    {
        super(item);
        if (item != null) _destName = item._destName;
    }
    
//***
//*** getters and setters
//***
	public String destName() {return _destName;} // null means 'canvas'
	// insert takes a table name (RuleName/null/"")
	private void setDestName(String destName)
	{
		if (destName != null)
		{
			destName = destName.trim();
			// Both '  ' and '' become null, so the canvas case has the single value null.
			if (destName.length()==0) destName = null;
		}
		_destName = destName;
	}
	
//***
//*** larger methods
//***
    public String getWelvevo(boolean ascii)
    {
        char sep = '~';
        StringBuffer sb = new StringBuffer(this.type() + "=");
        // A null destination is written as empty, which parses back to null.
        sb.append(sep).append(_destName == null ? "" : _destName);
        return sb.toString();
    }

//***
//*** chores
//***
    public String toString() {return getWelvevo(true);}
}
