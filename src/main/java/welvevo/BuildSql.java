package welvevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * BuildSql is used to generate SQL in the context of
 * Welvevo_Find and/or Welvevo_Tuple usage, generating a full SQL string
 * from the given tuple, rules and functions.
 *
 * <p>The naming convention used for SQL output is table names of the
 * form 'n0', 'n1', 'n2', etc. for joins, with column names
 * determined from the field names.</p>
 *
 * <p>e.g.:</p>
 *
 * <pre>
 *        SELECT n0.eventName FROM events n0
 * </pre>
 *
 * <p> or </p>
 *
 * <pre>
 *        SELECT n0.task_name FROM task n0
 * </pre>
 *
 * <p>or for an example join</p>
 *
 * <pre>
 *        SELECT n0.url, n1.bytes
 *          FROM access n0
 *          LEFT JOIN bytes n1 ON n0.url=n1.url
 *          WHERE n0.year='2014' AND n0.month='02'
 * </pre>
 */
public class BuildSql
{
  /** join style (default) is to automatically determine joins based on the rules presented */
  public static final int AUTO_JOIN_STYLE     = 0;
  /** join style is to assemble the tables to be joined within a 'from' section (outer join) */
  public static final int OUTER_FROM_JOIN     = 1;
  /** join style is to assemble the tables to be joined within a 'from' section (inner join) */
  public static final int INNER_FROM_JOIN     = 2;
  /** join style is to assemble the joins into the WHERE clause (LIMITATION: cannot handle outer join) */
  public static final int INNER_WHERE_JOIN    = 3;

  /**
   * Insertion-ordered, so the SELECT columns keep the order in which fields were visited.
   */
  private LinkedHashSet<String>                 _select                 = new LinkedHashSet<String>();
  /**
   * Rule names already selected, so a name shared by several rules is selected only once.
   */
  private HashSet<String>                       _select_RuleNames       = new HashSet<String>();
  private OrderedSet<String>                    _fromSet                = new OrderedSet<String>();
  /**
   * Maps "{table} n#" to the list of ON conditions for that table's JOIN.
   */
  private MultiHashMap                          _fromMap                = new MultiHashMap();
  /**
   * Holds one nullable flag per "{table} n#" key; once true it is never reset.
   */
  private HashMap<String,Boolean>               _fromMap_isNullable     = new HashMap<String,Boolean>();
  private ArrayList<NamedString>                _where                  = new ArrayList<NamedString>();
  /**
   * A plain HashSet, so GROUP BY columns come out in hash order, not the order they were added.
   */
  private HashSet<String>                       _groupby                = new HashSet<String>();
  private HashSet                               _tableNames             = new HashSet();
  private int                                   _useJoinStyle           = AUTO_JOIN_STYLE;
  private WelvevoFuncsList                       _functions              = null;
  private Welvevo_Function                       _groupbyFunc            = null;
  private Welvevo_Function                       _limitFunc              = null;
  private Welvevo_Function_Sort                  _sort                   = null;
  private Combiners                             _combiners              = new Combiners();
  private Welvevo_Find                           _find                   = null;

  /** initialize the BuildSql object for use building SQL from input from Welvevo_Find or Welvevo_Tuple */
  public void init(Welvevo_Find obsInWelvevoFind)
  {
    // The Welvevo_Find may be null; then result and rule names fall back to the SELECT entries.
    _find = obsInWelvevoFind;

    // Every collection is cleared so that one BuildSql can be reused to build another query.
    _select.clear();
    _select_RuleNames.clear();
    _fromSet.clear();
    _fromMap.clear();
    _fromMap_isNullable.clear();
    _where.clear();
    _groupby.clear();
    _tableNames.clear();
    _combiners.clear();

    if (_find != null)
      _find.init();
  }

  /** specify which set of joins to use */
  public void useJoinStyle(int use) { _useJoinStyle = use; }

