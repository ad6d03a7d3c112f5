/*
 * Wraps one array held in an SmCborBuffer, giving sequential reads and appends over it. Readers
 * such as forEach and toList rewind the buffer, step past the array start, pull items until the
 * buffer or the array ends, then rewind again. The buffer's single cursor is therefore state
 * shared by every read and write. Appends back up over the closing marker, write the value and
 * close the array again.
 */
package pelvono.sm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public class SmArray{
	
	/**
	 * Public, so outside code can move its cursor; getNext and the iterating methods all depend on
	 * where it sits.
	 */
	public SmCborBuffer _contents;
	
	/**
	 * The array is started and ended at once so that the first add finds an end marker to back up
	 * over.
	 */
	public SmArray() {
		_contents = new SmCborBuffer();
		_contents.startArray();
		_contents.end();
	}
	
	public SmArray(byte[] bytes) {
		_contents = new SmCborBuffer(bytes);
	}
	
	
	public boolean atEnd() {
		if (_contents.atEnd() || _contents.atArrayEnd()) {
			return true;
		} else return false;
	}
	
	/**
	 * Judged on the encoded byte count rather than by reading items, so the cursor is not moved.
	 */
	public boolean isEmpty() {
		if (_contents.size() < 3) return true;
		return false;
	}
	
	public void forEach(Consumer<Object> action) {
		_contents.rewind();
		_contents.skipArrayStart();
		while (!atEnd()) {
			action.accept(_contents.getObject());
		}
		_contents.rewind();
	}
	
	public void positionAtStart() {
		_contents.rewind();
		_contents.skipArrayStart();
	}

	/**
	 * A cursor of zero means nothing has been read, so the array start is skipped first. Later
	 * calls carry on from wherever the shared cursor sits, and a forEach or toList in between
	 * rewinds it to the start.
	 */
	public Object getNext(){
		if(_contents.getCursor()==0)
			positionAtStart();
		return _contents.getObject();
	}
	
	public SmCborBuffer getContents() {
		return _contents;
	}
	
	public ArrayList<String> toList() {
		
		ArrayList<String> rtn = new ArrayList<String>();
		_contents.rewind();
		_contents.skipArrayStart();
		while (!atEnd()) {
			rtn.add(_contents.getString());
		}
		_contents.rewind();
		return rtn;
		
	}
	
	public byte[] toBytes() {
		return _contents.toBytes();
	}
	
	public String toString() {
		var builder = new StringBuilder();
		forEach(v->{
			builder.append('~');
			if(v!=null)builder.append(v.toString());
		});
		return builder.toString();
	}
	
	/**
	 * A new indented line starts after every six items, because the counter resets once it exceeds
	 * 5.
	 */
	public void printToBuffer(StringBuffer buffer, int maxLength,int indent) {
		char[] array = new char[indent];
		Arrays.fill( array, ' ' );
		String spaces = new String( array );
		var lineLength = new int[1];
		lineLength[0]=0;
		buffer.append(spaces);
		forEach(	v->{
			if(lineLength[0]>5) {
				lineLength[0]=0;
				buffer.append("\n" +spaces);
			}
			lineLength[0]+=1;
			buffer.append('~');
			if(v!=null)buffer.append(v.toString());
		});
	}
	
	
	public void add(Object value) {
		_contents.backupOverEnd();
		_contents.put(value);
		_contents.end();
	}
	
	/**
	 * A null string is written as an empty string, so it still takes a slot; main prints it as an
	 * empty field between tildes.
	 */
	public void add(String value) {
		_contents.backupOverEnd();
		if (value == null) _contents.put("");
		else _contents.put(value);
		_contents.end();
	}
	
	

	public static void main (String[] args) {
		
		SmArray array = new SmArray();
		array.add("foo");
		array.add((String)null);
		array.add("foo");
		array.add("foo");
		
		System.out.println(array);
		
		array.forEach(y->System.out.println(y.getClass().getCanonicalName()));
	}
	
	
}
