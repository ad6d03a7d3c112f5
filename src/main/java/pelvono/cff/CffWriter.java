package pelvono.cff;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import pelvono.util.GuruUtilities;

/**
 * Line-based writer: newLine always writes CRLF, and the checksum adds the full value of every
 * character except CR and LF.
 */
public class CffWriter extends BufferedWriter {

  private int checksum = 0;
  private boolean _pushdown = false;
  private ByteArrayOutputStream _byteStream;

  /**
   * @param ostream byte stream the cff output is collected in
   */
  public CffWriter(ByteArrayOutputStream ostream) {
    super(new OutputStreamWriter(ostream));
    _byteStream = ostream;
  }
  
  public CffWriter(Writer writer) {
	super(writer);
  }
  
  /**
   * Will return a cff file with a first line holding the guru time and a closing checksum
   * @param cffbody byte array of the cff body
   * @return byte array of a cff file, or null for a writer made on a Writer (the file went there)
   */
  public byte[] toCffBytes(byte[] cffbody) {
	  try {
		  //write the first line
		  writeFirstLine();
		  // Splits on any line break. Lines before the first ':' line are dropped, and everything
		  // from ":CHECKSUM" on is replaced by a freshly computed checksum. Without those lines
		  // the index runs past the end, and the catch returns what was written so far.
		  String[] cfflines = GuruUtilities.asString(cffbody).split("\\R");
		  //skip up to the first item
		  int index = 0;
		  while (!cfflines[index].startsWith(":")) {
			  index++;
		  }
		  //Now I can go in chunks (items)
		  do {
			  while (!cfflines[index].startsWith(":CHECKSUM")) {
				  this.putLine(cfflines[index]);
				  index++;
			  }
			  //Once I get to the :CHECKSUM I write the final item in properly and close
			  writeTheChecksum();
			  //Need to flush
			  flush();
			  return _byteStream == null ? null : _byteStream.toByteArray();
		  } while (true);

	  } catch (Exception e) {
	  	//catch anything and return whatever was written
	  } finally {
		  try {
			close();
		  } catch (Exception e) {
		  	//nothing to do here
		  }
	  }
	  return _byteStream == null ? null : _byteStream.toByteArray();
  }
  
  /**
   * Write the first line with the guruTime
   * @throws IOException
   */
  public void writeFirstLine() throws IOException {
	  String gtime = GuruUtilities.asString(GuruUtilities.convertBase36(GuruUtilities.guruTime()));
	  // Keeps six characters, so the base-36 text must be at least 8 characters long.
	  gtime = gtime.substring(2, 8);
	  putLine(gtime);
  }

  /**
   * Remap characters as follows:<blockquote><pre>
   *   0x000B = ','
   *   0x000C = ';'
   *   0x000E = '\n'
   *   0x000F = '\r'
   *   </pre></blockquote>
   * @see #unmapChars(String s)
   */
  public static final String remapChars(String s) {
    return CffReader.remapChars(s);
  }

  public static final String unmapChars(String s) {
    return CffReader.unmapChars(s);
  }

  public int getChecksum() {
    return checksum;
  }

  private void makeCheckSumZero() throws IOException {
    // Writes five digits from '0' upward whose values sum to 240 + pad, which makes the total a
    // multiple of 256. Example: checksum 1000, 1000 % 256 = 232, pad = 40, so 'X' then four '0'
    // add 280, and 1280 = 5 * 256. pad is at most 272, which fits in five characters ('z' is '0' +
    // 74).
    int pad = 256 - (getChecksum() % 256) + 16;
    char tch;
    for(int i=0; i<5; i++) {
      if (pad > (74)) {
        tch = 'z';
        pad -= 74;
      }
      else if (pad == 0) {
        tch = '0';
      }
      else {
        tch = (char)('0' + pad);
        pad = 0;
      }
      write(tch);
    }
  } // makeCheckSumZero()

  public void putItem(String s) throws IOException {
    putItem(s, _pushdown);
  }

  /**
   * Writes an item header followed by each non-null entry of contents as a line.
   */
  public void emitItem(String itemName, List contents) throws IOException {
	  int clen = contents.size();
	  this.putItem(itemName);
	  for(int i=0; i<clen; i++) {
		  //null items are skipped
		  Object ob = contents.get(i);
		  if (ob != null) {
			  this.write(ob.toString());
			  this.newLine();
		  }
	  }
  }

  /**
   * Use :: for pushdown records.
   */
  public void putItem(String s, boolean pushdown) throws IOException {
    if (pushdown) {
      write("::");
    }
    else {
      write(':');
    }
    if (s != null) {
      write(s);
    }
    newLine();
    // Pushdown applies to one item only.
    _pushdown = false;
  }

  public void putLine(String[] sa) throws IOException {
    if (sa == null) return;
    int len = sa.length;
    if (len > 0) {
      write(sa[0]);
    }
    for(int i=1; i<len; i++) {
      write(',');
      write(sa[i]);
    }
    newLine();
  }

  public void putLine(String s) throws IOException {
    write(s);
    newLine();
  }

  public void putLine(List list) throws IOException {
    int len = (list==null) ? 0 : list.size();
    for(int i=0; i<len; i++) {
      Object ob = list.get(i);
      if (ob != null) {
        write(ob.toString());
        newLine();
      }
    }
  }

  public void setPushdown(boolean b) {
    _pushdown = b;
  }

  public void newLine() throws IOException {
    write('\r');
    write('\n');
  }

  public void write(int c) throws IOException {
    super.write(c);
    if (c != '\n' && c != '\r') {
      checksum += c;
    }
  }

  public void write(char[] cbuf, int off, int len) throws IOException {
    for(int i=off; i<off + len; i++) {
      char c = cbuf[i];
      if (c != '\n' && c != '\r') {
        checksum += c;
      }
    }
    super.write(cbuf, off, len);
  }

  /**
   * Only characters in the range off to off + len are counted. Writer.write(String) also passes
   * through here, so putLine(String) is counted.
   */
  public void write(String s, int off, int len) throws IOException {
    char[] cbuf = s.toCharArray();
    for(int i=off; i<off + len; i++) {
      char c = cbuf[i];
      if (c != '\n' && c != '\r') {
        checksum += c;
      }
    }
    super.write(cbuf, off, len);
  }

  public void writeTheChecksum() throws IOException {
    putLine(":CHECKSUM");
    // These digits are counted before makeCheckSumZero reads the total, so the padding also
    // balances them.
    putLine(""+getChecksum());
    makeCheckSumZero();
    newLine();
  }

  public static void main(String[] args) {
    int pad = 0x9F; /* 0x9F is 159 decimal */
    char tch;
    for(int i=0; i<5; i++) {
      if (pad > (74)) {
        tch = 'z';
        pad -= 74;
      }
      else if (pad == 0) {
        tch = '0';
      }
      else {
        tch = (char)('0' + pad);
        pad = 0;
      }
    }
  }
}
