package pelvono.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import pelvono.portal.PelvonoAppPortalInterface;

public class PelvonoAppClassLoader extends URLClassLoader {
	private PelvonoAppPortalInterface _portal = null;

    /*
     * class loader over the given URLs, delegating to parent;
     * load failures are reported to the portal
     */
    public PelvonoAppClassLoader(URL[] urls, ClassLoader parent, PelvonoAppPortalInterface portal) {
        // Delegates to parent first; load failures are logged through the portal passed here.
        super(urls, parent);
        this._portal = portal;
    }

    public PelvonoAppClassLoader(URL[] urls) {
    	super(urls);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class<?> loadedClass = null;

		try {
			// ClassNotFoundException is logged, when a portal was given, and rethrown.
			loadedClass = super.loadClass(name, resolve);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if (this._portal != null) {
				this._portal.logError(e);
			}
			throw e;
		}
        
        return loadedClass;
    }
    
    private void lookupInGuru() {
		try {
			URL url = new URL(null);
			this.addURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

}
