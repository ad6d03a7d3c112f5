package galriren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

/**
 *  
 *  <p>
 *  The WelvevoSet class is a container class for the class objects representing the welveVo constructs
 *  required by to represent the query being translated into SQL
 *
 */
public class WelvevoSet implements Cloneable{
	private Welvevo_Name _nameAndParams = null;
	private ArrayList<Welvevo_Tuple> _tuples = new ArrayList<Welvevo_Tuple>();
	private ArrayList<Welvevo_Rule> _rules = new ArrayList<Welvevo_Rule>();
	private Welvevo_Find _find = null;
    private Welvevo_Insert _insert = null;
    private Welvevo_View _view = null;
    private WelvevoFuncsList _functions = new WelvevoFuncsList();
	private Welvevo_Sql _rawSql = null;
	private JoinStyle _requestedJoinStyle = JoinStyle.AUTO;
	private BuildSql _buildSql = null;
	/**
	 *  construct an empty WelvevoSet object that is being build to represent a specific Riri
	 *  entry ('key=val' = welvevoString[~welvevoString])
	 *  
	 */
	public WelvevoSet(){
		
	}
	
	/**
	 * The builder is not carried over, so the copy returns null from resultNames() and ruleNames()
	 * until its own toSql() runs. The raw SQL object is shared by reference. All other parts are
	 * copied.
	 */
	public WelvevoSet(WelvevoSet q){
		this._nameAndParams = new Welvevo_Name(q._nameAndParams);
		Iterator<Welvevo_Tuple> itr = q._tuples.iterator();
		while( itr.hasNext() ){
		   this._tuples.add( new Welvevo_Tuple(itr.next()));
		}
		Iterator<Welvevo_Rule> itr2 = q._rules.iterator();
		while( itr2.hasNext() ){
		   this._rules.add( new Welvevo_Rule(itr2.next()));
		}
		if( q._find != null ){
			this._find = new Welvevo_Find(q._find);
		}
		if( q._insert != null ){
			this._insert = new Welvevo_Insert(q._insert);
		}
		if( q._view != null ){
			this._view = new Welvevo_View(q._view);
		}
		
		this._functions = new WelvevoFuncsList(q._functions);
		this._rawSql = q._rawSql;
		this._requestedJoinStyle = q._requestedJoinStyle;
		
	}
	
	public WelvevoSet clone(){
		return new WelvevoSet(this);
	}
	/**
	 * add a welveVo object to the set
	 * @param r the welveVo object to be added to the set 
	 * @throws WelvevoParseException 
	 */
	public void add(Welvevo_  r) throws WelvevoParseException{
		if( r == null ){
			return;
		}else if ( r instanceof Welvevo_Rule ){
			// Rules and names are stored as given. Find, insert, view and SQL go through setters
			// that copy or merge them.
			_rules.add((Welvevo_Rule)r);
		}else if ( r instanceof Welvevo_Function ){
			addFunction( (Welvevo_Function)r);
			
		}else if ( r instanceof Welvevo_Tuple ){
			addTuple( (Welvevo_Tuple)r);
		}else if ( r instanceof Welvevo_Find ){
			setFind( (Welvevo_Find)r);
		}else if ( r instanceof Welvevo_Insert ){
			setInsert( (Welvevo_Insert)r);
		}else if ( r instanceof Welvevo_View ){
			viewName( (Welvevo_View)r);
		}else if ( r instanceof Welvevo_Sql ){
			setRawSql( (Welvevo_Sql)r);
		}else if ( r instanceof Welvevo_Name ){
			this._nameAndParams = (Welvevo_Name)r;
		}else{
			// Reached only by a Welvevo_ subtype not listed above.
			throw new WelvevoParseException("Warning: WelvevoSet.add(): unknown welveVo entry: "+r);	
		}		
	}
	
	/**
	 * Add a Raw RiriStore entry to the welveVoSet. 
	 * the entry can be an rule, function, find, tuple or sql command
	 * @param s RiriStore String
	 * @throws WelvevoParseException 
	 */
	public void addNonRiri( String s ) throws WelvevoParseException{
		String[] keyAndValues = s.split("=", 2);
		// Only the first '=' parts key and values, so values may contain '=' (e.g. ">=").
		// substring(1) drops the leading '~' before splitting: "find=~x~?values" gives key "find"
		// and values ["x", "?values"].
		String[] vals = keyAndValues[1].substring(1).split("~");
		ArrayList<String> stringList = new ArrayList<>();
		Collections.addAll(stringList, vals);
		add(parse(keyAndValues[0],stringList));
	}
	
