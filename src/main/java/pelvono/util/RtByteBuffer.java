/*
 * Growable byte buffer that appends bytes, text converted by GuruUtilities.asBytes, separator
 * bytes and CRLF line ends. curpos is the write position, and toBytes returns everything written.
 */
package pelvono.util;

import java.util.Arrays;

public class RtByteBuffer {
	private byte[] buf;
	private int curpos = 0;
	private int maxCur = 0;
	
	public RtByteBuffer() {
		this.buf = new byte[4000];
	}
	
	public RtByteBuffer(int capacity) {
		this.buf = new byte[capacity];
	}
	
	/**
	 * The given array becomes the buffer and curpos stays 0, so appends overwrite it from the
	 * start while toBytes still returns at least its full length.
	 */
	public RtByteBuffer(byte[] initialEntries) {
		this.buf = initialEntries;
		this.maxCur = this.buf.length;
	}
	
	public byte[] toBytes() {
		int max = maxCur;
		if (this.curpos > this.maxCur) {
			max = this.curpos;
		}
		// Returns the backing array itself when it is exactly filled, otherwise a copy of the
		// written range.
		if (max == this.buf.length) {
			return(this.buf);
		} else {
			return(Arrays.copyOfRange(this.buf, 0, max));
		}
	}
	
	public void append(byte b) {
		if (this.curpos+1 >= this.buf.length) {
			// allocate a larger buffer holding the same contents
			int newLen = this.buf.length*2;
			byte[] newBuf = new byte[newLen];
			for (int i=0, length = this.buf.length; i<length;i++) {
				newBuf[i]=this.buf[i];
			}
			this.buf = newBuf;
		}
		this.buf[this.curpos++] = b;
	}
	
	public void append(byte[] data) {
		if (this.curpos+data.length >= this.buf.length) {
			// allocate a larger buffer holding the same contents
			int newLen = this.buf.length*2;
			// Doubling may fall short: with length 4000, curpos 3000 and 6000 new bytes, 8000 is
			// below 9000, so 14000 is allocated.
			if (this.curpos+data.length > newLen) {
				newLen = newLen + data.length;
			}
			byte[] newBuf = new byte[newLen];
			for (int i=0, length = this.buf.length; i<length;i++) {
				newBuf[i]=this.buf[i];
			}
			this.buf = newBuf;
		}
		for (int i=0; i<data.length;i++) {
			this.buf[this.curpos++] = data[i];
		}
	}
	
	public void append(String text) {
		this.append(GuruUtilities.asBytes(text));
	}
	
	public void sep(Character c) {
		// ^ sys
		// + op
		// ~ obj
		// ` omap
		// = valuepair
		if (c == '^') {
			this.append((byte) 28);
		}
		if (c == '+') {
			this.append((byte) 29);
		}
		if (c == '~') {
			this.append((byte) 30);
		}
		if (c == '`') {
			this.append((byte) 31);
		}
		if (c == '=') {
			// Characters other than the five listed append nothing.
			this.append((byte) 61);
		}
	}
	
	public void appendLine(String text) {
		this.append(text);
		this.eol();
	}
	
	private void eol() {
		this.append((byte) 13);
		this.append((byte) 10);
	}
	

}
