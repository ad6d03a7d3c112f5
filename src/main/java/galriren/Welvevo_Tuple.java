package galriren;

import java.util.ArrayList;
import java.util.List;

/**
 * A Welvevo Tuple is a definition of a tuple in the database. E.g., if the tuple has three columns from table X in database Y then the
 * welvevo string for this tuple is tuple=~A~Y.X.C~Y.X.D~Y.X.E
 * 
 */
public class Welvevo_Tuple extends Welvevo_ {
    /** The fields in the welvevo tuple */
    private ArrayList<TupleField> _fields = new ArrayList<TupleField>();

    /**
     * Create a Welvevo Tuple from its welvevo string
     * 
     * @param msg
     *            Welvevo string without the type field. First element in the array is the name of the Tuple, subsequent elements are
     *            fields for the Welvevo Tuple
     * @throws WelvevoParseException
     */
    public Welvevo_Tuple (ArrayList<String> msg) throws WelvevoParseException {
        super("tuple");
        // The first entry is the tuple name and every later entry is one field, so
        // "~A~Y.X.C~Y.X.D" gives the name A and two fields.
        String[] entries = initialParse(this.type(), msg);
        int len = (entries == null) ? 0 : entries.length;
        // Only the name is required. A tuple with a name and no fields is accepted and has a
        // fieldCnt of 0.
        if (len < 1) {
            throw new WelvevoParseException("Insufficient parameters for a " + this.type() + " [" + msg + "].");
        }
        int ndx = 0;
        this._name = entries[ndx];
        ndx++;
        // Each field is parsed as it is added. An entry with more than three dot-separated parts
        // throws, and no tuple is built.
        for (; ndx < len; ndx++) {
            this._fields.add(new TupleField(entries[ndx]));
        }
        return;
    }

    /**
     * Copy constructor
     * 
     * @param item
     *            Welvevo_Tuple to copy
     */
    public Welvevo_Tuple (Welvevo_Tuple item) {
        super(item);
        if (item == null) {
            return;
        }
        // A null item leaves the copy with no fields. The copy holds the same TupleField objects
        // as item, so a field changed through a setter changes in both.
        int len = (item._fields == null) ? 0 : item._fields.size();
        for (int i = 0; i < len; i++) {
            this._fields.add(item.field(i));
        }
    }

    /**
     * @return number of fields in the Welvevo Tuple
     */
    public int fieldCnt() {
        return this._fields.size();
    }

    /**
     * Extract a particular field by its position in the tuple
     * 
     * @param which
     *            Index into the tuple's fields, will be between 0 and fieldCnt
     * @return the field at the specified index or null if no fields or not found
     */
    public TupleField field(int which) {
        // An index that is negative or not below fieldCnt gives null instead of an exception.
        try {
            return this._fields.get(which);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Change the value of one of the tuple's fields
     * 
     * @param which
     *            Index into the tuple's fields, will be between 0 and fieldCnt
     * @param newValue
     *            String to turn into a TupleField to replace whatever is currently at the field location.
     * @throws WelvevoParseException
     */
    public void setField(int which, String newValue) throws WelvevoParseException {
        // The new value is parsed before the list changes, so a value that fails to parse leaves
        // the old field in place. Unlike field, an index that is out of range throws.
        this._fields.set(which, new TupleField(newValue));
        return;
    }

    /**
     * Return the welvevo string value of this Welvevo_Tuple.
     * 
     * @param ascii
     *            indicates that the string should only use ascii characters
     * @return {@link String} representating the Welvevo_Tuple without newlines
     */
    public String getWelvevo(boolean ascii) {
        // For example, the name T with the fields "Y.X.C" and "D:i" gives "tuple=~T~Y.X.C~D:i".
        // The ascii flag does not change the output.
        char sep = '~';
        StringBuffer sb = new StringBuffer(this.type() + "=");
        sb.append(sep).append(this.name());
        for (TupleField t : this._fields) {
            sb.append(sep).append(t);
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    public String toString() {
        return this.getWelvevo(true);
    }

    /**
     * From an array of tuples determine the first tuple whose name matches the rule's tuple name.
     * 
     * @param rule
     *            Welvevo Rule object to use to determine which tuple should be returned.
     * @param tuples
     *            Array of tuples to search
     * @return the only tuple if exactly one is given, the matching Welvevo_Tuple, or null if there are no tuples specified or no rule
     * @throws WelvevoExecException 
     */
    static public Welvevo_Tuple getTupleFor(Welvevo_Rule rule, List<Welvevo_Tuple> tuples) throws WelvevoExecException {
        // When exactly one tuple is given, it is returned without comparing its name or field
        // count to the rule.
        int cnt = (tuples == null) ? 0 : tuples.size();
        switch (cnt) {
            case 0:
                return null;
            case 1:
                return tuples.get(0);
            default:
                // Is there one for this rule? If not raise an error
                if (rule == null) {
                    return null;
                }
                String tname = rule.tupleName();
                for (Welvevo_Tuple tuple : tuples) {
                    // Names are compared without regard to case, and the first match wins. Only
                    // the matched tuple is checked against the rule's field count.
                    if (tuple.name().equalsIgnoreCase(tname)) {
                        checkIsValid(tuple, rule);
                        return tuple;
                    }
                }
                throw new WelvevoExecException("no matching tuple found for " + rule);
        }
    }

    /**
     * Throws if the tuple is null, or if its field count differs from the rule's field count.
     * Returns normally only when the two counts are equal.
     */
    static public void checkIsValid(Welvevo_Tuple tuple, Welvevo_Rule rule) throws WelvevoExecException {
        if (tuple == null) {
            throw new WelvevoExecException("No tuple for rule '" + rule + "'");
        }
        if (tuple.fieldCnt() != rule.fieldCnt()) {
            String msg = "Mismatched fields between rule and tuple. " +
                    "[" + rule + "] has " + rule.fieldCnt() + " fields, [" + tuple + "] has " + tuple.fieldCnt();
            throw new WelvevoExecException(msg);
        }
        return;
    }
}
