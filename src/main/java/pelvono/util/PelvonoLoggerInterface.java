package pelvono.util;

import java.util.function.Supplier;

/**
 * A logging sink with several levels; logVerbose(Supplier) lets the caller put off building the
 * message.
 */
public interface PelvonoLoggerInterface {
	public void log(String logMsgsAsString);
	
	public void logError(String logMsgsAsString);
	
	public void logDebug(String logMsgsAsString);
	
	public void logVerbose(String logMsgsAsString);
	
	public void logVerbose(Supplier SupplierLogMsgsAsSupplier);
	
	public void logError(Exception e);

}
