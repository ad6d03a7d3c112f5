/*
 * Base type for welveVo entries: it holds a type fixed by the subclass constructor and a settable
 * name, copies both fields in its copy constructor, and offers static helpers for turning value
 * lists into arrays, stripping markers and skipping whitespace.
 */
package galriren;

import java.util.ArrayList;

public abstract class Welvevo_{

	private String _type = null;
	protected String _name = null;
	
	protected Welvevo_(String type) {
	    	_type = type;
	 }
	
	protected Welvevo_(Welvevo_ item){
		// A null source leaves both type and name null.
		if( item == null ){
			return;
		}
		this._name = item._name;
		this._type = item._type;
		
	}

	
	protected static String[] initialParse(String type, ArrayList<String> array) throws WelvevoParseException {
		String[] rtn = new String[array.size()];
		rtn=array.toArray(rtn);

		return rtn;
	}
	

	public static String cleanPrefix(String s){
		if( s == null ){
			return s;
		}
		// Every '?', '#' and '$' is removed, not only a leading one, so "?eId" becomes "eId".
		s = s.replaceAll("[\\?#$]", "");
		s = s.trim();
		return s;
	}
	
	public String  type(){ 
		return this._type; 
	}
	
	public String name(){
		return this._name; 
	}
	public void name(String s){
		this._name = s;
	}
	
	
	protected static int skipLeading(String msg, int pos){
		int len = msg.length();
		// Returns msg.length() when only whitespace follows pos.
		while( pos < len ){
			char ch = msg.charAt(pos);
			switch( ch ){
			case ' ':
			case 0x1c:
			case 0x1d:
			case 0x1e:
			case 0x1f:
				pos++;
				continue;
			default:
				if( Character.isWhitespace(ch)){
					pos++;
					continue;
				}
				return pos;
			}
		}
		return pos;
		
	}
	
	public abstract String getWelvevo( boolean forClient );
	
}
