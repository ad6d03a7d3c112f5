/*
 * Holds a named map in an SmCborBuffer laid out, as the readers walk it, as array start, tag, name
 * string, then alternating key strings and values. Lookups rewind, skip that header, then compare
 * keys ignoring case, skipping each non-matching value, and rewind before returning. Every call
 * therefore shares and resets the buffer's one cursor. Appends back up over the end marker, write
 * key and value, and close again. getNext is the exception: it reads on from the current cursor.
 */
package pelvono.sm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BiConsumer;

public class SmOmap { 
	
	/**
	 * Public, so outside code can move the cursor; most methods here rewind it before and after
	 * use.
	 */
	public SmCborBuffer _contents;
	
	public SmOmap(String name) {
		_contents = new SmCborBuffer();
		_contents.startOmap(name);
		_contents.end();
	}
	
	/**
	 * Pairs are written in HashMap iteration order, which is unspecified, so the buffer order need
	 * not match insertion order.
	 */
	public SmOmap(HashMap<String,String> map) {
		_contents = new SmCborBuffer();
		_contents.startOmap(null);
		map.forEach( (k,v)->{
			_contents.put(k, v);
		});
		_contents.end();
	}
	
	public SmOmap() {
		_contents = new SmCborBuffer();
		_contents.startOmap(null);
		_contents.end();
	}
		
	
	public SmOmap(byte[] bytes) {
		_contents = new SmCborBuffer(bytes);
	}
	
	public boolean atEnd() {
		if (_contents.atEnd() || _contents.atArrayEnd()) {
			return true;
		} else return false;
	}
	
	public void rewind() {
		_contents.rewind();
	}
	
	public byte[] toBytes() {
		return _contents.toBytes();
	}
	
