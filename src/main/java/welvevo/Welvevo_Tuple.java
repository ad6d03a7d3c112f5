package welvevo;

import java.util.ArrayList;
import java.util.HashMap;

public class Welvevo_Tuple extends Welvevo_ {

	// All tuples created from messages, by name.
	private static HashMap<String, Welvevo_Tuple> _tuplesMap = new HashMap<String, Welvevo_Tuple>();

	// The tuple's parsed fields.
	private ArrayList<TupleField> _fields = new ArrayList<TupleField>();

	/**
	 * Function Welvevo_Tuple acts as the constructor for a Tuple object and registers it globally.
	 * @param msg An array of fields: name, then the tuple fields.
	 * An exception is thrown if the array is empty.
	 */
	public Welvevo_Tuple(ArrayList<String> msg) throws WelvevoParseException {
		super("tuple");
		String[] entries;

		entries = Welvevo_.initialParse(type(), msg);
		int len = entries == null ? 0 : entries.length;

		if( len < 1 )
			throw new WelvevoParseException("Insufficient parameters for a "+type()+" ["+msg+"].");

		int ndx = 0;
		_name = entries[ndx++];

		for(; ndx<len; ndx++)
			_fields.add(new TupleField(entries[ndx]));

		Welvevo_Tuple.setGlobalTuple(this);
	}

	/**
	 * 
	 * Function Welvevo_Tuple acts as the copy constructor for a Tuple object.
	 * 
	 * @param item The object being copied.
	 */
	public Welvevo_Tuple(Welvevo_Tuple item) {
		super(item);
		if( item == null )
			return;

		int len = item._fields == null ? 0 : item._fields.size();

		for(int i=0; i<len; i++)
			_fields.add(item.field(i));
	}

	/**
	 * Function fieldCnt returns the number of fields of this tuple.
	 * @return The count of values.
	 */
	public int fieldCnt() { return _fields.size(); }

	/**
	 * Function field returns the field at a 0-based offset.
	 * @param which The 0-based field position.
	 * @return The field or null.
	 */
	public TupleField field(int which) {
		try {
			return _fields.get(which);
		} catch(Exception e) {
			return null;
		}
	}

	// Access to the global map of tuples by name.
	
	public static void setGlobalTuple(Welvevo_Tuple tuple) {
		if( tuple == null )
			return;
		_tuplesMap.put(tuple._name, tuple);
	}

	public static Welvevo_Tuple getGlobalTuple(String tupleName) {
		return _tuplesMap.get(tupleName);
	}

	public static Welvevo_Tuple removeGlobalTuple(String tupleName) {
		if( tupleName == null )
			return null;
		return _tuplesMap.remove(tupleName);
	}

	public static void clearGlobalTuples() {
		_tuplesMap.clear();
	}

	/**
	 * This method is not currently supported.
	 * @return null
	 */
	@Override
	public String getWelvevo(boolean withSpaces) { return null; }

}