	public void addRiriString( String s ) throws WelvevoParseException {
		String[] keyAndValues = s.split("=", 2);
		String[] vals = keyAndValues[1].substring(1).split("~");
		ArrayList<String> stringList = new ArrayList<>();
		Collections.addAll(stringList, vals);
		// Same as addNonRiri, but the first character of the key is also dropped before parsing.
		add(parse(keyAndValues[0].substring(1),stringList));
	}
	
	public void add(Collection<Welvevo_> set) throws WelvevoParseException{
		if( set == null ){
			return;
		}
		Iterator<Welvevo_> iter = set.iterator();
		while( iter.hasNext() ){
			add( iter.next() );
		}
	}
	public void add(Welvevo_[] set) throws WelvevoParseException{
		if( set == null ){
			return;
		}
		for( Welvevo_ r : set ){
			add(r);
		}
	}
	
	public void requestedJoinStyle(JoinStyle use){
		this._requestedJoinStyle = use;
	}
	public JoinStyle requestedJoinStyle(){
		return this._requestedJoinStyle;
	}
	
	/**
	 * clear (delete any existing welveVo entry values) loaded in the WelvevoSet
	 */
	public void clearWelvevoValues( boolean clearTuple ){
		// Insert, view and the name are always kept. Tuples are kept unless clearTuple is true.
		if( clearTuple ){
			this._tuples.clear();
		}
		this._rules.clear();
		this._find = null;
		this._functions.clear();
		this._rawSql = null;
	}
	
	/**
	* Find if named rule exists in working set
	* @return boolean: true exists, false it does not exist
	*/
	public boolean hasRuleNamed(String rulename ){
		
		 int cnt = this._rules.size();
		 for(int i=0; i < cnt; i++){
			 Welvevo_Rule r = this._rules.get(i);
			 // Null entries are skipped.
			 if( r != null && r.name().equals(rulename) ){
				 return true;
			 }
		 }
		 return false;
	}
	
	/**
	 * Remove all rules from the welvevoSet
	 * 
	 * 
	 */
	public ArrayList<Welvevo_Rule> removeRules(){
		int cnt =  this._rules.size();
		// The copy is taken before clearing, so the returned list does not change with the set.
		ArrayList<Welvevo_Rule> removed = new ArrayList<Welvevo_Rule>(this._rules);
		if( cnt > 0 ){
			this._rules.clear();
		}
		return removed;
	}
	
	/**
	 * Remove any rule containing the 'match' string in any of the field values
	 * 
	 * @param match
	 * @return list of removed rules or null if none removed.
	 */
	public ArrayList<Welvevo_Rule> removeRuleWithField( String match){
		ArrayList<Welvevo_Rule> removed = null;
		int cnt =  this._rules.size();
		// Walks backwards so that removing index i does not shift entries that are still to be
		// visited. The break removes each rule at most once.
		for( int i = cnt-1; i >= 0; i--){
				Welvevo_Rule rule= this._rules.get(i);
				int fieldCnt = rule.fieldCnt();
				for(int j = 0; j < fieldCnt; j++){
					if( rule.field(j).indexOf(match) >= 0 ){
						this._rules.remove(i);
						if ( removed == null ){
							removed = new ArrayList<Welvevo_Rule>();
						}
						removed.add(rule);
						break;
					}
				}
		}
		
		// Null, not an empty list, when nothing matched.
		return removed;
	}
	
	/**
	 * adds an welvevo tuple object to the set
	 * @param tuple
	 */
	public void addTuple( Welvevo_Tuple tuple ){
		if( tuple != null ){
			this._tuples.add(tuple);
		}
	}
	/**
	 * get the count of Welvevo tuples in the query
	 * @return
	 */
	public int tupleCnt(){
		return this._tuples.size();
	}
	
	/**
	 * get the nth tuple in the query
	 * @param which
	 * @return
	 */
	public Welvevo_Tuple tuple( int which ){
		return this._tuples.get(which);
	}
	/**
	 * get the ArrayList of Welvevo tuples in the query
	 * @return
	 */
	public ArrayList<Welvevo_Tuple> tuples(){
		// This is the set's own list, so changes made by callers change the set.
		return this._tuples;
	}
	/**
	 * The ArrayList of Rules objects used in the welveVo query
	 * @return
	 */
	public ArrayList<Welvevo_Rule>  rules(){
		// This is the set's own list, so changes made by callers change the set.
		return this._rules;
	}
	/**
	 * the name and parameters passed into the welveVo query
	 * @return
	 */
	public Welvevo_Name nameAndParams(){
		return _nameAndParams;
	}
	public void addRules( Collection<Welvevo_Rule> rules ){
		if( rules == null ){
			return;
		}
		Iterator<Welvevo_Rule> iter = rules.iterator();
		while( iter.hasNext() ){
			this._rules.add(iter.next());
		}
	}
	
