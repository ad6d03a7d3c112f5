package pelvono.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import pelvono.portal.PelvonoAppPortalInterface;

/**
 * A URL class loader that can look for classes locally before the parent and ask the guru when
 * they are missing.
 */
public class PelvonoDynamicClassLoader extends URLClassLoader {


    Set<String> loadedClasses = new HashSet<String>();
    Set<String> unavailableClasses = new HashSet<String>();
    private boolean _isOverride = false;
    private String _guru = "guru";
	private PelvonoAppPortalInterface _portal;

    /**
     * For example, "a.b.C" becomes "a/b/C.class".
     */
    public static String toFilePath(String name) {
        return name.replaceAll("\\.", "/")+".class";
    }
    
    public static PelvonoDynamicClassLoader getNewClassLoader(ArrayList<String> jars, String guru, ClassLoader parent, PelvonoAppPortalInterface portal, boolean override) {
    	HashMap<String,String> query = new HashMap<String,String>();
		// Returns null when the guru returns no object or when objPath does not form a URL.
		GuruObject target = GuruUtilities.guruObjectKeys(query, portal );
		if (target.isNull()) {
			return(null);
		}
		URL url;
		try {
			url = new File(target._attributes.get("objPath")).toURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return(null);
		}
    	return(new PelvonoDynamicClassLoader(new URL[] {url}, parent, portal,guru,override));
    }
    
    public PelvonoDynamicClassLoader(URL[] urls, ClassLoader parent, PelvonoAppPortalInterface portal, String guru, boolean override) {
        super(urls, parent);
        this._guru =guru;
        this._portal = portal;
        this._isOverride = override;
    }
	
	@Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Without override, loading follows normal parent-first delegation.
        if(this._isOverride) {
	        // Each name goes through findClass at most once. Found names are recorded in
	        // loadedClasses, missing ones in unavailableClasses and sent to the parent.
	        if(!loadedClasses.contains(name) && !unavailableClasses.contains(name)) { // check if not attempted to find this class before
	            // logic to find class from dynamic jars
	        	Class<?> clazz = null;
	        	try {
	        		clazz = findClass(name);
	        	} catch (ClassNotFoundException e) {
	        		// not found locally, asked of the parent below
	        	}
	            if(clazz != null) {
	                loadedClasses.add(name);
	            	return (clazz);
	            } else {
	                unavailableClasses.add(name);
	                return getParent().loadClass(name);
	            }
	        } else { // if class is found before, use super call on loadClass to utilize what's available in ucp and no need to call findClass again
	        	return super.loadClass(name);
	        }
        } else {
        	return super.loadClass(name);
        }
    }
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
    // ensure findClass has resolved the referenced class
		Class<?> clazz = null;
		try {
			clazz = super.findClass(name);
		} catch (ClassNotFoundException e1) {
			// On a miss, the guru is consulted and the lookup is retried once.
			if (this.getClassFromGuru(name)) {
				try {
					clazz = super.findClass(name);
				} catch (ClassNotFoundException e) {
					// not found
				}
			}
		}
		if(clazz != null) {
			if(clazz.getPackage() == null) { // prevent package already defined exception
				// The regex drops the last segment, so "a.b.C" gives package "a.b".
				definePackage(name.replaceAll("\\.\\w+$", ""), null, null, null, null, null, null, null);
			}
			resolveClass(clazz);
		} else {
			throw new ClassNotFoundException(name);
		}
		return(clazz);
	}
	
	/**
	 * The class name is not part of the query.
	 */
	boolean getClassFromGuru(String name) {
		HashMap<String,String> query = new HashMap<String,String>();
		GuruObject target = GuruUtilities.guruObjectKeys(query, this._portal );
		if (target.isNull()) {
			return(false);
		}
		URL url;
		try {
			// the object path is added to the URLs searched by the retry
			url = new File(target._attributes.get("objPath")).toURI().toURL();
			this.addURL(url);
			return(true);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return(false);
		}
	}

  }