  /** return the list of the names of the resulting values */
  public ArrayList<String> resultNames()
  {
    ArrayList<String> names = new ArrayList<String>();
    // When a Welvevo_Find is set, its select list gives the names; otherwise the collected SELECT
    // entries do.
    Iterator<String>  iter  = _find == null? _select.iterator() : _find.getSelectList().iterator();
    while (iter.hasNext())
      names.add(iter.next());
    return names;
  }

  /** return the list of the names of the rules that match the resulting values
      (the selected names if there is no Welvevo_Find) */
  public ArrayList<String> ruleNames()
  {
    ArrayList<String> names = new ArrayList<String>();
    Iterator<String>  iter  = _find == null? _select.iterator() : _find.getRulenames().iterator();
    while (iter.hasNext())
      names.add(iter.next());
    return names;
  }

  /** generate the SQL with the given functions and values from the given rules */
  public String makeSqlString(Welvevo_Tuple tuple, List<Welvevo_Rule> findRules, WelvevoFuncsList functions, boolean beautify) throws WelvevoParseException
  {
    _functions	     = functions;
    _limitFunc	    = functions.getFunction("limit");
    _groupbyFunc    = functions.getFunction("groupby");
    {
      // for combineAs support, collect them all up once here:
      Iterator<Welvevo_Function> funcs = functions.getFunctions().iterator();
      while (funcs.hasNext()) {
        Welvevo_Function f = funcs.next();
        if (f.operator().equalsIgnoreCase("combineAs")) {
          int       cnt     = f.operandCnt();
          String    combiner= cnt > 0 ? f.operand(0) : null;
          String    name1   = cnt > 1 ? f.operand(1) : null;
          String    name2   = cnt > 2 ? f.operand(2) : null;
          _combiners.add(combiner, name1, name2);
        }
      }
    }

    try {
      // The "sort" function, when present, must be a Welvevo_Function_Sort; any other type is
      // reported as a parse error.
      _sort	    = (Welvevo_Function_Sort) functions.getFunction("sort");
    } catch (ClassCastException e) {
      throw new WelvevoParseException("BuildSql internal error: sort function of type "+_sort.getClass().getName()+": "+e);
    }

    int           joinStyle;
    if (_useJoinStyle == AUTO_JOIN_STYLE)
    {
      // AUTO uses WHERE joins for zero or one rule and INNER_FROM_JOIN for more. OUTER_FROM_JOIN
      // is assembled the same way; LEFT comes only from the "nullable" function.
      joinStyle     = INNER_FROM_JOIN;
      int findRuleCnt = findRules == null? 0 : findRules.size();
      if (findRuleCnt <= 1)
        joinStyle   = INNER_WHERE_JOIN;
    }
    else
    {
      joinStyle     = _useJoinStyle;
    }

    switch (joinStyle) {
      case INNER_WHERE_JOIN:
        finalAssembly_WHERE_joins(tuple, findRules);
        break;
      case INNER_FROM_JOIN:
      case OUTER_FROM_JOIN:
      default:
        finalAssembly_FROM_joins(tuple, findRules);
        break;
    }

    // assemble final result
    StringBuilder sql = new StringBuilder();

    // final assembly: SELECT clause
    
    if (_select.size() > 0) {
      sql.append("SELECT");
      boolean isFirst = true;
      boolean isDistinct = functions.hasFunction("distinct");
      if (isDistinct)
        sql.append(" DISTINCT");
      // Uses resultNames(), so with a Welvevo_Find its select list is written instead of _select.
      Iterator iter = this.resultNames().iterator();
      while (iter.hasNext()) {
        if (isFirst)
          isFirst = false;
        else
          sql.append(',');
        sql.append(' ').append(iter.next());
      }
    }

    // final assembly: FROM clause

    boolean isFirst = true;
    if (_fromSet.size() > 0 || _fromMap.size() > 0) {
      if (beautify)
        sql.append("\n");
      else
        sql.append(" ");
      sql.append("FROM");
      isFirst = true;
      if (joinStyle == OUTER_FROM_JOIN || joinStyle == INNER_FROM_JOIN) {
        String item = "";
        Iterator<String> iter = _fromSet.iterator();
        while (iter.hasNext()) {
          String setEntry = iter.next();
          // In the FROM join styles only the base table of rule 0 is written here; every other
          // table must come out as a JOIN from _fromMap. If no entry ends in "n0", "FROM" is
          // followed by an empty item.
          if (setEntry.endsWith("n0")) {
            item    = setEntry;
            break;
          }
        }
        sql.append(' ').append(item);
      } else {
        Iterator<String> iter = _fromSet.iterator();
        while (iter.hasNext()) {
          String item = iter.next();
          if (isFirst)
            isFirst = false;
          else
            sql.append(',');
          sql.append(' ').append(item != null? item : "");
        }
      }
      {
        // if entries added to fromMap with keys '{table} {n#}',
        // retrieve them in sorted key order:
        ArrayList<String>   orderedEntries = new ArrayList<String>();
        Iterator            iterFromMap     = _fromMap.keys();
        while (iterFromMap.hasNext()) {
          String key = (String) iterFromMap.next();
          if (key != null)
            orderedEntries.add(key);
        }
        // Keys have the form "{table} n#" and are sorted as plain strings, so JOIN order follows
        // the table name first, and "t n10" sorts before "t n2".
        Collections.sort(orderedEntries);
        Iterator<String>
               iter             = orderedEntries.iterator();
        while (iter.hasNext()) {
          String    key         = iter.next();
          ArrayList vals        = _fromMap.get(key);
          Boolean   isNullable  = _fromMap_isNullable.get(key);
          int       vlen        = vals == null? 0 : vals.size();
          if (vlen > 0) {
            if (beautify)
              sql.append("\n");
            // A LEFT keyword is emitted only for tables marked nullable, and never in WHERE join
            // style.
            if (isNullable != null && isNullable && joinStyle != INNER_WHERE_JOIN)
              sql.append(" LEFT");  // left outer join
            sql.append(" JOIN ").append(key).append(" ON ");
            for (int i = 0; i < vlen; i++) {
              if (i > 0)
                sql.append(" AND ");
              sql.append(vals.get(i));
            }
          }
        }
      }
    }

    // final assembly: WHERE clause

    int rlen  = _where == null? 0 : _where.size();
    if (rlen > 0)
    {
      if (beautify)
        sql.append("\n");
      else
        sql.append(" ");
      sql.append("WHERE");
      if (beautify)
        sql.append("\n");
      NamedString prevEntry     = null;
      ArrayList<String> sqlList = new ArrayList<String>();
      int prevLoc               = 0;  // where the previous entry, or the group it closes, starts
      for (NamedString entry: _where)
      {
        boolean useParens   = false;
        if (prevEntry != null)
        {
          // The combiner is looked up by the names of the two adjacent entries and defaults to
          // AND; join conditions carry a null name.
          String  combiner  = _combiners.getCombinerFor(prevEntry, entry);
          if (combiner == null)
            combiner = "AND";
          combiner  = combiner.trim();

          sqlList.add(" " + combiner);

          if (combiner.equalsIgnoreCase("OR"))
            useParens       = true;
        }
        if (useParens)
          // open before the previous entry, or before the group that ends with it:
          sqlList.add(prevLoc, " (");
        else
          prevLoc           = sqlList.size();
        sqlList.add(" " + entry);
        if (useParens)
          sqlList.add(") ");
        prevEntry           = entry;
      }
      for (String s: sqlList)
        sql.append(s);
    }

    // final assembly: GROUP BY clause
    
    if (_groupby.size() > 0) {
      if (beautify)
        sql.append("\n");
      else
        sql.append(" ");
      sql.append("GROUP BY");
      isFirst   = true;
      Iterator<String> iter = _groupby.iterator();
      while (iter.hasNext()) {
        String item = iter.next();
        if (isFirst)
          isFirst   = false;
        else
          sql.append(",");
        sql.append(' ').append(item);
      }
    }

    if (_sort != null) {
      if (beautify)
        sql.append("\n");
      else
        sql.append(" ");
      // ORDER BY text is produced by the sort function itself from the tuple and rules.
      sql.append(_sort.toSql(tuple, findRules));
    }

    if (_limitFunc != null) {
      if (beautify)
        sql.append("\n");
      else
        sql.append(" ");
      // A limit function with no operand writes only the separator and no LIMIT clause.
      if (_limitFunc.operandCnt() > 0) {
        sql.append("LIMIT ");
        sql.append(limitValue(_limitFunc.operand(0)));
      }
    }
      
    if (_tableNames.size() > 1) {
      // a note listing the table names is built when multiple tables are found (it is not output)
      StringBuilder sb = new StringBuilder("NOTE: Multiple table names:");
      Iterator iterSet = _tableNames.iterator();
      while (iterSet.hasNext()) {
        Object obj = iterSet.next();
        sb.append(" ").append(obj);
      }
    }

    return sql.toString();
  }