	/**
	 * After a key that does not match, skip passes its value and the next getString reads the
	 * following key. The loop ends on a match, a null key or buffer end. Unlike get, it checks
	 * only the buffer end, not the array end. Matching ignores case, so "Name" finds "name".
	 */
	public boolean containsKey(final String key) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		String test = _contents.getString();
		while (!_contents.atEnd() && test != null && !test.equalsIgnoreCase(key)) {
				_contents.skip();
				test = _contents.getString();
		}
		rewind();
		if (test == null) return false;
		if (!test.equalsIgnoreCase(key)) return false;
		return true;
	}
	
	
	
	/**
	 * Returns the value after the first key matching ignoring case, or null when none matches. A
	 * null result cannot tell a missing key from a stored value that reads as null.
	 */
	public Object get(String key) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		String test = _contents.getString();
		while (!this.atEnd() && test != null && !test.equalsIgnoreCase(key)) {
				_contents.skip();
				test = _contents.getString();
		}
		if (test == null) { 
			rewind();
			return null;
		}
		if (!test.equalsIgnoreCase(key)) {
			rewind();
			return null;
		}
		Object next = _contents.getObject();
		rewind();
		return next;
	}
	
	/**
	 * A value that is not an SmArray is wrapped in a new one-item SmArray, so a key holding "x"
	 * returns an array whose single item is "x".
	 */
	public SmArray getArray(final String key) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		String test = _contents.getString();
		while (!this.atEnd() && test != null && !test.equalsIgnoreCase(key)) {
				_contents.skip();
				test = _contents.getString();
		}
		if (test == null) { 
			rewind();
			return null;
		}
		if (!test.equalsIgnoreCase(key)) {
			rewind();
			return null;
		}
		Object next = _contents.getObject();
		rewind();
		if (next.getClass() == SmArray.class) return (SmArray)next;
		SmArray rtn = new SmArray();
		rtn.add(next);
		return rtn;
	}
	
	/**
	 * pos is taken before each key is read, so on a match it marks the start of that key. The
	 * value is read before eraseString(pos) is called, and that value is returned.
	 */
	public Object eraseKey(String key) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		
		int pos = _contents.curpos;
		String test = _contents.getString();
		while (!_contents.atEnd() && test != null && !test.equalsIgnoreCase(key)) {
				_contents.skip();
				pos = _contents.curpos;
				test = _contents.getString();
		}
		if (test == null) { 
			rewind();
			return null;
		}
		if (!test.equalsIgnoreCase(key)) {
			rewind();
			return null;
		}
		Object next = _contents.getObject();
		_contents.eraseString(pos);
		rewind();
		return next;
		
	}
	
	/**
	 * Does not rewind, so repeated calls can reach successive entries with the same key. The
	 * cursor must already sit at a key, for example right after the header. After a match it rests
	 * just past the returned value.
	 */
	public Object getNext(String key) {
		String test = _contents.getString();
		while (!_contents.atEnd() && test != null && !test.equalsIgnoreCase(key)) {
				_contents.skip();
				test = _contents.getString();
		}
		if (test == null || !test.equalsIgnoreCase(key))return null;
		return _contents.getObject();
	}
	
	/**
	 * The name is the string right after the tag; the cursor is left past the name, not rewound.
	 */
	public String getName() {
		this.rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		return _contents.getString();
	}
	
	public boolean isEmpty() {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		boolean empty = atEnd();
		this.rewind();
		return empty;
	}
	
	/**
	 * Java evaluates arguments left to right, so the key is read before its value. The action must
	 * not rewind the cursor, for example through getName, because the loop resumes from wherever
	 * the cursor is left.
	 */
	public void forEach(BiConsumer<String,Object> action) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		while (!atEnd()) {
			action.accept(_contents.getString(), _contents.getObject());
		}
		rewind();
	}
	
	
	/**
	 * Pairs keyed "selector" or "cookie", in any case, are read and dropped. The value is read
	 * before the check so the cursor still moves past it.
	 */
	public void forEachIgnoreAsync(BiConsumer<String,Object> action) {
		rewind();
		_contents.skipArrayStart();
		_contents.getTag();
		_contents.getString();
		while (!atEnd()) {
			String key = _contents.getString();
			Object val = _contents.getObject();
			if(key.equalsIgnoreCase("selector")) continue;
			if(key.equalsIgnoreCase("cookie")) continue;
			action.accept(key,val);
		}
		rewind();
	}
	
	
	/**
	 * A null value writes nothing, not even the key, so no key is left without a value.
	 */
	public void add(String key, String value) {
		if (value == null) return;
		this._contents.backupOverEnd();
		_contents.put(key);
		_contents.put(value);
		_contents.end();
	}
	
	public void addRiriString(String riri) {
		this._contents.backupOverEnd();
		_contents.addRiriString(riri);
		_contents.end();
	}
	
	public void add(String key, Object value) {
		if (value == null) return;
		this._contents.backupOverEnd();
		_contents.put(key);
		_contents.put(value);
		_contents.end();
	}
	
	
	/**
	 * Gives ^name+k1=v1+k2=v2. A nested map prints its own ^ header, and a further ^ follows it
	 * only when more pairs come after. For example: ^a+x=^b+y=1^+z=2.
	 */
	public String toString() {
		var builder = new StringBuilder();
		builder.append('^');
		String name = getName();
		if(name!=null) builder.append(name);
		forEach( (k,v)->{
			builder.append('+');
			builder.append(k);
			builder.append('=');
			if(v!=null) {
				builder.append(v.toString());
			}
			if(v!=null) {
				if(v.getClass()==SmOmap.class && !this.atEnd())
					builder.append("^");
			}
		});
		return builder.toString();
	}
	
	/**
	 * Breaks follow the whole buffer's length, not this map's own output. Each time the buffer
	 * passes the threshold, the threshold grows by maxLength and a newline plus indent goes before
	 * the next pair. With maxLength 40, breaks come past 40, then 80. Nested maps and arrays
	 * recurse one space deeper.
	 */
	public void printToBuffer(StringBuffer buffer, int maxLength,int indent) {
		String spaces;
		if(indent!=0) {
			char[] array = new char[indent];
			Arrays.fill( array, ' ' );
			spaces = new String( array );
		} else
			spaces="";
		buffer.append(getName());
		buffer.append("\n" +spaces);
		var lineLength = new int[1];
		lineLength[0]=maxLength;

		forEach(	(k,v)->{
			if(buffer.length()>lineLength[0]) {
				lineLength[0]+=maxLength;
				buffer.append("\n" +spaces);
			}
			buffer.append('+');
			buffer.append(k);
			buffer.append('=');

			if(v!=null) {
				if (v.getClass() == SmOmap.class || v.getClass() == SmArray.class ) {
					if(v.getClass() == SmOmap.class)
						((SmOmap)v).printToBuffer(buffer, maxLength, indent+1);
					if(v.getClass() == SmArray.class)
						((SmArray)v).printToBuffer(buffer, maxLength, indent+1);

				} else {
					buffer.append(v.toString());
				}
			}
		});
	}
	
	/**
	 * Each pair gets its own line one space past the header. Nested maps start on a fresh line
	 * with one more space, and a ^ follows them when more pairs come after.
	 */
	public void editorPrintToBuffer(StringBuffer buffer,int indent) {
		String spaces;
		if(indent!=0) {
			char[] array = new char[indent];
			Arrays.fill( array, ' ' );
			spaces = new String( array );
		} else
			spaces="";
		buffer.append(spaces+"^");
		String name = getName();
		if(name!=null) buffer.append(name);

		forEach((k,v) ->{
			buffer.append("\n"+spaces+" ");
			buffer.append('+');
			buffer.append(k);
			buffer.append('=');
			if (v != null && v.getClass() == SmOmap.class) {
				buffer.append("\n");
				((SmOmap)v).editorPrintToBuffer(buffer, indent+1);
				if(!this.atEnd())
					buffer.append("^");
			} else {
				if(v!=null)
					buffer.append(v.toString());
			}
		});
	}
	

	/**
	 * Null values are dropped and other values are stored through toString, so nested maps become
	 * their ^ text.
	 */
	public HashMap<String,String> toMap() {
		
		HashMap<String,String> map = new HashMap<String,String>();
		this.forEach( (k,v)->{
			if (v != null) {
				if (v.getClass() == String.class) {
					map.put(k, (String)v);
				} else {
					map.put(k, v.toString());
				}
			}
		});
		
		return map;
	}

}
