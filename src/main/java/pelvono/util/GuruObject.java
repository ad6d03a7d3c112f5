/*
 * Holds one guru object as attributes plus content, kept in memory, in a local source file, or in
 * a temporary copy file fetched from guru. Static methods share one temporary directory:
 * createTmpDirectory fixes its location once, createTmpPrefix makes subdirectories,
 * generateTmpFile picks names there, and tmpFreeSize measures it against a byte limit. The read
 * methods send an OA request with the attributes as query and replace attributes and content from
 * the reply. guruObjectSave sends OS, and errors are recorded in _error or returned instead of
 * thrown.
 */
package pelvono.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SystemMessage;

public class GuruObject {
	
	public HashMap<String,String> _attributes;
	private byte[] _body = null;
	public File _srcFile = null;
	private File _copyFile = null;
	public String _error = null;
	public boolean _readOnly = false;
	public int _timeOut = 30;
	
	/**
	 * Byte limit used by tmpFreeSize, 10,000,000,000 by default, replaced by the maxTmp argument.
	 */
	static private Long _maxTmp = 10000000000L;
	/**
	 * Shared by every instance; null until createTmpDirectory or createTmpPrefix sets it.
	 */
	static private String _tmpDir;
	private static final SecureRandom _random = new SecureRandom();
	
	public GuruObject() {
	}
	
	public GuruObject(byte[] bytes) {
		this._body = bytes;
	}
	
	public GuruObject(HashMap<String,String> map, byte[] bytes) {
		this._body = bytes;
		this._attributes = map;
	}
	
	/**
	 * map must not be null. Its objPath becomes the source file only when that path exists at
	 * construction time.
	 */
	public GuruObject(HashMap<String,String> map) {
		this._attributes = map;
		if (map.containsKey("objPath")) {
			File objFile = new File(map.get("objPath"));
			if (objFile.exists()) {
				this._srcFile = objFile;
			}
		}
	}
	
	public GuruObject(HashMap<String,String> map, File src) {
		if (src.exists()) {
			this._srcFile = src;
		}
		this._attributes = map;
	}
	
	static public void createTmpDirectory(HashMap<String,String> args) {
		// Runs once per process, and later calls return at once with their args ignored. Location
		// priority is tmpDir, then home/tmp, then the working directory's tmp. With clearRepo=true
		// an existing directory is deleted before being recreated.
		if (GuruObject._tmpDir != null) {
			return;
		}
		if (args.containsKey("tmpDir")) {
			GuruObject._tmpDir = args.get("tmpDir");
		} else if (args.containsKey("home")){
			GuruObject._tmpDir = args.get("home") + File.separator + "tmp";
		} else {
			GuruObject._tmpDir = System.getProperty("user.dir") + File.separator + "tmp";			
		}
		File tmpDirFile = new File(GuruObject._tmpDir);
		if (args.containsKey("clearRepo") && args.get("clearRepo").equalsIgnoreCase("true")) {
			if(tmpDirFile.exists()) {
				GuruUtilities.deleteDirectory(tmpDirFile);
			}
		}
		tmpDirFile.mkdir();
		if (args.containsKey("maxTmp")) {			
			// maxTmp must parse as a long or NumberFormatException is thrown, after the directory
			// already exists.
			_maxTmp = Long.parseLong(args.get("maxTmp"));
		}
		System.out.println("created tmp directory " + GuruObject._tmpDir);
	}
	
	static public String tmpDir() {
		return(GuruObject._tmpDir);
	}
	
	static public String tmpDir(String prefix) {
		return(GuruObject._tmpDir + File.separator + prefix);
	}
	
