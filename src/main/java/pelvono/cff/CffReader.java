/*
 * Reads a line-based text format where a line starting with ':' begins an item ('::' marks a
 * pushdown item), and the lines below it hold comma-separated fields, often key=value pairs. Each
 * read override adds the low byte of every character to a running checksum. mark and reset save
 * and restore that checksum and the pushdown flag, so a line that is read ahead and pushed back is
 * not counted twice. Line readers skip blank lines and lines starting with '//', and stop before
 * the next ':' line by resetting to their mark, so per-section loops end when they get null.
 */
package pelvono.cff;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

public class CffReader extends BufferedReader {

  /**
   * The checksum is the sum of the low 8 bits of each character counted, and prevchecksum is the
   * snapshot taken at the last mark.
   */
  private int checksum = 0;
  private int prevchecksum = 0;
  private static final String[] STRINGA0 = new String[0];
  /**
   * This is the read-ahead limit for mark. If more than this many characters are read after the
   * mark, BufferedReader.reset throws.
   */
  private static final int BUFF_LEN = 20000;
  private boolean _pushdown = false;
  private boolean _prevPushdown = false; /* used for mark/reset */
  private boolean _traceMode = false;
  private static final KeyValPair KVPA0 = new KeyValPair("");
  private boolean _lastLineReadHadContinuationEnding = false;
  
 /**
  * Create a buffered character-input stream that reads from the given input stream.
  */
  public CffReader(InputStream din) {
    super(new InputStreamReader(din));
  }

 /**
  * Create a buffered character-input stream that uses a default-sized input buffer.
  */
  public CffReader(Reader din) {
    super(din);
  }

  /**
   * The whole file is loaded into memory and wrapped in a new reader. The method returns null if
   * the file does not exist or if any exception is thrown.
   */
  public static CffReader getCffReaderFor(File file) {
    if (!file.exists()) return null;
    InputStream din = null;
    try {
      int flen = (int)file.length();
      din = new FileInputStream(file);
      byte[] bytes = new byte[flen];
      int cnt = din.read(bytes);
      // A single read may return fewer bytes than the file length. The warning is printed and the
      // reader is still built over the full-length array.
      if (cnt != flen) {
        System.out.println("Warning: read "+cnt+" bytes but expected "+flen);
      }
      return new CffReader(new ByteArrayInputStream(bytes));
    }
    catch(Exception e) { } /* IGNORE */
    finally {
      try { din.close(); } catch(Exception e) { } /* IGNORE */
    }
    return null;
  }

  public final int getChecksum() {
    return checksum;
  }

  public final CffItemHeader getNextItemAndAttributes() throws IOException {
    return CffItemHeader.makeFrom(getNextItem());
  }

  /**
   * Skip to the next item line (one starting with ':') and return its name and attributes;
   * a leading "::" marks a pushdown item.
   */
  public final String getNextItem() throws IOException {
    // The mark lets a caller reset to before the lines this call consumes, and it snapshots the
    // checksum and pushdown flag.
    mark(BUFF_LEN);
    String nameAndAttribs = null;
    boolean done = false;
    // The flag is cleared on every call, so it reflects only the item found by this call.
    _pushdown = false;
    do {
      String s = readLine();
      if (s == null) {
        done = true;
      }
      else {
        int slen = s.length();
        // Examples: ":INFO,a=1" gives "INFO,a=1"; "::X" gives "X" and sets pushdown; ":" and "::"
        // give "".
        if (slen >= 1 && s.charAt(0) == ':') {
          if (slen >= 2 && s.charAt(1) == ':') {
            _pushdown = true;
            if (slen >= 3) {
              nameAndAttribs = s.substring(2);
            }
            else {
              nameAndAttribs = "";
            }
          }
          else if (slen >= 2) {
            nameAndAttribs = s.substring(1);
          }
          else {
            nameAndAttribs = "";
          }
          done = true;
        }
      }
      // The scan also stops once no input is ready. In that case the result stays null if no item
      // line was seen.
      if (!ready()) {
        done = true;
      }
    } while(!done);
    return nameAndAttribs;
  }

