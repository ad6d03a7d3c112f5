package welvevo;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Welvevo_Function_Sort represents and defines the parameters and
 * operations to process a "sort" operator function from WELVEVO. It holds
 * an optional sort direction (ASC or DESC) and the names to sort by, and
 * converts them into an SQL ORDER BY clause.
 *
 */
public class Welvevo_Function_Sort extends Welvevo_Function {

	private String _sortDirection = null;

    /**
     * Function factory creates an Welvevo_Function_Sort object from a message.
     * 
     * @param msg The individual command, already broken into parts: name, operator, arguments.
     */
    public static Welvevo_Function_Sort factory(ArrayList<String> msg) throws WelvevoParseException {
        String[] entries;
        final String type = "function";

        entries = Welvevo_.initialParse(type, msg);
        int len = entries == null ? 0 : entries.length;

        if( len < 2 )
            throw new WelvevoParseException("Insufficient parameters for a "+type+" ["+msg+"].");

        int ndx = 0;
        String name = entries[ndx++];
        String operator = entries[ndx++];
        return new Welvevo_Function_Sort(name, operator, entries, ndx);
    }

    /**
     * Constructor Welvevo_Function_Sort creates objects containing the pertinent
     * sort information for the indicated function.
     * 
     * @param name    The name of the function.
     * @param operator This should be "sort".
     * @param args Strings representing either values to sort or parameters describing how to sort. 
     * The first may be ASC or DESC. The value "date" marks the following
     * field to be sorted as a date.
     * If there aren't any values here, no sorting occurs.
     * @param ndx Position in the array to start reading in values.
     */
    protected Welvevo_Function_Sort(String name, String operator, String[] args, int ndx) {
        super("function");
        _name = name;
        _operator = operator;
        appendFrom(args, ndx);
    }

    /**
     * Function Welvevo_Function_Sort acts as the copy constructor for a
     * Welvevo_Function_Sort object.
     * 
     * @param item The object to be copied.
     */
    public Welvevo_Function_Sort(Welvevo_Function_Sort item) {
        super(item);
        appendFrom(item);
    }

    /**
     * Function appendFrom adds a sort direction and operands from an array of
     * strings. Any currently stored operands are kept.
     * 
     * @param entries An array of strings to be added to this object's operand list.
     * @param ndx Index of the first position to add from the array.
     */
    public void appendFrom(String[] entries, int ndx) {
        int len = entries == null ? 0 : entries.length;

        String s = ndx < len ? entries[ndx] : null;
        if( s != null && (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC")) ) {
            _sortDirection = s;
            ndx++;
        }

        for(; ndx<len; ndx++)
            addOperand(entries[ndx], true);
    }

    /**
     * Function appendFrom copies a Welvevo_Function_Sort object into this one.
     * 
     * @param item The Sort object to copy into this object.
     */
    public void appendFrom(Welvevo_Function_Sort item) {
        if( item == null )
            return;

        super.appendFrom(item);

        if( item._sortDirection != null )
            _sortDirection = item._sortDirection;
    }

    /**
     * Function sortDir returns the value of the field used for sorting. This
     * will be either ASC (ascending), DESC (descending), or null if none was given.
     * 
     * @return The associated sort direction.
     */
    public String sortDir() {
        return _sortDirection;
    }

    /**
     * Function getQueryNameFor returns the name used in the SQL statement for
     * the given sort name, of the form "n&lt;ruleIndex&gt;.&lt;column&gt;". The first rule
     * field that matches the sort name is used.
     * 
     * @param sortName   Name of the sort that maps to a rule field name.
     * @param tuple  The tuple whose fields provide the column names.
     * @param rules  The list of rules to search.
     * @return The name internally suitable for referencing this data item, or null if not found.
     */
    private String getQueryNameFor(String sortName, Welvevo_Tuple tuple, List<Welvevo_Rule> rules) {
        if( sortName == null )
            return null;

        int fldNdx, fldCnt;
        final int ruleCnt = rules == null ? 0 : rules.size();
        Welvevo_Rule rule;
        String ruleValue, nm;

        sortName = cleanPrefix(sortName);
        for(int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++) {
            rule = rules.get(ruleNdx);
            fldCnt = rule == null ? 0 : rule.fieldCnt();

            for(fldNdx=0; fldNdx<fldCnt; fldNdx++) {
                ruleValue = rule.fieldCleaned(fldNdx);
                if( ruleValue != null && ruleValue.equals(sortName) ) {
                    // Match: the rule's index gives the alias and the tuple field
                    // at the same position gives the column name.
                    try {
                        nm = tuple.field(fldNdx).columnName();
                    } catch(Exception e) {
                        nm = "(null)";
                    }

                    return "n"+ruleNdx+"."+nm;
                }
            }
        }

        // Not found in any rule.
        return null;
    }

    /**
     * Function toSql returns the SQL ORDER BY clause that represents the "sort" aspect
     * of the Welvevo query, or "" if no operand matched.
     * 
     * <p>
     * NOTE: this throws an exception only when sort commands requested cannot be 
     * satisfied by the given tuple and rules.
     * </p>
     */
    public String toSql(Welvevo_Tuple tuple, List<Welvevo_Rule> rules) throws WelvevoParseException {
        StringBuffer sb = null;
        int cnt = operandCnt();
        String queryName;
        boolean didFirst = false;
        boolean isDate;

        for(int i=0; i<cnt; i++) {
            isDate = false;
            // A "date" operand marks the following operand as a date; a last one is a name.
            if( operand(i).equals("date") && i+1 < cnt ) {
                isDate=true;
                i++;
            }
            queryName = getQueryNameFor(operand(i), tuple, rules);

            if( queryName != null ) {
                if( sb == null )
                    sb = new StringBuffer("ORDER BY ");
                if( ! didFirst )
                    didFirst = true;
                else
                    sb.append(",");
                if( isDate )
                    sb.append("datetime(");
                sb.append(queryName);
                if( isDate )
                    sb.append(")");
                // Tag on the sort direction desired, for each name.
                if( sortDir() != null )
                    sb.append(' ').append(sortDir());
            }
            else if( tuple != null && rules != null) {
                // Only complain when there was something to match against.
                throw new WelvevoParseException("Warning: no match for '"+operand(i)+"' in 'sort' (TUPLE="+tuple+", RULES="+rules+")");
            }
        }

        // Nothing matched, so there is no clause.
        if( sb == null )
            return "";

        return sb.toString();
    }
}
