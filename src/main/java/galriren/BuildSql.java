/*
 * Builds one SQL statement from a parsed WelvevoSet. toSql clones the set and resets the clause
 * collections. Raw SQL, when present, is returned as is. Otherwise toSql reads the limit, groupby,
 * sort and combineAs functions and substitutes macro parameters. convertWelvevoToSql then walks
 * each tuple with its rules and fills the SELECT, FROM, join, WHERE and GROUP BY collections
 * through the addTo helpers, then writes them out in clause order. Table aliases are n plus the
 * rule index plus an offset summed over earlier tuples. resultNames and ruleNames read the clone,
 * so they need a prior toSql call.
 */
package galriren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import welvevo.OrderedSet;

/**
 * Turns one WelvevoSet into a single SQL string. All clause state sits in instance fields that
 * toSql resets, so one instance can be reused for successive calls, but two calls must not overlap
 * on the same instance.
 */
public class BuildSql
{
	/**
	 * The clone that every step reads and edits. It is null until the first toSql call, so
	 * resultNames and ruleNames fail before then.
	 */
	private WelvevoSet _welvevoSet = null;
	
	/**
	 * Insertion order is kept, so SELECT columns follow the order the assembly loops add them. A
	 * repeated column string collapses to one entry.
	 */
	private LinkedHashSet<String> _select;			// entries: n0.FieldName
	/**
	 * Makes addToSELECT select each rule name once, even when the same variable appears in several
	 * rules or fields.
	 */
	private HashSet<String> _select_RuleNames;		// entries: rule names already selected
	/**
	 * Holds every aliased table that any helper touched. In the FROM join styles, only the entry
	 * ending in n0 is written right after FROM, and the rest must arrive through _fromMap joins.
	 */
	private OrderedSet<String> _fromSet;		// entries: tableName n0
	/**
	 * Each key is an aliased table. Its values are ON conditions, joined with AND when output, and
	 * keys are sorted before writing.
	 */
	private MultiHashMap<String,String> _fromMap;	// entries: tableName n1 -> n0.myfield=n1.myfield
	/**
	 * Flags are only raised. Once a table is marked true, no helper sets it back to false. The
	 * flag is only read for tables that are keys in _fromMap.
	 */
	private HashMap<String,Boolean> _fromMap_isNullable;	// left join if nullable
	/**
	 * Each NamedString carries the name that _combiners uses to choose AND or OR between
	 * neighbouring entries.
	 */
	private ArrayList<NamedString> _where;			// entries: " NAMED-condition"
	/**
	 * A HashSet, so the GROUP BY columns come out in hash iteration order, not in insertion order.
	 */
	private HashSet<String> _groupby;				// entries: n0.Fields_a
	/**
	 * Filled from combineAs functions in toSql and read when the WHERE entries are joined.
	 */
	private Combiners _combiners;
	
	/**
	 * Looked up by name on each toSql call. A null value skips the matching step or clause.
	 */
	private Welvevo_Function _groupbyFunc;
	private Welvevo_Function _limitFunc;
	private Welvevo_Function_Sort  _sort;
	
	public BuildSql()
	{
		_select = new LinkedHashSet<String>();
		_select_RuleNames = new HashSet<String>();
		_fromSet = new OrderedSet<String>();
		_fromMap = new MultiHashMap<String,String>();
		_fromMap_isNullable = new HashMap<String,Boolean>();
		_where = new ArrayList<NamedString>();
		_groupby = new HashSet<String>();
		_combiners = new Combiners();
		
		_groupbyFunc = null;
		_limitFunc = null;
		_sort = null;
	}
	/**
	 * Empties all clause state, so a reused instance starts clean. It must run after the clone and
	 * before any addTo helper adds entries.
	 */
	private void init()
	{
		_select.clear();
		_select_RuleNames.clear();
		_fromSet.clear();
		_fromMap.clear();
		_fromMap_isNullable.clear();
		_where.clear();
		_groupby.clear();
		_combiners.clear();
	
		_groupbyFunc = null;
		_limitFunc = null;
		_sort = null;
	}

	public ArrayList<String> resultNames() throws WelvevoParseException
	{
		Iterator<String> iter;
		// With a find list, names come from its select list, which addToSELECT fills through
		// addSelectEntry. Without one, the raw nN.column strings from _select are returned.
		// convertWelvevoToSql calls this only after tuple assembly, when the list is complete.
		Welvevo_Find pFind = _welvevoSet.getFind();
		iter = (pFind == null) ? _select.iterator() : pFind.getSelectList().iterator();

		ArrayList<String> names = new ArrayList<String>();
		while (iter.hasNext())
			names.add(iter.next());

		return names;
	}
	public ArrayList<String> ruleNames()
	{
		Iterator<String> iter;
		Welvevo_Find pFind = _welvevoSet.getFind();
		// Without a find list this falls back to _select, so it returns the same aliased columns
		// as resultNames.
		iter = (pFind == null) ? _select.iterator() : pFind.getRulenames().iterator();
		
		ArrayList<String> names = new ArrayList<String>();
		while (iter.hasNext())
			names.add(iter.next());
		
		return names;
	}

