/*
 * Abstract base that holds a model's version string and its portal; getPortal returns that portal
 * and getArgs returns the portal's argument map, so _portal must be set before getArgs is called.
 */
package pelvono.models;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;

public abstract class BaseModel implements ModelInterface
    {
    public PelvonoAppPortal _portal;
    private String _modelVersion;

  
    public String getVersion()
        {
        return this._modelVersion;
        }

    
    public void setModelVersion (String ver)
        {
        this._modelVersion = ver;
        }

    
    
    @Override
    public PelvonoAppPortalInterface getPortal()
        {
        
        return _portal;
        }


    @Override
    public HashMap<String, String> getArgs()
        {
        
        return _portal._args;
        }

    
    
    }
