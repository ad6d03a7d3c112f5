package pelvono.sm;

import java.util.Base64;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * A display line: text with an optional header carrying tag, indent, attribute index, page index
 * and an optional action. The header is a marker byte (1, or 2 when there is an action) followed
 * by Base64 characters.
 */
public class PelvonoListString {

	private String _theString = "";
	private int _tag = 0;
	private int _indent = 0;
	private int _attribNdx = 0;
	private int _pageNdx = 0;
	private String _action = null;
	private byte[] _cachedRiriBytes = null;
	private byte[] _source = new byte[6];

	private static final PelvonoListString[] EMPTY_ARRAY = new PelvonoListString[0];

	public static String fromDef(String def) {
		if (!def.startsWith("%"))
			return def;
		int pos = def.indexOf(" ");
		if (pos < 0)
			return def;
		// Expected form: "%tag[:color[:indent]] text". Only an unparsable tag falls back to
		// returning def. A bad color or indent throws NumberFormatException.
		String[] fields = def.substring(1, pos).split(":");
		int tag = 0;
		try {
			tag = Integer.parseInt(fields[0]);
		} catch (NumberFormatException e) {
			return def;
		}
		int color = 0;
		int colorSet = 0;
		if (fields.length > 1) {
			int packedColor = Integer.parseInt(fields[1]);
			// The color value packs the set above the low 4 bits. Example: 37 gives colorSet 2 and
			// color 5.
			colorSet = packedColor >> 4;
			color = packedColor & 15;
		}
		int indent = 0;
		if (fields.length > 2) {
			indent = Integer.parseInt(fields[2]);
		}
		return new PelvonoListString(def.substring(pos + 1), tag, indent, color, colorSet, null).emitSelfAsString();
	}

	public PelvonoListString(String text, int tag, int indent, int attributesNdx, int pageNdx, String action) {
		this(text);
		_tag = tag;
		_indent = indent;
		_attribNdx = attributesNdx;
		_pageNdx = pageNdx;
		_action = action;
		_cachedRiriBytes = null;
	}

	public PelvonoListString(String text, int tag) {
		this(text);
		_tag = tag;
		_cachedRiriBytes = null;
	}

	public PelvonoListString(String text, int tag, int indent) {
		this(text);
		_tag = tag;
		_cachedRiriBytes = null;
		_indent = indent;
	}

	public PelvonoListString(String s) {
		this((s == null) ? null : GuruUtilities.asBytes(s));
	}

	// ========================================================================
	// convert from byte array (constructing from a const)
	// ========================================================================
	public PelvonoListString(byte[] bytes) {
		// The given array is cached, so emitSelfAsBytes returns it unchanged until a setter clears
		// the cache.
		_cachedRiriBytes = bytes;
		initFrom(bytes);
	}

	// ========================================================================
	// actual conversion from byte array (constructing from a const)
	// ========================================================================
	private void initFrom(byte[] bytes) {
		int bytesLen = ((bytes == null) ? 0 : bytes.length);

		if (bytesLen == 0)
			return;

		boolean isType1 = false;
		boolean isType2 = false;

		// Any other first byte means there is no header, and the whole array is the text in the
		// platform charset.
		switch (bytes[0]) {
		case 1:
			isType1 = true;
			break;
		case 2:
			isType2 = true;
			break;
		default:
			_theString = new String(bytes);
			return;
		}

		// decode attributes
		byte[] rawHeaderBytes = null;
		byte[] decodedHeader = null;
		int headerOffset = 0;
		int actionLength = 0;

		if (isType1) {
			// A type 1 input needs at least 5 bytes, and a type 2 input at least 7, or this
			// indexing throws.
			rawHeaderBytes = new byte[] { bytes[1], bytes[2], bytes[3], bytes[4] };
			headerOffset = 5;
		} else { // type 2 means there is special action in this
			// Two 'A' characters refill the positions the emitter leaves out. Those positions
			// encode byte 3 (always 0) and the top 4 bits of the action length's high byte. So
			// only action lengths below 4096 decode to the written value.
			rawHeaderBytes = new byte[] { bytes[1], bytes[2], bytes[3], bytes[4], (byte) 65, (byte) 65, bytes[5],
					bytes[6] };
			headerOffset = 7;
		}

		try {
			decodedHeader = Base64.getDecoder().decode(rawHeaderBytes);
			// 24-bit layout: bits 20-23 attribute, 16-19 indent, 14-15 page, 0-13 tag. Example:
			// attribute 3, indent 2, page 1, tag 5 gives 3293189.
			int val = (decodedHeader[2] & 255) + ((decodedHeader[1] & 255) << 8) + ((decodedHeader[0] & 255) << 16);

			_attribNdx = ((val >>> 20) & 15);
			_indent = ((val >>> 16) & 15);
			_pageNdx = ((val >>> 14) & 3);
			_tag = (val & 16383);

			if (isType2) {
				actionLength = ((decodedHeader[4] & 0xff) << 8) + (decodedHeader[5] & 0xff);
				if ((headerOffset + actionLength) > bytesLen) {
					System.out.println("Error parsing RiString (type 2) action cmd because of length: "
							+ "action cmd length=" + actionLength + ". Available string length=" + (bytesLen-headerOffset));
					// An action longer than the remaining bytes becomes an empty action, and the
					// text starts right after the header.
					actionLength = 0;
				}
				_action = new String(bytes, headerOffset, actionLength);
			}

		} catch (Exception e) {
			System.out.println("Unable to convert RiString header because: " + e);
		}

		int offset = headerOffset + actionLength;
		_theString = new String(bytes, offset, bytesLen - offset);

	}