	public String toSql(WelvevoSet rs, ArrayList<String> callingParams) throws WelvevoExecException, WelvevoParseException
	{
		String sql = null;

		// Every later step reads and edits _welvevoSet, the result of clone, and never edits rs
		// directly. This includes pFind.init and doParamReplacements.
		_welvevoSet = rs.clone();
		// Clears the state left by any earlier call before this call adds anything.
		init();

		Welvevo_Find pFind = _welvevoSet.getFind();
		if (pFind != null) {
			// Runs on the clone before any select entries are added during assembly.
			pFind.init();
		}

		Welvevo_Sql rawSql = _welvevoSet.getRawSql();
		// Raw SQL skips functions, parameter substitution and the INSERT or VIEW wrapping
		// entirely.
		if (rawSql != null)
		{
			sql = rawSql.sql();
		} else {

			//------- from here on we are converting Welvevo to SQL ----------
			WelvevoFuncsList functions = _welvevoSet.functions();
			_limitFunc = functions.getFunction("limit");
			_groupbyFunc = functions.getFunction("groupby");
			// Missing operands are passed as null. For example, combineAs(OR, a) adds combiner OR
			// with name1 a and name2 null.
			for(Welvevo_Function f: functions.getFunctions()) {
				if (f.operator().equalsIgnoreCase("combineAs")) {
					int cnt = f.operandCnt();
					String combiner = cnt > 0 ? f.operand(0) : null;
					String name1 = cnt > 1 ? f.operand(1) : null;
					String name2 = cnt > 2 ? f.operand(2) : null;
					_combiners.add(combiner, name1, name2);
				}
			}

			// A sort function of any other class is reported as a WelvevoParseException that names
			// that class.
			try {
				_sort = (Welvevo_Function_Sort) functions.getFunction("sort");
			} catch (ClassCastException e) {
				throw new WelvevoParseException("BuildSql internal error: sort function of type " + functions.getFunction("sort").getClass().getName() + ": " + e);
			}

			// check macro definitions
			Welvevo_Name nameAndParams = _welvevoSet.nameAndParams();
			// Declared parameters are paired with calling values by position. A declared parameter
			// with no calling value keeps its name, and extra calling values are ignored. For
			// example, params (?x, ?y) called with one value map only x. Both sides are passed
			// through Welvevo_.cleanPrefix.
			if (nameAndParams != null) {
				HashMap<String,String> replaceNames = new HashMap<String,String>();

				int paramCnt = nameAndParams.paramCnt();
				int callingParamCnt = callingParams == null ? 0 : callingParams.size();

				if (paramCnt > 0) {
					for (int i = 0; i < paramCnt; i++) {
						String calledWith = callingParamCnt <= i ? null : callingParams.get(i);
						String param = nameAndParams.param(i);

						if (calledWith != null) {
							String newParam = Welvevo_.cleanPrefix(param);
							String newCall = Welvevo_.cleanPrefix(calledWith);
							replaceNames.put(newParam, newCall);
						}
					}

					// Runs before convertWelvevoToSql so that tuples, rules, functions and the find
					// list already carry the caller's names when SQL is built.
					doParamReplacements(replaceNames);
				}
			}

			// The SELECT is built first, and the wrapping below only prefixes it.
			String selectStmt = convertWelvevoToSql();

			Welvevo_Insert pInsert = _welvevoSet.getInsert();

			if (pInsert != null) {
				// With no destination name, rows are inserted into a table called temp.
				String destName = pInsert.destName();
				if (destName == null)
					destName = "temp";
				sql = "INSERT INTO " + destName + " " + selectStmt;
			} else {

				// A view is only created when there is no insert. If both are set, the INSERT
				// wins.
				String viewName = _welvevoSet.viewName();
				if (viewName != null) {
					sql = "CREATE TEMP VIEW IF NOT EXISTS " + viewName + " AS " + selectStmt;
				} else
					sql = selectStmt;
			}
		}
		return sql;
	}
		