  private final String[] getNextLine() throws IOException {
    String s = getNextLineAsString();
    return getAsStringArray(s);
  }

  /**
   * Null (end of section) stays null, an empty line becomes a zero-length array, and anything else
   * is split at unquoted commas.
   */
  private final String[] getAsStringArray(String s) {
    if (s == null) return null;
    if (s.length()<1) {
      return STRINGA0;
    }
    else {
      return toArray(s, ',');
    }
  }

  /**
   * Uses getNextLineAsString() to obtain the String to convert
   */
  public final KeyValPair getNextLineAsKeyValPair(boolean uppercaseTheKey) throws IOException {
    String s = getNextLineAsString();
    if (s == null) return null;
    return new KeyValPair(s, uppercaseTheKey);
  }

  /**
   * Uses getNextLineAsString() to obtain the String to convert
   */
  public final KeyValPair[] getNextLineAsKeyValPairs(boolean uppercaseTheKeys) throws IOException {
    String s = getNextLineAsString();
    return convertToKeyValPairs(s, uppercaseTheKeys);
  }

  private final KeyValPair[] convertToKeyValPairs(String s, boolean uppercaseTheKeys) {
    if (s == null) return null;
    String[] sa = getAsStringArray(s);
    int cnt = (sa==null) ? 0 : sa.length;
    KeyValPair[] kvpa = new KeyValPair[cnt];
    for(int i=0; i<cnt; i++) {
      kvpa[i] = new KeyValPair(sa[i], uppercaseTheKeys);
    }
    return kvpa;
  }

  /**
   * The mark is placed before the read so that an item line can be pushed back. This returns null
   * both at the end of input and at a ':' line, leaving the reader on that line for getNextItem.
   */
  private final String getNextLineAsString() throws IOException {
    mark(BUFF_LEN);
    String s = ready() ? readLine() : null;
    if (s == null) return null;
    if (s.length() > 0 && s.charAt(0) == ':') {
      reset();
      return null;
    }
    return s;
  }

  /**
   * Saves the checksum and the pushdown flag alongside the stream mark, so that reset can restore
   * all three together.
   */
  public final void mark(int readAheadLimit) throws IOException {
    prevchecksum = checksum;
    _prevPushdown = _pushdown;
    super.mark(readAheadLimit);
  }

  public final int read(char[] buf) throws IOException {
    int retVal = super.read(buf, 0, buf.length);
    if (buf != null) {
      for(int i=0; i<retVal; i++) {
        // Only the low byte counts. For example, 'A' adds 65, and a character 0x20AC adds 0xAC,
        // which is 172.
        checksum += (buf[i]&0xFF);
      }
      return retVal;
    }
    else {
      return retVal;
    }
  }

  public final int read(char[] buf, int off, int len) throws IOException {
    int retVal = super.read(buf, off, len);
    if (buf != null) {
      for(int i=off; i<off+retVal; i++) {
        checksum += (buf[i]&0xFF);
      }
      return retVal;
    }
    else {
      return retVal;
    }
  }

  public final int read() throws IOException {
    int retVal = super.read();
    if (retVal >= 0) {
      checksum += (retVal&0xFF);
    }
    return retVal;
  }

  /**
   * Skipped blank and '//' lines, and the line terminators, never reach the checksum.
   */
  public final String readLine() throws IOException {
    String s = null;
    int len = 0;
    do {
      s = super.readLine();
      if (s == null) {
        return s;
      }
      len = s.length();
    } while (len==0 || s.startsWith("//"));
    for(int i=0; i<len; i++) {
      checksum += (s.charAt(i)&0xFF);
    }
    return s;
  }