	// ========================================================================
	// convert to byte array
	// ========================================================================
	public byte[] emitSelfAsBytes(boolean headerOnly) {

		if (_cachedRiriBytes != null && !headerOnly)
			return _cachedRiriBytes;

		// if there are no set attributes then just return the String itself as bytes
		if ((_tag == 0) && (_indent == 0) && (_attribNdx == 0) && (_pageNdx == 0) && (_action == null)) {
			// With no attributes, the output is the plain text with no header. A header-only
			// request then returns null.
			_cachedRiriBytes = _theString.getBytes();
			if (headerOnly) {
				return null;
			} else {
				return _cachedRiriBytes;
			}
		}

		// create the string header
		int expectedLen = 5 + ((_theString == null || ((headerOnly)) ? 0 : _theString.length()));

		// The expected length is only a starting capacity for the buffer.
		expectedLen += (_action == null ? 0 : _action.length() + 2);
		RtByteBuffer bytes = new RtByteBuffer(expectedLen);

		if (_action == null) {
			bytes.append((byte) 1);
		} else {
			bytes.append((byte) 2);
		}

		int val = 0;

		val |= _tag & 16383;
		val |= (_attribNdx & 15) << 20;
		val |= (_indent & 15) << 16;
		val |= (_pageNdx & 3) << 14;

		// _source is a 6-byte scratch reused across calls. Type 1 emits only the first 4 Base64
		// characters, which depend only on bytes 0-2, so leftover action bytes never leak.
		_source[2] = (byte) (val & 255);
		_source[1] = (byte) ((val & 65280) >>> 8);
		_source[0] = (byte) ((val & 16711680) >>> 16);
		int headerBytesLen = 3;
		byte[] actionBytes = null; // keep scope local
		int actionLength = 0;

		if (_action != null) {
			actionBytes = _action.getBytes();
			actionLength = actionBytes.length;

			_source[5] = (byte) (actionLength & 0xff);
			_source[4] = (byte) ((actionLength & 0xff00) >>> 8);
			_source[3] = 0;

			headerBytesLen = 6;
		}

		try {
			byte[] encoded = Base64.getEncoder().encode(_source);
			for (int i = 0; i < 4; i++) {
				bytes.append(encoded[i]);
			}

			// For type 2, characters 6-7 carry the low 12 bits of the action length. This gives
			// headers of 5 bytes (type 1) or 7 bytes (type 2), matching the offsets used by
			// initFrom.
			if (headerBytesLen == 6) {
				bytes.append(encoded[6]);
				bytes.append(encoded[7]);
			}

		} catch (Exception e) {
			System.out.println("Error creating RiString: " + e);
		}

		if (headerOnly) {
			return bytes.toBytes();
		}

		if (actionBytes != null) {
			bytes.append(actionBytes);
		}

		if (_theString != null) {
			bytes.append(_theString.getBytes());
		}

		_cachedRiriBytes = bytes.toBytes();

		return _cachedRiriBytes;
	}

