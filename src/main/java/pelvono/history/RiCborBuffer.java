package pelvono.history;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * CBOR writer and reader for GAT files: tags, maps of text to text, definite arrays, byte and text
 * strings, always in the shortest form. Writes go after any bytes the buffer was made with; reads
 * run from a cursor that starts at 0.
 */
public class RiCborBuffer {
	protected byte[] _bytes;
	protected int _size = 0;
	protected int _cursor = 0;

	public RiCborBuffer() {
		_bytes = new byte[256];
	}

	public RiCborBuffer(byte[] bytes) {
		_bytes = bytes;
		_size = bytes.length;
	}

	public byte[] toBytes() {
		return Arrays.copyOf(_bytes, _size);
	}

	public boolean atEnd() {
		return _cursor >= _size;
	}

	/* ****************** writing ****************** */

	public void writeCborTag(int tag) {
		writeHead(6, tag);
	}

	// a null value is written as CBOR null and reads back as null
	public void writeCborHashMap(HashMap<String, String> map) {
		writeHead(5, map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			writeCborString(entry.getKey());
			writeCborString(entry.getValue());
		}
	}

	public void writeCborArraySize(int size) {
		writeHead(4, size);
	}

	public void writeCborBytes(byte[] bytes) {
		writeHead(2, bytes.length);
		append(bytes);
	}

	public void writeCborString(String text) {
		if (text == null) {
			append(new byte[] {(byte) 0xF6});
			return;
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeHead(3, bytes.length);
		append(bytes);
	}

	// major type in the top 3 bits, then the value in the low 5 bits or in the 1, 2, 4 or 8 bytes after
	private void writeHead(int major, long value) {
		int lead = major << 5;
		if (value < 24) {
			append(new byte[] {(byte) (lead | value)});
		} else if (value < 0x100L) {
			append(new byte[] {(byte) (lead | 24), (byte) value});
		} else if (value < 0x10000L) {
			append(new byte[] {(byte) (lead | 25), (byte) (value >> 8), (byte) value});
		} else if (value < 0x100000000L) {
			append(new byte[] {(byte) (lead | 26), (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
		} else {
			byte[] head = new byte[9];
			head[0] = (byte) (lead | 27);
			for (int i = 1; i < 9; i++) {
				head[i] = (byte) (value >> (8 * (8 - i)));
			}
			append(head);
		}
	}

	private void append(byte[] bytes) {
		if (_size + bytes.length > _bytes.length) {
			_bytes = Arrays.copyOf(_bytes, Math.max(_bytes.length * 2, _size + bytes.length));
		}
		System.arraycopy(bytes, 0, _bytes, _size, bytes.length);
		_size += bytes.length;
	}

	/* ****************** reading ****************** */

	/**
	 * Returns the next tag and leaves the cursor on the tagged item. Items that are no tag are
	 * skipped whole on the way. At the end it returns -1, which no caller takes for a tag.
	 */
	public int nextCborTag() {
		while (!atEnd()) {
			if (major() == 6) {
				return (int) readHead();
			}
			skipCborItem();
		}
		return -1;
	}

	/**
	 * Adds the pairs of the map at the cursor to the given map; a later key replaces an earlier one.
	 * Anything else at the cursor is skipped and nothing is added.
	 */
	public void fillCborMap(HashMap<String, String> map) {
		if (atEnd()) return;
		if (major() != 5) {
			skipCborItem();
			return;
		}
		long count = readHead();
		for (long i = 0; i < count && !atEnd(); i++) {
			String key = nextCborString();
			map.put(key, nextCborString());
		}
	}

	// the count of the definite array at the cursor
	public int nextCborArraySize() {
		return (int) readHead();
	}

	public byte[] nextCborBytes() {
		int len = readLength();
		_cursor += len;
		return Arrays.copyOfRange(_bytes, _cursor - len, _cursor);
	}

	// text at the cursor; null for CBOR null, and for any other item, which is skipped
	public String nextCborString() {
		if (major() != 3) {
			skipCborItem();
			return null;
		}
		int len = readLength();
		_cursor += len;
		return new String(_bytes, _cursor - len, len, StandardCharsets.UTF_8);
	}

	// moves past one whole item, nested items and indefinite lengths included
	private void skipCborItem() {
		int major = major();
		int info = byteAt(_cursor) & 0x1F;
		if ((major == 2 || major == 3) && info != 31) {
			int len = readLength();
			_cursor += len;
			return;
		}
		long value = readHead();
		if (info == 31) {
			// indefinite length: items up to the break byte FF
			if (major == 7) return;
			while (!atEnd() && (byteAt(_cursor) & 0xFF) != 0xFF) {
				skipCborItem();
			}
			_cursor++;
			return;
		}
		if (major == 4) {
			for (long i = 0; i < value && !atEnd(); i++) skipCborItem();
		} else if (major == 5) {
			for (long i = 0; i < 2 * value && !atEnd(); i++) skipCborItem();
		} else if (major == 6 && !atEnd()) {
			skipCborItem();
		}
	}

	// reads the head at the cursor and returns its value (-1 for an indefinite length)
	private long readHead() {
		int info = byteAt(_cursor++) & 0x1F;
		if (info < 24) return info;
		if (info == 31) return -1;
		int len = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : 8;
		long value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (byteAt(_cursor++) & 0xFF);
		}
		return value;
	}

	// the length in the string head at the cursor, cut to the bytes that are left
	private int readLength() {
		long len = readHead();
		if (_cursor > _size) _cursor = _size;
		return (int) Math.max(0, Math.min(len, _size - _cursor));
	}

	private int major() {
		return (byteAt(_cursor) & 0xFF) >> 5;
	}

	// past the written end every byte reads as 0, so a cut-off item ends the reading loops
	private byte byteAt(int pos) {
		return pos < _size ? _bytes[pos] : 0;
	}
}
