package pelvono.guru;

import java.util.Arrays;
import java.util.HashMap;

import pelvono.history.RiCborBuffer;

/**
 * The GURU names for RiCborBuffer, used by the *New GAT methods; it writes and reads the same bytes.
 */
public class GuruCborBuffer extends RiCborBuffer {

	// size is where the buffer starts; it grows as needed
	public GuruCborBuffer(int size) {
		_bytes = new byte[size];
	}

	public GuruCborBuffer(byte[] bytes) {
		super(bytes);
	}

	public void putTag(int tag) {writeCborTag(tag);}

	public void put(HashMap<String, String> map) {writeCborHashMap(map);}

	public void startArray(int size) {writeCborArraySize(size);}

	public void put(byte[] bytes) {writeCborBytes(bytes);}

	public void put(String text) {writeCborString(text);}

	public void rewind() {_cursor = 0;}

	public int nextCborSize() {return nextCborArraySize();}

	public byte[] nextBytes() {return nextCborBytes();}

	public String nextString() {return nextCborString();}

	// the bytes from the start up to the cursor moved by n; priorBytes(-2) right after tag 135,
	// whose head is the two bytes D8 87, gives everything written before that tag
	public byte[] priorBytes(int n) {
		return Arrays.copyOfRange(_bytes, 0, Math.max(0, Math.min(_cursor + n, _size)));
	}
}