	static public File generateTmpFile(String prefix, String suffix) {
		long n = _random.nextLong();
		// Math.abs(Long.MIN_VALUE) stays negative, so that value maps to 0 to keep the name
		// non-negative.
		if (n == Long.MIN_VALUE) {
			n = 0;      // corner case
		} else {
			n = Math.abs(n);
		}
		File f = null;
		if (prefix!=null) {
			GuruObject.createTmpPrefix(prefix);
			// Only the last element of prefix names the subdirectory here, while createTmpPrefix
			// used the full prefix; a simple name like oeetest gives both the same.
			prefix = new File(prefix).getName();
			String name = Long.toString(n) + suffix;
			f = new File(GuruObject._tmpDir + File.separator + prefix, name);
			// in the very unlikely event that the file exists, try again
			if (f.exists()) {
				n = _random.nextLong();
				if (n == Long.MIN_VALUE) {
					n = 0;      // corner case
				} else {
					n = Math.abs(n);
				}
				name = Long.toString(n) + suffix;
				f = new File(GuruObject._tmpDir + File.separator + prefix, name);
			}
		} else {
			String name = Long.toString(n) + suffix;
			f = new File(GuruObject._tmpDir, name);
		}
		return(f);
	}
	
	static public File generateTmpFile(String prefix,String fileName, String suffix) {
		File f = null;
		GuruObject.createTmpPrefix(prefix);
		// Matches fileName, without suffix and ignoring case, against existing entries. A match
		// returns the first listed entry as is, or else a new path fileName+suffix is built;
		// neither branch creates the file.
		File[] list = new File(GuruObject._tmpDir + File.separator + prefix).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equalsIgnoreCase(fileName);
			}
		});
		if (list.length != 0) {
			return list[0];
		}else{
			prefix = new File(prefix).getName();
			String name = fileName + suffix;
			f = new File(GuruObject._tmpDir + File.separator + prefix, name);
			return(f);
		}
	}
	
	static public void createTmpPrefix(String prefix) {
		if (GuruObject._tmpDir == null) {
			// Falls back to a tmp directory relative to the working directory when
			// createTmpDirectory has not run; mkdirs also creates missing parents.
			GuruObject._tmpDir = "tmp";
		}
		File prefixDir = new File(GuruObject._tmpDir + File.separator + prefix);
		if (!prefixDir.exists()) {
			prefixDir.mkdirs();
		}
		return;
	}
	
	static public void removeTmpPrefix(String prefix) {
		File rmvDir = new File(GuruObject._tmpDir + File.separator + prefix);
		String [] entries = rmvDir.list();
		// Deletes only the direct entries, then the directory; File.delete does not recurse into
		// subdirectories.
		for(String s: entries){
		        File currentFile = new File(rmvDir.getPath(),s);
		        currentFile.delete();
		}
		rmvDir.delete();
		return;
	}
	
	static public long tmpFreeSize()  {
		Path folder = Paths.get(GuruObject._tmpDir);
		long size = 0;
		try {
			// Sums the lengths of regular files at any depth. Any failure leaves size at 0, so the
			// full limit is returned, and a negative result means the limit is exceeded.
			size = Files.walk(folder)
					.filter(p -> p.toFile().isFile())
					.mapToLong(p -> p.toFile().length())
					.sum();
		}catch(Exception x) {
			// ignored
		}
		return (GuruObject._maxTmp - size);
	}
	
	public byte[] toBytes() {
		// A source file, when set, is read fresh on each call and takes precedence over the
		// in-memory body.
		if (this._srcFile != null) {
			return(GuruUtilities.getFile(this._srcFile));
		} else {
			return(this._body);
		}
	}
	
	public File toFile() {
		return(this._copyFile);
	}
	
	public boolean isNull() {
		// _srcFile is not checked, so an object holding only a local source file still counts as
		// null.
		if ((this._attributes == null)&&(this._body==null)&&(this._copyFile==null)) {
			return(true);
		} else {
			return(false);
		}
	}
	
	public boolean isLocal() {
		if (this._srcFile !=null) {
			return(true);
		} else {
			return(false);
		}
	}
	
	/*
	 * delete the local copy in use, if not marked as
	 * "readOnly"
	 */
	public void close() {
		// Read-only copies and files the process cannot write are kept.
		if ((this._copyFile !=null)&&(!this._readOnly)) {
			if (this._copyFile.canWrite()) {
				this._copyFile.delete();
			}
		}
	} 
	
	public GuruObject readBytesFromGuru(String guru, PelvonoAppPortalInterface clientPortal) {
		SystemMessage sm = new SystemMessage(guru,"action",null,null );
		sm.getPayload().startOmap("OA");
		// dstPath is sent only when a copy file already exists; the reply's bytes are kept in
		// memory either way.
		if (this._copyFile !=null) {
			sm.getPayload().put("dstPath",this._copyFile.getAbsolutePath());
		}
		sm.getPayload().put("query");
		sm.add(this._attributes);
		sm.getPayload().put("sort","last");
		sm.getPayload().end();
		sm.setTimeOutSecs(this._timeOut);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		if (reply!=null) {
			if (reply.isError() ) {
				this._error = reply.getError();
			} else {
				reply.rewind();
				// The reply's map replaces the query attributes, so later calls query with what
				// guru returned.
				this._attributes= reply.nextOmap().toMap();
				this._body = reply.nextBytes();
			}
		} else {
			clientPortal.logError("no response from guru read request");
			this._error = "no response from guru read request";
		}
		return(this);
	}
	
	/*
	 * readFileFromGuru retrieve object that matches _attributes from Guru
	 * and save it in a local file
	 */
	public GuruObject readFileFromGuru(String guru, PelvonoAppPortalInterface clientPortal) {
		SystemMessage sm = new SystemMessage(guru,"action",null,null );
		sm.getPayload().startOmap("OA");
		if (this._copyFile ==null) {
			// The file goes under the ritdb prefix with a random name and is not created here.
			this._copyFile = GuruObject.generateTmpFile("ritdb", ".tmp");
		}
		sm.getPayload().put("dstPath",this._copyFile.getAbsolutePath());
		sm.getPayload().put("query");
		sm.add(this._attributes);
		sm.getPayload().put("sort","last");
		sm.getPayload().end();
		sm.setTimeOutSecs(this._timeOut);
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		if (reply!=null) {
			if (reply.isError() ) {
				this._error = reply.getError();
			} else {
				reply.rewind();
				this._attributes= reply.nextOmap().toMap();
				byte []bytes = reply.nextBytes();
				// When the reply carries no bytes, nothing is written locally.
				if (bytes != null) {
					GuruUtilities.saveFile(this._copyFile, bytes);
				}
			}
		} else {
			clientPortal.logError("no response from guru read request");
			this._error = "no response from guru read request";
		}
		return(this);
	}
	
	/*
	 * guruObjectSave save the object to guru with its "_attributes",
	 * first by source path when _srcFile is set, else by content.
	 * Returns null on success, otherwise the error.
	 */
	public String guruObjectSave(String guru, PelvonoAppPortalInterface clientPortal) {
		// Saves by path first so the content need not be sent. On an error reply or no reply it falls
		// back to sending the bytes, and that second request uses the portal's default timeout.
		if (this._srcFile !=null) {

			SystemMessage sm = new SystemMessage(guru,"action",null,null );
			sm.getPayload().startOmap("OS");
			sm.getPayload().put("srcPath",this._srcFile.getAbsolutePath());
			sm.getPayload().put("attributes");
			sm.add(this._attributes);
			sm.getPayload().end();
			sm.setTimeOutSecs(this._timeOut);
			SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
			if ((reply != null) && !reply.isError()) {
				return(null);
			}
		}
		SystemMessage sm = new SystemMessage(guru,"action",null,null );
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(this._attributes);
		sm.getPayload().end();
		if (this._srcFile !=null) {
			sm.add(GuruUtilities.getFile(this._srcFile));
		} else {
			sm.add(this._body);
		}
		SystemMessage reply = clientPortal.sendSyncSmToCell(sm,null);
		if (reply == null) {
			return("no response from guru save request");
		}
		if (!reply.isError()) {
			return(null);
		}
		return(reply.getError());
	}
	
	public static void main(String[] args) {
		// Exercises the temp routines: it makes three random files under oeetest, deletes one
		// again, then removes the prefix directory.
		PelvonoAppPortal.parseArgs(args);
		GuruObject.createTmpPrefix("oeetest");
		try {
			GuruObject.generateTmpFile("oeetest", ".ritdb").createNewFile();
			File temp = GuruObject.generateTmpFile("oeetest", ".ritdb");
			temp.createNewFile();
			GuruObject.generateTmpFile("oeetest", ".ritdb").createNewFile();
			temp.delete();
			GuruObject.removeTmpPrefix("oeetest");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