	private String convertWelvevoToSql() throws WelvevoExecException, WelvevoParseException
	{
	/*
		in/out/replace fields:
		first entry:  tupleFieldName  in/out    some macroName     -
		other entry:  tupleFieldName  replace  some column name   WelvevoFunc operator macroName [,...]
	*/
		JoinStyle requestedJoinStyle = _welvevoSet.requestedJoinStyle();
		JoinStyle joinStyle = requestedJoinStyle;
		// AUTO picks INNER_WHERE for zero or one rule, and INNER_FROM otherwise. For example,
		// three rules give INNER_FROM. An explicitly requested style is kept unchanged.
		if (requestedJoinStyle == JoinStyle.AUTO) {
			joinStyle = JoinStyle.INNER_FROM;
			if (_welvevoSet.rules().size() <= 1)
				joinStyle = JoinStyle.INNER_WHERE;
		}
	
		// Empty tuple or rule lists and field-count mismatches stop here, before any clause state
		// is filled.
		verifyRulesAndTuples();	// throws exception
		
		int offsetNdx = 0;
		ArrayList<Welvevo_Tuple> tuples = _welvevoSet.tuples();
		for (Iterator<Welvevo_Tuple> iterator = tuples.iterator(); iterator.hasNext();) {
			Welvevo_Tuple theTuple = iterator.next();
			// The rules returned here are indexed from 0. That index plus offsetNdx becomes the
			// table alias.
			List<Welvevo_Rule> theRules = getAllRulesFor(theTuple);	// PASS those rules that have a tuple_name
	
			// Every style other than INNER_WHERE, OUTER_FROM included, goes through the FROM-join
			// assembly.
			switch (joinStyle) {
			case INNER_WHERE:
				// Aliases are ruleNdx + offsetNdx, and the rule counts returned for the tuples so
				// far are summed. For example, a first tuple with 2 rules uses n0 and n1, and the
				// second tuple starts at n2.
				offsetNdx += finalAssembly_WHERE_joins(theTuple, theRules, offsetNdx);
				break;
			default:
				offsetNdx += finalAssembly_FROM_joins(theTuple, theRules, offsetNdx);
				break;
			}
		}
		
		// Fixed to true, so each clause starts on a new line.
		boolean beautify = true;
		StringBuilder sqlBuilder = new StringBuilder();

		// select
		ArrayList<String> selectEntries = resultNames();
		if (selectEntries.size() > 0) {
			sqlBuilder.append("SELECT");
			boolean isDistinct = _welvevoSet.functions().hasFunction("distinct");
			if (isDistinct)
				sqlBuilder.append(" DISTINCT");
			
			boolean first = true;
			Iterator<String> iter = selectEntries.iterator();
			while (iter.hasNext())
			{
				if (first) first = false; else sqlBuilder.append(',');
				sqlBuilder.append(' ').append(iter.next());
			}
		}
		
		// from
		if (_fromSet.size() > 0 || _fromMap.size() > 0) {
			// FROM is written whenever any table or join was recorded.
			if (beautify) sqlBuilder.append("\n"); else sqlBuilder.append(" ");
			sqlBuilder.append("FROM");
			//items that have no dependencies are in FROM clause
			if (joinStyle == JoinStyle.OUTER_FROM || joinStyle == JoinStyle.INNER_FROM) {
				// If no entry ends with n0, an empty item follows FROM.
				String item = "";
				for (String setEntry: _fromSet) {
					if (setEntry.endsWith("n0")) {
						item = setEntry;
						break;
					}
				}
				sqlBuilder.append(' ').append(item);
			} else {
				// In the WHERE style, every table is listed comma-separated. The join conditions
				// were already added to _where.
				boolean first = true;
				for (String item: _fromSet) {
					if (first) first = false; else sqlBuilder.append(',');
					sqlBuilder.append(' ').append(item == null ? "" : item);
				}
			}
			
			//items with dependencies
			ArrayList<String> orderedEntries = new ArrayList<String>();
			// Null keys are skipped.
			Iterator<String> iterFromMap = _fromMap.keys();
			// copy to a list so the joins come out in sorted order
			while (iterFromMap.hasNext()) {
				String key = iterFromMap.next();
				if (key != null)
					orderedEntries.add(key);
			}
			// Keys are sorted as table-and-alias strings, so JOIN order follows table names, not
			// the order the joins were added.
			Collections.sort(orderedEntries);
			
			for (Iterator<String> iter = orderedEntries.iterator(); iter.hasNext();) {
				String key = iter.next();
				// A key with no conditions produces no JOIN text.
				ArrayList<String> vals = _fromMap.get(key);
				Boolean nullable = _fromMap_isNullable.get(key);
				boolean isNullable = (nullable != null && nullable);
				int vlen = vals == null ? 0 : vals.size(); 
				if (vlen > 0) {
					if (beautify) sqlBuilder.append("\n");
					if (isNullable && joinStyle != JoinStyle.INNER_WHERE) {
						// only added if NOT inner_where
						sqlBuilder.append(" LEFT");
					}
					// One key with two conditions gives, for example, JOIN t n1 ON n0.id=n1.id AND
					// n1.kind='x'.
					sqlBuilder.append(" JOIN ").append(key).append(" ON ");
					for (int i = 0; i < vlen; i++) {
						if (i > 0) sqlBuilder.append(" AND ");
						sqlBuilder.append(vals.get(i));
					}
				}
			}
		}

		// where
		if (_where.size() > 0) {
			if (beautify) sqlBuilder.append("\n"); else sqlBuilder.append(" ");
			sqlBuilder.append("WHERE");
			if (beautify) sqlBuilder.append("\n");
			NamedString prevEntry = null;
			ArrayList<String> tempSqlEntries = new ArrayList<String>();
			int prevLoc = 0;	// where the previous entry, or the group it closes, starts
			// Each entry after the first is preceded by its combiner, AND by default. For OR, "("
			// goes in at prevLoc and ")" goes after the current entry, and prevLoc stays put.
			// Trace A OR B OR C: first the list is (A OR B), then ((A OR B) OR C). Trace A AND B
			// OR C: prevLoc moves to B, so the result is A AND ( B OR C ).
			for (NamedString entry: _where) {
				boolean useParens = false;
				if (prevEntry != null) {
					String combiner = _combiners.getCombinerFor(prevEntry, entry);
					if (combiner == null)
						combiner = "AND";
					tempSqlEntries.add(" " + combiner);
					if (combiner.equalsIgnoreCase("OR"))
						useParens = true;
				}
				if (useParens) {
					// opens before the previous entry, or before the group that ends with it
					tempSqlEntries.add(prevLoc, " (");
					tempSqlEntries.add(" " + entry);
					tempSqlEntries.add(") ");
				} else {
					prevLoc = tempSqlEntries.size();
					tempSqlEntries.add(" " + entry);
				}
				prevEntry = entry;
			}
			for (String s: tempSqlEntries)
				sqlBuilder.append(s);
		}
		
		// group by
		if (_groupby.size() > 0) {
			// Only columns named in groupby() reach _groupby, through addToGROUPBY.
			if (beautify) sqlBuilder.append("\n"); else sqlBuilder.append(" ");
			sqlBuilder.append("GROUP BY");

			boolean first = true;
			for (String s: _groupby) {
				if (first) first = false; else sqlBuilder.append(",");
				sqlBuilder.append(' ').append(s);
			}
		}
		
		// order by
		if (_sort != null) {
			// The whole clause text comes from the sort function's own toSql.
			if (beautify) sqlBuilder.append("\n"); else sqlBuilder.append(" ");
			sqlBuilder.append(_sort.toSql(_welvevoSet.tuples(), _welvevoSet.rules()));
		}
		
		// limit
		if (_limitFunc != null) {
			// A limit with no operands writes only the line break. The first operand is written
			// unquoted.
			if (beautify) sqlBuilder.append("\n"); else sqlBuilder.append(" ");
			if (_limitFunc.operandCnt() > 0) {
				sqlBuilder.append("LIMIT ");
				sqlBuilder.append(_limitFunc.operand(0));
			}
		}

		return sqlBuilder.toString();
	}

