/*
 * Static helpers shared across the program, with no state of their own. Byte and text converters
 * cover base-36 timestamps, base-64, hex, ISO-8859-1, SHA-1 and AES; file helpers read, gunzip,
 * save, copy and delete. Time helpers move between Unix seconds, guru seconds counted from
 * 1990-01-01T00:00:00 UTC and the yyyy-MM-dd'T'HH:mm:ss text form. A '^'-prefixed text notation is
 * parsed into tagged ordered maps inside an SmCborBuffer. The guru query helpers each build a
 * SystemMessage whose payload is one tagged map, send it synchronously through the app portal and
 * unpack the reply.
 */
package pelvono.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class GuruUtilities {
	
	/**
	 * Converts a base36 timedate stamp to a long. Stored as bytes an array of uppercase ascii.
	 * 
	 * @param Base36 as byte[]
	 * @return Long
	 */
	public static Long convertBase36(byte[] time) {
		// Each byte is one digit: bytes at or above 'A' (0x41) count from 10 by subtracting 0x37,
		// and others count from 0 by subtracting 0x30. For example "1Z" gives 1*36 + 35 = 71.
		long result = 0;
		int index = 0;
		int size = time.length;
		// index always equals i, so the digits are read left to right, most significant first.
		for (int i = 0; i < size; i++) {
			result *= 36;
			int next = time[index];
			if (next >= 0x41) {
				result += next - 0x37;
			} else {
				result += next - 0x30;
			}
			index++;
		}
		return result;
	}
	
	/**
	 * Gets a Long TimeDate value and returns a base 36 byte[8] array of uppercase ascii.
	 * 
	 * @param Long
	 * @return byte array of base 36 number
	 */
	public static byte[] convertBase36(Long time) {
		// The output is always eight digits, filled from the right with leading '0' padding.
		// Values of 36^8 or more keep only their low eight digits.
		byte[] rtn = new byte[8];
		long value = time;
		int pos = 7;
		for (int i = 0; i < 8; i++) {
			// Adding 48 maps 0..9 to '0'..'9'. For 10..35 the extra 7 skips from ':' to 'A', so 71
			// becomes "0000001Z".
			long result = (value % 36) + 48;
			if (result >= 48 + 10) {
				result += (65 - 58);
			}
			rtn[pos] = (byte) result;
			value = value / 36;
			pos--;
		}
		return rtn;
	}
	
	/** 
	 * Base64 encodes the low three bytes of the value.
	 * @param value
	 * @return base64 text as ISO-8859-1 bytes
	 */
	public static byte[] convertBase64(int value){
		// putInt writes big-endian, so indexes 1..3 hold the low three bytes and the top byte is
		// dropped. Three bytes always encode to four base-64 characters without padding, so
		// 0x010203 gives "AQID".
		ByteBuffer bytes = ByteBuffer.allocate(4);
		bytes.putInt(value);
		return asBytes(Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes.array(), 1, 4)));
	}
	
	/**
	 * Generic Base64 encoding. Changes bytes to base64.
	 * 
	 * @param data
	 * @return
	 */
	public static String convertBase64(byte [] data) {
		Base64.Encoder enc = Base64.getEncoder();
		return enc.encodeToString(data);
	}
	
	public static String getGuruFileNameFor(byte[] file) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The 20-byte SHA-1 digest goes through hexIt, giving 40 uppercase hex characters.
		byte[] bytesHash = md.digest(file);
		return (hexIt(bytesHash));
	}
	
	public static byte[] guruHash(byte[] bytes) {
		// Empty input returns a fixed digest decoded from the constant hex text rather than
		// calling the digest. Any digest failure returns null.
		if (bytes.length == 0)
			return unHexIt("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709");
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return md.digest(bytes);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Uses AES in ECB mode with PKCS5 padding, so the key must be a valid AES key length. Any
	 * failure, such as a bad key or bad padding, returns an empty array, whereas encryptAes
	 * returns null.
	 */
	public static byte[] decryptAes(byte[] toEncrypt, byte[] theKey)	{
		try {
			SecretKeySpec key = new SecretKeySpec(theKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] result = cipher.doFinal(toEncrypt);
			return result;
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	public static byte[] encryptAes(byte[] toEncrypt, byte[] theKey) {
		String str = new String(toEncrypt);
		// Same cipher settings as decryptAes. Failures are printed and fall through to the null
		// return.
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(theKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] result = cipher.doFinal(toEncrypt);
			return result;
		} catch (Exception e) {
			System.out.println("Error in encryptAes: " + e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the layout written by toModPowHex. The first four hex characters are the length prefix
	 * and are skipped, and the byte pairs are stored in reverse into ba, turning low-byte-first
	 * text into big-endian. For example "0100FF00" gives ba = {00, FF}, which is 255.
	 */
	public static BigInteger fromHexString(String s) {
		int len = s.length();
		byte[] ba = new byte[(len - 4) / 2];

		int j = ba.length - 1;
		for (int i = 4; i < len; i += 2)
			ba[j--] = (byte) Integer.valueOf(s.substring(i, i + 2), 16).intValue();

		// The signum of 1 makes the magnitude positive, even when its top bit is set.
		return new BigInteger(1, ba);
	}
	
	public static String toModPowHex(BigInteger key) {
		// toByteArray can add a leading zero sign byte, and that byte is dropped here so it is not
		// written as data.
		byte[] tmp = key.toByteArray();
		byte[] ba = null;
		if (tmp[0] == 0)
			ba = Arrays.copyOfRange(tmp, 1, tmp.length);
		else
			ba = tmp;
		int len = (ba == null) ? 0 : ba.length;
		// The byte count is rounded up to even, for example 3 to 4. The added zero bytes land at
		// the high end after the reversal.
		int newLen = 2 * ((len + 1) / 2);
		byte[] b = new byte[newLen];
		int j = len - 1;
		for (int i = 0; i < len; i++) // this is the LSB ordering
			b[i] = ba[j--];
		StringBuffer sb = new StringBuffer();
		// length prefix, low byte first
		addaByteTo(sb, (byte) ((0x0FF) & (newLen / 2)));
		addaByteTo(sb, (byte) ((0x0FF) & ((newLen / 2) >>> 8)));
		for (int k = 0; k < newLen; k++)
			addaByteTo(sb, b[k]);
		return sb.toString();
	}
	
	private static void addaByteTo(StringBuffer sb, byte b) {
		// Masking before the shift avoids sign extension of negative bytes. The digits come out in
		// uppercase.
		int hi = (0x000000F0 & b) >>> 4;
		int lo = (0x0000000F & b);
		sb.append((char) ((hi <= 9) ? ('0' + hi) : ('A' + hi - 10)));
		sb.append((char) ((lo <= 9) ? ('0' + lo) : ('A' + lo - 10)));
	}
	
	
	/**
	 * Returns null for a null or missing file and for any read error. The length is cast to int,
	 * and the whole file is taken with a single read call.
	 */
	public static byte[] getFile(File file) {
		if (file == null) return null;
		if (! file.exists()) return null;
		int flen = 0;
		byte[] bytes = null;
		InputStream din = null;
		try {
			flen = (int) file.length();
			din = new FileInputStream(file);
			bytes = new byte[flen];
			int cnt = din.read(bytes);
			// A short read only prints a warning. The returned array then keeps zero bytes after
			// the bytes that were read.
			if (cnt != flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
		} 
		catch (Exception e) { return null; }
		finally { try { din.close(); } catch (Exception e) {} }
		return bytes;
	}
	
	public static byte[] getGzFile(File input) {
        // The whole decompressed content is buffered in memory in 1024-byte chunks.
        // Try-with-resources closes both streams, and any error, including input that is not gzip,
        // returns null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fin = new FileInputStream(input); GZIPInputStream in = new GZIPInputStream(fin)) {
             byte[] buffer = new byte[1024];
             int len;
             while((len = in.read(buffer)) != -1){
               out.write(buffer, 0, len);
             }
		} catch (Exception e) {
			return null;
		}
		return out.toByteArray();
	}
	
	public static boolean saveFile(File f, byte[] bytes) {
		boolean result = true;
		FileOutputStream dout = null;
		try {
			// FileOutputStream truncates an existing file. The method returns false on any failure
			// instead of throwing.
			dout = new FileOutputStream(f);
			dout.write(bytes);
		}
		catch (Exception e) { e.printStackTrace(); result = false; }
		finally { try { dout.close(); } catch (Exception e) {} }
		return result;
	}
	
	public static byte[] getFile(String name) {
		return GuruUtilities.getFile(new File(name));
	}

	
	public static String hexIt(byte[] ba) {
		// Null or empty input returns "0" rather than empty text.
		int len = (ba == null) ? 0 : ba.length;
		if(len < 1) return "0";
		StringBuffer sb = new StringBuffer();

		try {
			for (int i = 0; i < len; i++) {

				// Masking to 0..255 avoids negative hex. Single-digit results get a leading '0' so
				// that each byte always takes two characters.
				String s = Integer.toHexString((0x0FF) & ba[i]);
				if (s.length() <= 1)
					sb.append('0');
				sb.append(s.toUpperCase());

			}
		} catch (Exception e) {
			System.out.println("Error in RiHexString.hexIt(): " + e);
		}
		return sb.toString();
	}
	
	public static byte[] unHexIt(String s) {
		// Input must hold an even number of hex digits, in either case, with two characters per
		// byte.
		int len = s.length();
		byte[] ba = new byte[len / 2];
		int j = 0;
		for (int i = 0; i < len; i += 2)
			ba[j++] = (byte) Integer.valueOf(s.substring(i, i + 2), 16).intValue();
		return ba;
	}
	
	public static byte[] reverse(byte[] array) {
		// Swaps in place and returns the same array, so the caller's array is changed.
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			byte temp = array[i];
			array[i] = array[j];
			array[j] = temp;
		}

		return array;
	}
	
	public static String getDateForGuruSecs(Long secs){
        ZonedDateTime utc =
                ZonedDateTime.ofInstant(Instant.ofEpochMilli((secs*1000) + getGuruTimeReferenceMs()), ZoneId.of("UTC"));
        return utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
	}
	
	public static String getDateForUnixSecs(Long secs){
        ZonedDateTime utc =
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(secs*1000), ZoneId.of("UTC"));
        return utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
	}
	
	/** 
	 * @param time
	 * @return unix seconds from String formatted in default guru time current pattern
	 */
	public static long getUnixSecondsFromGuruPattern(String time){
		DateTimeFormatter inFor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		// The text is taken as UTC wall time, so "1970-01-01T00:01:00" gives 60.
		LocalDateTime inDate = LocalDateTime.parse(time, inFor);
		
        ZonedDateTime inTz = 
            ZonedDateTime.of(inDate, ZoneId.of("UTC"));
		
        return inTz.toInstant().toEpochMilli()/1000;
	}

	
	/** 
	 * @param time
	 * @return guru seconds from String formatted in default guru time current pattern
	 */
	public static long getGuruSecondsFromGuruPattern(String time){
		DateTimeFormatter inFor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		// Inverse of getDateForGuruSecs: after subtracting the 1990 reference,
		// "1990-01-01T00:01:00" gives 60.
		LocalDateTime inDate = LocalDateTime.parse(time, inFor);
		
        ZonedDateTime inTz = 
            ZonedDateTime.of(inDate, ZoneId.of("UTC"));
		
        return (inTz.toInstant().toEpochMilli() - GuruUtilities.getGuruTimeReferenceMs())/1000;
	}
	
    
	/**
	 * @param time
	 * @param pattern
	 * @param from
	 * @param to
	 * @return
	 */
    public static String convertTimeZones(String time, String pattern,
            String from, String to) {
        // A null pattern, source zone or target zone falls back to the guru pattern or "UTC". The
        // same pattern is used both to parse and to format.
        DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern != null
                ? pattern : "yyyy-MM-dd'T'HH:mm:ss");
        LocalDateTime inDate = LocalDateTime.parse(time, format);

        ZonedDateTime inTz = ZonedDateTime.of(inDate,
                ZoneId.of(from != null ? from : "UTC"));
        // The instant stays fixed and only the wall-clock fields change. For example, a UTC time
        // sent to a zone two hours ahead comes out two hours later.
        ZonedDateTime utc = ZonedDateTime.ofInstant(inTz.toInstant(),
                ZoneId.of(to != null ? to : "UTC"));

        return utc.format(DateTimeFormatter.ofPattern(pattern != null ? pattern
                : "yyyy-MM-dd'T'HH:mm:ss"));
    }
	
	/**
	 * Find the first occurrence of value in bytes. Index of first occurrence or -1
	 * @param bytes
	 * @param target
	 * @return position in bytes of first occurrence of values, -1 if not found
	 */
	public static int findFirstByte(byte[] bytes, byte target){
		// Linear scan that returns the first index holding target.
		for( int i = 0; i < bytes.length; i++ ){
			if( bytes[i] == target )
				return i;
		}
		return -1;
	}
	
	/**
	 * Finds the value of a key=value field in a sequence of fields separated
	 * by 0x1C, 0x1D or sepBy. The key is matched case-insensitively.
	 * 
	 * @param bytes
	 * @param keyString
	 * @param sepBy
	 * @return the value, or null if the key is not found
	 */
	public static String findValueForKey(byte[] bytes, String keyString, int sepBy){
		// Fields have the form key=value and are separated by 0x1C, 0x1D or the low byte of sepBy.
		// Each candidate field's first byte is uppercased by subtracting 32 from any byte at or
		// above 'a', and compared with the key's first byte treated the same way.
		byte[] key = null;
		String tKey = "";
		int valStart = 0;
		try {
			key = keyString.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		byte tChar = 0;
		byte cTest = 0;
		if( key[0] >= 'a')
			cTest = (byte) (key[0] - 32);
		else 
			cTest = key[0];
		int i = 0;
		// Leading separators are skipped, so i starts at the first field.
		while( bytes[i] == 0x1c || bytes[i] == 0x1d || bytes[i] == (byte) sepBy)
			i++;
		boolean loop = true;
		while( i < bytes.length ){
			if( bytes[i] >= 'a')
				tChar = (byte) (bytes[i] - 32);
			else
				tChar = bytes[i];
			
			// Guarantees that the byte at i + key.length, which must be '=', is inside the array.
			if( i + key.length + 1 > bytes.length )
				return null;
			
			if( tChar == cTest && bytes[i+key.length] == '=' ){ 
				try {
					tKey = new String(Arrays.copyOfRange(bytes, i, i+key.length), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
				}
				// The full key is confirmed case-insensitively only after the cheap first-byte and
				// '=' checks pass. For "A=1" 0x1C "name=Bob" with key "NAME", the match is at 4
				// and the value starts at 9.
				if( keyString.equalsIgnoreCase(tKey)){
					valStart = i + key.length + 1;
					i = valStart;
					while( i < bytes.length ){
						if( bytes[i] == 0x1d || bytes[i] == 0x1c || bytes[i] == (byte) sepBy || i == bytes.length - 1){
							// At the last byte, i is moved one past it so that the final value
							// byte is included, which yields "Bob" in the example above.
							if( i == bytes.length - 1)
								i++;
							try {
								return new String(Arrays.copyOfRange(bytes, valStart, i), "ISO-8859-1");
							} catch (UnsupportedEncodingException e) {
								// ignore
							}
							return null;
						}
						i++;
					}
				}
			}
			// On no match, the loop steps forward until just past the next separator, so i lands
			// on the start of the next field. Running off the end returns null.
			i++;
			// skip to the start of the next field
			loop = true;
			while( loop ){
				if( i > bytes.length - 1 )
					return null;
				if( bytes[i] == 0x1d || bytes[i] == 0x1c || bytes[i] == (byte) sepBy ) 
					loop = false;
				i++;
			}
		}
		return null;
	}
	
	/// Searches data for the UTF-8 bytes of the pattern.
	/// Returns the 1-based position of the start of the first match, or -1.
	public static int primMatchPattern(byte [] data, String pattern){
		// The pattern is encoded as UTF-8 and the search starts at index 0.
		try {
			return primMatchBytePattern(data, pattern.getBytes("utf8"), 0);
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
    }
	
	///
	/// Finds the first occurrence of the pattern within the
	/// search array, starting at index from. The match is
	/// case specific and exact. This method is a KMP search.
	///
	/// @param data The search array
	/// @param pattern The search pattern
	/// @param from The index to start searching at
	/// @return The 1-based position of the start of the first occurrence, or -1
	///
    public static int primMatchBytePattern(byte[] data, byte[] pattern, int from){

	    int[] failure; 		
    	// The failure table lets a mismatch fall back within the pattern instead of moving back in
    	// data, so each data byte is visited once. The pattern must hold at least one byte,
    	// because pattern[0] is read before any length check.
    	failure = primMatchBytePatternFailCk(pattern);
		
		int j = 0; /// j is the number chars matched in the pattern
		int start = from;
        int i = start; /// i is the index for the search array {data}
        // The search starts at from, but the position returned is still counted from the start of
        // data.
        while( i < data.length ){
			while(j > 0 && pattern[j] != data[i] )
				j = failure[j - 1];
			if( pattern[j] == data[i] ){
				j++;
			}
			if( j == pattern.length ){ /// yes we found first instance
				// i is the last matched index, so the 0-based start is i - length + 1, and one
				// more makes it 1-based. For example, "cab" in "abcab" ends at 4 and returns 3.
				return i - pattern.length + 2;
			}
			i++; /// move to next index
		}
		return -1;
    }

	///
	/// Builds the KMP failure table for the pattern
	/// @param pattern Pattern to check
	/// @return the fail array
	///
    private static int[] primMatchBytePatternFailCk(byte[] pattern){
		// failure[i] is the length of the longest proper prefix of pattern[0..i] that is also a
		// suffix of it, so "abab" gives {0, 0, 1, 2}.
		int[] failure = new int[pattern.length];
		int i;
		int j = 0;
        for(i = 1; i < pattern.length; i++){
			while(j > 0 && pattern[j] !=  pattern[i] )
				j = failure[j - 1];
			if(pattern[j] ==  pattern[i] ) 
				j++;
			failure[i] = j;
		}
		return failure;
    }

	public static RtByteBuffer writeCff(RtByteBuffer bytes, byte[] timeSt ){
		RtByteBuffer rtn = new RtByteBuffer();
		// The first line is a six-character stamp: either the first six bytes of timeSt, or the
		// current guru time in base 36 without its first two of eight digits.
		if (timeSt != null) {
			try {
				rtn.appendLine(new String(Arrays.copyOf(timeSt, 6),"ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			String gtime = asString(convertBase36(GuruUtilities.guruTime()));
			rtn.appendLine( gtime.substring(2, 8));
		}
		rtn.append(bytes.toBytes());
		rtn.appendLine(":CHECKSUM");
		// The sum covers every byte except LF and CR. Bytes are signed, so values above 0x7F
		// reduce the sum.
		int cks = 0;
		byte[] attrBytes = rtn.toBytes();
		for (int i = 0; i < attrBytes.length; i++) {
			byte c = attrBytes[i];
			if (!(c == 10 || c == 13)) {
				cks += c;
			}
		}
		rtn.appendLine(cks + "");
		/// now the checksum has been put into the cff so we need to set control char to increase
		/// checksum to next multiple of 256
		cks = 0;
		attrBytes = rtn.toBytes();
		for (int i = 0; i < attrBytes.length; i++) {

			byte c = attrBytes[i];
			if (!(c == 10 || c == 13)) {
				cks += c;
			}
		}

		// The five pad characters always contribute 5*48 = 240 on top of pad, and the +16 makes
		// that 256. For a non-negative sum the total therefore becomes the next multiple of 256
		// above cks, plus 256. For example cks = 1000 gives pad 40, written as 'X' then four '0',
		// for a total of 1280.
		int pad = (256 - (cks % 256)) + 16;
		for (int i = 0; i < 5; i++) {
			// Each 'z' carries 74 above '0', so the five characters can hold up to 370, which
			// covers the largest pad of 272.
			if (pad > 74) {
				rtn.append((byte) 'z');
				pad -= 74;
			} else {
				if (pad == 0) {
					rtn.append((byte) '0');
				} else {
					rtn.append((byte) (48 + pad));
					pad = 0;
				}
			}
		}
		return rtn;
	}
	public static List<String> sortedKeys(Set<String> keys, Comparator<String> c) {
		// The default comparator orders keys case-insensitively. When toLowerCase hits a null, the
		// catch places null keys first.
		if(c == null) c = new Comparator<String>() {
			
			@Override
			public int compare(String s1, String s2) {
				try {
					return s1.toLowerCase().compareTo(s2.toLowerCase());
				} catch (NullPointerException e) {
					if(s1 == null && s2 == null)
						return 0;
					if(s1 == null)
						return -1;
					return 1; 
				}
			}
		};
		// The keys are sorted into a new list, and the given set is left unchanged.
		List<String> sorted = new ArrayList<>(keys);
		Collections.sort(sorted, c);
		return sorted;
	}
	
	public static byte[] asBytes(String string) {
		if (string == null)
			return new byte[0];
		byte[] rtn = null;
		try {
			// ISO-8859-1 maps each character to exactly one byte, and characters above 0xFF become
			// '?'. A null string gives an empty array.
			rtn = string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	public static String asString(byte[] bytes) {
		if (bytes == null)
			return new String();
		String rtn = null;
		try {
			// Each byte maps to one character with the same value, so asBytes(asString(b)) returns
			// the same bytes. Null gives empty text.
			rtn = new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	public static Long guruTime() {
		// Returns whole seconds elapsed since 1990-01-01T00:00:00 UTC. Every field of the
		// reference calendar is set, including milliseconds, so nothing is left over from the
		// current time.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		epoch.set(Calendar.YEAR, 1990);
		epoch.set(Calendar.MONTH, 0);
		epoch.set(Calendar.DATE, 1);
		epoch.set(Calendar.HOUR_OF_DAY, 0);
		epoch.set(Calendar.MINUTE, 0);
		epoch.set(Calendar.SECOND, 0);
		epoch.set(Calendar.MILLISECOND, 0);
		long delta = cal.getTimeInMillis() - epoch.getTimeInMillis();
		return delta / 1000;
	}
	
	public static Long getGuruTimeReferenceMs() {
		// The reference instant in epoch milliseconds, built the same way as in guruTime. It is
		// used to convert between guru and Unix time.
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		epoch.set(Calendar.YEAR, 1990);
		epoch.set(Calendar.MONTH, 0);
		epoch.set(Calendar.DATE, 1);
		epoch.set(Calendar.HOUR_OF_DAY, 0);
		epoch.set(Calendar.MINUTE, 0);
		epoch.set(Calendar.SECOND, 0);
		epoch.set(Calendar.MILLISECOND, 0);
		return epoch.getTimeInMillis();
	}
	
	public static HashMap<String,String> stringsAsHashMap(String[] keyVals) {
		HashMap<String, String> map = new HashMap<>();
		for(int i=0, cnt=keyVals.length; i<cnt; i++) {
			String keyVal = keyVals[i];
			// The split happens only at the first '=', so "a=b=c" maps "a" to "b=c". Every entry
			// must contain '=' or kv[1] throws, and later duplicate keys overwrite earlier ones.
			String[] kv = keyVal.split("=", 2);
			map.put(kv[0], kv[1]);
		}
		return map;
	}
	
	public static SmOmap stringsAsSmOmap(String[] keyVals) {
		return new SmOmap(stringsAsHashMap(keyVals));
	}
	
	/**
	 * Returns key-value pairs in the form x=y as a hashmap
	 * @param args
	 * @return
	 */
	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> startupArgs = new HashMap<>();
		int len = args.length;
		for (int i = 0; i < len; i++) {
	        // An argument without '=' maps to "true", and "port=80" maps "port" to "80". Later
	        // duplicates overwrite earlier ones.
	        int pos = args[i].indexOf('=');
	        if(pos < 0){
	        	startupArgs.put(args[i], "true");
	        } else {
	        	startupArgs.put(args[i].substring(0,pos), args[i].substring(pos+1, args[i].length()));
	        }	
		}
		return startupArgs;
	}
	
	public static ArrayList<SmOmap> convertStringToSmOmaps(String src){
		ArrayList<SmOmap> rtnList = new ArrayList<>();
		SmCborBuffer buffer = new SmCborBuffer();
		// The buffer must be rewound after writing so that reading starts at the first map. One
		// SmOmap is then read per top-level section.
		GuruUtilities.insertRiri(src, buffer);
		buffer.rewind();
		while(!buffer.atEnd()){
			rtnList.add(buffer.getOmap());
		}
		return rtnList;
	}

	public static void insertRiri(String[] lines, SmCborBuffer buffer){
		int startLine = 0;
		// Leading comment lines are skipped. The first non-comment line starts the body, and later
		// comment lines are dropped.
		while( lines[startLine].trim().startsWith("//") )
			startLine++;
		String body = lines[startLine++].trim();

		boolean inBlock = false;
		for( int i = startLine; i < lines.length; i++ ){
			String line = lines[i].trim();
			// Lines are trimmed and joined with no separator. Lines inside a quoted block, opened
			// by a line starting with '"' and closed by a line ending with '"', are joined with
			// spaces, so wrapped text keeps its word breaks.
			if(!line.startsWith("//")){
				if (inBlock) {
					if(line.endsWith("\"")){
						inBlock = false;
						body += line.substring(0, line.length() - 1);
						
					}else{
						body += line + " ";
					}
				} else if (line.startsWith("\"")) {
					inBlock = true;
					body += line.substring(1, line.length()) + " ";
				} else {
					body += line;
				}
			}
		}
		insertRiri(body, buffer);
	}

	public static void insertRiri(String riri, SmCborBuffer buffer){
		// Input that does not start with '^' writes nothing. Each '^' section splits on '+': the
		// first element is the tag and the rest are key=value pairs.
		if( riri.charAt(0) != '^' )
			return;
		String[] omaps = riri.substring(1).split("\\^");
		ArrayList<String> sections = new ArrayList<>(Arrays.asList(omaps));
		boolean continuation = false;
		while (! sections.isEmpty()){
			String nextSection = sections.remove(0);
			String[] msg = nextSection.split("\\+");
			// After a nested map, the next section continues the outer map. Its first element is
			// skipped, because such sections start with '+'. For "^T+a=1+b=^c=2^+d=3" the result
			// is map T{a:1, b:{c:2}, d:3}.
			if (continuation) {
				if(msg[msg.length - 1].endsWith("=")){
					insertValuesIntoCbor(msg,1, msg.length - 2, buffer);
					// A trailing '=' marks a key whose value is the nested map in the following
					// section. The '=' is stripped so that only the key is written.
					buffer.put(msg[msg.length - 1].substring(0,msg[msg.length - 1].length() - 1));
					processEmbeddedOmap( sections, buffer );
					// When nothing follows the nested map, the outer map is closed at once rather
					// than waiting for a continuation section.
					if( sections.isEmpty() )
						buffer.end();
				} else {
					insertValuesIntoCbor(msg,1, msg.length - 1, buffer);
					buffer.end();
					continuation = false;
				}
			} else {
				buffer.startOmap(msg[0]);
				if(msg[msg.length - 1].endsWith("=")){
					insertValuesIntoCbor(msg,1, msg.length - 2, buffer);
					buffer.put(msg[msg.length - 1].substring(0,msg[msg.length - 1].length() - 1));
					processEmbeddedOmap( sections, buffer );
					continuation = true;
					if( sections.isEmpty() )
						buffer.end();
				} else {
					insertValuesIntoCbor(msg,1, msg.length - 1, buffer);
					continuation = false;
					buffer.end();
				}
			}
		}
	}
	private static void processEmbeddedOmap( ArrayList<String> sections, SmCborBuffer buffer ){
		// Consumes one section and always closes the map it opens. At least one section must
		// remain, because remove(0) throws on an empty list.
		String nextSection = sections.remove(0);
		String[] msg = nextSection.split("\\+");
		int start = 0;
		// A first element containing '=' is already a pair, so the map has no tag. Otherwise that
		// element is the tag and the pairs start at index 1.
		if(msg[0].contains("=")){
			buffer.startOmap(null); // no tag
		}else{
			buffer.startOmap(msg[0]);
			start = 1;
		}
		if(msg[msg.length - 1].endsWith("=")){
				insertValuesIntoCbor(msg,start, msg.length - 2, buffer);
				buffer.put(msg[msg.length - 1].substring(0,msg[msg.length - 1].length() - 1));
				processEmbeddedOmap(sections, buffer);
		} else {
			insertValuesIntoCbor(msg,start, msg.length - 1, buffer);
		}
		buffer.end();
	}
	private static void insertValuesIntoCbor(String[] msg, int start, int end, SmCborBuffer buffer ){
		// end is inclusive. Each element must contain '=', and the key is the text before the
		// first '='.
		for( int i = start; i <= end; i++ ){
			int equals = msg[i].indexOf("=");
			buffer.put(msg[i].substring(0, equals));
			String value = msg[i].substring(equals + 1, msg[i].length());
			// A value starting with '~' becomes an array split on '~'. An element starting with
			// '`' becomes an inner array split on '`', skipping the empty text before the first
			// '`'. For example "v=~1~`a`b~2" gives [1, [a, b], 2].
			if(value.startsWith("~")){
				String[] array = value.substring(1).split("~");
				buffer.startArray();
				for( int j = 0; j < array.length; j++ ){
					if( array[j].startsWith("`")){
						String[] bt = array[j].split("`");
						buffer.startArray();
						for( int k = 1; k < bt.length; k++ ){
							buffer.put(PelvonoListString.fromDef(bt[k]));
						}
						buffer.end();
					} else {
						buffer.put(PelvonoListString.fromDef(array[j]));
					}
				}
				buffer.end();
			} else {
				buffer.put(PelvonoListString.fromDef(value));
			}
		}
	}

	public static void main(String[] args){
		byte[] bytes = GuruUtilities.asBytes("test this one");
		// (byte)255 is -1, so isAscii prints false.
		bytes[5] = (byte)255;
		System.out.println(GuruUtilities.isAscii(bytes));
	}
	/**
	 * Convenience method for saving system object to named channel using app portal
	 * 
	 * @param attrs
	 * @param data
	 * @param clientPortal
	 */
	public static void guruObjectSave(
			Map<String, String> attrs, 
			byte[] data, 
			PelvonoAppPortalInterface clientPortal ){
		// The payload is an "OS" map holding attrs under "attributes". The map is closed before
		// the data is added, so the raw bytes follow the map, and any reply is ignored.
		SystemMessage sm = new SystemMessage("guru", "action", null, clientPortal.getChannel());
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(attrs);
		sm.getPayload().end();
		sm.add(data);
		clientPortal.sendSyncSmToCell(sm, null);
	}
	
	/**
	 * Looks for a guru object meeting the query terms and returns it.
	 * If there is more than one, the most recently updated matching
	 * object is returned.
	 * 
	 * @param query
	 * @param clientPortal
	 * @return
	 */
	public static GuruObject guruObjectRetrieve(
			Map<String, String> query, 
			PelvonoAppPortalInterface clientPortal ){
		// Asks for the most recent match with sort "last", and waits up to 30 seconds. The reply
		// is read as an attribute map followed by data bytes. An error reply or no reply gives an
		// empty GuruObject, never null, and only the no-reply case is logged.
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("OA");
		sm.getPayload().put("query"); sm.add(query);
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return new GuruObject();
					reply.rewind();
					return new GuruObject(reply.nextOmap().toMap(), reply.nextBytes());
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return new GuruObject();
	}
	
	/**
	 * Looks for a guru object meeting the query terms and returns its
	 * attributes without data. If there is more than one, the most
	 * recently updated matching object is used.
	 * 
	 * @param query
	 * @param clientPortal
	 * @return
	 */
	public static GuruObject guruObjectKeys(
			Map<String, String> query, 
			PelvonoAppPortalInterface clientPortal ){
		// Same request as guruObjectRetrieve, but tagged "KA", and only the attribute map is read
		// from the reply.
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("KA");
		sm.getPayload().put("query"); sm.add(query);
		sm.getPayload().put("sort", "last");
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return new GuruObject();
					reply.rewind();
					return new GuruObject(reply.nextOmap().toMap());
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return new GuruObject();
	}
	
	/**
	 * Gets the values of the specified key(s) for the matching objects, one tuple per object
	 * 
	 * @param query
	 * @param keys
	 * @param clientPortal
	 * @return
	 */
	public static ArrayList<String[]> guruKeyTuples(
			Map<String, String> query,
			ArrayList<String> keys,
			String sort, 
			PelvonoAppPortalInterface clientPortal ){
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query"); sm.add(query);
		// A null sort sends "all".
		if (sort == null) sm.getPayload().put("sort","all"); else sm.getPayload().put("sort", sort);
		sm.getPayload().put("keys"); sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return null;
					reply.rewind();
					// The reply is one flat array, cut into tuples of keys.size() values each. For
					// keys [a, b], values [1, 2, 3, 4] give [1, 2] and [3, 4], so the count must
					// be a multiple of the key count. An error or no reply returns null.
					ArrayList<String> values = reply._payload.getArray().toList();
					int size = keys.size();
					ArrayList<String[]> answer = new ArrayList<>(); 
					for (int i=0; i < values.size(); i+=size){
						String[] next = new String[size]; 
						for (int j=0; j < size; j++)
							next[j]=values.get(i + j);
						answer.add(next);
					}
					return answer; 
				} else {
					clientPortal.logError("no response from guru access request");
				}
		return null;
	}

	
	/**
	 * Gets the values of each specified key for the matching objects, one array per key
	 * 
	 * @param query
	 * @param keys
	 * @param clientPortal
	 * @return
	 */
	public static HashMap<String, SmArray> guruKeyValues(
			Map<String, String> query,
			ArrayList<String> keys,
			String sort, 
			PelvonoAppPortalInterface clientPortal ){
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("KV");
		sm.getPayload().put("query"); sm.add(query);
		if (sort == null) sm.getPayload().put("sort","all"); else sm.getPayload().put("sort", sort);
		sm.getPayload().put("keys"); sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return null;
					reply.rewind();
					HashMap<String, SmArray> answer = new HashMap<>();
					// One array is read from the reply for each key, in the list's order, so the
					// reply must hold one array per key in that order.
					keys.forEach(k->answer.put(k, reply._payload.getArray()));
					return answer; 
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return null;
	}
	
	// Same as above, sent to the given guru with the given scope
	public static HashMap<String, SmArray> guruKeyValues(
			String targetGuru,
			String scope,
			Map<String, String> query,
			ArrayList<String> keys,
			String sort, 
			PelvonoAppPortalInterface clientPortal ) {
		// Addressed to targetGuru instead of "guru", and adds "scope" to the request map.
		SystemMessage sm = new SystemMessage(targetGuru, "action", null, null);
		sm.getPayload().startOmap("KV");
		sm.getPayload().put("query"); sm.add(query);
		if (sort == null) sm.getPayload().put("sort","all"); else sm.getPayload().put("sort", sort);
		sm.getPayload().put("scope", scope);
		sm.getPayload().put("keys"); sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return null;
					reply.rewind();
					HashMap<String, SmArray> answer = new HashMap<>();
					keys.forEach(k->answer.put(k, reply._payload.getArray()));
					return answer;
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return null;
	}
	
	/**
	 * Gets the values of each specified key for the matching objects, one array per key
	 * 
	 * @param query
	 * @param keys
	 * @param clientPortal
	 * @return
	 */
	public static HashMap<String, SmArray> guruKeyValues(
			SmOmap query,
			ArrayList<String> keys,
			String sort, 
			PelvonoAppPortalInterface clientPortal ){
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("KV");
		// The SmOmap query is written directly into the payload rather than added through sm.add.
		sm.getPayload().put("query"); sm.getPayload().put(query);
		if (sort == null) sm.getPayload().put("sort","all"); else sm.getPayload().put("sort", sort);
		sm.getPayload().put("keys"); sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return null;
					reply.rewind();
					HashMap<String, SmArray> answer = new HashMap<>();
					keys.forEach(k->answer.put(k, reply._payload.getArray()));
					return answer; 
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return null;
	}
	
	// Same as above, sent to the given guru with the given scope
	public static HashMap<String, SmArray> guruKeyValues(
			String targetGuru,
			String scope,
			SmOmap query,
			ArrayList<String> keys,
			String sort, 
			PelvonoAppPortalInterface clientPortal ) {
		// Combines a target guru and scope with an SmOmap query. The reply is read one array per
		// key, as in the other overloads.
		SystemMessage sm = new SystemMessage(targetGuru, "action", null, null);
		sm.getPayload().startOmap("KV");
		sm.getPayload().put("query"); sm.getPayload().put(query);
		if (sort == null) sm.getPayload().put("sort","all"); else sm.getPayload().put("sort", sort);
		sm.getPayload().put("scope", scope);
		sm.getPayload().put("keys"); sm.add(keys);
		sm.getPayload().end();
		sm.setTimeOutSecs(30);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm, null);
		if( reply != null ){
					if( reply.isError() )
						return null;
					reply.rewind();
					HashMap<String, SmArray> answer = new HashMap<>();
					keys.forEach(k->answer.put(k, reply._payload.getArray()));
					return answer;
				} else {
					clientPortal.logError("no response from guru read request");
				}
		return null;
	}

	public static boolean deleteDirectory(File dir) {
		// A plain file is deleted directly. Directories are emptied depth-first, and the result is
		// only whether dir itself was deleted, which fails if any child remains.
		if(!dir.isDirectory())
			return dir.delete();
		File[] ent = dir.listFiles();
				for (  File s: ent) {
					deleteDirectory(s);
				}
		return dir.delete();
	}

	/**
	 * @param time
	 * @param from
	 * @param to
	 * @return
	 */
	public static String convertTimeZones(LocalDateTime time, String from, String to) {
        // Unlike the String overload, there are no defaults: both zone ids are required, and the
        // output always uses the guru pattern.
        ZonedDateTime inTz = 
            ZonedDateTime.of(time, ZoneId.of(from));
        
        ZonedDateTime utc = inTz.withZoneSameInstant(ZoneId.of(to));
        
        DateTimeFormatter outFor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        return utc.format(outFor);
	}

	
	public static boolean isAscii(byte[] bytes){
		for(int i = 0; i < bytes.length; i++){
			// Java bytes are signed, so any byte of 0x80 or above is negative and fails, and zero
			// bytes fail too. An empty array returns true.
			if( bytes[i] <= 0 )
				return false;
		}
		return true;
	}
	
	public static Path copyFile(File from, File to)  {
		try {
			// Overwrites an existing target and returns its path. An IOException is printed and
			// gives null.
			return Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
