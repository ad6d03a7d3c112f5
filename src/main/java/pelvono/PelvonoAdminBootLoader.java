package pelvono;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

/**
 *<pre>
 * PelvonoAdminBootLoader
 * Starts the local admin process for pelvono
 * </pre>
 */
public class PelvonoAdminBootLoader {

    /**
     * starts the admin launcher with the parsed command line arguments
     * 
     * 
     */
    public PelvonoAdminBootLoader (HashMap<String, String> map) {
        // The whole startup runs inside the constructor. It returns once the launcher is
        // constructed, or once startup has failed.
        start(map);
        return;
    }

    /**
     * checks the key database can be opened, then loads and starts the admin launcher
     */
    public void start(HashMap<String, String> map) {

        // fill in map with default startup parameters
        // where is initial home directory, this directory contains the directory where guru runs
        if (!map.containsKey("home")) {
            // A map that did not come from parseArgs may lack "home", so the working directory is
            // used.
            map.put("home", System.getProperty("user.dir"));
        }
        // PELVONO_HOME is the home directory from which pelvono starts
        String guruRoot = map.get("repo");
        String channel = "guru";
        // pelvono channel (guru default)
        if (map.containsKey("channel")) {
            channel = map.get("channel");
        }
        if (guruRoot == null) {
            guruRoot = map.get("home") + File.separatorChar + channel;
        }
        if (map.containsKey("guru")) {
            guruRoot = map.get("guru");
        }

        // use SQLite
        String dbName = guruRoot + File.separator + "guruKeys.sqlite";
        Connection guruKeys;
        String corePath;
        String sqlitePath;
        try {
            // create a database connection
            guruKeys = DriverManager.getConnection("jdbc:sqlite:" + dbName);

            corePath = "";
            sqlitePath = "";
        }
        catch (Exception e) {
            // On failure no launcher is loaded, but main still goes on to wait in monitorInput.
            System.out.println("Error. Unable to connect to database " + dbName + " because: " + e);
            return;
        }

        try {
            guruKeys.close();
        }
        catch (SQLException e1) {
            e1.printStackTrace();
        }

        // make all classes including PelvonoMqttAdminLauncher
        URLClassLoader loader = null;

        try {
            URL[] jars = new URL[] { (new URL("file:" + corePath)), (new URL("file:" + sqlitePath)) };
            // This class's own loader is the parent, so the launcher resolves from this classpath
            // first and sees this same PelvonoAdminBootLoader class in its constructor.
            loader = new URLClassLoader(jars, this.getClass().getClassLoader());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // now start the PelvonoMqttAdminLauncher with its args and this reference to it
        Class bootClass = null;
        // The launcher needs a public constructor taking (HashMap, PelvonoAdminBootLoader). It
        // receives the map with its defaults filled in, plus this instance so it can call close.
        Class<?>[] types = { HashMap.class, PelvonoAdminBootLoader.class };
        Constructor constructor = null;
        Object[] parameters = new Object[] { map, this };
        try {
            bootClass = loader.loadClass("pelvono.PelvonoMqttAdminLauncher");
            constructor = bootClass.getConstructor(types);
            constructor.newInstance(parameters);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * parse the startup arguments arguments into a hashmap
     * 
     * @param args key=value pairs; a bare key is mapped to "true"
     * @return the parsed arguments, with "home" defaulted to the working directory
     */
    public static HashMap<String, String> parseArgs(String args[]) {

        HashMap<String, String> startupArgs = new HashMap<String, String>();

        // parse into the args list
        int len = args.length;
        for (int i = 0; i < len; i++) {
            // Each argument is split at the first '=', so "a=b=c" maps a to "b=c". A bare "debug"
            // maps to "true". A repeated key keeps its last value.
            int pos = args[i].indexOf('=');
            if (pos < 0) {
                startupArgs.put(args[i], "true");
            }
            else {
                startupArgs.put(args[i].substring(0, pos), args[i].substring(pos + 1, args[i].length()));
            }
        }

        // fill in map with default startup parameters
        // where is initial home directory, this directory contains the directory where guru runs
        if (!startupArgs.containsKey("home")) {
            startupArgs.put("home", System.getProperty("user.dir"));
        }

        return startupArgs;
    }

    /**
     * keeps the main program running
     * 
     * 
     */
    public void monitorInput() {
        // The main thread blocks on a private monitor that nothing notifies. Only an interrupt or
        // a call to close ends the wait.
        Object o = new Object();
        synchronized (o) {
            try {
                o.wait();
            }
            catch (InterruptedException e) {
                System.out.println(e);
            }
        }

        return;
    }

    /**
     * exits the process
     * 
     * 
     */
    public void close() {
        // System.exit does not return normally, so the return after it is never reached.
        System.exit(0);
        return;
    }

    public static void main(String args[]) {

        HashMap<String, String> startupArgs = parseArgs(args);

        // here we have the parsed arguments, just start using the map.

        PelvonoAdminBootLoader client = new PelvonoAdminBootLoader(startupArgs);
        client.monitorInput();

        System.err.println("admin boot loader terminated");
        return;
    }

}
