package welvevo;

/**
 * Checked exception for malformed welveVo input. MakeQuery.parse(String, ArrayList) swallows it and
 * returns null.
 */
public class WelvevoParseException extends Exception {
	public WelvevoParseException (String msg) { 
		super (msg); 
	}
}