	// ========================================================================
	// convert to String (including attributes)
	// ========================================================================
	public String emitSelfAsString() {
		return emitSelfAsString(false);
	}

	// ========================================================================
	// convert to String (including attributes, or only the header)
	// ========================================================================
	public String emitSelfAsString(boolean headerOnly) {
		// Null only when headerOnly is set and there are no attributes.
		byte[] bytes = emitSelfAsBytes(headerOnly);
		if (bytes == null) {
			return null;
		} else {
			return new String(bytes);
		}
	}

	// ========================================================================
	// change the text of the RiString
	// ========================================================================
	public void setString(String s) {
		_cachedRiriBytes = null;
		_theString = s;
	}

	// ========================================================================
	// get the text of the RiString
	// ========================================================================
	public String getString() {
		return _theString;
	}

	// ========================================================================
	// return the values of the sub-String which
	// represents the string's indetation in number of characters
	// ========================================================================
	public int getIndentVal() {
		return _indent;
	}

	// ================================================
	// set the attribute of the included String
	// ================================================
	public void setColorVal(int val) {
		_cachedRiriBytes = null;
		_attribNdx = val;
	}

	// ========================================================================
	// get the attribute (color) index
	// ========================================================================
	public int getAttrIndex() {
		return _attribNdx;
	}

	// ========================================================================
	// get font style (stored as the page index)
	// ========================================================================
	public int getFontStyle() {
		return _pageNdx;
	}

	// ========================================================================
	// get the label tag of this line
	// ========================================================================
	public int getTag() {
		return _tag;
	}

	// ========================================================================
	// get the action
	// ========================================================================
	public String getAction() {
		return _action;
	}

	public static PelvonoListString[] getAsArray(String s, char sepBy, int offset) {
		int strLen = ((s == null) ? 0 : s.length());
		// A negative offset skips a leading sepBy if present.
		if (offset < 0) // ignore leading offset character
		{ // if this string does not begin with the sepBy character, start at position
			// 0
			if (strLen < 1)
				return EMPTY_ARRAY;
			if (s.charAt(0) == sepBy)
				offset = 1;
			else
				offset = 0;
		}

		if ((strLen - offset) <= 0)
			return EMPTY_ARRAY;
		int fieldCnt = 0;

		for (int i = offset; i < strLen; i++) { // look for separators
			if (s.charAt(i) == sepBy) { // count the number of separators which will be 1 less than the number of
										// fields
				fieldCnt++;
			}
		}

		fieldCnt++; // include field in front of first separator

		// Example: "a|b|" split on '|' gives 3 fields: "a", "b" and "". Each field goes through
		// PelvonoListString(String), so a field starting with byte 1 or 2 is decoded as a header.
		PelvonoListString[] outArray = new PelvonoListString[fieldCnt]; // don't count the first string if it begins with
																	// sepBy

		// apparently fill this asplits array with fields
		int whichString = 0;

		boolean done = false;
		int i = offset;
		do {
			char ch;
			boolean loopDone = false;
			StringBuffer sb = new StringBuffer();
			do { // loop for a single field
				ch = s.charAt(i);
				if (ch == sepBy) {
					loopDone = true;
				} else
					sb.append(ch);
				i++;

				if ((i >= strLen)) {
					loopDone = true;
					done = true;
				}
			} while (!loopDone);
			outArray[whichString++] = new PelvonoListString(sb.toString());
		} while (!done);

		// a trailing separator leaves an empty last field
		if (whichString < fieldCnt) {
			outArray[whichString] = new PelvonoListString("");
		}

		return outArray;
	}

	public static void main(String[] args) {

		byte[] test = GuruUtilities.asBytes("test&test");
		test[4] = (byte) 31;
		String print = GuruUtilities.asString(test);
		char[] parray = print.toCharArray();
		Character.toChars(0x241d, parray, 4);
		System.out.println(parray);
		System.out.println(print.replace('\u001f', '\u241d'));

	}

	@Override
	public String toString() {
		return getString() + " tag:" + getTag();
	}
}
