package pelvono.models;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;

/**
 * A model is intended to evaluate messages sent to/from a cell.  The routines in a model will be called if
 * a call back has been entered on a reference. Use Bridge.callBridgeCallback(QhAtomRef ref,String keyPhrase) or
 * Bridge.callTerminalCallback(QhAtomRef ref,String keyPhrase) to associate a keyPhrase with a callback to 
 * this model.
 */
public interface ModelInterface
    {


/**
 * Called when an SM arrives from the cell's application
 * @param sm
 */
    public void modelReceiveSmFromCell (SystemMessage sm);
  
/**
 * Called when an application SM is being sent to the cell.
 * @param sm
 */
    public void modelSendSmToCell (SystemMessage sm);
  
/**
 * Called when an application SM is being sent to the cell. This SM has a
 * required RESULT attribute, and the sender will wait until the model has
 * terminated before the RESULT is returned.
 * @param sm
 */
    public void modelSendSmToCellSync (SystemMessage sm);
  
/**
 * Called when the model is first loaded.
 */
    public void modelInit ();
  
/**
 * Called when a model close has been performed.
 */
    public void modelClose ();

/**
 * return the version of the model.
 * @return
 */
    public String getVersion ();

/**
 * Called when a new model has loaded and this one is being closed. So this object must
 * migrate any tables/buffers from itself to the new model.
 * @param rhs
 */
    public void modelUpdate (ModelInterface rhs);

/**
* Called by the cell's application when sending a PING SM to the cell.
* @param cb
*/
    public void modelExtendPing (SmCborBuffer cb);
    
/**
 * Called by PELVONO_ADMIN messages with SUBJECT=SET
 * @param sm
 * @param args 
 */
    public void modelHandleAdminSet(SystemMessage sm,HashMap<String,String> args);
    
/**
 * return the portal associated with this model;
 * @return 
 */
    public PelvonoAppPortalInterface getPortal();

/**
 * returns the args associated with this model (used to setup portal).
 * @return 
 */
    public HashMap<String,String> getArgs();
       

    }
