/*
 * Holds one parsed find command and turns it into SQL select-list items. A find command is a
 * destination name plus an ordered list of field or rule expressions. Parsing stores each
 * expression once, cleaned, and scans it for '$'-prefixed words, which are kept as constants.
 * Callers separately register an SQL expression per rule name with addSelectEntry. getSelectList
 * then rewrites every stored expression word by word through that map, so the entries must be
 * registered first. init resets only the map, clearEntries only the expressions and constants, and
 * getWelvevo writes name and expressions back as '~'-separated text.
 */
package galriren;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Welvevo_Find extends Welvevo_
{
    /**
     * Expressions in insertion order, stored cleaned; getSelectList keeps this order.
     */
    private ArrayList<String> _ruleNames = new ArrayList<String>();
    /**
     * Maps a cleaned rule name to the SQL text that replaces that name inside an expression.
     */
    private HashMap<String, String> _selectEntries = new HashMap<String, String>();
    /**
     * Words seen after '$' in any appended expression; convertToSelectEntry leaves them unchanged
     * even when a select entry has the same key.
     */
    private HashSet<String> _constantParams = new HashSet<String>();

    public Welvevo_Find(ArrayList<String> msg) throws WelvevoParseException
    {
        super("find");
        // Starting at entry 0 makes the first parsed entry the destination and every later one an
        // expression.
        this.appendFrom(msg, 0);
    }

    public Welvevo_Find(Welvevo_Find item)
    {
        super(item);
        // The three collections are copied, so later changes to either object do not reach the
        // other.
        if (item != null)
        {
            _ruleNames = new ArrayList<String>(item._ruleNames);
            _selectEntries = new HashMap<String, String>(item._selectEntries);
            _constantParams = new HashSet<String>(item._constantParams);
        }
    }

//***
//*** getters and setters
//***
    public String getDestination() {return _name;}

    public void appendFrom(ArrayList<String> msg, int ndx) throws WelvevoParseException
    {
        String[] entries = Welvevo_.initialParse(this.type(), msg);
        int len = (entries == null ? 0 : entries.length);
        // An empty parse fails here before entries[ndx] is read.
        if (len < 1) throw new WelvevoParseException("Insufficient parameters for a " +this.type()+ " ["+msg+"].");
        // Overwrites any earlier destination; the remaining entries are appended without
        // duplicates, so a repeated call adds only new expressions.
        _name = entries[ndx++];
        // now the rulenames
        for ( ; ndx < len; ndx++) this.appendArg(entries[ndx], false);
    }

    public void appendFrom(Welvevo_Find item)
    {
        if (item == null) return;

        int i;
        // Unlike appendArg, there is no duplicate check here, so a name held by both objects
        // appears twice; the destination is left as is.
        int len = (item._ruleNames == null ? 0 : item._ruleNames.size());
        for(i=0; i<len; i++) _ruleNames.add(item._ruleNames.get(i));

        if (item._selectEntries != null)
        {
            Iterator<String> iter = item._selectEntries.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                // An entry from item replaces one of this object's with the same key.
                _selectEntries.put(key, item._selectEntries.get(key));
            }
        }

        if (item._constantParams != null)
        {
            Iterator<String> iter = item._constantParams.iterator();
            while (iter.hasNext()) _constantParams.add(iter.next());
        }
    }

    /* 'find' entries may be fields/rulenames or findOuts ('?'-prefixed); no distinction
     * is made at this level. The entry is stored with its prefix cleaned; duplicates are
     * skipped unless alwaysAppend is set. '$'-prefixed words in the entry are recorded as
     * constant params, see extractPrefixedParamsFrom.
     */
    public void appendArg(String arg, boolean alwaysAppend) throws WelvevoParseException
    {
        if (arg == null) return;
        // The '$' scan runs on the text as given, not on the cleaned copy, and it runs even when
        // the expression was a duplicate and not stored.
        String origArg = arg;

        arg = cleanPrefix(arg);
        if (alwaysAppend) _ruleNames.add(arg);
        else if ( !_ruleNames.contains(arg) ) _ruleNames.add(arg);
        extractPrefixedParamsFrom(origArg, '$', _constantParams);
    }

    private void extractPrefixedParamsFrom(String s, char prefix, HashSet<String> prefixedParams) throws WelvevoParseException
    {
        StreamTokenizer tok = new StreamTokenizer( new StringReader(s) );
        // By default '/' starts a comment that would drop the rest of the text, and '-' is read as
        // part of a number; making both ordinary keeps them as single-character tokens.
        tok.ordinaryChar('/'); // in case we trying to parse a date/time
        tok.ordinaryChar('-'); // in case we trying to parse a date/time

        // Set by a '$' and cleared only by the next word, so a number between them does not cancel
        // it: '$ 5 x' still records x.
        boolean isPrefixed = false;
        boolean done = false;
        int t;

        // Any tokenizer failure is rethrown as a WelvevoParseException that quotes the input text.
        try
        {
            do
            {
                t = tok.nextToken();
                switch(t)
                {
                case StreamTokenizer.TT_EOL:
                    break;
                case StreamTokenizer.TT_EOF:
                    done = true;
                    break;
                case StreamTokenizer.TT_NUMBER:
                    break;
                case StreamTokenizer.TT_WORD:
                    // In '$rate*2' the word rate follows '$' and is recorded; words without a '$'
                    // before them are skipped.
                    if (isPrefixed)
                    {
                        prefixedParams.add(tok.sval);
                        isPrefixed = false;
                    }
                    break;
                default:
                    if (t == prefix)
                    {
                        isPrefixed = true;
                    }
                    break;
                }
            } while(!done);
        }
        catch(Exception e) { throw new WelvevoParseException("Error parsing string '"+s+"' in Welvevo_Find.extractConstantParamsFrom: "+e); }
    }

    /**
     * Clears only the select-entry map, so new entries can be registered for the same expressions.
     */
    public void init() {_selectEntries.clear();}
    /**
     * Keeps the select-entry map and the destination.
     */
    public void clearEntries() {_ruleNames.clear(); _constantParams.clear();}

    public void addSelectEntry(String tableName, String colName, String ruleName, String funcName)
    {
        // Cleaned so the key matches the cleaned names the expressions hold; a later call with the
        // same cleaned name replaces the earlier entry.
        ruleName = cleanPrefix(ruleName);
        String entry = "";
        // Table t1, column v: a null function gives 't1.v', 'max' gives 'max(t1.v)'.
        if (funcName != null)
        {
            if (funcName.equals("seqtime"))
            {
                // For 'seqtime' the column is divided by 1000000 and offset by 631152000, then
                // read by SQL datetime(..., 'unixepoch') as seconds.
                entry = "datetime(" + tableName + "." + colName + " / 1000000 + 631152000, 'unixepoch')";
            }
            else entry = funcName + "(" + tableName + "." + colName + ")";
        }
        else entry = tableName + "." + colName;
        _selectEntries.put(ruleName, entry);
        return;
    }

    public String getSelectEntry(String name) {return _selectEntries.get(name);}

    private String convertToSelectEntry(String s) throws WelvevoParseException
    {
        StreamTokenizer tok = new StreamTokenizer( new StringReader(s) );
        tok.ordinaryChar('/'); // in case we trying to parse a date/time
        tok.ordinaryChar('-'); // in case we trying to parse a date/time

        StringBuilder result = new StringBuilder();
        boolean done = false;
        int t;
        try
        {
            do
            {
                t = tok.nextToken();
                switch(t)
                {
                case StreamTokenizer.TT_EOL:
                    break;
                case StreamTokenizer.TT_EOF:
                    done = true;
                    break;
                case StreamTokenizer.TT_NUMBER:
                    // Whole numbers lose the fraction: 3.0 becomes ' 3', while 2.5 stays ' 2.5'.
                    if ( (tok.nval % 1) == 0 )
                        result.append(' ').append((int)(tok.nval));
                    else
                        result.append(' ').append(tok.nval);
                    break;
                case StreamTokenizer.TT_WORD:
                    String wd;
                    // Constants are checked before the map, so they win over a select entry of the
                    // same name; a word with neither stays as it is.
                    if ( this._constantParams.contains(tok.sval) ) wd = tok.sval;
                    else
                    {
                        wd = _selectEntries.get(tok.sval);
                        if (wd == null) wd = tok.sval;
                    }
                    // the tokenizer drops the blanks, so two words in a row are parted again
                    if (result.length() > 0 && Character.isLetterOrDigit(result.charAt(result.length() - 1))) result.append(' ');
                    // With a mapped to 't.x' and b to 'max(t.y)', 'a+b' gives 't.x+max(t.y)'; no
                    // blank follows '+', as it is not a letter or digit.
                    result.append(wd);
                    break;
                default:
                    result.append((char)t);
                    // a quoted string ('...' or "...") keeps its text and closing quote
                    if (tok.sval != null) result.append(tok.sval).append((char)t);
                    break;
                }
            } while(!done);
        }
        catch(Exception e) { throw new WelvevoParseException("Error parsing string '"+s+"' in Welvevo_Find.convertToSelectEntry: "+e); }

        return result.toString();
    }

    public ArrayList<String> getSelectList() throws WelvevoParseException
    {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : _ruleNames)
        {
            String tableColumn = convertToSelectEntry(s);
            if (tableColumn != null) list.add(tableColumn);
        }
        return list;
    }

    /**
     * Returns the live list, so changes made by the caller change this find.
     */
    public ArrayList<String> getRulenames() {return _ruleNames;}
    /**
     * Stores newName as given, without cleaning it or scanning it for '$' constants.
     */
    public void setRulename(int ndx, String newName) {_ruleNames.set(ndx, newName);}
    public boolean hasEntry(String ruleName)
    {
        if (_ruleNames==null) return false;
        return _ruleNames.contains(ruleName);
    }

//***
//*** larger methods
//***
    public String getWelvevo(boolean ascii)
    {
        char sep = '~';
        StringBuffer sb = new StringBuffer(this.type() + "=");
        sb.append(sep).append(this.name() == null ? "" : this.name());
        // Destination 'out' with expressions a and b gives '<type>=~out~a~b'; select entries and
        // constants are not written.
        for (String s : _ruleNames) sb.append(sep).append(s);
        return sb.toString();
    }

//***
//*** chores
//***
    public String toString() {return getWelvevo(true);}
}