	private void verifyRulesAndTuples() throws WelvevoExecException, WelvevoParseException
	{
		ArrayList<Welvevo_Tuple> tuples = _welvevoSet.tuples();
		ArrayList<Welvevo_Rule> rules = _welvevoSet.rules();
		// Both lists must be non-empty. Then each rule must find a tuple with the same name,
		// compared ignoring case, and the same field count.
		if (tuples == null || tuples.size() == 0)
			throw new WelvevoExecException("No tuples defined.");
		if (rules == null || rules.size() == 0)
			throw new WelvevoExecException("No rules defined.");

		int matchedCnt = 0;
		for (Welvevo_Rule rule: rules) {
			boolean matched = false;
			for (Welvevo_Tuple tuple: tuples) {
				// A tuple with a null name never matches any rule.
				if (tuple.name() != null &&
					 tuple.name().equalsIgnoreCase(rule.tupleName())) {
					matched = true;
					matchedCnt++;
					// now check that all of the fields match
					if (tuple.fieldCnt() != rule.fieldCnt()) {
						throw new WelvevoParseException(
								"WARNING. Mismatched fields between rule and tuple."
								+ " [" + rule + "] has " + rule.fieldCnt()
								+ " fields, [" + tuple + "] has " + tuple.fieldCnt());
					}
					// Only the first tuple with a matching name is checked for field count.
					break;	// stop searching tuples
				}					
			}
			if (!matched) {
				throw new WelvevoParseException("WARNING. No tuple defined for: " + rule);
			}
		}
		if (matchedCnt == 0) {
			throw new WelvevoExecException("None of the rules have an associated tuple");
		}
	}
	
	private List<Welvevo_Rule> getAllRulesFor(Welvevo_Tuple tuple)
	{
		// A null name becomes the empty string, so only rules whose tuple name equals it ignoring
		// case are chosen.
		String tupleName = tuple.name();
		if (tupleName == null)
			tupleName = "";
		ArrayList<Welvevo_Tuple> tuples = _welvevoSet.tuples();
		int tupleCnt = tuples == null ? 0 : tuples.size();
		
		ArrayList<Welvevo_Rule> rules = _welvevoSet.rules();
		switch (tupleCnt) {
		case 0:
			return null;
		// With a single tuple whose name every rule carries, the set's own rules list is returned,
		// not a new list.
		case 1: {
			boolean allMatch = true;
			for (Iterator<Welvevo_Rule> iterator = rules.iterator(); iterator.hasNext();) {
				Welvevo_Rule rule = iterator.next();
				if (!tupleName.equalsIgnoreCase(rule.tupleName()))
					allMatch = false;
			}
			if (allMatch)
				return rules; // if all match, return List containing all rules
			return makeRulesListFor(tupleName);
			}
		default:
			return makeRulesListFor(tupleName);
		}
	}

	private List<Welvevo_Rule> makeRulesListFor(String tupleName)
	{
		// Set order is kept, which matters because each rule's position becomes its alias number.
		List<Welvevo_Rule> subset = new ArrayList<Welvevo_Rule>();
		ArrayList<Welvevo_Rule> rules = _welvevoSet.rules();
		for (Iterator<Welvevo_Rule> iterator = rules.iterator(); iterator.hasNext();) {
			Welvevo_Rule rule = iterator.next();
			if (tupleName.equalsIgnoreCase(rule.tupleName())) {
				subset.add(rule);
			}
		}
		return subset;
	}

