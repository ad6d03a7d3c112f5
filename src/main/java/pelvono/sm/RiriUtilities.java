package pelvono.sm;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class RiriUtilities {

	// ==========================================================
	// convert to HashMap
	// ==========================================================
	public static HashMap<String, String> ririAsHashMap(byte[] bytes, int sep) {
		// Keys and values are decoded as ISO-8859-1, so every byte maps to exactly one char.
		// Duplicate keys keep the last value.
		var map = new HashMap<String, String>();

		byte[][] msg = null;

		// bytes must be non-empty. A leading 28 (record separator) is dropped before splitting on
		// sep.
		if (bytes[0] == 28) {
			msg = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), sep);
		} else {
			msg = ririToArray(bytes, sep);
		}
		
		int cnt = msg.length;
		int equals = -1;
		for (int i = 0; i < cnt; i++) {
			byte[] item = msg[i];
			equals = GuruUtilities.findFirstByte(item, (byte) '=');
			try {
				// A field without '=' is stored under the null key, so only the last such field
				// survives.
				if (equals == -1)
					map.put(null, new String(item,"ISO-8859-1"));
				else
					map.put(new String(Arrays.copyOfRange(item, 0, equals),"ISO-8859-1"),
							new String(Arrays.copyOfRange(item, equals + 1, item.length),"ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	// ==========================================================
	// recursively convert to ordered map
	// ==========================================================
	public static SmOmap ririAsOrderedMap(byte[] bytes) {
		SmCborBuffer buffer = new SmCborBuffer();
		
		byte[][] msg = null;

		// A leading 28 is dropped, then fields are split on 29.
		if (bytes[0] == 28) {
			msg = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), 29);
		} else {
			msg = ririToArray(bytes, 29);
		}
		
		int cnt = msg.length;
		int equals = -1;
		for (int i = 0; i < cnt; i++) {
			byte[] item = msg[i];
			equals = GuruUtilities.findFirstByte(item, (byte) '=');
			// Only a first field with no '=' names the omap. Otherwise an unnamed omap is opened
			// before the first entry.
			if (i == 0 && equals == -1) { // this is an omap name
				buffer.startOmap(GuruUtilities.asString(item));
			} else {
				if (i == 0) {
					buffer.startOmap(null);
				}
				// A field without '=' is a value under a null key, as asRiriBytes writes it.
				String key = (equals == -1) ? null : GuruUtilities.asString(Arrays.copyOfRange(item, 0, equals));

				if (equals + 1 >= item.length) { // there's nothing after the '='
					// put an empty value
					buffer.put(key);
					buffer.put(new String());
				} else if (item[equals + 1] == 30) {
					buffer.put(key);
					ArrayList<byte[]> tArray = ririBytesToByteList(Arrays.copyOfRange(item, equals + 1, item.length));
					// A nested list is read as a map only if its first element is non-empty, does
					// not start with a PelvonoListString header byte (1 or 2), and contains '='
					// (61).
					if(tArray.get(0).length != 0 && 
								(tArray.get(0)[0] != 1) &&
								(tArray.get(0)[0] != 2) &&
								GuruUtilities.findFirstByte(tArray.get(0),(byte)61) != -1) { //if this is a map
						var tmap = ririAsHashMap(Arrays.copyOfRange(item, equals + 1, item.length),30);
						buffer.startOmap(null);
						tmap.forEach((k,v) -> buffer.put(k, v));
						buffer.end();
					} else {
						ArrayList<String> list = ririBytesToList(Arrays.copyOfRange(item, equals + 1, item.length));	//this is an array
						buffer.startArray();
						list.forEach(y -> {
							buffer.put(y);
						});
						buffer.end();
					}
					
						
				} else {
					buffer.put(key, GuruUtilities.asString(Arrays.copyOfRange(item, equals + 1, item.length)));
				}
			}
		}
		// Closes the top-level omap, then rewinds so getOmap reads it from the start.
		buffer.end();
		buffer.rewind();

		return buffer.getOmap();
	}

	// ==========================================================
	// Convert to an array of strings split by a specific field
	// ==========================================================
	// NOTE: this method does not convert all bytes to Strings
	// up to calling method to convert byte[ ] to strings if appropriate
	public static byte[][] ririToArray(byte[] s, int sepBy) {

		// Returns null, not an empty array, for null or empty input.
		if (s == null) // ignore nulls
			return null;

		int strLen = s.length;
		if (strLen == 0) { // ignore empty strings
			return null;
		}

		int fieldCnt = 1;
		int start = 0;
		int stop = 0;
		// Counting starts at index 1, so a leading separator marks the format and does not split
		// fields. Example: {sep,'a',sep,'b'} gives 2 fields, "a" and "b".
		for (int i = 1; i < strLen; i++) { // look for separators
			if (s[i] == sepBy) { // count the number of separators which will be 1 less than the number of fields
				fieldCnt++;
			}
		}
		byte[][] outArray = new byte[fieldCnt][];
	
		if (fieldCnt == 0) { // I don't think it's possible to have 0 fields but just in case
			return outArray;
		}

		if (s[0] == sepBy) { // start with the second pos in the array so we can skip over the leading op
			start = 1;
			stop = 1;
		}

		if (fieldCnt == 1) { // no separators found - return the source string as the only field
			outArray[0] = Arrays.copyOfRange(s, start, s.length);
			return outArray;
		}

		// fill the output array with fields
		int whichString = 0;
		boolean done = false;
		int i = start;
		do {
			boolean loopDone = false;
			do { // loop for a single field
				if ((i >= strLen - 1)) { // last byte of the input
					stop = i;
					loopDone = true;
					if (i >= strLen - 1) {
						done = true;
						if (s[i] != sepBy)
							stop = i + 1;
					}
				}

				else if (s[i] == sepBy) {
					stop = i; // needed for final string
					loopDone = true;
				}
				i++;
			} while (!loopDone);
			outArray[whichString++] = Arrays.copyOfRange(s, start, stop); // copy out the current field
			start = stop + 1;
			loopDone = false;

		} while (!done);
		// A trailing separator leaves one more empty field. Example: {'a',sep} gives "a" and "".
		// Consecutive separators give empty fields between them.
		if (s[strLen-1] == sepBy) {
			outArray[whichString] = new byte[0];
		}

		return outArray;
	}

	// ==========================================================
	// ririBytes from HashMap<String, String>
	// ==========================================================
	private static void ririBytesFromMap(HashMap<String, String> map, RtByteBuffer buffer, char sep) {
		// Entries are written in HashMap iteration order, not insertion order.
		Iterator<String> iter = map.keySet().iterator();
		boolean first = true;
		while (iter.hasNext()) {
			String key = iter.next();
			String val = map.get(key);
			if (!first) {
				buffer.sep(sep);
			} else {
				first = false;
			}
			buffer.append(key);
			buffer.sep('=');
			if (val == null) {
				buffer.append("");
			} else if (val.startsWith("~")) {
				String[] sArray = val.split("~", -1);
				buffer.append(sArray[1]);

				for (int j = 2; j < sArray.length; j++) {
					buffer.sep('~');
					buffer.append(sArray[j]);
				}

			} else {
				buffer.append(val);

			}
		}
	}

	// ==========================================================
	// riring string from array of fields
	// ==========================================================
	public static byte[] ririBytesFromArray(byte[][] source, int sepBy) {
		byte[] rtn = null;
		// One separator byte per field (a leading one, then one between fields) plus the field
		// lengths. Example: {"ab","c"} gives 5 bytes: sep a b sep c. This is the leading-separator
		// form ririToArray splits back.
		int size = source.length;
		int start = 0;

		for (int i = 0; i < source.length; i++) {
			size += source[i].length;
		}
		rtn = new byte[size];
		
		if (size == 0) {
			return rtn;
		}
		rtn[0] = (byte)sepBy;
		start++;

		for (int j = 0; j < source.length; j++) {

			System.arraycopy(source[j], 0, rtn, start, source[j].length);
			start += source[j].length;

			if (j < source.length - 1) {
				rtn[start] = (byte) sepBy;
				start++;
			}

		}

		return rtn;
	}

	// ==========================================================
	// riringBytes to ArrayList<String>
	// For converting a ririBytes array to an ArrayList<String>
	// ==========================================================
	
	public static ArrayList<String> ririBytesToList(byte[] bytes) {
		var rtn = new ArrayList<String>();
		if (bytes.length == 0) {
			return rtn;
		}

		// The first byte names the separator. Any first byte other than 28..31 yields an empty
		// list.
		byte sep = bytes[0];
		byte[][] items = null;

		if (sep == 29 || sep == 30 || sep == 31) { // if las X728 constants are the separator
			items = ririToArray(bytes, sep);
		}
		if (sep == 28) {
			items = ririToArray(bytes, sep);
			// A single 28-separated record is split on 29 instead, after its leading 28 is
			// removed.
			if(items.length == 1) {
				sep = 29;
				items = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), sep);
			}
			
		}
		
		if (items == null) {
			return rtn;
		}

		for (int i = 0; i < items.length; i++) {
			rtn.add(GuruUtilities.asString(items[i]));
		}

		return rtn;
	}
	
	//===============================================
	// For converting a static riri string into a Java string
	// Strips off leading sep
	//===============================================
	
	public static String ririBytesToString(byte[] bytes) {
		// bytes must hold at least the leading separator byte.
		return GuruUtilities.asString(Arrays.copyOfRange(bytes, 1, bytes.length));
	}

	// ==========================================================
	// riringBytes to ArrayList<byte[]>
	// For converting a ririBytes array to an ArrayList<byte[]>
	// ==========================================================
	public static ArrayList<byte[]> ririBytesToByteList(byte[] bytes) {
		var rtn = new ArrayList<byte[]>();
		if (bytes.length == 0) {
			return rtn;
		}
		byte sep = bytes[0];

		byte[][] items = null;

		// Only 29, 30 and 31 are recognised here. Input starting with 28 yields an empty list.
		if (sep == 29 || sep == 30 || sep == 31) { // if las X728 constants are the separator
			items = ririToArray(bytes, sep);
		}
		
		if (items == null) {
			return rtn;
		}

		for (int i = 0; i < items.length; i++) {
			rtn.add(items[i]);
		}

		return rtn;
	}
	
	//===========================
	// riringbytes to OMap List
	//===========================
	public static ArrayList<SmOmap> ririStringToOmaps(byte[] riri) {
		var rtn = new ArrayList<SmOmap>();
		// riri must be non-empty, because ririToArray returns null for empty input. Each
		// 28-separated record becomes one SmOmap.
		byte[][] omaps = RiriUtilities.ririToArray(riri, 28);
		int loops = omaps.length;

		for (int i = 0; i < loops; i++) {
			SmOmap map = ririAsOrderedMap(omaps[i]);
			rtn.add(map);
		}
		return rtn;
	}

	// ==========================================================
	// print string with separator chars visible
	// driver for printing
	// ==========================================================
	
	public static String printWithSeps(byte[] bytes) {
		if(bytes == null) {
			return " null ";
		}
		
		byte[] buffer = bytes.clone();
		
		// Shows 28, 29, 30 and 31 as ^ + ~ ` and 0 as ?. The clone leaves the caller's bytes
		// unchanged.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == (byte) 28)
				buffer[i] = (byte) '^';
			if (buffer[i] == (byte) 29)
				buffer[i] = (byte) '+';
			if (buffer[i] == (byte) 30)
				buffer[i] = (byte) '~';
			if (buffer[i] == (byte) 31)
				buffer[i] = (byte) '`';
			if (buffer[i] == (byte) 0)
				buffer[i] = (byte) '?';
		}
		return new String(buffer);
	}

	// =========================================
	// riri string from SmOmap
	// =========================================
	public static byte[] asRiriBytes(SmOmap map) { //convert a SmOmap to a riri string
		if(map == null) {
			return null;
		}
		RtByteBuffer bytes = new RtByteBuffer();
		// Layout: '^' name, then '+' key '=' value for each entry. Array elements and nested
		// entries follow, each prefixed by '~'.
		bytes.sep('^');
		if(map.getName() != null) {
			bytes.append(GuruUtilities.asBytes(map.getName()));
		}	
		map.forEach((k,v) -> {
			if (k == null) { 				//appears to be a nameless field
				bytes.sep('+');
			} else {
				bytes.sep('+');
				bytes.append(k);
				bytes.sep('=');
			}
			// Values must be non-null. Values of types other than those checked below write
			// nothing after the key. Array elements and nested omap values must be Strings.
			if (v.getClass() == byte[].class) {
				bytes.append((byte[])v);
			}
			if (v.getClass() == String.class) {
				bytes.append((String)v);
			}
			if (v.getClass() == SmArray.class) {
				((SmArray) (v)).forEach(y -> {
					bytes.sep('~');
					bytes.append((String)y);
				});
			}
			if (v.getClass() == SmOmap.class) {
				if(((SmOmap)v).getName() != null) {
					bytes.sep('~');
					bytes.append(GuruUtilities.asBytes(((SmOmap)v).getName()));
				}
				((SmOmap)v).forEach((k2,v2) -> {
					bytes.sep('~');
					bytes.append(k2);
					bytes.sep('=');
					bytes.append((String)v2);
				});
			}
			
		});
		
		return bytes.toBytes();
	}
	//===================================
	// create a RiString given an SmCborBuffer
	//====================================
	
	public static String cborAsRiriString(SmCborBuffer buffer) {
		// Reads the next item and renders it by its type name. Returns null at the end of the
		// buffer or for an unrecognised type, and "" for a CBOR null.
		if (buffer.atEnd())
			return null;
		
		String type = buffer.type();
		if (type.equals("String")) {
			return buffer.getString();
		}
		if (type.equals("Bytes")) {
			return GuruUtilities.asString(buffer.getByteArray());
		}
		if (type.equals("Integer")) {
			return Long.toString(buffer.getLong());
		}
		if (type.equals("Float")) {
			return Double.toString(buffer.getDouble());
		}
		if (type.equals("Array")) {
			return buffer.getArray().toString();
		}
		if (type.equals("Boolean")) {
			return Boolean.toString(buffer.getBoolean());
		}
		if (type.equals("Omap")) {
			return printWithSeps(asRiriBytes(buffer.getOmap()));
		}
		if (type.equals("Null")) {
			return "";
		}
		
		return null;
	}
	
	
	// =========================================
	// riri string from HashMap
	// =========================================
	public static byte[] asRiriBytes(HashMap<String, String> map, char sep) {
		if (map == null) {
			return null;
		}
		RtByteBuffer bytes = new RtByteBuffer();

		ririBytesFromMap(map, bytes, sep);
		return bytes.toBytes();
	}

	// =========================================
	// TEST CODE
	// =========================================
	public static void main(String[] args) {
		Object foo = "test";

		AtomicLong entityId = new AtomicLong(Math.abs(new SecureRandom().nextLong() << 32) );
		System.out.println(Long.toHexString(entityId.get()));
	}

	public static String stringArrayToRiriString(String[] array) {
		var builder = new StringBuilder();
		for(int i=0; i < array.length; i++) {
			// Every element is prefixed with '~', and a null element leaves an empty field.
			// Example: {"a",null,"b"} gives "~a~~b".
			builder.append('~');
			if(array[i] != null) {
				builder.append(array[i]);
			}
		}
		return builder.toString();
	}

}