  /** final assembly with joins conditions placed "just in time" into the WHERE clause of the sql */
  private void finalAssembly_WHERE_joins(Welvevo_Tuple tuple, List<Welvevo_Rule> findRules) throws WelvevoParseException
  {
    int fldCnt = tuple == null? 0 : tuple.fieldCnt();
    int ruleCnt = findRules == null? 0 : findRules.size();

    ArrayList<ArrayList<Entry>> matchingSets = getMatchingFindFields(findRules, fldCnt);

    // outer loop is for each join group (set of joined items):
    int mlen = matchingSets == null? 0 : matchingSets.size();
    for (int m = 0; m < mlen; m++) {
      ArrayList<Entry> list = matchingSets.get(m);
      int elen = list.size();
      // Matching sets are built only when a second match is found, so fewer than two entries can
      // only come from an inconsistent set.
      if (elen < 2)
        throw new WelvevoParseException("WARNING. Welvevo_Tuple got a matched set of findFields with "+elen+(elen==1? " entry" : " entries"));
      // In WHERE style the first member's table is the anchor, and each join becomes an equality
      // in the WHERE clause.
      addToFROM(tuple.field(list.get(0).fldNdx).tableName(), list.get(0).ruleNdx);
      for (int i = 1; i < elen; i++) {
        addToWHERE(list.get(0).ruleNdx, tuple.field(list.get(0).fldNdx).columnName(),
                   list.get(i).ruleNdx, tuple.field(list.get(i).fldNdx).columnName());
        addToFROM(tuple.field(list.get(i).fldNdx).tableName(), list.get(i).ruleNdx);
      }
    }

    // The loops go field by field and then rule by rule, so SELECT columns come out in field order
    // and, within a field, in rule order.
    for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
      for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
        Welvevo_Rule rule  = findRules.get(ruleNdx);
        // three cases:
        if (rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx)) {
          // REPLACEMENT field case
          addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
          doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx);
        } else if (!rule.isFindField(fldNdx)) {
          // NON-FIND field case
          String ruleValue = rule.field(fldNdx);
          if (ruleValue == null)
            ruleValue = "";
          ruleValue = ruleValue.trim();
          // "_" is a wildcard: it adds no condition and no FROM entry.
          if (!ruleValue.equals("_")) {
            addToWHERE(rule.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
            addToFROM(tuple.field(fldNdx).tableName(), ruleNdx);
          }
        } else {
          // FIND field case
          addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
          addToFROM(tuple.field(fldNdx).tableName(), ruleNdx);
          addToGROUPBY(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
        }
      }
    }
  }

  /** perform the final assembly of the generated SQL from the information collected during the processing of the rules and tuple structure */
  private void finalAssembly_FROM_joins(Welvevo_Tuple tuple, List<Welvevo_Rule> insFindRules) throws WelvevoParseException
  {
    // Unlike the WHERE variant, this method needs a non-null tuple and rule list.
    int fldCnt                  = tuple.fieldCnt();
    int ruleCnt                 = insFindRules.size();

    Welvevo_Function nullableFunc = _functions.getFunction("nullable");

    ArrayList<ArrayList<Entry>> matchingSets = getMatchingFindFields(insFindRules, fldCnt);

    // outer loop is for each join group (set of joined items):
    int mlen = matchingSets == null? 0 : matchingSets.size();
    for (int m = 0; m < mlen; m++) {
      ArrayList<Entry> list = matchingSets.get(m);
      int elen              = list.size();
      // Same guard as in the WHERE variant: each join group needs at least two entries.
      if (elen < 2)
        throw new WelvevoParseException("WARNING. Welvevo_Tuple got a matched set of findFields with "+elen+(elen==1? " entry" : " entries"));
      int listLen           = list.size();
      // in joins, attempt to record all unique tables before their join conditions
      for (int i = 0; i < listLen; i++)
        addToFROM(tuple.field(list.get(i).fldNdx).tableName(), list.get(i).ruleNdx);
      for (int i = 1; i < elen; i++) {
        boolean isNullable  = false;
        if (nullableFunc != null) {
          int ruleNdx       = list.get(i).ruleNdx;
          Welvevo_Rule rule  = insFindRules.get(ruleNdx);
          String ruleName   = rule.fieldCleaned(list.get(i).fldNdx);
          if (nullableFunc.hasOperand(ruleName))
            isNullable      = true;
        }
        // Each later member of a group is joined back to the first member; e.g. a shared value in
        // field 2 of rule 0 and field 0 of rule 1 stores "n0.colA=n1.colB" under the key "{table}
        // n1".
        addToFROM(tuple.field(list.get(i).fldNdx).tableName(), list.get(0).ruleNdx,
                  tuple.field(list.get(0).fldNdx).columnName(),
                  list.get(i).ruleNdx, tuple.field(list.get(i).fldNdx).columnName(),
                  isNullable);
      }
    }

    for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
      for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
        Welvevo_Rule rule  = insFindRules.get(ruleNdx);
        // three cases:
        if (rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx)) {
          // REPLACEMENT field case
          addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
          doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx);
        } else if (!rule.isFindField(fldNdx)) {
          // NON-FIND field case
          String ruleValue = rule.field(fldNdx);
          if (ruleValue == null)
            ruleValue       = "";
          ruleValue         = ruleValue.trim();
          if (!ruleValue.equals("_")) {
            // Constants of the primary rule filter the base table in WHERE; constants of other
            // rules go into that table's JOIN ... ON, so with a LEFT JOIN they restrict the match
            // rather than drop rows.
            if (ruleNdx == 0)
              // for primary rule
              addToWHERE(rule.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
            else
              addToFROM(tuple.field(fldNdx).tableName(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
          }
        } else {
          // FIND field case
          addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
          boolean isNullable= false;
          if (nullableFunc != null) {
            String ruleName = rule.fieldCleaned(fldNdx);
            if (nullableFunc.hasOperand(ruleName))
              isNullable    = true;
          }
          addToFROM(tuple.field(fldNdx).tableName(), ruleNdx, isNullable);
          addToGROUPBY(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
        }
      }
    }
  }

  /** find matching replacement field entries and add to the SQL assembly */
  private void doReplacementTypeEntry(
      Welvevo_Tuple tuple,
      Welvevo_Rule rule,
      int ruleNdx,
      int fldNdx
    )
    throws WelvevoParseException
  {
    String cleanedRulename = rule.fieldCleaned(fldNdx);
    ArrayList<Welvevo_Function> flist = _functions.getFunctionNamed(cleanedRulename);
    // There is no replacement function for the cleaned field name, so there is nothing to
    // substitute and parsing stops.
    if (flist == null || flist.size() == 0)
      throw new WelvevoParseException("No match for replacement field for field "+fldNdx+" (i.e. "+cleanedRulename+") in rule '"+rule.name()+"'");
    else
    {
      Iterator<Welvevo_Function> iterFunc    = flist.iterator();
      while (iterFunc.hasNext()) {
        Welvevo_Function f                   = iterFunc.next();
        String op                           = f.operator();
        // "!list" gives NOT IN and "list" gives IN over every operand, each quoted and escaped.
        if (op.equals("list") || op.equals("!list")) {
          StringBuilder sb                  = null;
          if (op.equals("!list"))
            sb                              = new StringBuilder(" NOT IN (");
          else
            sb                              = new StringBuilder("IN (");
          int cnt = f.operandCnt();
          for (int i = 0; i < cnt; i++) {
            if (i > 0)
              sb.append(",");
            sb.append("'").append(escapeQuotes(f.operand(i))).append("'");
          }
          sb.append(")");
          addToWHERE2(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), sb.toString());
          addToFROM(tuple.field(fldNdx).tableName(), ruleNdx);
        } else {
          // case of a comparison operator
          StringBuilder sb                  = new StringBuilder(op);
          sb.append(" ");
          int cnt                           = f.operandCnt();
          // A first operand of "date" is only a marker: it is skipped, and each remaining operand
          // is wrapped in datetime() so the comparison is made on dates.
          if (cnt > 0 && f.operand(0).equalsIgnoreCase("date"))
          {
            for (int i = 1; i < cnt; i++) {
              if (i > 1)
                sb.append(" AND ");
              sb.append("datetime('").append(escapeQuotes(f.operand(i))).append("')");
            }
            addDateOpToWHERE2(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), sb.toString());
            addToFROM(tuple.field(fldNdx).tableName(), ruleNdx);
          }
          else
          {
            // Several operands are joined with AND, so a two-operand operator such as BETWEEN
            // gives "BETWEEN '1' AND '5'".
            for (int i = 0; i < cnt; i++) {
              if (i > 0)
                sb.append(" AND ");
              sb.append("'").append(escapeQuotes(f.operand(i))).append("'");
            }
            addToWHERE2(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), sb.toString());
            addToFROM(tuple.field(fldNdx).tableName(), ruleNdx);
          }
        }
      }
    }
  }

  /** return the numeric row count given as the operand of a limit function */
  private static long limitValue(String operand) throws WelvevoParseException
  {
    if (operand == null)
      throw new WelvevoParseException("Invalid limit value: null");
    try {
      // Only a whole number reaches the SQL; e.g. " 10 " gives 10, and "10;x" is rejected with a
      // parse error.
      return Long.parseLong(operand.trim());
    } catch (NumberFormatException e) {
      throw new WelvevoParseException("Invalid limit value: "+operand);
    }
  }

  /** escape single quotes for use inside an SQL string literal */
  private static String escapeQuotes(String value)
  {
    // Single quotes are doubled so the value stays inside its literal; e.g. O'Brien becomes
    // O''Brien.
    return value == null? null : value.replace("'", "''");
  }

  /** does there exist a replacement-style entry on the specified rule field? */
  private boolean hasReplacementEntry(Welvevo_Rule rule, int fldNdx)
  {
    String cleanedRulename = rule.fieldCleaned(fldNdx);
    return _functions.hasFunctionNamed(cleanedRulename);
  }

  /** add an entry for the SELECT section of the SQL */
  private void addToSELECT(int ruleNdx, String colName, String ruleName)
  {
    // The first field seen with a given rule name decides its table and column; later fields with
    // the same name add no column.
    if (!_select_RuleNames.contains(ruleName))
    {
      // (fields selected for output in SELECT are distinct)
      _select_RuleNames.add(ruleName);
      // search through functions for "min", "max", "count", "avg", "sum", "seqtime":
      String cleanRuleName  = Welvevo_.cleanPrefix(ruleName);
      String funcName       = null;
      Iterator<Welvevo_Function> iter= _functions.getFunctions().iterator();
      while (iter.hasNext()) {
        Welvevo_Function f = iter.next();
        if (    "min,max,count,avg,sum,seqtime".contains(f.operator())
            &&  f.hasOperand(cleanRuleName)
             )
          funcName        = f._operator;
      }
      // Each rule gets its own alias "n" plus the rule index, so several rules over one table
      // become separate table instances.
      String tableName    = "n"+ruleNdx;
      _select.add(tableName+"."+colName);
      if (_find != null)
        _find.addSelectEntry(tableName, colName, ruleName, funcName);
    }
  }

  /** add an entry for the FROM section of the SQL:
      <p>e.g. "events n0" etc.</p>
    <p>This is used as a default (no join conditions to satisfy) or for the last table in a chain of joins.</p>
    */
  private void addToFROM(String tableName, int ruleNdx)
  {
    _tableNames.add(tableName);
    String tbl    = tableName + " n" + ruleNdx;
    _fromSet.add(tbl);
  }

  /** add an entry with a join condition for the FROM section of the SQL:
      <p>e.g. " LEFT JOIN events n1 ON n0.eventName=n1.eventName"</p>
    */
  private void addToFROM(String tableName, int ruleNdx0, String colName0, int ruleNdx1, String colName1, boolean isNullable)
  {
    _tableNames.add(tableName);
    String tbl    = tableName + " n" + ruleNdx1;
    String val    = "n"+ruleNdx0+'.'+colName0+"="+"n"+ruleNdx1+'.'+colName1;
    _fromMap.put(tbl, val);
    _fromSet.add(tbl);
    Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
    // Once a table key has been marked nullable it stays nullable, whatever later calls pass.
    if (currentlyNullable == null || !currentlyNullable)
      // retain the nullable setting if it is ever set as true for a table:
      _fromMap_isNullable.put(tbl, isNullable);
  }

  /** add an entry with a value condition for the FROM section:
      <p>e.g. " JOIN events n1 ON n1.eventName='hello'"</p>
    */
  private void addToFROM(String tableName, int ruleNdx, String colName, String ruleValue)
  {
    _tableNames.add(tableName);
    String tbl    = tableName + " n" + ruleNdx;
    String s      = "n" + ruleNdx + "." + colName + "='" + escapeQuotes(ruleValue) + "'";
    _fromMap.put(tbl, s);
    _fromSet.add(tbl);
  }

  /** record a table for the FROM section along with its nullable setting:
      <p>e.g. "events n0"</p>
    */
  private void addToFROM(String tableName, int ruleNdx, boolean isNullable)
  {
    _tableNames.add(tableName);
    String tbl    = tableName + " n" + ruleNdx;
    _fromSet.add(tbl);
    Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
    // Same sticky rule: a later false never clears an earlier true.
    if (currentlyNullable == null || !currentlyNullable)
      // retain the nullable setting if it is ever set as true for a table:
      _fromMap_isNullable.put(tbl, isNullable);
  }

  /** add an entry for the WHERE section of the SQL;
    <p>This variant is used by join conditions.</p>
    <p>e.g. "n0.eventName=n1.eventName"</p>
    */
  private void addToWHERE(int ruleNdx0, String colName0, int ruleNdx1, String colName1)
  {
    String s      = "n"+ruleNdx0+'.'+colName0+"="+"n"+ruleNdx1+'.'+colName1;
    _where.add(new NamedString(s, null));
  }

  /** add an entry for the WHERE section of the SQL.
    <p>e.g. "n1.eventName='hello'"</p>
    */
  private void addToWHERE(String name, int ruleNdx, String colName, String ruleValue)
  {
    String s = "n" + ruleNdx + "." + colName + "='" + escapeQuotes(ruleValue) + "'";
    _where.add(new NamedString(s, name));
  }

  /** add an entry for the WHERE section of the SQL.
    <p>e.g. "n1.size &gt; '5'"</p>
    */
  private void addToWHERE2(String name, int ruleNdx, String colName, String ruleValue)
  {
    String s = "n" + ruleNdx + "." + colName + " " + ruleValue;
    _where.add(new NamedString(s, name));
  }

  /** add an entry for the WHERE section of the SQL.
    <p>e.g. "datetime(n1.ts) &gt;= datetime('2014-01-01')"</p>
    <p>(This is sqlite3 syntax.)</p>
    */
  private void addDateOpToWHERE2(String name, int ruleNdx, String colName, String ruleValue)
  {
    String s = "datetime(n" + ruleNdx + "." + colName + ") " + ruleValue;
    _where.add(new NamedString(s, name));
  }

  /** add an entry for the GROUP BY section of the SQL.
    <p>e.g. ["n0.event"]</p>
    */
  private void addToGROUPBY(int ruleNdx, String colName, String ruleName)
  {
    String cleanRuleName  = Welvevo_.cleanPrefix(ruleName);
    // Only columns whose cleaned rule name is an operand of the "groupby" function are grouped.
    if (    _groupbyFunc != null
        &&  _groupbyFunc.hasOperand(cleanRuleName)
          )
      _groupby.add("n"+ruleNdx+"."+colName);
  }

  /** return an array of arrays of Entry objects for matching FindField entries (matching entries between findFields from different rules);
    the FIND field values are first collected into a 2D array findFields[fldCnt][ruleCnt] (null if not a FIND field) */
  private static ArrayList<ArrayList<Entry>> getMatchingFindFields(List<Welvevo_Rule> findRules, int fldCnt)
  {
    int ruleCnt = findRules == null? 0 : findRules.size();
    // Stays null when nothing matches, so callers must treat a null result as zero join groups.
    ArrayList<ArrayList<Entry>> sets = null;
    String findFields[][] = new String[fldCnt][ruleCnt];

    for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
      for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
        try {
          Welvevo_Rule rule = findRules.get(ruleNdx);
          findFields[fldNdx][ruleNdx] = rule.isFindField(fldNdx) ? rule.field(fldNdx) : null;
        } catch (Exception e) {
          // A rule that throws while being inspected is treated as having no FIND field at that
          // position.
          findFields[fldNdx][ruleNdx] = null;
        }
      }
    }

    for (int fldNdxA = 0; fldNdxA < fldCnt; fldNdxA++) {
      for (int ruleNdxA = 0; ruleNdxA < ruleCnt; ruleNdxA++) {
        if (findFields[fldNdxA][ruleNdxA] != null) {
          ArrayList<Entry> match    = null;
          String ffA = findFields[fldNdxA][ruleNdxA];
          for (int fldNdxB = 0; fldNdxB < fldCnt; fldNdxB++) {
            // Scanning starts at the same rule, not the next one, so two fields of one rule with
            // the same value are also joined; earlier rules are never rescanned because their
            // matches were already collected.
            for (int ruleNdxB = ruleNdxA; ruleNdxB < ruleCnt; ruleNdxB++) {
              if (!(ruleNdxA == ruleNdxB && fldNdxA == fldNdxB)) {
                if (findFields[fldNdxB][ruleNdxB] != null) {
                  if (ffA.equals(findFields[fldNdxB][ruleNdxB]))
                  {
                    if (match == null) {
                      match       = new ArrayList<Entry>();
                      match.add(new Entry(fldNdxA, ruleNdxA));
                    }
                    match.add(new Entry(fldNdxB, ruleNdxB));
                    // ensure no further reporting:
                    findFields[fldNdxB][ruleNdxB] = null;
                  }
                }
              }
            }
          }
          if (match != null) {
            if (sets == null)
              sets = new ArrayList<ArrayList<Entry>>();
            sets.add(match);
          }
        }
      }
    }
    return sets;
  }

  /**
   * Prints each matching set on standard output, or "none" when there are none.
   */
  private static void showIt(ArrayList<ArrayList<Entry>> matchingSets)
  {
    System.out.print("Matching sequences:");
    int mlen = matchingSets == null? 0 : matchingSets.size();
    if (mlen != 0) {
      for (int m = 0; m < mlen; m++) {
        ArrayList<Entry> list = matchingSets.get(m);
        int len = list.size();
        System.out.print("[");
        for (int i = 0; i < len; i++) {
          System.out.print(list.get(i) + " ");
        }
        System.out.print("] ");
      }
      System.out.println();
    } else {
      System.out.println("none");
    }
  }
}
