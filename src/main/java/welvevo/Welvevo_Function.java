package welvevo;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class Welvevo_Function represents a <code>function</code> object. It may be a default
 * object or a specialization of it (e.g., Welvevo_Function_Sort).
 * The message looks like this:
 *   <code>Name Operator Argument_List</code>
 *
 */
public class Welvevo_Function extends Welvevo_ {
	// For this, _name is the label assigned to the function and _operator is the function type.
	protected String _operator = null;
	protected ArrayList<String> _operands = new ArrayList<String>();
	protected HashSet<String> _oprndHash = new HashSet<String>();

	// Constructor for subclasses that fill in the fields themselves.
	//
	protected Welvevo_Function(String type) {
		super(type);
	}

	/**
	 * Function Welvevo_Function acts as the constructor for a Welvevo_Function object.
	 * 
	 * @param name The name assigned to the function for reference within welvevo
	 * @param operator The function type (e.g, min, max, count).
	 * @param args The arguments of the function such as the field names involved.
	 * @param ndx The index into the array at which the operands start
	 */
	protected Welvevo_Function(String name, String operator, String[] args, int ndx) {
		super("function");
		_name = name;
		_operator = operator;
		setOperands(args, ndx, true);
	}

	/**
	 * Function Welvevo_Function acts as the copy constructor for a Welvevo_Function object.
	 *
	 * @param item The object to be copied.
	 */
	protected Welvevo_Function(Welvevo_Function item) {
		super(item);
		if( item == null )
			return;

		_operator = item._operator;

		int len = item._operands == null ? 0 : item._operands.size();
		for(int i=0; i<len; i++)
			addOperand(item._operands.get(i), true);
	}

	public static Welvevo_Function factory(ArrayList<String> msg) throws WelvevoParseException {
		String[] entries;
		final String type = "function";

		entries = Welvevo_.initialParse(type, msg);
		int len = entries == null ? 0 : entries.length;

		if( len < 2 )
			throw new WelvevoParseException("Insufficient parameters for a "+type+" ["+msg+"].");

		int ndx = 0;
		String name = entries[ndx++];
		String operator = entries[ndx++];
		return factory(name, operator, entries, ndx);
	}

	public static Welvevo_Function factory(String name, String operator, String[] entries, int ndx) throws WelvevoParseException {
		if( operator == null )
			throw new WelvevoParseException("WARNING. Welvevo_Function.factory("+operator+
					") returned null because: no function type defined.");

		// Based on the function, return different objects
		if( operator.equalsIgnoreCase("sort") )
			return new Welvevo_Function_Sort(name, operator, entries, ndx);

		return new Welvevo_Function(name, operator, entries, ndx);
	}

	/**
	 * Function appendFrom copies a Function object into this one. The operator and operands
	 * are replaced by copies of those of the given object; the name is retained.
	 * @param item The Function object to copy into this object.
	 */
	public void appendFrom(Welvevo_Function item) {
		if( item == null )
			return;

		_operator = item._operator;
		_operands = new ArrayList<String>(item._operands);
		_oprndHash = new HashSet<String>(item._oprndHash);
	}

	/**
	 * Function operator returns the associated operator for the function.
	 * @return The operator used in this function, or "" if none.
	 */
	public String operator() { return _operator == null ? "" : _operator; }

	/**
	 * Function operandCnt returns the number of operands of this function.
	 * @return Number of operands used within the function.
	 */
	public int operandCnt() { return _operands.size(); }

	/**
	 * Function operand returns the value of the operand in position <code>which</code>.
	 * @param which The 0-based index within the list to return the value of.
	 * @return The string representing the operand.
	 */
	public String operand(int which) {
		return _operands.get(which);
	}

	/**
	 * Function addOperand adds an operand to the list associated 
	 * with this object.
	 * @param name Name of the operand (e.g., table field name).
	 * @param clean TRUE to clean the prefix of the name first.
	 */
	public void addOperand(String name, boolean clean) {
		if( clean )
			name = cleanPrefix(name);
		_operands.add(name);
		_oprndHash.add(name);
	}

	/**
	 * Function setOperands replaces the operands list.
	 * @param ops Array of function signature elements
	 * @param ndx 0-based position in ops to start with.
	 * @param clean TRUE to clean the prefix of each operand.
	 */
	public void setOperands(String[] ops, int ndx, boolean clean) {
		_operands.clear();
		_oprndHash.clear();
		int cnt = ops == null ? 0 : ops.length;

		for(int i=ndx; i<cnt; i++)
			addOperand(ops[i], clean);
	}

	/**
	 * Function hasOperand determines if a given value is one of this function's operands.
	 * @param op The name to search for.
	 */
	public boolean hasOperand(String op) {
		return _oprndHash.contains(op);
	}

	@Override
	public String getWelvevo(boolean withSpaces) { return null; }
}
