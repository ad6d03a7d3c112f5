package pelvono.portal;

import pelvono.sm.SystemMessage;
import pelvono.util.PelvonoLoggerInterface;

/**
 * Interface to integrate access from the main application class and interface with the
 * MQTT connection. 
 *
 */

public interface PelvonoAppPortalInterface extends PelvonoLoggerInterface {

	/**
	 * Obtain the node name for the Pelvono node
	 */
	public String getNodeName();
	/**
	 * Obtain the channel associated with the application attached to the Pelvono node. 
	 * The channel is used for communications between nodes
	 */
	public String getChannel();
	/**
	 * Send a SystemMessage to the cell for distribution to the RDC network
	 * 
	 * @param sm SystemMessage to send
	 * @return true if there wasn't an error in sending the message
	 */
	public boolean sendSmToCell(SystemMessage sm);
  /**
   * Handle a System message received from RDC in the application.
   * <p>The message can respond by sending an SystemMessage to the cell for distribution.</p>
   * <p>Execution of the action will be run in a separate thread and will not block the MQTT incoming
   * queue.</p>
   * 
   * @param sm
   *          SystemMessage to be processed
   */
  public void receiveMessageFromCell(SystemMessage sm);
  /**
   * Send a synchronous message to the cell. This method will block until the response is received and
   * will timeout after set time and return the original message
   * 
   * @param sm
   *          message to send
   * @return the response to the message or the message that was sent in case of a timeout
   */
  public SystemMessage sendSyncSmToCell (SystemMessage sm, String sequenceId);
  /**
   * process the sync response and automatically signal the waiting thread that the response has been received.
   * This method is used to asynchronously process a response to a message sent earlier and released the thread
   * that originally sent out a response required message.
   * 
   * @param sm the SystemMessage sent in from the cell
   * @param syncId the  sequence ID used to sync the response to the sent message
   */
  public void receiveSyncMessageFromCell(SystemMessage sm, String syncId);
  /**
   * Put the log message on its own low priority queue. Use default for all messages, no special requests are required
   * 
   * @param sm the SystemMessage to be logged
   */
  public void receiveLogRequestFromCell(SystemMessage sm);
  /**
   * process raw messages logged directly from MQTT. This messages are logged outside of PelvoNo. 
   * 
   * @param bs the byte array with CBOR data bytes. Use the SmCborBuffer to access them.
   * @param topic the MQTT topic the message was sent on (this is only used for matching)
   * @param qos the Quality of Services use to transfer the message
   */
  public void receiveRawMessageFromCell(byte[] bs, String topic, int qos);
  /**
   * process raw messages logged directly from a bridge. This messages are logged outside of PelvoNo. 
   * 
   * @param msg the byte array with CBOR data bytes. Use the SmCborBuffer to access them.
   * @param topic the MQTT topic the message was sent on (this is only used for matching)
   * @param qos the Quality of Services use to transfer the message
   */
  public void receiveBridgeMessageFromCell(byte[] msg, String topic, int qos);
	/**
	 * Retrieve the next event Id to use for a log event.
	 */
	public long getNextEid();
	/** report if the bridge connection changed status  */
	public void bridgeConnectionChanged(boolean connected);
	/** allow all logErrors to be filtered, displayed and sent as events to the NMS 
	 * 
	 * @param msg event message to display 
	 * */
	public void logError(String msg);
	/** allow all logErrors to be filtered, displayed and sent as events to the NMS 
	 * 
	 * @param e exception to dump and process event details
	 * */
	public void logError(Exception e);
	/**
   * This method is called when the connection is complete, it setups and finishes the configuration of
   * the connection.
   * 
   * @param conn the connector that initialized the connection
   */
	public void finishConnection(PelvonoMqttConnector conn);

	public String getFacility();
	
	public String getDomain();

	public String getVersion();

}
