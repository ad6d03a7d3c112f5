package welvevo;

public class Entry {
	public int fldNdx; // field index
	public int ruleNdx; // index in sets of rules
	
	public Entry (int f, int r) { fldNdx = f; ruleNdx = r; }
	
	/**
	 * Gives e.g. "(F2, R0)" for field 2, rule 0.
	 */
	public String toString () { return "(F" + fldNdx + ", R" + ruleNdx + ")"; }
}