  /**
   * Reads character by character up to a ':' that starts a line, and returns the raw text,
   * including line breaks and comment lines. mark(3) before each character lets reset push back
   * just that ':'. For example, "a\r\n:B" returns "a\r\n", and the next read gives ':'.
   */
  public final String readToNextItem() throws IOException {
    boolean done = false;
    StringBuffer sb = new StringBuffer();
    char prevCh = 0;
    while(!done) {
      mark(3);
      if (!ready()) {
        done = true;
      }
      else {
        int i = read();
        if (i < 0) {
          done = true; /* EOF */
        }
        else {
          char ch = (char)i;
          // A ':' as the very first character has no preceding line break, so it is kept as text.
          if (ch == ':' && (prevCh=='\n' || prevCh=='\r')) {
            reset();
            done = true;
          }
          else {
            sb.append(ch);
          }
          prevCh = ch;
        }
      }
    }
    // Nothing read means end of input, which is reported as null rather than "".
    if (sb.length() == 0) {
      return null; /* EOF */
    }
    return sb.toString();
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
    // The first pass only checks whether any of the four characters is present, so an unchanged
    // string comes back as the same instance. For example, "a,b" becomes 'a', 0x0B, 'b'.
    int len = (s==null) ? 0 : s.length();
    boolean needingSubstitution = false;
    for(int i=0; i<len; i++) {
      char ch = s.charAt(i);
      switch(ch) {
        case ',': /* fall through */
        case ';': /* fall through */
        case '\n': /* fall through */
        case '\r':
          needingSubstitution = true;
          i = len; /* to stop the loop */
      }
    }
    if (!needingSubstitution) return s;
    StringBuffer sb = new StringBuffer(s);
    for(int i=0; i<len; i++) {
      switch(sb.charAt(i)) {
        case '\r':
          sb.setCharAt(i, (char)0x000F);
          break;
        case '\n':
          sb.setCharAt(i, (char)0x000E);
          break;
        case ',':
          sb.setCharAt(i, (char)0x000B);
          break;
        case ';':
          sb.setCharAt(i, (char)0x000C);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Perform remapChars in reverse to obtain original string
   */
  public static final String unmapChars(String s) {
    // The same pattern as remapChars, run in reverse, so unmapChars(remapChars(s)) gives back s.
    int len = (s==null) ? 0 : s.length();
    boolean needingSubstitution = false;
    for(int i=0; i<len; i++) {
      char ch = s.charAt(i);
      switch(ch) {
        case 0x000B: /* fall through */
        case 0x000C: /* fall through */
        case 0x000E: /* fall through */
        case 0x000F:
          needingSubstitution = true;
          i = len; /* to stop the loop */
      }
    }
    if (!needingSubstitution) return s;
    StringBuffer sb = new StringBuffer(s);
    for(int i=0; i<len; i++) {
      switch(sb.charAt(i)) {
        case 0x000F:
          sb.setCharAt(i, '\r');
          break;
        case 0x000E:
          sb.setCharAt(i, '\n');
          break;
        case 0x000B:
          sb.setCharAt(i, ',');
          break;
        case 0x000C:
          sb.setCharAt(i, ';');
          break;
      }
    }
    return sb.toString();
  }

  /**
   * The first pass counts the fields and the second fills them. Double quotes toggle quoting and
   * are dropped, and separators inside quotes are kept. For example, a,"b,c",d gives three fields:
   * a, then b,c, then d.
   */
  public static final String[] toArray(String s, char sepBy) {
    if (s==null) {
      return STRINGA0;
    }
    int strLen = s.length();
    if (strLen == 0) {
      return STRINGA0;
    }
    int fieldCnt = 0;
    boolean inQuotes = false;
    char ch;
    for(int i=0; i<strLen; i++) {
      ch = s.charAt(i);
      if (ch == '"') {
        inQuotes = !inQuotes;
      }
      else if (!inQuotes && ch == sepBy) {
        fieldCnt++;
      }
    }
    // There is one more field than the number of separators, so "a,,b" gives "a", "" and "b". A
    // trailing separator, as in "a,", counts a second field that the fill pass never reaches, so
    // that slot stays null.
    fieldCnt++;

    String[] outArray = new String[fieldCnt];

    int currentLoc = 0;
    int whichString = 0;
    int i = 0;
    boolean done = false;
    inQuotes = false;
    do {
      StringBuffer sb = new StringBuffer();
      boolean loopDone = false;
      do {
        ch = s.charAt(i);
        if (ch == '"') {
          inQuotes = !inQuotes;
        }
        else if (inQuotes) {
          sb.append(ch);
        }
        else {
          if (ch==sepBy) {
            loopDone = true;
          }
          else {
            sb.append(ch);
          }
        }
        if ((++i) >= strLen) {
          loopDone = true;
          done = true;
        }
      } while(!loopDone);
      outArray[whichString++] = sb.toString();
    } while (!done);

    return outArray;
  }

  /**
   * Read lines into one entry until a following line does not start with a key=value field;
   * a first line starting with a key=value field is read on its own.
   */
  public final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys) throws IOException {
    return readMultiLineEntry(uppercaseTheKeys, false);
  }

  /**
   * The first field is stored under "omapName" when it has no key. An IOException is printed, and
   * the method then returns null as at the end of input.
   */
  public HashMap<String,String> readMultiLineAsMap(){
	OrderedMap    omap=null;
	try{
	    omap=readMultiLineEntry(false);
	}catch(IOException ioe){ioe.printStackTrace();}
    if (omap==null) return null;
    HashMap<String,String> rtn=new HashMap<String,String>();
    int len=omap.size();
    for(int i=0; i<len; i++) {
        String key = (String)omap.getKeyAt(i);
	     String val = (String)omap.getValueAt(i);
	     if (i==0 & key==null) rtn.put("omapName", val);
	     else rtn.put(key,val);
	 }
     return rtn;
  }

  /**
   * If the first line's first field is key=value, only that line is read. Otherwise further lines
   * are appended while their first field holds an '='. For example, "POINT,x=1", then "y=2", then
   * "LINE" builds POINT,x=1,y=2, and LINE is pushed back for the next call.
   */
  private final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys, boolean allowDuplicateKeynames)
      throws IOException 
  {
    OrderedMap omap = null;
    boolean firstLine = true;
    boolean onelineOnly = false;
    while(ready()) {
      String[] sa = getNextLine();
      if (sa == null) return omap;
      int len = sa.length;
      for(int i=0; i<len; i++) {
        String s = sa[i];
        int pos = (s==null) ? -1 : s.indexOf('=');
        KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s, uppercaseTheKeys);
        // This resets to the mark set by getNextLine just before this line, so the line is read
        // again by the next call.
        if (!firstLine && i==0 && kvp==null) {
          reset();
          return omap;
        }
        else if (firstLine) {
          firstLine = false;
          if (i==0 && kvp != null) {
            onelineOnly = true;
          }
        }
        if (omap == null) {
          omap = new OrderedMap(allowDuplicateKeynames);
        }
        // Fields with a key are stored as pairs, and fields without one are added by value.
        if (kvp != null && kvp.getKey() != null) {
          omap.put(kvp);
        }
        else if (s != null) {
          omap.add(s);
        }
      }
      if (onelineOnly) return omap;
    }
    return omap;
  }

