package galriren;

/**
 * Shared checked base for the welvevo exceptions; being abstract, only subclasses are thrown.
 */
public abstract class WelvevoException_ extends Exception 
{
  public WelvevoException_(String msg) {
    super(msg);
  }
}
