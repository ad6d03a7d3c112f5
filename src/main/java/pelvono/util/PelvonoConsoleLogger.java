package pelvono.util;

import java.util.function.Supplier;

/**
 * A logger for tools run without a portal: every level is printed to the console.
 */
public class PelvonoConsoleLogger implements PelvonoLoggerInterface {

	@Override
	public void log(String msg) {
		System.out.println(msg);
	}

	@Override
	public void logError(String msg) {
		System.out.println("ERROR " + msg);
	}

	@Override
	public void logDebug(String msg) {
		System.out.println(msg);
	}

	@Override
	public void logVerbose(String msg) {
		System.out.println(msg);
	}

	@Override
	public void logVerbose(Supplier msg) {
		System.out.println(msg.get());
	}

	@Override
	public void logError(Exception e) {
		e.printStackTrace();
	}
}