	/**
	 * add a non-riri string function entry to the rLindaset
	 * @param func
	 * @throws WelvevoParseException
	 */
	public void addFunction( Welvevo_Function func ) throws WelvevoParseException{
		this._functions.add(func);
	}
	
	/**
	 * check whether a function with the given name is in the set
	 * @param name
	 * @return true if a function with that name exists
	 */
	public boolean hasFunction(String name){
		return this._functions.hasFunctionNamed(name);
	}
	
	/**
	 * get the functions with the given name 
	 * @param nm
	 * @return the list of functions with that name
	 */
	public ArrayList<Welvevo_Function>  getFunctionNamed(String nm){
		return this._functions.getFunctionNamed(nm);
		
	}
	
	public void replaceSortFunction(Welvevo_Function_Sort newSort ) throws welvevo.WelvevoParseException, WelvevoParseException{
		Welvevo_Function sort = this._functions.getFunction("sort");
		this._functions.replace(sort, newSort);
	}
	
	public WelvevoFuncsList functions(){
		return this._functions;
	}
	
	public ArrayList<Welvevo_Function>  removeFunctions(){
		ArrayList<Welvevo_Function>  removed = this._functions.getFunctions();
		this._functions.clear();
		return removed;
	}
	
	public void setFind(Welvevo_Find find) throws WelvevoParseException {
	    try{
	        // A second find is merged into the existing one rather than replacing it. Any failure
	        // is rethrown as WelvevoParseException.
	        if( this._find != null ){
	            this._find.appendFrom(find);
	        }else{
	            this._find = new Welvevo_Find(find);
	        }
	    }catch(Exception e){
	        throw new WelvevoParseException("WelvevoSet error setting the 'find' criteria: "+e);
	    }
		
	}
	
	/**
	 * Define the welvevo insert statement in the welvevo set
	 * @param insert welvevo insert object
	 */
	public void setInsert(Welvevo_Insert insert) {
	   // Stores a copy and replaces any previous insert.
	   this._insert = new Welvevo_Insert(insert);
	}
	
	/**
	 * get the Welvevo 'insert' object from the set
	 * @return welvevo insert object or null if one does not exist
	 */
	public Welvevo_Insert getInsert(){
		return this._insert;
	}
	
	/**
     * Define the welvevo view  statement in the welvevo set
     * @param view rlinga view object
     */
	public void viewName(Welvevo_View view) {
		this._view =  new Welvevo_View(view);
	}
	
	/**
	 * get the view name to create of the formatted result
	 * @return view name or null if view isn't found or defined
	 */
	public String viewName(){
		// Returns null when no view exists, when its name is null, or when the name is blank after
		// trimming.
		if( this._view == null ){
			return null;
		}
		String viewname = this._view.viewName();
		if( viewname == null  ){
			return null;
		}
		viewname = viewname.trim();
		if( viewname.length() == 0 ){
			return null;
		}
		return viewname;
	}
	
	
	
	
	/**
	 * Define the welvevo raw sql statement in the welvevo set
	 * @param rawSql welvevo sql object
	 */
	public void setRawSql(Welvevo_Sql rawSql) {
	   // Stores a copy and replaces any previous raw SQL.
	   this._rawSql = new Welvevo_Sql(rawSql);
	}
	
	/**
	 * get the Welvevo 'raw sql' object from the set
	 * @return welvevo sql object or null if one does not exist
	 */
	public Welvevo_Sql getRawSql(){
		return this._rawSql;
	}
	
	/**
	 * Get the welvevo 'find' object from the set
	 * @return rlinga find object
	 */
	public Welvevo_Find getFind(){
		return this._find ;
	}
	
	/**
	 * get names of the field identifiers used from the associated namespaces (entityID, indexID ...) 
	 * for an welvevo query. Used to parse and process the resulting JSON response fields
	 * @return ArrayList names extracted from the welveVo WelvevoSet entry.
	 * @throws WelvevoParseException 
	 */
	public ArrayList<String> resultNames() throws WelvevoParseException{
		// Null until toSql() has created the builder.
		return this._buildSql == null ? null: this._buildSql.resultNames();
	}
	
