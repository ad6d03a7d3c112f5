/*
 * Wraps a string value with an optional, settable name. toString returns the value, not the name.
 */
package galriren;

public class NamedString 
{
  private String _val, _name = null;
  
  public NamedString(String s, String name) {
    _val  = s;
    _name = name;
  }

  /**
   * The name stays null here, and getCombinerFor returns null for such a string.
   */
  public NamedString(String s) {
    _val  = s;
  }

  public void name(String name) {
    _name = name;
  }
  
  public String name() {
    return _name;
  }
  
  @Override
  public String toString() {
    return _val;
  }
}
