/*
 * Holds a parsed function command: a name, an operator and an ordered operand list, with a hash
 * set mirroring the operands for membership tests. The static factories split a message into name,
 * operator and operands. They build a Welvevo_Function_Sort when the operator is 'sort' in any
 * case, and this class otherwise. Operands pass through addOperand, which cleans them and keeps
 * list and set in step. getWelvevo writes everything back as '~'-separated text.
 */
package galriren;

import java.util.ArrayList;
import java.util.HashSet;

public class Welvevo_Function extends Welvevo_
{
    protected String _operator = null;
    /**
     * Keeps order and duplicates; _oprndHash holds the same values once each.
     */
    protected ArrayList<String> _operands = new ArrayList<String>();
    protected HashSet<String> _oprndHash = new HashSet<String>();

    // used by subclass Welvevo_Function_Sort, for 'asc' and 'dsc(d)', as well as sort fields.
    protected Welvevo_Function(String type) {super(type);}

    protected Welvevo_Function(String name, String operator, String[] args, int ndx)
    {
        super("function");
        _name = name;
        _operator = operator;
        if (this.isMacroReplacement()) this.setOperands(args, ndx, true); // true:cleanPrefix
        else this.setOperands(args, ndx, true); // true:cleanPrefix
    }

    protected Welvevo_Function(Welvevo_Function item)
    {
        super(item);
        if (item == null) return;
        _operator = item._operator;
        
        int i;
        int len = (item._operands == null ? 0 : item._operands.size());
        // Operands are re-added through addOperand, so they are cleaned again and the set is
        // rebuilt from the list.
        for(i=0; i<len; i++) addOperand(item._operands.get(i), true);
    }

    // builds a function (or a sort) from a parsed message.
    public static Welvevo_Function factory(ArrayList<String> msg) throws WelvevoParseException
    {
        String type = "function";
        String[] entries = Welvevo_.initialParse(type, msg);
        int len = (entries == null ? 0 : entries.length);
        // A name and an operator are required; zero operands is allowed.
        if (len < 2) throw new WelvevoParseException("Insufficient parameters for a "+type+" ["+msg+"].");
        

        int ndx = 0;
        String name = entries[ndx++];
        String operator = entries[ndx++];
        
        // ndx is now 2, so operands start right after the operator.
        return factory(name, operator, entries, ndx);
    }

    public static Welvevo_Function factory(String name, String operator, String[] entries, int ndx) throws WelvevoParseException
    {
        if (operator == null) throw new WelvevoParseException("WARNING. Welvevo_Function.factory("+operator+") returned null because: no function type defined.");
        // Operator 'SORT' builds a sort, whose constructor also takes an optional ASC or DESC
        // before the operands.
        if (operator.equalsIgnoreCase("sort")) return new Welvevo_Function_Sort(name, operator, entries, ndx);
        else return new Welvevo_Function(name, operator, entries, ndx);
    }

//***
//*** getters and setters
//***
    public void appendFrom(Welvevo_Function item)
    {
        if (item == null) return;
        // Replaces operator and operands outright rather than adding to them; the name is left
        // unchanged.
        _operator = item._operator;
        _operands = new ArrayList<String>(item._operands);
        _oprndHash = new HashSet<String>(item._oprndHash);
    }

    public String operator() {return (_operator==null ? "" : _operator);}
    public boolean isMacroReplacement()
    {
        if (_operator==null) return false;
        // True only for 'replace', in any case.
        if (_operator.equalsIgnoreCase("replace")) return true;
        return false;
    }

    public int operandCnt() {return _operands.size();}
    public String operand(int which) {return _operands.get(which);}
    public String operandsString(boolean ascii)
    {
        char sep = '~';
        // Joins with '~' and no leading separator: operands a and b give 'a~b', none give ''.
        StringBuilder sb = new StringBuilder();
        int cnt = this.operandCnt();
        
		for(int i=0; i<cnt; i++)
		{
            if (i>0) sb.append(sep);
            sb.append(this.operand(i));
        }
        
        return sb.toString();
    }

    public void addOperand(String oprnd, boolean cleanPrefix)
    {
        if (cleanPrefix) oprnd = cleanPrefix(oprnd);
        // The list accepts duplicates; the set stores each value once.
        _operands.add(oprnd);
        _oprndHash.add(oprnd);
    }

    public void setOperands(String[] ops, int ndx, boolean cleanPrefix)
    {
        // Both are cleared first, so only ops[ndx] onward remain; a null array or an ndx past its
        // end leaves no operands.
        _operands.clear();
        _oprndHash.clear();
        int cnt = (ops == null ? 0 : ops.length);
        for(int i=ndx; i<cnt; i++) this.addOperand(ops[i], cleanPrefix);
    }

    public void setOperand(int ndx, String newValue, boolean cleanPrefix)
    {
        if (cleanPrefix) newValue = cleanPrefix(newValue);
        _operands.set(ndx, newValue);
        _oprndHash.add(newValue);
    }
    
    public boolean hasOperand(String op) {return _oprndHash.contains(op);}
	
//***
//*** larger methods
//***
    public String getWelvevo(boolean ascii)
    {
        char sep = '~';
        StringBuffer sb = new StringBuffer(this.type()+"=");
        sb.append(sep).append(this.name());
        sb.append(sep).append(this.operator());
        // Operator precedes operands, the order factory reads them in.
        for (String s : _operands) sb.append(sep).append(s);
        return sb.toString();
    }

//***
//*** chores
//***
    public String toString() {return getWelvevo(true);}
}