	/**
	 * provides a list of rules names (identifying the table used) 
	 * used in an welvevo query.
	 * @return ArrayList of Rule names extracted from the welveVo WelvevoSet entry.
	 */
	public ArrayList<String> ruleNames(){
		return this._buildSql == null ? null: this._buildSql.ruleNames();
	}
	
	/**
	 * Given the current set of parsed welvevo elements, build a SQL statement 
	 * for the set element
	 *  
	 * @return
	 * @throws WelvevoExecException
	 * @throws WelvevoParseException 
	 */
	
	public String toSql() throws WelvevoExecException, WelvevoParseException{
		return toSql(null);
	}
	
	/**
	 * Build a SQL statement for the set, creating the SQL builder on first use
	 * 
	 * @param callingParams parameters passed in by the caller, may be null
	 * @return
	 * @throws WelvevoExecException
	 * @throws WelvevoParseException 
	 */
	public String toSql(ArrayList<String> callingParams) throws WelvevoExecException, WelvevoParseException{
		// The builder is created once and reused on later calls.
		if( this._buildSql == null ){
			this._buildSql = new BuildSql();
		}
		return this._buildSql.toSql(this, callingParams);
	}
	
	/**
	 * Given the current set of parsed welvevo elements, build a string, describing
	 * the welvevoSet, that could be run through the welvevoParser to reproduce the same
	 * results
	 * 
	 * @param indent count for formatting 
	 * @param ascii compress multi-byte encodings to ascii string approximations
	 * @return
	 */
	
	public String getWelvevoString(int indent, boolean ascii){
		 char[] array = new char[indent];
		    Arrays.fill( array, ' ');
		    String spaces = new String( array );
		
		    StringBuffer sb = new StringBuffer();
			if( this._nameAndParams != null ){
				sb.append( spaces ).append(this._nameAndParams.getWelvevo(ascii)).append("\n");
			}
			// Tuple lines are written without the indent. Insert and view entries are not written.
			for( Welvevo_Tuple  tuple : this.tuples() ) {
				sb.append( tuple.getWelvevo(ascii) ).append("\n");
			}
			for( Welvevo_Rule r : this.rules() ) {
				sb.append( spaces ).append(r.getWelvevo(ascii)).append("\n");
			}
			if( this._find != null ){
				sb.append( spaces ).append(this._find.getWelvevo(ascii)).append("\n");		
			}
			for( Welvevo_Function f : this.functions().getFunctions() ){
				sb.append( spaces ).append(f.getWelvevo(ascii)).append("\n");
			}
			if( this._rawSql != null  ){		
				sb.append( spaces ).append(this._rawSql.getWelvevo(ascii)).append("\n");
			}
			return sb.toString();
	}
	
	public String getDescrName(){
		return this._nameAndParams == null ? "" : this._nameAndParams.toString();
	}
	/**
	 * Given the current set of parsed welvevo elements, build a string, describing
	 * the welvevoSet, that could be run through the welvevoParser to reproduce the same
	 * results
	 * 
	 * @return
	 */
	public String toString(){
		String val = null;
		// A non-blank name value wins. Otherwise the ASCII welvevo string of the set is returned.
		if( this._nameAndParams != null ){
			val = this._nameAndParams.value();
			if( val != null ){
				val = val.trim();
				if( val.length() == 0 ){
					val = null;
				}
			}
		}
		if( val != null ){
			return val;
		}
		return getWelvevoString(0, true);
	}
		
	/**
	 * Build an welveVo set from a map of welveVo entries.
	 * @param query map of entry type to the list of entry values
	 * @return the WelvevoSet holding the parsed entries
	 */
	public static WelvevoSet parse( SmOmap query ) throws WelvevoParseException{
		WelvevoSet mq = new WelvevoSet();
		WelvevoParseException[] failed = { null };
		query.forEach((k,v)->{
			try{
				// Each value must be an SmArray. An entry that fails to parse is thrown once the
				// map has been read.
				mq.add( WelvevoSet.parse(k,((SmArray)v).toList()));
			}catch(WelvevoParseException e){
				failed[0] = e;
			}
		});
		if( failed[0] != null ){
			throw failed[0];
		}
		return mq;
	}
	/**
	 * Returns null for "range" and for any unknown command; add() ignores null, so such entries
	 * are dropped without notice. A parse error is thrown.
	 */
	public static Welvevo_ parse( String cmd, ArrayList<String> value) throws WelvevoParseException {
		try{
			if( 	  cmd.equalsIgnoreCase("rule") ){
				return new Welvevo_Rule(value);
			}else if( cmd.equalsIgnoreCase("tuple") ){
				return new Welvevo_Tuple(value);
			}else if( cmd.equalsIgnoreCase("find") ){
				return new Welvevo_Find(value);
			}else if( cmd.equalsIgnoreCase("function") ){
				return Welvevo_Function.factory(value);
			}else if( cmd.equalsIgnoreCase("range") ){
				return null;
			}
		}catch( WelvevoParseException e){
			throw e;
		}
		return null;
	}
	
