package galriren;

/**
 * Concrete checked subtype of WelvevoException_ that carries only a message.
 */
public class WelvevoExecException extends WelvevoException_ 
{
  public WelvevoExecException(String msg) {
    super(msg);
  }
}