  public final boolean lastLineReadHadContinuationEnding() {
    return _lastLineReadHadContinuationEnding;
  }

  /**
   * @return true if the String has last non-whitespace character that is one of
   *   { '=', ',', ';' }
   */
  public static final boolean hasContinuationLineEnding(String s) {
    // For example, "a=1, " is true, "a=1" is false, and an all-whitespace or empty string is
    // false.
    if (s == null) return false;
    int pos = s.length() - 1;
    char ch;
    for(; pos>=0; pos--) {
      ch = s.charAt(pos);
      if (!Character.isWhitespace(ch)) {
        switch(ch) {
          case '=':
          case ',':
          case ';':
            return true;
          default:
            return false;
        }
      }
    }
    return false;
  }

  /**
   * Read keys and values into an OrderedMap data structure, with keys and values extracted from
   * CSV's that are of the "key = ... " form.
   */
  public final OrderedMap readAsOrderedMap(boolean uppercaseTheKeys) throws IOException {
    // At the end of a section getNextLine gives null, so this returns null instead of a map.
    return toMap(getNextLine(), uppercaseTheKeys);
  }

  public static final OrderedMap toMap(String csvString, boolean uppercaseTheKeys) {
    // toArray never returns null, so null text gives an empty map here, while readAsOrderedMap
    // gives null.
    return toMap(toArray(csvString, ','), uppercaseTheKeys);
  }