	private void doParamReplacements(HashMap<String,String> replaceNames) throws WelvevoParseException {
		// walk tuples
		String entry, rep;
		boolean isFindField;
		for (Iterator<Welvevo_Tuple> iterT = _welvevoSet.tuples().iterator(); iterT.hasNext(); ) {
			Welvevo_Tuple tuple = iterT.next();
			for (int fldNdx = 0; fldNdx < tuple.fieldCnt(); fldNdx++) {
				entry = tuple.field(fldNdx).toString();
				isFindField = entry.startsWith("?");
				rep = replaceNames.get(Welvevo_.cleanPrefix(entry));
				if (rep != null) {
					if (isFindField) rep = "?" + rep;
					tuple.setField(fldNdx, rep);
				}
			}
		}
		// walk rules
		for (Iterator<Welvevo_Rule> iterR = _welvevoSet.rules().iterator(); iterR.hasNext(); ) {
			Welvevo_Rule rule = iterR.next();
			for (int fldNdx = 0; fldNdx < rule.fieldCnt(); fldNdx++) {
				entry = rule.field(fldNdx);
				isFindField = entry.startsWith("?");
				rep = replaceNames.get(Welvevo_.cleanPrefix(entry));
				if (rep != null) {
					if (isFindField) rep = "?" + rep;
					rule.setField(fldNdx, rep);
				}
			}
		}
		// functions
		for (Iterator<Welvevo_Function> iterF = _welvevoSet.functions().getFunctions().iterator(); iterF.hasNext(); ) {
			Welvevo_Function f = iterF.next();
			// Macro replacement functions keep both their name and their operands.
			if (f.isMacroReplacement())
				continue;	// macro replacement functions are skipped
			
			// Function names are looked up as they stand, without cleanPrefix.
			rep = replaceNames.get(f.name());
			if (rep != null) {
				// rename the function
				f.name(rep);
			}
			// each operand "field1" -> "close_date"
			for (int i = 0; i < f.operandCnt(); i++) {
				entry = f.operand(i);
				isFindField = entry.startsWith("?");
				rep = replaceNames.get(Welvevo_.cleanPrefix(entry));
				if (rep != null) {
					if (isFindField) rep = "?" + rep;
					f.setOperand(i, rep, false);
				}
			}
		}
		// find list
		Welvevo_Find find = _welvevoSet.getFind();
		if (find != null) {
			ArrayList<String> rnames = find.getRulenames();
			for (int i = 0; i < rnames.size(); i++) {
				entry = rnames.get(i);
				isFindField = entry.startsWith("?");
				rep = replaceNames.get(Welvevo_.cleanPrefix(entry));
				if (rep != null) {
					if (isFindField) rep = "?" + rep;
					find.setRulename(i, rep);
				}
			}
		}
	}
	private int finalAssembly_WHERE_joins(Welvevo_Tuple tuple, List<Welvevo_Rule> rules, int offsetNdx)
		throws WelvevoExecException, WelvevoParseException
	{
		// -- WHERE style of JOIN
		ArrayList<ArrayList<FR_Entry>> matchingSets = getMatchingFindFields(rules);
		int mlen = (matchingSets == null) ? 0 : matchingSets.size();
		for (int m = 0; m < mlen; m++) {
			ArrayList<FR_Entry> list = matchingSets.get(m);
			int elen = list.size();
			// getMatchingFindFields only builds sets of two or more, and this check holds that
			// rule.
			if (elen < 2)
				throw new WelvevoParseException(
						"WARNING. Welvevo_Tuple got a matched set of findFields with " + elen 
						+ (elen == 1 ? " entry" : " entries"));
			// add entries to FROM clause and WHERE clause
			addToFROM_a(tuple.field(list.get(0).fldNdx).dbAndTableName(),
				list.get(0).ruleNdx + offsetNdx, null);
			for (int i = 1; i < elen; i++) {
				addToWHERE_eq(list.get(0).ruleNdx + offsetNdx,
					tuple.field(list.get(0).fldNdx).columnName(),
					list.get(i).ruleNdx + offsetNdx,
					tuple.field(list.get(i).fldNdx).columnName());
				addToFROM_a(tuple.field(list.get(i).fldNdx).dbAndTableName(),
					list.get(i).ruleNdx + offsetNdx, null);
			}
		}
		int ruleCnt = rules == null ? 0 : rules.size();
		int fldCnt = tuple.fieldCnt();
		// Fields are the outer loop and rules the inner one. All rules' field 0 entries are
		// therefore selected before any field 1 entry, which sets the SELECT column order.
		for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
			for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
				Welvevo_Rule rule = rules.get(ruleNdx);
				// A replacement field needs both the rule's replace mark and a function named
				// after the cleaned field. Otherwise it is handled as a constant or a find field.
				if (rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx)) {
					addToSELECT(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx, offsetNdx);
				}
				else if (!rule.isFindField(fldNdx)) {
					String ruleValue = rule.field(fldNdx);
					if (ruleValue == null) ruleValue = "";
					ruleValue = ruleValue.trim();
					// The table is not even added to FROM for an underscore field.
					if (!ruleValue.equals("_")) {	// convert '_' to nothing
						addToWHERE_eq(rule.name(), ruleNdx + offsetNdx,
							tuple.field(fldNdx).columnName(), ruleValue);
						addToFROM_a(tuple.field(fldNdx).dbAndTableName(),
								ruleNdx + offsetNdx, null);
					}
				} else {
					addToSELECT(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(),
							ruleNdx + offsetNdx, null);
					addToGROUPBY(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
				}
			}
		}
		// The caller adds this count to offsetNdx, so the next tuple's aliases start after this
		// tuple's rules.
		return ruleCnt;
	}
	private int finalAssembly_FROM_joins(Welvevo_Tuple tuple, List<Welvevo_Rule> rules, int offsetNdx)
		throws WelvevoExecException, WelvevoParseException
	{
		int ruleCnt = rules == null ? 0 : rules.size();
		Welvevo_Function nullableFunc = _welvevoSet.functions().getFunction("nullable");
		// -- FROM style of JOIN
		ArrayList<ArrayList<FR_Entry>> matchingSets = getMatchingFindFields(rules);
		int mlen = (matchingSets == null) ? 0 : matchingSets.size();
		for (int m = 0; m < mlen; m++) {
			ArrayList<FR_Entry> list = matchingSets.get(m);
			int elen = list.size();
			if (elen < 2)
				throw new WelvevoExecException(
						"WARNING. Welvevo_Tuple got a matched set of findFields with " + elen 
						+ (elen == 1 ? " entry" : " entries"));
			// add entries to FROM clause and WHERE clause
			int listLen = list.size();
			for (int i = 0; i < listLen; i++) {
				addToFROM_a(tuple.field(list.get(i).fldNdx).dbAndTableName(),
					list.get(i).ruleNdx + offsetNdx, null);
			}
			for (int i = 1; i < elen; i++) {
					boolean isNullable = false;
					if (nullableFunc != null) {
						// get rule for list.get[i]
						int ruleNdx = list.get(i).ruleNdx;
						// list.get(i).ruleNdx indexes the local rules list, so no offset is added
						// here.
						Welvevo_Rule rule = rules.get(ruleNdx);
						String ruleName = rule.fieldCleaned(list.get(i).fldNdx);
						// check for "nullable(ruleName)"
						if (nullableFunc.hasOperand(ruleName))
							isNullable = true;
					}
	
				// now add the join, marked nullable if nullable() names it
				addToFROM_b(tuple.field(list.get(i).fldNdx).dbAndTableName(),
					list.get(0).ruleNdx + offsetNdx,	// n0.colName =
					tuple.field(list.get(0).fldNdx).columnName(),
					list.get(i).ruleNdx + offsetNdx,	// n1.colName
					tuple.field(list.get(i).fldNdx).columnName(),
					isNullable);
			}
		}
		
		int fldCnt = tuple.fieldCnt();
		boolean gotScopeRule = false;
		int scopeRuleNdx = 0;
		// A rule is nullable when nullable() names any of its cleaned fields. Its tables are then
		// marked for LEFT JOIN.
		boolean[] nullableRule = new boolean[ruleCnt];
		for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++)
			nullableRule[ruleNdx] = false;

		if (nullableFunc != null) {
			for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
				for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
					Welvevo_Rule rule = rules.get(ruleNdx);
					String ruleName = rule.fieldCleaned(fldNdx);
					// check for "nullable(ruleName)"
					if (nullableFunc.hasOperand(ruleName))
						nullableRule[ruleNdx] = true;
				}
			}
		}

		for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
			for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
				Welvevo_Rule rule = rules.get(ruleNdx);
				if (rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx)) {
					addToSELECT(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx, offsetNdx);
				}
				else if (!rule.isFindField(fldNdx)) {
					String ruleValue = rule.field(fldNdx);
					if (ruleValue == null) ruleValue = "";
					ruleValue = ruleValue.trim();
					if (!ruleValue.equals("_")) {	// convert '_' to nothing
						// Only the first constant on a non-nullable rule fixes the scope rule. All
						// constants of that rule, and those of n0, the FROM table, go to WHERE.
						if (!gotScopeRule && !nullableRule[ruleNdx]) {
							scopeRuleNdx = ruleNdx;
							gotScopeRule = true;
						}
						// now add entries to FROM or WHERE clause
						if (gotScopeRule && ruleNdx == scopeRuleNdx || ruleNdx + offsetNdx == 0) {
							addToWHERE_eq(rule.name(), ruleNdx + offsetNdx,
								tuple.field(fldNdx).columnName(), ruleValue);
						} else {
							addToFROM_c(tuple.field(fldNdx).dbAndTableName(),
								ruleNdx + offsetNdx, tuple.field(fldNdx).columnName(), ruleValue);
						}
					}
				} else {
					addToSELECT(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					// Records the table with the rule's nullable flag, so the table's JOIN becomes
					// LEFT when the rule is nullable.
					boolean isNullable = nullableRule[ruleNdx];
					addToFROM_d(tuple.field(fldNdx).dbAndTableName(),
							ruleNdx + offsetNdx, isNullable);
					addToGROUPBY(ruleNdx + offsetNdx,
						tuple.field(fldNdx).columnName(), rule.field(fldNdx));
				}
			}
		}
		return ruleCnt;
	}

	private void doReplacementTypeEntry(Welvevo_Tuple tuple, Welvevo_Rule rule, int ruleNdx, int fldNdx, int offsetNdx)
	{
		// Every function named after the cleaned field adds its own WHERE entry, tagged with the
		// function name for the combiners.
		String cleanedName = rule.fieldCleaned(fldNdx);
		ArrayList<Welvevo_Function> flist = _welvevoSet.functions().getFunctionNamed(cleanedName);
		if (flist == null || flist.size() == 0)
			return;

		Welvevo_Function nullableFunc = _welvevoSet.functions().getFunction("nullable");
		// Stays null unless nullable() names the field, so addToFROM_a leaves any existing flag
		// untouched.
		Boolean isNullable = null;
		if (nullableFunc != null) {
			String ruleName = rule.fieldCleaned(fldNdx);
			// check for "nullable(ruleName)"
			if (nullableFunc.hasOperand(ruleName))
				isNullable = true;
		}
		for (Welvevo_Function f: flist) {
			// list(inval1,inval2,...inval_i)
			if (f.operator().equals("list") || f.operator().equals("!list")) {
				StringBuilder ruleValue = new StringBuilder();

				if (f.operator().equals("!list")) {
					ruleValue = new StringBuilder(" NOT IN (");
				} else {
					ruleValue = new StringBuilder("IN (");
				}
	
				int cnt = f.operandCnt();
				for (int i = 0; i < cnt; i++) {
					if (i > 0) ruleValue.append(",");
					ruleValue.append("'").append(escapeQuotes(f.operand(i))).append("'");
				}
				ruleValue.append(")");
				// code always embeds quotes
				addToWHERE_generic(f.name(), ruleNdx + offsetNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), false);
				addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + offsetNdx, isNullable);
			}
	
			// date(inval1,inval2) -> " > date(inval1) AND < date(inval2)" 
			else {
				StringBuilder ruleValue = new StringBuilder();
				boolean useParens = false;
				int cnt = f.operandCnt();
				// With two or more operands, the condition is wrapped in parentheses, so a
				// following OR combiner cannot split it.
				if (cnt > 1)
					useParens = true;
				// <-- expected to end with op char: < > <= >= !=
				ruleValue.append(f.operator());
				ruleValue.append(" ");
				// A first operand of date marks the remaining operands as datetime values. For
				// example, operator = with operands (date, d) gives datetime(n0.col) =
				// datetime('d').
				if (cnt > 0 && f.operand(0).equalsIgnoreCase("date")) {
					for (int i = 1; i < cnt; i++) {
						if (i > 1) ruleValue.append(" AND ");
						ruleValue.append("datetime('").append(escapeQuotes(f.operand(i))).append("')");
					}
					addToWHERE_dateop(f.name(), ruleNdx + offsetNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + offsetNdx, isNullable);
				}
				else {
					for (int i = 0; i < cnt; i++) {
						if (i > 0) ruleValue.append(" AND ");
						
						Welvevo_Find find = _welvevoSet.getFind();
						String opndRaw = f.operand(i);
						// An operand that names a selected find entry is replaced by its aliased
						// column. A numeric operand is written bare, and anything else becomes a
						// quoted string. For example, > 10 stays > 10, but > abc becomes > 'abc'.
						String selectVal = find == null ? null : find.getSelectEntry(opndRaw);	// returns: n0.Field1
						if (selectVal == null && RegexUtil.isNumeric(opndRaw))
							selectVal = opndRaw;
						String opndVal = (selectVal == null) ? "'" + escapeQuotes(opndRaw) + "'" : selectVal;
						ruleValue.append(opndVal);
					}
					addToWHERE_generic(f.name(), ruleNdx + offsetNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + offsetNdx, isNullable);
				}
			}
		}
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeQuotes(String value)
	{
		// For example, it's becomes it''s. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	private boolean hasReplacementEntry(Welvevo_Rule rule, int fldNdx)
	{
		String cleanedName = rule.fieldCleaned(fldNdx);
		// True when any function carries the cleaned field name, so doReplacementTypeEntry will
		// find at least one.
		return _welvevoSet.functions().hasFunctionNamed(cleanedName);
	}

	private void addToSELECT(int ruleNdx, String colName, String ruleName)
	{
		// The first rule and field seen for a name fixes its alias. If ?x appears in rules 0 and
		// 1, only the n0 column is selected.
		if (_select_RuleNames.contains(ruleName)) {
			// it is already in SELECT
			return;
		}
		_select_RuleNames.add(ruleName);
		
		// Passed on to the find list along with the alias, so the find list can record the
		// function applied to this column.
		String funcName = _welvevoSet.functions().getFunctionForSELECT(ruleName);

		String tableName = "n" + ruleNdx;
		
		_select.add(tableName + "." + colName);
		Welvevo_Find find = _welvevoSet.getFind();
		if (find != null) {
			find.addSelectEntry(tableName, colName, ruleName, funcName);
		}
	}

	private void addToFROM_a(String tableName, int ruleNdx, Boolean isNullable)
	{
		// FROM value is set if NOT already there
		String tbl = tableName + " n" + ruleNdx;
		// Adding a table that is already present has no further effect on the set. A null
		// isNullable leaves the flag alone, and a flag already true is never lowered.
		_fromSet.add(tbl);
		if (isNullable != null) {
			Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
			if (currentlyNullable == null || !currentlyNullable)
				_fromMap_isNullable.put(tbl, isNullable);
		}
	}
	private void addToFROM_b(String tableName, int ruleNdx0, String colName0, int ruleNdx1, String colName1, boolean isNullable)
	{
		// WARNING: dependency between actual end of entry = n1, and specified rule = n0
		String tbl = tableName + " n" + ruleNdx1;	// ruleNdx1, a possibly-NULL table, references ruleNdx0
		// For example, ruleNdx0 0 with id and ruleNdx1 2 with ref give n0.id=n2.ref under the key
		// for alias n2.
		String val = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;
		_fromMap.put(tbl, val);
		_fromSet.add(tbl);
		Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
		if (currentlyNullable == null || !currentlyNullable)
			_fromMap_isNullable.put(tbl, isNullable);
	}
	private void addToFROM_c(String tableName, int ruleNdx, String colName, String ruleValue)
	{
		String tbl = tableName + " n" + ruleNdx;
		// The constant becomes an ON condition of this table's join, not a WHERE filter. Its
		// nullable flag is not touched.
		String s = "n" + ruleNdx + "." + colName + "='" + escapeQuotes(ruleValue) + "'";
		_fromMap.put(tbl, s);
		_fromSet.add(tbl);
	}
	private void addToFROM_d(String tableName, int ruleNdx, boolean isNullable)
	{
		// the table is recorded, and its nullable flag set unless the table is already nullable
		String tbl = tableName + " n" + ruleNdx;
		// Same flag rule as addToFROM_a, but the flag is always a definite true or false.
		_fromSet.add(tbl);
		Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
		if (currentlyNullable == null || !currentlyNullable)
			_fromMap_isNullable.put(tbl, isNullable);
	}

	private void addToWHERE_eq(int ruleNdx0, String colName0, int ruleNdx1, String colName1)
	{
		String s = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;
		// Built without a combiner name, so any combiner lookup for it uses an unnamed entry.
		_where.add(new NamedString(s));
	}
	private void addToWHERE_eq(String combName, int ruleNdx, String colName, String ruleValue)
	{
		// For example, rule alias 2, column status and value open give n2.status='open'.
		String s = "n" + ruleNdx + "." + colName + "='" + escapeQuotes(ruleValue) + "'";
		_where.add(new NamedString(s, combName));
	}
	private void addToWHERE_generic(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
	{
		StringBuilder sb = new StringBuilder();
		if (useParens) sb.append(" (");
		// ruleValue arrives already formatted and quoted by doReplacementTypeEntry, and is not
		// escaped again here.
		sb.append("n" + ruleNdx + "." + colName + " " + ruleValue);
		if (useParens) sb.append(") ");
		_where.add(new NamedString(sb.toString(), combName));
	}

	private void addToWHERE_dateop(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
	{
		// datetime(col) = datetime('date value');
		// datetime(col) = datetime('date value') AND datetime(col) = datetime('date value');
		StringBuilder sb = new StringBuilder();
		if (useParens) sb.append(" (");
		// The column side is also passed through datetime(), so both sides of the comparison go
		// through the same function.
		sb.append("datetime(n" + ruleNdx + "." + colName + ") " + ruleValue);
		if (useParens) sb.append(") ");
		_where.add(new NamedString(sb.toString(), combName));
	}
	
	private void addToGROUPBY(int ruleNdx, String colName, String ruleName)
	{
		// only columns named in groupby(...) are grouped
		String cleanRuleName = Welvevo_.cleanPrefix(ruleName);
		// The rule name is compared after cleanPrefix, so a ?-prefixed find variable matches a
		// plain name in groupby(). Without a groupby function nothing is grouped.
		if (_groupbyFunc != null && _groupbyFunc.hasOperand(cleanRuleName))
			_groupby.add("n" + ruleNdx + "." + colName);
	}
	
	// ++++++++++++++++++++++++++ STATIC UTILITY FUNCTIONS +++++++++++++++++++++++++++++++
	private static int getFieldCntFor(List<Welvevo_Rule> rules, boolean smallest)
	{
		// T/F = smallest else largest
		int ruleCnt = (rules == null) ? 0 : rules.size();
		// The first rule's count seeds the result, even when it is zero. When looking for the
		// smallest, later zero counts are skipped. Counts 3, 0, 2 give 2 as smallest and 3 as
		// largest, but counts 0, 2 give 0 as smallest.
		int totalFields = (ruleCnt > 0) ? rules.get(0).fieldCnt() : 0;
		for (int i = 1; i < ruleCnt; i++) {
			Welvevo_Rule rule = rules.get(i);
			int fcnt = rule.fieldCnt();
			if (smallest) {
				if (fcnt < totalFields)
					if (fcnt > 0)
						totalFields = fcnt;
			}
			else if (fcnt > totalFields)
				totalFields = fcnt;
		}
		return totalFields;
	}

	private static int verifyMatchingFields(List<Welvevo_Rule> rules) throws WelvevoExecException
	{
		int ruleCnt = (rules == null) ? 0 : rules.size();
		// All rules must share the first rule's field count, and that count is returned. An empty
		// or null list gives 0.
		int totalFields = (ruleCnt > 0) ? rules.get(0).fieldCnt() : 0;
		for (int i = 1; i < ruleCnt; i++) {
			Welvevo_Rule rule = rules.get(i);
			int fcnt = rule.fieldCnt();
			if (fcnt != totalFields)
				throw new WelvevoExecException("Unmatched number of fields in set of rules. " + totalFields + " vs " + fcnt);
		}
		return totalFields;
	}
	
	private static ArrayList<ArrayList<FR_Entry>> getMatchingFindFields(List<Welvevo_Rule> rules) throws WelvevoExecException
	{
		int ruleCnt = (rules == null) ? 0 : rules.size();
		int fldCnt = verifyMatchingFields(rules);
	
		// Algorithm: for each field, loop over i to look for fi==fj for each entry in f[i]
		ArrayList<ArrayList<FR_Entry>> sets = null;
	
		// Rows are field indexes and columns are rule indexes. A cell holds the find variable at
		// that position, or null.
		String[][] findFields = new String[fldCnt][ruleCnt];
		for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
			for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
				// Any exception while reading a field is treated as not a find field.
				try {
					Welvevo_Rule rule = rules.get(ruleNdx);
					findFields[fldNdx][ruleNdx] = rule.isFindField(fldNdx) ? rule.field(fldNdx) : null;
				}
				catch (Exception e) {
					findFields[fldNdx][ruleNdx] = null;
				}
			}
		}
	
		// Each find variable collects every later position with the same text. Equality is
		// case-sensitive, and matched cells are nulled so that each position joins at most one
		// set. For example, rule 0 [?a, x] and rule 1 [?b, ?a] give one set with (field 0, rule 0)
		// and (field 1, rule 1). Null is returned when no variable repeats.
		for (int fldNdxA = 0; fldNdxA < fldCnt; fldNdxA++) {
			for (int ruleNdxA = 0; ruleNdxA < ruleCnt; ruleNdxA++) {
				if (findFields[fldNdxA][ruleNdxA] != null) {
					ArrayList<FR_Entry> match = null;
					String ffA = findFields[fldNdxA][ruleNdxA];
					for (int fldNdxB = 0; fldNdxB < fldCnt; fldNdxB++) {
						for (int ruleNdxB = ruleNdxA; ruleNdxB < ruleCnt; ruleNdxB++) {
							if (ruleNdxA == ruleNdxB && fldNdxA == fldNdxB) {
								// do nothing
							} else if (findFields[fldNdxB][ruleNdxB] != null &&
									  ffA.equals(findFields[fldNdxB][ruleNdxB])) {
								if (match == null) {
									match = new ArrayList<FR_Entry>();
									match.add(new FR_Entry(fldNdxA, ruleNdxA));
								}
								match.add(new FR_Entry(fldNdxB, ruleNdxB));
								findFields[fldNdxB][ruleNdxB] = null;
							}
						}
					}
					if (match != null) {
						if (sets == null)
							sets = new ArrayList<ArrayList<FR_Entry>>();
						sets.add(match);
					}
				}
			}
		}
		return sets;
	}
	
	private static void showIt(String tupleName, ArrayList<ArrayList<FR_Entry>> matchingSets)
	{
		// Writes to standard output. When there are no sets, none follows the colon directly.
		System.out.print("Welvevo matching entries for tuple '" + tupleName + "':");
		int mlen = (matchingSets == null) ? 0 : matchingSets.size();
		if (mlen == 0)
			System.out.println("none"); 
		else {
			for (int m = 0; m < mlen; m++) {
				ArrayList<FR_Entry> list = matchingSets.get(m);
				int len = list.size();
				System.out.print("[");
				for (int i = 0; i < len; i++) {
					System.out.print(list.get(i) + " ");
				}
				System.out.print("] ");
			}
			System.out.println();
		}
	}
}
