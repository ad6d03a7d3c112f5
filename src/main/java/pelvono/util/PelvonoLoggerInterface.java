/*
 * Logging contract with plain, error, debug and verbose levels; verbose also accepts a Supplier
 * instead of a string.
 */
package pelvono.util;

import java.util.function.Supplier;

public interface PelvonoLoggerInterface {
	public void log(String msg);
	
	public void logError(String msg);
	
	public void logDebug(String msg);
	
	public void logVerbose(String msg);
	
	public void logVerbose(Supplier msg);
	
	public void logError(Exception e);

}
