/*
 * Builds a keyword index of .gat files in a SQLite file named guruKeys.sqlite, creating it only
 * when it is missing or a rebuild is requested. Each entry point takes the same steps in order:
 * GuruAttributesIndexer.startIndexing, create the database and initial tables, insert one row set
 * per .gat file through processGatFile and a prepared insert statement, then build the derived
 * tables and the object class table and call endIndexing. Directory scans go only one level deep.
 * The static _objClasses set is shared by every call, collecting each indexed file's ObjClass for
 * the final object class table.
 */
package pelvono.guru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pelvono.portal.PelvonoAppPortal;
import pelvono.util.GuruUtilities;

/**GuruBootIndexer creates a SQLite database that is indexed on key words.
 */
public class GuruBootIndexer
{
	/**
	 * Static and never cleared here, so it keeps growing across every indexRepo call in the same
	 * JVM; HashSet also accepts a null when a map has no ObjClass entry.
	 */
	private static HashSet<String> _objClasses = new HashSet<>();
	/**
	 * Every .gat file found gets the same entity id, db.getEntityId(), and the same source,
	 * db.getGuruId().
	 */
	public static void indexRepo(File file, PreparedStatement narrowPrepStatement, GuruKeysDatabase db
			, String timeZone) {
		if (file == null) return;
		if (!file.isDirectory()) {
			return;
		} 
		File[] files = file.listFiles();
		// listFiles returns null on an I/O error, which is treated like an empty directory.
		int fileCount = files == null ? 0 : files.length;
		if (fileCount == 0) return;
		String source = db.getGuruId();
		for (int i = 0; i < fileCount; i += 1) {
			if (files[i].isDirectory()) {
				File[] gatFiles = files[i].listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".gat");
					}
				});
				int gatCount = gatFiles == null ? 0 : gatFiles.length;
				if (gatCount == 0) {
					continue;
				}
				for (int j = 0; j < gatCount; j += 1) {
					processGatFile(gatFiles[j], narrowPrepStatement, db.getEntityId(), timeZone, source);
				}
			} else if (files[i].getName().toLowerCase().endsWith(".gat")) {
				processGatFile(files[i], narrowPrepStatement, db.getEntityId(), timeZone, source);
			}
		}
	}
	/**
	 * A null map from addTimeAndIndex means the file was rejected, so it is logged and skipped.
	 * Only SQLException is caught, so one failed insert does not stop the callers' loops; other
	 * exceptions reach the caller.
	 */
	public static void processGatFile(File file, PreparedStatement narrowPrepStatement, Long eid
			, String timeZone, String source) {		
	    try { 
	    	byte[] gatBytes = getFile(file);
	    	// Milliseconds are divided by 1000, so 1500 ms becomes epoch second 1. The wall time
	    	// uses the offset in effect now, not the one at the modification time, before it is
	    	// converted from timeZone to UTC.
	    	String filedatestring = GuruUtilities.convertTimeZones(LocalDateTime.ofEpochSecond(file.lastModified() / 1000, 0, 
	    			OffsetDateTime.now().getOffset()), timeZone, "UTC");
	    	HashMap<String, String> guruKeyMap = GuruAttributesIndexer.addTimeAndIndex(gatBytes, file, filedatestring, source);
	        if (guruKeyMap == null) {
	            System.out.println("bad cid " + file.getAbsolutePath());
	            return;
	        }
	    	GuruAttributesIndexer.insertAttributes(guruKeyMap, narrowPrepStatement, eid, source, false);
	    	_objClasses.add(guruKeyMap.get("ObjClass"));
	    } catch (SQLException se) {
	        System.out.println("Error accessing dbase in " + file.getName() + ".processFile(): " + se);
	    }	
	}
	/**  Read the whole file into a byte array.
	 *@return the file contents, or null if the file is missing or cannot be read.
	 */
	private static byte[] getFile(File file) { 
		if (file == null) {
			return null;
		}
	    if (!file.exists()) return null;
	    int filesize = (int)file.length();
	    byte[] bytes = null;
	    InputStream is = null;
	    try {
	        is = new FileInputStream(file);
	        bytes = new byte[filesize];
	        // A single read may fill only part of the array; this prints a warning and still
	        // returns the partly filled array.
	        int realBytes = is.read(bytes);
	        if (realBytes != filesize) {
	        	System.out.println("Warning: read " + realBytes + " bytes but expected " + filesize); 
	        }
	    } catch (Exception e) {	
	    	bytes = null;
	    } finally {
	    	try {
	    		// If the stream was never opened, is is null, and the empty catch also absorbs
	    		// that NullPointerException.
	    		is.close();
	    	} catch (Exception e) {};
	    }
	    return bytes;
	}
	
	/**  Iterate through all the data files and index them.
	 */
	public static void indexRepo(File guruDir, GuruKeysPortal portal,
			HashMap<String,String> args, GuruKeysDatabase db, String timeZone){
		String dir = guruDir.getAbsolutePath();
		File dbfile = new File(dir + File.separator + "guruKeys.sqlite");
		// && binds tighter than ||, so a rebuild happens when the file is missing or indexGuru or
		// clearRepo equals "true". An existing file with indexGuru=false returns at once.
		if (!dbfile.exists() || args.containsKey("indexGuru") && args.get("indexGuru").equals("true")
			|| args.containsKey("clearRepo") && args.get("clearRepo").equals("true")) {
			portal.log("creating new guru keys database " + dbfile.getAbsolutePath());
		} else {
			return;
		}
		Connection	sqlConnection = null;
		boolean expire = true;
		File bootRepos = null;
		// Each entry under home/bootRepos is indexed, with its own new insert statement, before
		// the object store's full repository.
		if (new File(args.get("home") + File.separatorChar + "bootRepos").exists()) {
			bootRepos = new File(args.get("home") + File.separatorChar + "bootRepos");
		}
		try {
			System.out.println("create database " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			GuruAttributesIndexer.startIndexing();
			sqlConnection = GuruAttributesIndexer.createDatabase(dbfile);	
			GuruAttributesIndexer.createInitialTables(sqlConnection);	
			if (bootRepos != null) {
				File[] repoDirs = bootRepos.listFiles();
				for (int i = 0; i < repoDirs.length; i += 1) {
					indexRepo(repoDirs[i], GuruAttributesIndexer.
							getInsertStatement(sqlConnection, "main"), db, timeZone);
				}
			}
			portal.getObjectStore().indexFullRepo(GuruAttributesIndexer.
							getInsertStatement(sqlConnection, "main"), db, timeZone);
			// Auto-commit is turned off only for the table initialisation that follows; the
			// inserts above run in whatever mode createDatabase left.
			sqlConnection.setAutoCommit(false);
			// The expiry switch is read from portal._args, not from args.
			if (portal._args.containsKey("ignoreExpires") && portal._args.get("ignoreExpires").equals("true")) {
				expire = false;
			}
			GuruAttributesIndexer.initializeTables(sqlConnection, "main", expire);
			GuruAttributesIndexer.initializeObjectClassTable(sqlConnection, _objClasses);
			// endIndexing runs here and again in finally, so twice on success.
			GuruAttributesIndexer.endIndexing();
			sqlConnection.setAutoCommit(true);
			System.out.println("All done " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Unable to access database [" + dbfile + "]" + " because: " + ex);
			// System.exit halts the JVM, so the finally block does not run on this path.
			System.exit(3);
		} finally {
			GuruAttributesIndexer.endIndexing();
			try {
				// sqlConnection is still null if createDatabase failed; the empty catch absorbs
				// that.
				sqlConnection.close();
			} catch (Exception e) {};
		}
	}
	public static void indexRepo(File guruDir, File repo,
			HashMap<String,String> args){
		String dir = guruDir.getAbsolutePath();
		File dbfile = new File(dir + File.separator + "guruKeys.sqlite");
		// Unlike the portal variant, the mere presence of indexGuru or clearRepo forces a rebuild,
		// whatever its value.
		if (!dbfile.exists() || args.containsKey("indexGuru") || args.containsKey("clearRepo")) {
			System.out.println("creating new guru keys database " + dbfile.getAbsolutePath());
		} else {
			return;
		}
		Connection	sqlConnection = null;
		boolean expire = true;
		try {
			System.out.println("create database " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			GuruAttributesIndexer.startIndexing();
			sqlConnection = GuruAttributesIndexer.createDatabase(dbfile);	
			GuruAttributesIndexer.createInitialTables(sqlConnection);	
			System.out.println ("indexing repo " + repo.getAbsolutePath());
			// The early returns leave the database with only its initial tables, though finally
			// still calls endIndexing and closes the connection.
			if (!repo.isDirectory()) return;
			PreparedStatement prep = GuruAttributesIndexer.
					getInsertStatement(sqlConnection, "main");
			// Entity ids are numbered per file, unlike the portal variant, which gives every file
			// the same id.
			long entityId = 1;
			File[] files = repo.listFiles();
			int fileCount = files == null ? 0 : files.length;
			if (fileCount == 0) return;
			String source = "import";
			for (int i = 0; i < fileCount; i += 1) {
				if (files[i].isDirectory()) {
					File[] gatFiles = files[i].listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".gat");
						}
					});
					int gatCount = gatFiles == null ? 0 : gatFiles.length;
					if (gatCount == 0) {
						continue;
					}
					for (int j = 0; j < gatCount; j += 1) {
						// Post-increment passes the current value, so the first file gets 1 and
						// the second 2.
						processGatFile(gatFiles[j], prep, entityId++, "UTC", source);
					}
				} else if (files[i].getName().toLowerCase().endsWith(".gat")) {
					processGatFile(files[i], prep, entityId++, "UTC", source);
				}
			}
			sqlConnection.setAutoCommit(false);
			if (args.containsKey("ignoreExpires") && args.get("ignoreExpires").equals("true")) {
				expire = false;
			}
			GuruAttributesIndexer.initializeTables(sqlConnection, "main", expire);
			GuruAttributesIndexer.initializeObjectClassTable(sqlConnection, _objClasses);
			GuruAttributesIndexer.endIndexing();
			sqlConnection.setAutoCommit(true);
			System.out.println("All done " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Unable to access database [" + dbfile + "]" + " because: " + ex);
			System.exit(3);
		} finally {
			GuruAttributesIndexer.endIndexing();
			try {
				sqlConnection.close();
			} catch (Exception e) {};
		}
	}
	/**
	 * Needs "home", where guruKeys.sqlite is written, and "repo", the directory whose .gat files
	 * are imported.
	 */
	public static void main(String[] args) {
		HashMap<String, String> startArgs =  PelvonoAppPortal.parseArgs(args);
		GuruBootIndexer.indexRepo(new File(startArgs.get("home")), new File(startArgs.get("repo")), startArgs);
	}
}
