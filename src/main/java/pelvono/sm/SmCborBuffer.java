/*
 * Serializes values into a growable byte buffer using the shortest CBOR heads, and reads them back
 * through the cursor curpos, which each get or skip method moves past the item it consumes. Writes
 * always go to _size and never move curpos, so a buffer can be filled, rewound and then read.
 * Readers peek at the lead byte with type() and dispatch on it. getOmap and getArray copy one
 * whole item out through copyItem. Reading an item of the wrong kind skips it and returns null, 0
 * or false, so a caller can keep walking.
 */
package pelvono.sm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pelvono.util.GuruUtilities;

/**
 * The CBOR buffer behind every SystemMessage payload, SmOmap and SmArray. Writes go to the end of
 * the bytes, reads move curpos. An omap is an indefinite array (9F) whose first item is the simple
 * value 19 (F3), then its name (text or null), then key and value pairs, then the break (FF). An
 * array is 9F, its items, FF. The end of the bytes also ends an omap or array left open.
 */
public class SmCborBuffer {

	/**
	 * Public, so callers may move it directly as well as through setCursor; reads compare it with
	 * _size only through atEnd and atArrayEnd.
	 */
	public int curpos = 0;
	/**
	 * _buf is often longer than the data; _size counts the bytes written, and only those are read
	 * or returned by toBytes.
	 */
	private byte[] _buf;
	private int _size = 0;

	public SmCborBuffer() {
		_buf = new byte[64];
	}

	public SmCborBuffer(byte[] bytes) {
		// Arrays.copyOf copies, so later writes never touch the caller's array; the capacity is at
		// least 64 even for a short payload.
		_buf = Arrays.copyOf(bytes, Math.max(bytes.length, 64));
		_size = bytes.length;
	}

	public int getCursor() {
		return curpos;
	}

	public void setCursor(int pos) {
		curpos = pos;
	}

	public SmCborBuffer rewind() {
		curpos = 0;
		return this;
	}

	public boolean atEnd() {
		return curpos >= _size;
	}

	public boolean atArrayEnd() {
		// Only an FF at the cursor counts here; running out of bytes does not, which is why
		// reading loops test atEnd as well.
		return curpos < _size && _buf[curpos] == (byte)0xFF;
	}

	public int size() {
		return _size;
	}

	public byte[] toBytes() {
		return Arrays.copyOf(_buf, _size);
	}

	public void append(byte[] bytes) {
		// A null array adds nothing at all, unlike put(byte[]), which writes CBOR null.
		if (bytes == null) return;
		ensure(bytes.length);
		System.arraycopy(bytes, 0, _buf, _size, bytes.length);
		_size += bytes.length;
	}

	/* ****************** WRITING ****************** */

	public void startOmap(String name) {
		// The caller then writes key and value pairs and closes the omap with end(); a null name
		// is written as F6.
		write(0x9F);
		write(0xF3);
		put(name);
	}

	public void startArray() {
		write(0x9F);
	}

	public void end() {
		write(0xFF);
	}

	/**
	 * Drops a final FF so that more items can go into the omap or array that was last closed,
	 * before end() is called again; nothing changes when the last byte is not FF.
	 */
	public void backupOverEnd() {
		if (_size > 0 && _buf[_size - 1] == (byte)0xFF) _size--;
	}

