/*
 * Starts a portal that can host one model class named at start-up. The constructor keeps the
 * argument map. When the map has a "model" entry, it builds that class by reflection, passing this
 * portal, the incoming message and a copy of the arguments. It then opens the connection from the
 * same arguments, so the model already exists before createConnection runs. main starts the portal
 * on its own from command-line arguments.
 */
package pelvono.models;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;

public class PelvonoModelPortal extends PelvonoAppPortal
    {

    public PelvonoModelPortal (SystemMessage sm, HashMap<String, String> args)
        {
        this._args = args;
        if (this._args.containsKey ("model"))
            {
            
            // The named class must extend BaseModel or this cast throws ClassCastException; a null
            // from getClassInstance passes through the cast and leaves _model null.
            this._model = (BaseModel) getClassInstance (this._args.get ("model"), sm, args);
            }
        createConnection (args);
        }

    @Override
    public void passSmToApp (SystemMessage msg)
        {

        }

    
    
    /**
     * Returns null when the class cannot be found or cannot be built, logging the error instead of
     * throwing; if no constructor matches, constructor stays null, and the exception newInstance
     * then raises is caught below.
     */
    public Object getClassInstance (String className, SystemMessage sm, HashMap<String, String> map)
        {
        Class channelClass = null;
        Object instance = null;

        try
            {
            channelClass = Class.forName (className);
            } catch (ClassNotFoundException e)
            {
            logError (e);
            return null;
            }
        // getConstructor matches parameter types exactly, so a model class must declare a public
        // constructor taking exactly (PelvonoAppPortal, SystemMessage, HashMap).
        Class[] types =
            {
            PelvonoAppPortal.class, SystemMessage.class, HashMap.class
            };
        Constructor constructor = null;
        {
        try
            {
            constructor = channelClass.getConstructor (types);
            } catch (NoSuchMethodException ex)
            {
            logError ("Class creation error for model " + className);
            logError (ex);
            ex.printStackTrace ();
            } catch (SecurityException ex)
            {
            logError ("Class creation error for model " + className);
            logError (ex);
            logError (ex);
            }

        Object[] parameters =
            {
            this, sm, copyArgs(map)
            };
        try
            {
            instance = constructor.newInstance (parameters);
            } catch (Exception ex)
            {

            logError (ex);
            }
        return instance;
        }
    }

    /**
     * Marks the run as standalone and passes a null message, so a model named in the arguments is
     * built with a null SystemMessage.
     */
    public static void main (String[] args)
        {
        HashMap<String, String> startupArgs = parseArgs (args);
        startupArgs.put("standalone","true");
        PelvonoModelPortal client = new PelvonoModelPortal(null,startupArgs);
        client.monitorInput();
        }

    @Override
    public void bridgeConnectionChanged (boolean state)
        {

        }
    }
