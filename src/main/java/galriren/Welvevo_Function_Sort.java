/*
 * Specialises a function for sorting: an optional leading ASC or DESC followed by sort keys. toSql
 * resolves each key by finding the rule field that names it as a '?' or '#' variable and reading
 * the matching tuple column. It then joins the results into an ORDER BY clause with the direction
 * after every key. getWelvevo writes the direction before the keys so that appendFrom picks it up
 * again when the text is read back.
 */
package galriren;

import java.util.ArrayList;
import java.util.List;

public class Welvevo_Function_Sort extends Welvevo_Function
{
    /**
     * Kept in the case it was given in; null means no direction is written.
     */
    private String _sortDirection = null;

    // difference between Sort and 'regular' functions is the presence of the order argument i.e.
    // sort = <query row> fcn=<sort> <order> <firstfield> <secondfield> ...
    public static Welvevo_Function_Sort factory(ArrayList<String> msg) throws WelvevoParseException
    {
        String type = "function";
        String[] entries = Welvevo_.initialParse(type, msg);
        int len = (entries == null ? 0 : entries.length);
        if (len < 2) throw new WelvevoParseException("Insufficient parameters for a "+type+" ["+msg+"].");
        

        int ndx = 0;
        String name = entries[ndx++];
        String operator = entries[ndx++];
        
        // Always builds a sort, whatever the operator says.
        return new Welvevo_Function_Sort(name, operator, entries, ndx);
    }

    protected Welvevo_Function_Sort(String name, String operator, String[] args, int ndx)
    {
        super("function");
        _name = name;
        _operator = operator;
        this.appendFrom(args, ndx);
    }

    public Welvevo_Function_Sort(Welvevo_Function_Sort item)
    {
        super(item);
        // super(item) already copied operator and operands; this call replaces them with direct
        // copies of item's lists and copies the direction, so the operands end up as item stores
        // them, not cleaned a second time.
        this.appendFrom(item);
    }

    // assume longer forms here (i.e. no 'a' or 'd')
    public void appendFrom(String[] entries, int ndx)
    {
        int len = (entries == null ? 0 : entries.length);
        String s = (ndx < len ? entries[ndx] : null);
        // From ndx, entries 'desc', 'a', 'b' give direction 'desc' and operands a and b; a first
        // entry 'A' is taken as an operand.
        if (s != null && (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC"))) { _sortDirection = s; ndx++; }
        for ( ; ndx < len; ndx++) this.addOperand(entries[ndx], true);
    }

    public void appendFrom(Welvevo_Function_Sort item)
    {
        if (item == null) return;
        super.appendFrom(item);
        // Only a set direction overwrites this one.
        if (item._sortDirection != null) _sortDirection = item._sortDirection;
    }

//***
//*** getters and setters
//***
    public String sortDir()
    {
        return _sortDirection;
    }

    private String getQueryNameFor(String sortName, List<Welvevo_Tuple> tuples, List<Welvevo_Rule> rules)
    {
        if (sortName == null) return null;
        sortName = cleanPrefix(sortName);
        // Matching is exact on the raw rule field, so only a '?name' or '#name' field matches.
        String searchName1 = "?"+sortName;
        String searchName2 = "#"+sortName;
        int ruleNdx;
        int fldNdx;
        int ruleCnt = (rules == null ? 0 : rules.size());
        int fldCnt;
        Welvevo_Rule rule;
        Welvevo_Tuple tuple;
        String nm;
        String ruleValue;
        for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++)
        {
            rule = rules.get(ruleNdx);
            tuple = null;
            // A failed lookup leaves tuple null; the column read below then fails and '(null)' is
            // used.
            try {tuple = Welvevo_Tuple.getTupleFor(rule, tuples);}
            catch(WelvevoExecException e) {tuple = null;}
            fldCnt = (rule == null ? 0 : rule.fieldCnt());
            for(fldNdx=0; fldNdx < fldCnt; fldNdx++)
            {
                ruleValue = rule.field(fldNdx);
                if (ruleValue != null && (ruleValue.equals(searchName1) || ruleValue.equals(searchName2)))
                {
                    // The tuple field at the same index as the rule field supplies the column, so
                    // the two lists must line up.
                    try {nm = tuple.field(fldNdx).columnName();}
                    catch(Exception e) {nm = "(null)";}
                    // First match wins, scanning rules then fields: '?price' as field 2 of rule 1,
                    // whose tuple column there is amt, gives 'n1.amt'.
                    return "n"+ruleNdx+"."+nm;
                }
            }
        }
        
        return null;
    }

    public String toSql(List<Welvevo_Tuple> tuples, List<Welvevo_Rule> rules) throws WelvevoParseException
    {
        StringBuffer sb = null;
        String queryName;
        int cnt = this.operandCnt();
        boolean isDate;
        boolean didFirst = false;
        
        for(int i=0; i<cnt; i++)
        {
            isDate = false;
            // 'date' marks the following operand as a date field; a last 'date' is a name
            if (operand(i).equals("date") && i+1 < cnt)
            {
                i++;
                isDate = true;
            }
            
            queryName = getQueryNameFor(operand(i), tuples, rules);
            // An unmatched key throws only when both lists are given; with either one null it is
            // skipped.
            if (queryName != null)
            {
                if (sb == null) sb = new StringBuffer("ORDER BY ");
                if (!didFirst) didFirst = true;
                else sb.append(",");
                
                if (isDate) sb.append("datetime(");
                sb.append(queryName);
                if (isDate) sb.append(")");
                // The direction follows every key: keys date, when, name with DESC give 'ORDER BY
                // datetime(n0.c1) DESC,n0.c2 DESC' when both resolve in rule 0.
                if (this.sortDir() != null) sb.append(' ').append(this.sortDir());
            }
            else if (tuples != null && rules != null) throw new WelvevoParseException("Warning: no match for '"+operand(i)+"' in 'sort' (TUPLES="+tuples+", RULES="+rules+")");
        }

        // No matched key gives '' rather than a bare 'ORDER BY'.
        if (sb == null) return "";
        return sb.toString();
    }
	
//***
//*** larger methods
//***
    public String getWelvevo(boolean ascii)
    {
        char sep = '~';
        StringBuffer sb = new StringBuffer(this.type()+"=");
        sb.append(sep).append(this.name());
        sb.append(sep).append(this.operator());
        if (_sortDirection != null) sb.append(sep).append(_sortDirection);
        for (String s : _operands) sb.append(sep).append(s);
        return sb.toString();
    }

//***
//*** chores
//***
    public String toString() {return getWelvevo(true);}
}
