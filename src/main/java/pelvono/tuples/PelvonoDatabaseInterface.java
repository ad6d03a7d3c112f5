/*
 * Contract for storage backends: init prepares them, parseSmMsgDB handles each incoming message,
 * and close releases resources.
 */
package pelvono.tuples;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SystemMessage;

public interface PelvonoDatabaseInterface
{
	public PelvonoDatabaseInterface init(PelvonoAppPortalInterface portal, HashMap<String,String> args);
	public void parseSmMsgDB( SystemMessage sm );
	public void close();

}