	public void put(String value) {
		if (value == null) {
			write(0xF6);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeHead(3, bytes.length);
		append(bytes);
	}

	public void put(String key, String value) {
		put(key);
		put(value);
	}

	public void put(long value) {
		// Major type 1 holds -1 - value, so -1 is written as 20 and -25 as 38 18.
		if (value < 0) writeHead(1, -1 - value);
		else writeHead(0, value);
	}

	public void put(byte[] value) {
		if (value == null) {
			write(0xF6);
			return;
		}
		writeHead(2, value.length);
		append(value);
	}

	public void put(SmOmap value) {
		if (value == null) write(0xF6);
		else append(value.toBytes());
	}

	public void put(SmArray value) {
		if (value == null) write(0xF6);
		else append(value.toBytes());
	}

	/**
	 * An indefinite array of text items; a null element becomes F6.
	 */
	public void put(ArrayList<String> list) {
		if (list == null) {
			write(0xF6);
			return;
		}
		startArray();
		list.forEach(v -> put(v));
		end();
	}

	public void put(HashMap<String,String> map) {
		if (map == null) {
			write(0xF6);
			return;
		}
		// Written as an unnamed omap rather than a CBOR map, so getOmap can read it back; pair
		// order follows the HashMap's iteration.
		startOmap(null);
		map.forEach((k, v) -> put(k, v));
		end();
	}

	/**
	 * Integral boxes are written as CBOR integers, Float is widened to an eight-byte double, and
	 * any type not listed falls through to its toString text.
	 */
	@SuppressWarnings("unchecked")
	public void put(Object value) {
		if (value == null) write(0xF6);
		else if (value instanceof String) put((String)value);
		else if (value instanceof byte[]) put((byte[])value);
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			put(((Number)value).longValue());
		else if (value instanceof Double || value instanceof Float) {
			// FB, then the 64 bits highest byte first; write keeps only the low 8 bits of each
			// shifted value.
			write(0xFB);
			long bits = Double.doubleToLongBits(((Number)value).doubleValue());
			for (int i = 56; i >= 0; i -= 8) write((int)(bits >> i));
		}
		else if (value instanceof Boolean) write((Boolean)value ? 0xF5 : 0xF4);
		else if (value instanceof SmOmap) put((SmOmap)value);
		else if (value instanceof SmArray) put((SmArray)value);
		else if (value instanceof ArrayList) put((ArrayList<String>)value);
		else if (value instanceof HashMap) put((HashMap<String,String>)value);
		else put(value.toString());
	}

	/**
	 * Adds a pair only for each non-null reply field, so it is meant to be called while an omap is
	 * open, between startOmap and end.
	 */
	public void putAsyncParameters(String replyApi, String replyTo, String replyEvent, String replySelector, String replyCookie) {
		if (replyApi != null) put("replyApi", replyApi);
		if (replyTo != null) put("replyTo", replyTo);
		if (replyEvent != null) put("replyEvent", replyEvent);
		if (replySelector != null) put("replySelector", replySelector);
		if (replyCookie != null) put("replyCookie", replyCookie);
	}

	public void addRiriString(String riri) {
		GuruUtilities.insertRiri(riri, this);
	}

	/** Removes the bytes from start up to the cursor, and leaves the cursor at start. */
	public void eraseString(int start) {
		// Moves the tail from curpos down to start, then shrinks _size by the removed count; with
		// start 4, curpos 10 and size 30, 20 bytes move to 4 and size becomes 24. start must not
		// be past curpos.
		System.arraycopy(_buf, curpos, _buf, start, _size - curpos);
		_size -= curpos - start;
		curpos = start;
	}

	/* ****************** READING ****************** */

	public void skipArrayStart() {
		// Steps over a 9F only; any other byte leaves the cursor where it is.
		if (!atEnd() && _buf[curpos] == (byte)0x9F) curpos++;
	}

	/**
	 * Consumes only the omap marker F3 and reports it as 19; any other byte, a real CBOR tag
	 * included, gives -1 and stays unread.
	 */
	public int getTag() {
		if (!atEnd() && _buf[curpos] == (byte)0xF3) {
			curpos++;
			return 19;
		}
		return -1;
	}

	public String type() {
		if (atEnd()) return null;
		int b = _buf[curpos] & 0xFF;
		// The top three bits give the major type. Major 4 followed by F3 is an omap, and major 7
		// is told apart by its exact byte, with every other simple or float byte reported as
		// Float.
		switch (b >> 5) {
		case 0:
		case 1: return "Integer";
		case 2: return "Bytes";
		case 3: return "String";
		case 4:
			if (b == 0x9F && curpos + 1 < _size && _buf[curpos + 1] == (byte)0xF3) return "Omap";
			return "Array";
		case 5: return "Map";
		case 6: return "Tag";
		}
		if (b == 0xF4 || b == 0xF5) return "Boolean";
		if (b == 0xF6 || b == 0xF7) return "Null";
		if (b == 0xFF) return "End";
		return "Float";
	}

	/**
	 * A break or the end gives null without moving the cursor. Any other non-text item goes
	 * through getObject: bytes are decoded as UTF-8, and numbers, booleans, omaps and arrays
	 * become their toString.
	 */
	public String getString() {
		if (atEnd() || atArrayEnd()) return null;
		int b = _buf[curpos] & 0xFF;
		if (b >> 5 == 3) {
			int len = (int)readHead();
			String rtn = new String(_buf, curpos, len, StandardCharsets.UTF_8);
			curpos += len;
			return rtn;
		}
		Object other = getObject();
		if (other == null) return null;
		if (other instanceof byte[]) return new String((byte[])other, StandardCharsets.UTF_8);
		return other.toString();
	}

	/**
	 * A tag's head is read past and its content is returned; Null, End, Map and the rest are
	 * skipped and give null.
	 */
	public Object getObject() {
		if (atEnd()) return null;
		String type = type();
		switch (type) {
		case "String": return getString();
		case "Bytes": return getByteArray();
		case "Integer": return getLong();
		case "Float": return getDouble();
		case "Boolean": return getBoolean();
		case "Omap": return getOmap();
		case "Array": return getArray();
		case "Tag":
			readHead();
			return getObject();
		}
		skip();
		return null;
	}

	/** The next whole item as an SmOmap; null at the end, where callers stop reading omaps. */
	public SmOmap getOmap() {
		if (atEnd()) return null;
		return new SmOmap(copyItem());
	}

	public SmArray getArray() {
		return new SmArray(copyItem());
	}

	/**
	 * Text is also accepted and returned as its UTF-8 bytes.
	 */
	public byte[] getByteArray() {
		if (atEnd()) return null;
		int b = _buf[curpos] & 0xFF;
		if (b >> 5 == 2) {
			int len = (int)readHead();
			byte[] rtn = Arrays.copyOfRange(_buf, curpos, curpos + len);
			curpos += len;
			return rtn;
		}
		if (b >> 5 == 3) return getString().getBytes(StandardCharsets.UTF_8);
		skip();
		return null;
	}

	/**
	 * Major 1 stores -1 - n, so a head value of 4 reads back as -5; floats and other items are
	 * skipped and read as 0.
	 */
	public long getLong() {
		if (atEnd()) return 0;
		int b = _buf[curpos] & 0xFF;
		if (b >> 5 == 0) return readHead();
		if (b >> 5 == 1) return -1 - readHead();
		skip();
		return 0;
	}

	/**
	 * Takes the three CBOR float widths: FB is eight bytes, FA four bytes read as a float, and F9
	 * two bytes read as a half. Integers are skipped and read as 0, not converted.
	 */
	public double getDouble() {
		if (atEnd()) return 0;
		int b = _buf[curpos] & 0xFF;
		if (b == 0xFB) {
			long bits = readBits(8);
			return Double.longBitsToDouble(bits);
		}
		if (b == 0xFA) return Float.intBitsToFloat((int)readBits(4));
		if (b == 0xF9) return halfToDouble((int)readBits(2));
		skip();
		return 0;
	}

	/**
	 * Any item other than F4 or F5 is skipped and counts as false.
	 */
	public boolean getBoolean() {
		if (atEnd()) return false;
		int b = _buf[curpos] & 0xFF;
		if (b == 0xF5 || b == 0xF4) {
			curpos++;
			return b == 0xF5;
		}
		skip();
		return false;
	}

	/** Steps over one whole item, nested ones too; a break is stepped over alone. */
	public void skip() {
		if (atEnd()) return;
		int b = _buf[curpos] & 0xFF;
		int major = b >> 5;
		// Low bits 31 mark an indefinite length, and items are skipped up to the FF; for an
		// indefinite map each pass skips a key and then a value.
		if ((b & 0x1F) == 31) {
			curpos++;
			if (major == 7) return;
			while (!atEnd() && !atArrayEnd()) {
				skip();
				if (major == 5) skip();
			}
			// An item left open at the end of the bytes just ends there.
			if (!atEnd()) curpos++;
			return;
		}
		// With a definite head, strings move by their length, arrays and maps recurse over their
		// count or twice their count, and a tag skips its one content item; numbers, simple values
		// and floats are fully consumed by readHead.
		long arg = readHead();
		switch (major) {
		case 2:
		case 3: curpos += (int)arg; break;
		case 4: for (long i = 0; i < arg; i++) skip(); break;
		case 5: for (long i = 0; i < 2 * arg; i++) skip(); break;
		case 6: skip(); break;
		}
	}

	/* ****************** INSIDE THE BYTES ****************** */

	private byte[] copyItem() {
		// For an indefinite array or omap, items are stepped over up to the FF so that the copy
		// includes it. If the bytes run out first, open becomes 1, so a seven-byte omap with no
		// break is copied as eight bytes ending in FF.
		int start = curpos;
		int open = 0;
		if (!atEnd() && _buf[curpos] == (byte)0x9F) {
			// An array left open at the end of the bytes is closed in the copy.
			curpos++;
			while (!atEnd() && !atArrayEnd()) skip();
			if (atEnd()) open = 1;
			else curpos++;
		} else skip();
		byte[] rtn = Arrays.copyOf(Arrays.copyOfRange(_buf, start, curpos), curpos - start + open);
		if (open == 1) rtn[rtn.length - 1] = (byte)0xFF;
		return rtn;
	}

	/**
	 * Consumes the lead byte and then 1, 2, 4 or 8 more bytes, highest first, so 19 01 F4 gives
	 * 500; low bits 28 to 31 give -1.
	 */
	private long readHead() {
		int b = _buf[curpos++] & 0xFF;
		int info = b & 0x1F;
		if (info < 24) return info;
		if (info == 24) return readBytes(1);
		if (info == 25) return readBytes(2);
		if (info == 26) return readBytes(4);
		if (info == 27) return readBytes(8);
		return -1;
	}

	/**
	 * Steps over the FB, FA or F9 lead byte, which readHead would otherwise take as a head, then
	 * reads the n payload bytes.
	 */
	private long readBits(int n) {
		curpos++;
		return readBytes(n);
	}

	private long readBytes(int n) {
		long rtn = 0;
		for (int i = 0; i < n; i++) rtn = (rtn << 8) | (_buf[curpos++] & 0xFF);
		return rtn;
	}

	/**
	 * A half has 5 exponent bits and 10 mantissa bits: subnormals are mant times 2^-24, and
	 * normals are (mant + 1024) times 2^(exp - 25). So 3C00 (exp 15, mant 0) gives 1024 times
	 * 2^-10, which is 1.0.
	 */
	private static double halfToDouble(int half) {
		int exp = (half >> 10) & 0x1F;
		int mant = half & 0x3FF;
		double val;
		if (exp == 0) val = mant * Math.pow(2, -24);
		else if (exp == 31) val = mant == 0 ? Double.POSITIVE_INFINITY : Double.NaN;
		else val = (mant + 1024) * Math.pow(2, exp - 25);
		return (half & 0x8000) != 0 ? -val : val;
	}

	/**
	 * Picks the shortest head: a value under 24 fits in the lead byte, and larger ones follow lead
	 * 24, 25, 26 or 27 in 1, 2, 4 or 8 bytes; 300 becomes lead|25, 01, 2C.
	 */
	private void writeHead(int major, long arg) {
		int m = major << 5;
		if (arg < 24) write(m | (int)arg);
		else if (arg < 0x100) {
			write(m | 24);
			write((int)arg);
		} else if (arg < 0x10000) {
			write(m | 25);
			write((int)(arg >> 8));
			write((int)arg);
		} else if (arg < 0x100000000L) {
			write(m | 26);
			for (int i = 24; i >= 0; i -= 8) write((int)(arg >> i));
		} else {
			write(m | 27);
			for (int i = 56; i >= 0; i -= 8) write((int)(arg >> i));
		}
	}

	private void write(int b) {
		ensure(1);
		_buf[_size++] = (byte)b;
	}

	/**
	 * Grows to double the capacity, or to exactly what is needed if that is more, so repeated
	 * one-byte writes seldom reallocate.
	 */
	private void ensure(int more) {
		if (_size + more > _buf.length) _buf = Arrays.copyOf(_buf, Math.max(_buf.length * 2, _size + more));
	}
}
