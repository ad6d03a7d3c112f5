/*
 * Checks the CBOR buffer, SmOmap and SmArray working together. One test writes every kind of value
 * into a SystemMessage payload and reads it back from the bytes. The others cover omap edits and
 * array iteration, type probing and skipping, a buffer left with open omaps, riri strings with
 * nested omaps, and riri conversions.
 */
package pelvono.sm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The CBOR payload as the connector carries it: written into a SystemMessage, sent as bytes,
 * read back through setPayload, SmOmap and SmArray.
 */
public class SmCborBufferTest {

	@Test
	public void payloadRoundTripsThroughSystemMessage() {
		SystemMessage out = new SystemMessage("guru", "action", "!1", "me");
		SmCborBuffer buf = out.getPayload();
		// Keys and values are written either as one put of a pair or as a key put followed by a
		// value put.
		buf.startOmap("OS");
		buf.put("text", "héllo");
		buf.put("long");
		// In CBOR, -70000 is a negative integer with argument 69999, which is above 65535 and so
		// needs a four-byte argument.
		buf.put(-70000L);
		buf.put("double");
		buf.put((Object)2.5);
		buf.put("bool");
		buf.put((Object)Boolean.TRUE);
		buf.put("bytes");
		// A length of 300 is over 255, so the CBOR byte-string header needs a two-byte length.
		buf.put(new byte[300]);
		buf.put("none");
		buf.put((String)null);
		buf.put("inner");
		HashMap<String,String> map = new HashMap<>();
		map.put("a", "1");
		buf.put(map);
		buf.put("list");
		SmArray array = new SmArray();
		array.add("x");
		array.add((Object)7L);
		buf.put(array);
		buf.end();

		SystemMessage in = new SystemMessage("guru", "action", "!1", "me");
		in.setPayload(out.getPayload().toBytes());
		SmOmap omap = in.nextOmap();
		// The payload holds just the one omap, so reading it leaves the message at its end.
		assertTrue(in.atEnd());
		assertEquals("OS", omap.getName());
		// "TEXT" finds the key written as "text", so keys are matched without regard to case.
		assertEquals("héllo", omap.get("TEXT"));
		assertEquals(-70000L, omap.get("long"));
		assertEquals(2.5, omap.get("double"));
		assertEquals(Boolean.TRUE, omap.get("bool"));
		assertArrayEquals(new byte[300], (byte[])omap.get("bytes"));
		assertTrue(omap.containsKey("none"));
		assertNull(omap.get("none"));
		assertEquals("1", ((SmOmap)omap.get("inner")).get("a"));
		// An omap written from a HashMap carries no name.
		assertNull(((SmOmap)omap.get("inner")).getName());
		SmArray list = omap.getArray("list");
		// Each array item prints with a leading "~".
		assertEquals("~x~7", list.toString());
	}

	@Test
	public void editsTypesAndEnds() {
		SmOmap omap = new SmOmap("x");
		omap.add("a", "1");
		omap.add("b", (Object)2L);
		omap.add("c", "3");
		// eraseKey also matches without regard to case and returns the value it removed.
		assertEquals(2L, omap.eraseKey("B"));
		assertEquals("^x+a=1+c=3", omap.toString());
		assertFalse(omap.containsKey("b"));

		SmArray array = new SmArray();
		array.add("one");
		array.add((String)null);
		array.add((Object)new SmOmap("o"));
		assertEquals(3, countItems(array));
		assertEquals("one", array.getNext());
		// A null string item is read back as "".
		assertEquals("", array.getNext());
		assertEquals("o", ((SmOmap)array.getNext()).getName());

		SmCborBuffer buf = new SmCborBuffer();
		buf.put("s");
		buf.put(new byte[] {1});
		buf.put(-1L);
		buf.put((Object)1.5f);
		buf.startArray();
		buf.end();
		buf.startOmap(null);
		buf.end();
		buf.put((Object)Boolean.FALSE);
		buf.put((String)null);
		// The types are listed in write order. skip passes a whole item, including an empty array
		// or an empty omap.
		String[] types = {"String", "Bytes", "Integer", "Float", "Array", "Omap", "Boolean", "Null"};
		for (String t : types) {
			assertEquals(t, buf.type());
			buf.skip();
		}
		assertTrue(buf.atEnd());
		// At the end, getString gives null. rewind returns the buffer with its read position at
		// the start.
		assertNull(buf.getString());
		assertEquals("s", buf.rewind().getString());
	}

	@Test
	public void openOmapEndsWithTheBytes() {
		SmCborBuffer buf = new SmCborBuffer();
		buf.startOmap("reply");
		buf.put("k", "v");
		buf.put("n");
		buf.startOmap(null);
		buf.put("m", "w");
		buf.end();
		// Two omaps are opened and only the inner one is ended, yet toBytes still gives bytes that
		// parse into an omap that can be extended.
		SmOmap copy = new SmCborBuffer(buf.toBytes()).getOmap();
		copy.add("more", "yes");
		assertEquals("yes", copy.get("more"));
		assertEquals("w", ((SmOmap)copy.get("n")).get("m"));
	}

	@Test
	public void ririNestedOmapsKeepTheirKeysAndClose() {
		SmCborBuffer buf = new SmCborBuffer();
		buf.addRiriString("^a+b=^c+d=^e+f=1");
		// A lone "^" after a value closes the nested omap, so "e" becomes a key of the outer omap
		// "a". Without it, omaps stay nested to the end, as in the first string.
		buf.addRiriString("^a+b=^c+d=1^+e=^f+g=2");
		buf.put("after");
		buf.rewind();
		assertEquals("^a+b=^c+d=^e+f=1", buf.getOmap().toString());
		SmOmap second = buf.getOmap();
		assertEquals("2", ((SmOmap)second.get("e")).get("g"));
		// "after" follows both omaps, so each omap ended where its string ended.
		assertEquals("after", buf.getString());
	}

	@Test
	public void ririAndCursorReadsGiveTheValues() {
		SmOmap omap = new SmOmap("x");
		omap.add("a", "1");
		omap.add("b", "2");
		omap.add(null, "free");
		omap.getName();
		assertEquals("2", omap.getNext("b"));
		// Converts the omap to riri bytes and parses it back; the text must be unchanged.
		assertEquals(omap.toString(), RiriUtilities.ririStringToOmaps(RiriUtilities.asRiriBytes(omap)).get(0).toString());

		HashMap<String,String> map = new HashMap<>();
		map.put("k", "~a~");
		assertEquals("k=a~", RiriUtilities.printWithSeps(RiriUtilities.asRiriBytes(map, '+')));
		SmCborBuffer buf = new SmCborBuffer();
		buf.put("raw".getBytes());
		assertEquals("raw", RiriUtilities.cborAsRiriString(buf));
	}

	/**
	 * The int array lets the lambda increment a count once for each item forEach visits.
	 */
	private int countItems(SmArray array) {
		int[] n = new int[1];
		array.forEach(v -> n[0]++);
		return n[0];
	}
}
