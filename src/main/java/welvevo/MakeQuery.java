/*
 * Collects parsed welveVo commands (rules, one tuple, a find and functions) and turns them into
 * SQL through a BuildSql instance. Commands come in as ready items through add, as a map of
 * command names to SmArray values through parse(SmOmap), or as "command=~v1~v2" text through
 * addNonRiri. toSql needs a tuple, checks each rule's field count against it, then configures the
 * shared BuildSql, the same instance that resultNames and ruleNames read from. queryKeyTuples and
 * queryKeyRange build a whole query from a key/value map by generating that command text.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

public class MakeQuery {

	private Welvevo_Tuple _tuple = null; // One per query
	private ArrayList<Welvevo_Rule> _rules = new ArrayList<>(); // Many rules can be applied	
	/**
	 * The first find is stored here, and setFind merges each later find into it.
	 */
	private Welvevo_Find _find = null;
	private WelvevoFuncsList _functions = new WelvevoFuncsList();
	private boolean _beautify = false;
	private int _useJoinStyle = 0;
	private BuildSql _buildQuery = new BuildSql();

	public void useJoinStyle(int use) {
		this._useJoinStyle = use;
	}

	// parses "command=~value1~value2..." and adds the resulting item
	public void addNonRiri(String nonRiri) throws WelvevoParseException {
		// "find=~x~?v" gives keyAndValues[0]="find" and keyAndValues[1]="~x~?v". substring(1) drops
		// the leading "~", leaving ["x","?v"]. Text without "=" throws; a later "=" stays in the values.
		String keyAndValues[] = nonRiri.split("=", 2);
		String vals[] = keyAndValues[1].substring(1).split("~");
		ArrayList<String> stringList = new ArrayList<String>();
		Collections.addAll(stringList, vals);
		// parse returns null for unknown commands and "range", and add ignores null, so these are
		// dropped silently; a parse failure throws.
		add(parse(keyAndValues[0], stringList));
	}

	/**
	 * Rules accumulate in order, a tuple replaces any earlier one, finds are merged, and functions
	 * go to WelvevoFuncsList, which can throw on a duplicate operator.
	 */
	public void add(Welvevo_ item) throws WelvevoParseException {
		if (item == null)
			return;
		if (item instanceof Welvevo_Rule) {
			_rules.add((Welvevo_Rule) item);
		} else if (item instanceof Welvevo_Function) {
			addFunction((Welvevo_Function) item);
		} else if (item instanceof Welvevo_Tuple) {
			setTuple((Welvevo_Tuple) item);
		} else if (item instanceof Welvevo_Find) {
			setFind((Welvevo_Find) item);
		} else {
			throw new WelvevoParseException("Warning: MakeQuery.using(): unknown welveVo command: " + item);
		}
	}

	/**
	 * This is a linear scan that returns true at the first rule whose name equals the argument.
	 */
	public boolean hasRuleNamed(String name) {
		int cnt = _rules == null ? 0 : _rules.size();
		for (int i = 0; i < cnt; i++) {
			Welvevo_Rule r = _rules.get(i);
			if (r != null && r.name().equals(name))
				return true;
		}
		return false;
	}

	public void setTuple(Welvevo_Tuple tuple) {
		this._tuple = tuple;
	}

	public void addRules(Collection<Welvevo_Rule> rules) {
		if (rules == null)
			return;
		Iterator<Welvevo_Rule> iter = rules.iterator();
		while (iter.hasNext())
			_rules.add(iter.next());
	}

	public void addFunction(Welvevo_Function func) throws WelvevoParseException {
		_functions.add(func);
	}

	public boolean hasFunction(String name) {
		return _functions.hasFunctionNamed(name);
	}

	/**
	 * Only the first find object is kept; later ones are merged into it through appendFrom. Any
	 * exception from that merge is rethrown as a WelvevoParseException carrying its text.
	 */
	public void setFind(Welvevo_Find find) throws WelvevoParseException {
		try {
			if (_find != null) {
				_find.appendFrom(find);
			} else {
				_find = find;
			}
		} catch (Exception e) {
			throw new WelvevoParseException("MakeQuery error setting the 'find' criteria: " + e);
		}
	}

	public Welvevo_Find getFind() {
		return _find;
	}

	public void beautify(boolean b) {
		this._beautify = b;
	}

	public static MakeQuery parse(SmOmap query) throws WelvevoParseException {
		MakeQuery mq = new MakeQuery();
		// Each value must be an SmArray, or a ClassCastException escapes. An entry that fails to
		// parse is thrown once the map has been read.
		WelvevoParseException[] failed = { null };
		// The loop keeps going after a failure, and a later failure overwrites an earlier one in
		// failed[0], so only the last is thrown.
		query.forEach((k, v) -> {
			try {
				mq.add(parse(k, ((SmArray) v).toList()));
			} catch (WelvevoParseException e) {
				failed[0] = e;
			}
		});
		if (failed[0] != null)
			throw failed[0];
		return mq;
	}

	/**
	 * Command names match case-insensitively. Each recognised command builds its item from the
	 * whole value list, and "function" goes through a factory rather than a constructor.
	 */
	public static Welvevo_ parse(String cmd, ArrayList<String> value) throws WelvevoParseException {
		try {
			if (cmd.equalsIgnoreCase("rule")) {
				return new Welvevo_Rule(value);
			}
			if (cmd.equalsIgnoreCase("tuple")) {
				return new Welvevo_Tuple(value);
			}
			if (cmd.equalsIgnoreCase("find")) {
				return new Welvevo_Find(value);
			}
			if (cmd.equalsIgnoreCase("function")) {
				return Welvevo_Function.factory(value);
			}
			if (cmd.equalsIgnoreCase("range")) {
				return null;
			}
		} catch (WelvevoParseException e) {
			throw e;
		}
		return null;
	}

	public ArrayList<String> resultNames() {
		return this._buildQuery.resultNames();
	}

	public ArrayList<String> ruleNames() {
		return this._buildQuery.ruleNames();
	}

	public String toSql() throws WelvevoParseException {
		return toSql(false, null);
	}

	/**
	 * No SQL is built unless every rule has the tuple's field count; a 4-field tuple with a
	 * 3-field rule throws. viewName is pasted into the text as given.
	 */
	public String toSql(boolean createView, String viewName) throws WelvevoParseException {
		if (_tuple == null)
			throw new WelvevoParseException(
					"WARNING. MakeQuery.toSql called with no tuple defined (" + _rules.size() + " rules)");

		int fldCnt = _tuple.fieldCnt();
		int ruleCnt = _rules.size();
		for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
			if (_rules.get(ruleNdx).fieldCnt() != fldCnt)
				throw new WelvevoParseException(
						"WARNING in MakeQuery.toSql: Mismatched number of fields. " + "Tuple has " + fldCnt
								+ " fields, Rule has " + _rules.get(ruleNdx).fieldCnt() + ": [" + _tuple + "] ["
								+ _rules.get(ruleNdx) + "]");
		}

		// init and the join style are applied again on every call, just before makeSqlString.
		_buildQuery.init(this._find);
		_buildQuery.useJoinStyle(this._useJoinStyle);
		String sql = _buildQuery.makeSqlString(_tuple, _rules, _functions, _beautify);
		if (createView) {
			return "CREATE TEMP VIEW " + viewName + " AS " + sql;
		} else {
			return sql;
		}
	}

	/**
	 * Parse errors from the generated text are printed, and the partly built query is still
	 * returned. A failure inside the map loop escapes as an IllegalArgumentException instead.
	 */
	public static MakeQuery queryKeyTuples(HashMap<String, Object> queryMap, ArrayList<String> keys, String sort,
			String table) {
		MakeQuery query = new MakeQuery();

		// The find variable for key i is var<i>, so that later lookups with keys.indexOf land on
		// the same names, and eId is the rules' ?eId:I. For example, keys [eId,name,date] give
		// "find=~x~eId:I~var1~var2" and
		// "function=~x~nullable~var1~var2".
		StringBuffer sb = new StringBuffer("find=~x"); // find
		// Every non-eId key variable is listed as an operand of this nullable function; eId is
		// left out.
		StringBuffer nulls = new StringBuffer("function=~x~nullable"); // null
																		// allowed
																		// for
																		// the
																		// tuple
																		// values
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equals("eId")) {
				sb.append('~');
				sb.append("eId:I");
			} else {
				String varName = "var" + i;
				sb.append('~');
				sb.append(varName);
				nulls.append('~');
				nulls.append(varName);
			}
		}
		try {

			query.addNonRiri(sb.toString());
			query.addNonRiri(nulls.toString());
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			String rule = null;

			String base = "rule=~set1~" + table + "~?eId:I~_~"; // rule

			// Each map entry takes a distinct number, used for its ?xxx<n> variable. Sort fields
			// that are not keys take var<keys.size()> and up.
			AtomicInteger cnt = new AtomicInteger(1); // provide unique variable
														// names
			queryMap.forEach((key, val) -> {
				try {
					addKvToRule(query, base, key, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e) {
					throw new IllegalArgumentException(e);
				}
			});

			// Each non-eId key gets a rule binding its column to ?var<j>. For example, keys
			// [eId,name] and table T give "rule=~set1~T~?eId:I~_~name~?var1".
			for (int j = 0; j < keys.size(); j++) {
				if (!keys.get(j).equals("eId")) {
					String varName = "?var" + j;

					String keyName = keys.get(j);

					// With "upper:name", the rule uses "name" and adds "function=~~upper~?var1".
					// After addNonRiri that parses as values ["","upper","?var1"], so the function
					// has an empty name. Only the first two colon parts are used.
					if (keyName.contains(":")) {
						// "function:key" applies the function to the key's variable
						String parts[] = keyName.split(":");
						keyName = parts[1];
						query.addNonRiri("function=~~" + parts[0] + "~" + varName);
					}

					rule = base + keyName + "~" + varName;
					query.addNonRiri(rule);
				}
			}

			// nextVar starts at keys.size(), so sort columns that are not keys get variables past
			// var0..var<size-1>.
			addSortFunctions(query, sort, "rule=~set1~" + table + "~?eId:I~_~", keys, keys.size());
		} catch (WelvevoParseException e) {
			e.printStackTrace();
		}

		return query;

	}

	/**
	 * Builds a find on ?values and one rule binding column key to ?values, with an ascending sort
	 * and a distinct function on it. The map entries then add constraints through addKvToRule.
	 * Parse errors are printed and the query is still returned.
	 */
	public static MakeQuery queryKeyRange(HashMap<String, Object> queryMap, String key, String table) {
		MakeQuery query = new MakeQuery();

		try {

			query.addNonRiri("find=~x~?values"); // select
			query.addNonRiri("rule=~set1~" + table + "~?eId:I~_~" + key + "~?values"); // from
																						// tab
																						// where
																						// cols
																						// are
																						// ?eid:I
																						// and
																						// ?values
			query.addNonRiri("tuple=~main~" + table + ".entityID~" + table + ".indexID~" + table + ".name~" + table
					+ ".value");
			query.addNonRiri("function=~x1~sort~ASC~values");
			query.addNonRiri("function=~x2~distinct");
			AtomicInteger cnt = new AtomicInteger(1); // provide unique variable
														// names
			String base = "rule=~set1~" + table + "~?eId:I~_~"; // rule
			queryMap.forEach((mapKey, val) -> {
				try {
					addKvToRule(query, base, mapKey, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e) {
					throw new IllegalArgumentException(e);
				}
			});
		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}

		return query;
	}

	/**
	 * A null value adds nothing. A String[] becomes a list test on a fresh ?xxx<cnt> variable. A
	 * String wrapped in braces, such as "{like~abc%}" with cnt 3, binds ?xxx3 and adds
	 * "function=~xxx3~like~abc%". Any other value type throws ClassCastException, and a brace with
	 * no closing "}" throws StringIndexOutOfBoundsException.
	 */
	private static void addKvToRule(MakeQuery query, String base, String key, Object val, int cnt)
			throws WelvevoParseException {

		if (val == null)
			return;
		if (val.getClass() != String[].class) {
			String value = (String) val;

			if (value.startsWith("{")) {
				String newValue = value.substring(1, value.indexOf("}"));

				if (value.startsWith("{?")) {
					query.addNonRiri(base + key + "~" + newValue);
					query.addNonRiri("function=" + value.substring(1, value.indexOf("~")) + "~" + newValue);
				}

				else {
					query.addNonRiri(base + key + "~" + "?xxx" + cnt);
					query.addNonRiri("function=~xxx" + cnt + "~" + newValue);
				}
			} else if (value.isEmpty()) {
				// An empty string puts "_" in the value position, the same placeholder the base
				// uses before the key.
				query.addNonRiri(base + key + "~_");
			} else {
				query.addNonRiri(base + key + "~" + value);
			}
		} else {

			// A trailing "!" turns the test into "!list" and is cut from the column name, so
			// "status!" constrains column "status".
			if (key.endsWith("!")) {
				query.addNonRiri(base + key.substring(0, key.length() - 1) + "~" + "?xxx" + cnt);
				query.addNonRiri("function=~xxx" + cnt + "~!list" + RiriUtilities.stringArrayToRiriString((String[]) val));

			} else {
				query.addNonRiri(base + key + "~" + "?xxx" + cnt);
				query.addNonRiri("function=~xxx" + cnt + "~list" + RiriUtilities.stringArrayToRiriString((String[]) val));

			}

		}
	}

	// function=~xx~limit~1
	// function=~yy~groupby~var0

	private static void addSortFunctions(MakeQuery query, String sort, String base, ArrayList<String> keys, int nextVar)
			throws WelvevoParseException {
		// function=~x~sort~ASC~var1
		if (sort == null)
			return;
		// For keys [eId,name], "limit:10:groupby:name:max:date:created" adds "function=~~limit~10"
		// and "function=~~groupby~var1". It then adds a rule binding created to ?var2 and finally
		// "function=~sort1~sort~DESC~date~var2".
		String sParms[] = sort.split(":");

		StringBuffer funcText = null;
		int i = 0;

		// Leading limit/groupby pairs are consumed first; each pair adds its own function at once.
		while (i < sParms.length && (sParms[i].equals("limit") || sParms[i].equals("groupby"))) {
			if (sParms[i].equals("limit")) {
				funcText = new StringBuffer("function=~~limit~");
				i++;
				funcText.append(sParms[i]);
				i++;
				query.addNonRiri(funcText.toString());
			} else {
				funcText = new StringBuffer("function=~~groupby~");
				i++;

				int parmIndex = keys.indexOf(sParms[i]);

				funcText.append("var" + parmIndex);
				i++;
				query.addNonRiri(funcText.toString());
			}
		}

		// If only limit/groupby pairs were given, no sort function is made.
		if (sParms.length <= i)
			return;

		funcText = new StringBuffer();

		// Only "min" (ascending) or "max" (descending) starts a sort; any other token ends the
		// method and adds nothing more.
		if (sParms[i].equals("min") || sParms[i].equals("max")) {
			funcText = new StringBuffer("function=~sort1~sort~");
			if (sParms[i].equals("max")) {
				funcText.append("DESC");
			} else {
				funcText.append("ASC");
			}
		} else {
			return;
		}

		i++;

		// Each remaining token names a sort column; "date" marks the token after it as a date
		// column.
		do {
			if (sParms[i].equals("date")) {
				i++;
				int parmIndex = keys.indexOf(sParms[i]);

				if (parmIndex == -1) {
					// A key not in keys gets its own rule binding ?var<nextVar>, and nextVar moves on.
					query.addNonRiri(base + sParms[i] + "~?var" + nextVar);
					funcText.append("~date~var" + nextVar++);
				} else {
					funcText.append("~date~var" + parmIndex);
				}
			} else {
				int parmIndex = keys.indexOf(sParms[i]);

				if (parmIndex == -1) {
					query.addNonRiri(base + sParms[i] + "~?var" + nextVar);
					funcText.append("~var" + nextVar++);
				}

				else {
					funcText.append("~var" + parmIndex);
				}
			}

			i++;
		} while (i < sParms.length);

		if (funcText.length() != 0)
			query.addNonRiri(funcText.toString());
	}

}