	public static WelvevoSet queryKeyTuples( 
			HashMap<String,Object> queryMap, ArrayList<String> keys,
			String sort, String table ) 
	{
		WelvevoSet query = new WelvevoSet();
		StringBuffer sb = new StringBuffer("find=~x");
		StringBuffer nulls = new StringBuffer("function=~x~nullable");
		for( int i =0; i < keys.size(); i++ ){
			if( keys.get(i).equalsIgnoreCase("eid")){
				sb.append('~');
				sb.append("eId");
			}else{
				// The variable is named by the key's position so that sort and groupby can find it
				// through keys.indexOf.
				String varName = "var"+i;
				sb.append('~');
				sb.append(varName);
				nulls.append('~');
				nulls.append(varName);
			}
		}
		try {
			query.addNonRiri(sb.toString());
			query.addNonRiri(nulls.toString());
			query.addNonRiri("tuple=~"+table+"~"+table+".entityID~"+table+".indexID~"+
					table+".name~"+table+".value" );
			String rule = null;
			String base = "rule=~set1~"+table+"~?eId~_~";
			// An AtomicInteger serves as a mutable counter that the lambda can capture. Each
			// criterion gets its own ?xxx<n>; sort fields that are not keys take var<keys.size()> on.
			AtomicInteger cnt = new AtomicInteger(1);
			
			queryMap.forEach((key,val)->{
				try {
					WelvevoSet.addKvToRule( query, base, key, val, cnt.getAndIncrement() );
				} catch (WelvevoParseException e) {
					throw new IllegalArgumentException(e);
				}
			});

			for( int j=0; j < keys.size(); j++ ){
				if( keys.get(j).equalsIgnoreCase("eid")){
					continue;
				}
				String varName = "?var"+j;
				String keyName = keys.get(j);
				// "fn:key" wraps the key's variable in function fn and binds the rule to the bare
				// key.
				if( keyName.contains(":") ){
					String[] parts = keyName.split(":");
					keyName = parts[1];
					query.addNonRiri("function=~~"+parts[0]+"~"+varName );
				}
				
				rule = base+keyName+"~"+varName;
				query.addNonRiri(rule);
			}
			addSortFunctions( query, sort, 
					"rule=~set1~"+table+"~?eId~_~",keys, keys.size() );

		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Build an welveVo query listing the distinct values of a key.
	 * @param queryMap key/value criteria added as rules
	 * @param key name of the key whose values are returned
	 * @param table table the query runs against
	 * @return the WelvevoSet holding the query
	 */
	public static WelvevoSet queryKeyRange( 
			HashMap<String,Object> queryMap, String key, String table ) 
	{
		WelvevoSet query = new WelvevoSet();
		try {
			query.addNonRiri("find=~x~?values");
			query.addNonRiri("rule=~set1~"+table+"~?eId~_~"+key+"~?values");
			query.addNonRiri("tuple=~"+table+"~"+table+".entityID~"+table+".indexID~"+table+".name~"+
					  table+".value");
			// The values are sorted ascending, then made distinct.
			query.addNonRiri("function=~x1~sort~ASC~values");
			query.addNonRiri("function=~x2~distinct");
			AtomicInteger cnt = new AtomicInteger(1);
			String base = "rule=~set1~"+table+"~?eId~_~";
			queryMap.forEach((mapKey,val)->{
				try {
					WelvevoSet.addKvToRule(query, base, mapKey, val, cnt.getAndIncrement());
				} catch (WelvevoParseException e) {
					throw new IllegalArgumentException(e);
				}
			});

		} catch (WelvevoParseException e1) {
			e1.printStackTrace();
		}
		return query;
	}

	private static void addKvToRule(WelvevoSet query, String base, String key, Object val, int cnt) throws WelvevoParseException{
		if( val == null ){
			return;
		}
		// A non-array value must be a String. "{...}" builds a function over a generated variable:
		// key "age", value "{gt~5}", cnt 2 gives rule "...~age~?xxx2" and "function=~xxx2~gt~5".
		// An empty string binds "_". Any other string is used as the literal value.
		if ( val.getClass() != String[].class ){
			String value = (String)val;
			if( value.startsWith("{") ){
				String newValue = value.substring(1,value.indexOf("}"));
				if( value.startsWith("{?") ){
					query.addNonRiri(base+key+"~"+newValue);
					query.addNonRiri("function="+value.substring(1,value.indexOf("~"))+
							         "~"+newValue);
				}else{
					query.addNonRiri(base+key+"~"+"?xxx"+cnt);
					query.addNonRiri("function=~xxx"+cnt+"~"+newValue);
				}
			}else if( value.isEmpty() ){
				query.addNonRiri(base+key+"~_" );
			}else{
				query.addNonRiri(base+key+"~"+value );
			}
		}else{
			// A String[] becomes a list function. A trailing '!' on the key is stripped and
			// selects "!list" instead of "list".
			if( key.endsWith("!")){
				query.addNonRiri(base+key.substring( 0, key.length()-1 )+"~"+"?xxx"+cnt);
				query.addNonRiri("function=~xxx"+cnt+"~!list"+ 
						RiriUtilities.stringArrayToRiriString((String[])val));
			}else{
				query.addNonRiri(base+key+"~"+"?xxx"+cnt);
				query.addNonRiri("function=~xxx"+cnt+"~list"+ 
						RiriUtilities.stringArrayToRiriString((String[])val));
			}
		}
	}

	private static void addSortFunctions(WelvevoSet query, String sort, String base, ArrayList<String> keys, int cnt)
				throws WelvevoParseException 
	{
		if( sort != null ){
			int parmIndex;
			int nextVar = cnt;
			// The format is colon-separated. Leading "limit:N" and "groupby:key" pairs come first,
			// then optionally "min" or "max" followed by fields, each optionally prefixed "date:".
			// "limit:10:max:date:created" with "created" not in keys and cnt 3 adds
			// "function=~~limit~10", a rule binding ?var3, and
			// "function=~sort1~sort~DESC~date~var3".
			String[] sParms = sort.split(":");
			int i=0;
			StringBuffer funcText;
			while( i < sParms.length && (sParms[i].equals("limit") || sParms[i].equals("groupby")) ){
				if( sParms[i].equals("limit")){
					funcText = new StringBuffer("function=~~limit~");
					// Each limit or groupby must be followed by its argument, or the index runs
					// past the array.
					funcText.append(sParms[++i]);
					i++;
					query.addNonRiri(funcText.toString());
				}else{
					funcText = new StringBuffer("function=~~groupby~");
					parmIndex = keys.indexOf(sParms[++i]);
					funcText.append(("var")+parmIndex);
					i++;
					query.addNonRiri(funcText.toString());
				}
			}
			if( sParms.length <= i ){
				return;
			}
			StringBuffer sortText = new StringBuffer();
			if( sParms[i].equals("min") || sParms[i].equals("max")){
				sortText = new StringBuffer("function=~sort1~sort~");
				if( sParms[i].equals("max")){
					sortText.append("DESC");
				}else{
					sortText.append("ASC");
				}
				i++;
				// "min" or "max" must be followed by at least one field, because the loop body
				// runs before the bound is checked.
				do{
					if( sParms[i].equals("date") ){
						parmIndex = keys.indexOf(sParms[++i]);
						if( parmIndex == -1 ){
							query.addNonRiri(base+sParms[i]+"~?var"+nextVar);
							sortText.append("~date~var"+nextVar++);
						}else{
							sortText.append("~date~var"+parmIndex);
						}
					}else{
						// A field that is already a key reuses var<position>. Otherwise it is
						// bound to a new variable through an extra rule.
						parmIndex = keys.indexOf(sParms[i]);
						if( parmIndex == -1 ){
							query.addNonRiri(base+sParms[i]+"~?var"+nextVar);
							sortText.append("~var"+nextVar++);
						}else{
							sortText.append("~var"+parmIndex);
						}
					}
					i++;
				}while( i < sParms.length);
				if( sortText.length() != 0 ){
					query.addNonRiri(sortText.toString());
				}
			}
		}
		
	}
	
}
