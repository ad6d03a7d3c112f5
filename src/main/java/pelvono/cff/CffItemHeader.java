/*
 * Splits item header text at unquoted commas: the first field becomes the name and the remaining
 * fields become attributes, which stay null when there is only a name. makeFrom maps null text to
 * null, the value that stops item loops.
 */
package pelvono.cff;

public class CffItemHeader {
  private String _name;
  private KeyValMap _attribs = null;

  public static CffItemHeader makeFrom(String s) {
    if (s == null) return null;
    return new CffItemHeader(s);
  }
  
  private CffItemHeader(String s) {
    _attribs = null;
    String[] sa = CffReader.toArray(s, ',');
    int saLen = (sa==null) ? 0 : sa.length;
    if (saLen == 0) {
      _name = "";
    }
    else {
      _name = sa[0];
      if (saLen == 1) {
        _attribs = null;
      }
      else {
        _attribs = new KeyValMap(sa, 1, false);
      }
    }
  }

  public String getName() {
    return _name;
  }

  public KeyValMap getAttributes() {
    return _attribs;
  }
}
