package galriren;

/**
 * Thrown by WelvevoFuncsList.add when a function's operator may not appear twice.
 */
public class WelvevoParseException extends WelvevoException_ 
{
  public WelvevoParseException(String msg) {
    super(msg);
  }
}