  public static final OrderedMap toMap(String[] sa, boolean uppercaseTheKeys) {
    return toMap(sa, uppercaseTheKeys, false);
  }

  public static final OrderedMap toMap(String[] sa, boolean uppercaseTheKeys, boolean allowDuplicateKeynames) {
    if (sa == null) return null;
    int len = sa.length;
    OrderedMap omap = new OrderedMap(allowDuplicateKeynames);
    for(int i=0; i<len; i++) {
      // Unlike readMultiLineEntry, every field, including one without '=', is wrapped as a
      // KeyValPair.
      omap.put(new KeyValPair(sa[i], uppercaseTheKeys));
    }
    return omap;
  }

  /**
   * Restores the checksum and pushdown flag saved by mark before moving the stream back.
   */
  public void reset() throws IOException {
    checksum = prevchecksum;
    _pushdown = _prevPushdown;
    super.reset();
    if (_traceMode) {
      System.out.println("cff> [RESET]");
    }
  }

  public void setTraceMode(boolean b) {
    _traceMode = b;
  }

  /**
   * Walks item headers until one named exactly "INFO", then reads that section's records. It
   * returns null if no such item is found or an IOException occurs.
   */
  public CffInfo getInfo() {
    CffInfo rVal = null;

    try {
      CffItemHeader item = getNextItemAndAttributes();
      while (item != null) {
        String itemName = item.getName();
        if (itemName != null && itemName.equals("INFO")) {
          rVal = new CffInfo(this);
          return rVal;
        }
        item = getNextItemAndAttributes();
      }
      return rVal;
    } catch (IOException e){}
    return rVal;
  }
  
  //reads one logical line, joining continuation lines, into an OrderedMap
  public OrderedMap  readContinuationTypeEntry(boolean uppercaseTheKeys,
		  boolean allowDuplicateKeynames)
	      throws IOException {
	 // Lines ending in '=', ',' or ';' are joined to the next line with nothing between them. For
	 // example, "a=1," and "b=2" become "a=1,b=2". The method returns null at the end of the
	 // section.
	 String s = readLineWithContinues();  
     String[] sa = getAsStringArray(s);
     if (sa == null) return null;
     int len = sa.length;
     OrderedMap omap = null;
     for(int i=0; i<len; i++) {
       s = sa[i];
       int pos = (s==null) ? -1 : s.indexOf('=');
       KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s, uppercaseTheKeys);
       if (omap == null) {
         omap = new OrderedMap(allowDuplicateKeynames);
       }
       if (kvp != null && kvp.getKey() != null) {
         omap.put(kvp);
       }
       else if (s != null) {
         omap.add(s);
       }
     }
     return omap;
   }

  /**
   * A buffer is created only when a second line arrives. The joining also stops at an item line or
   * at the end of input, even after a continuation ending.
   */
  private String readLineWithContinues() throws IOException{
	  boolean done=false;
	  StringBuffer sb=null;
	  String firstLine=null;
	  do{
	      String s=getNextLineAsString();
	      if (s==null) done=true;
	      else{
	    	 if(firstLine==null)firstLine=s;
	    	 else{	 
	    		if(sb==null) sb=new StringBuffer(firstLine);
	    	    sb.append(s);
	    	 }
	    	 if(!hasContinuationLineEnding(s)) done=true;
	      }	  
	  }while(!done); 
     if(sb==null)return firstLine;
     else return sb.toString();
 }

  
}
