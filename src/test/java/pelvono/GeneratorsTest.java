/*
 * Runs the id generator and the certificate generator through their mains, capturing what they
 * print, and checks the id's form and that the printed key pair round-trips a number. A second
 * test makes saving a node key fail by removing its home.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import pelvono.guru.GuruCertGenerator;
import pelvono.portal.NodeIdentifier;
import pelvono.util.GuruUtilities;

/** The generators' mains: a new cell id, and an RSA pair printed as CERT= and KEY=. */
public class GeneratorsTest {

	interface Main { void run() throws Exception; }

	/**
	 * Swaps System.out for a byte buffer while main runs and restores it in finally, so a throwing
	 * main still leaves output intact; the capture is split on any line break.
	 */
	static String[] output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString().split("\\R");
	}

	/** The number that a toModPowHex text starts with, and the rest of the text after it. */
	static Object[] number(String hex) {
		// The first four hex characters give a length with its two bytes swapped: a text starting
		// 2000 reads as 0x0020 = 32, so len = 32 * 4 + 4 = 132 characters, prefix included.
		int len = Integer.parseInt(hex.substring(2, 4) + hex.substring(0, 2), 16) * 4 + 4;
		return new Object[] { GuruUtilities.fromHexString(hex.substring(0, len)), hex.substring(len) };
	}

	@Test
	public void mainsPrintACellIdAndAnRsaPair() throws Exception {
		String id = output(() -> NodeIdentifier.main(new String[0]))[0];
		assertTrue(id.matches("X[0-9A-Z]+"), id);
		Thread.sleep(5);
		assertNotEquals(id, output(() -> NodeIdentifier.main(new String[0]))[0]);

		String[] lines = output(() -> GuruCertGenerator.main(new String[0]));
		assertTrue(lines[0].startsWith("CERT="));
		assertTrue(lines[1].startsWith("KEY="));
		Object[] modulus = number(lines[0].substring(5));
		Object[] exponent = number((String) modulus[1]);
		BigInteger n = (BigInteger) modulus[0];
		BigInteger d = (BigInteger) number(lines[1].substring(4))[0];
		assertEquals(1024, n.bitLength());
		BigInteger m = BigInteger.valueOf(123456789);
		assertEquals(m, m.modPow((BigInteger) exponent[0], n).modPow(d, n));
	}

	@Test
	public void aKeyFileThatCannotBeSavedIsAnError() throws Exception {
		File home = Files.createTempDirectory("node").toFile();
		HashMap<String,String> args = new HashMap<>();
		args.put("home", home.getPath());
		NodeIdentifier node = new NodeIdentifier(args);
		new File(home, "nodeKey.dat").delete();
		// delete removes only an empty directory, so the key file goes first; with home gone,
		// saveKeyFile must throw.
		home.delete();
		assertThrows(UncheckedIOException.class, () -> node.saveKeyFile(new byte[] {1}));
	}
}
