/*
 * Keeps a content-addressed store on disk: each object is written under the hex SHA-1 of its
 * bytes, and each GAT under the same kind of name with a ".gat" suffix. Both kinds go into one
 * directory, which the constructor resolves from the settings map. Saves go through guruHash and
 * the save methods and keep a running byte total in _spaceUsed, which getSpaceRemainingMb reads.
 * Reads can recompute the hash and compare it with the file name, and the verify and removeUnused
 * methods use that check over the whole directory. The index methods pass every GAT file found to
 * GuruBootIndexer and then to the archive manager, if one is configured.
 */
package pelvono.guru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import pelvono.util.GuruUtilities;

/**
 * 
 * 
 * file layout:
 * 
 * gatDirectory/[hash].gat
 * 
 * objDirectory/[hash]
 * 
 * 
 */

public class GuruObjectStore {

	/**
	 * Built from the same path as _objDirectory, so GATs and objects share one directory and are
	 * told apart only by the ".gat" suffix.
	 */
	public File _gatDirectory = null;
	public File _objDirectory = null;
	/**
	 * Created only when the settings contain "guruArchive"; the index methods skip it when it is
	 * null.
	 */
	public GuruArchiveManager _archive;

	public GuruKeysPortal _portal;

	/**
	 * Running byte total, seeded from disk by the constructor and then adjusted by saves and
	 * removeFile, not re-read from disk.
	 */
	public long _spaceUsed = 0;

	/**
	 * Zero means no level is set, and getSpaceRemainingMb then reports 1.
	 */
	public long _spaceWarningLevel = 0; // in mb

	@SuppressWarnings("unused")
	public GuruObjectStore(HashMap<String, String> map, GuruKeysPortal portal) {
		boolean clearRepo = false;
		this._portal = portal;
		if (map.containsKey("guruArchive")) {
			_archive = new GuruArchiveManager(map, portal);
		}
		String dir = null;
		// An explicit "guruStore" wins; otherwise the root is "repo", or home plus the portal
		// channel, and "guru" overrides either. For example, home=/h and channel=c with no other
		// keys give /h/c/repo.
		if (map.containsKey("guruStore")) {
			dir = map.get("guruStore");
		} else {
			String guruRoot = map.get("repo");
			if (guruRoot == null) {
				guruRoot = map.get("home") + File.separatorChar + _portal._channel;
			}
			if (map.containsKey("guru")) {
				guruRoot = map.get("guru");
			}
			dir = guruRoot + File.separatorChar + "repo";
		}
		_gatDirectory = new File(dir);
		_objDirectory = new File(dir);

		if (clearRepo) {
			if (_gatDirectory.exists()) {
				GuruUtilities.deleteDirectory(_gatDirectory);
			}
			if (_objDirectory.exists()) {
				GuruUtilities.deleteDirectory(_objDirectory);
			}
		}
		_gatDirectory.mkdirs();
		_gatDirectory.mkdirs();

		// Seeds the byte total once, so later changes are tracked by hand rather than by walking
		// the disk again.
		_spaceUsed = getRepoSize();

	}

	public Long getSpaceRemainingMb() {
		if (_spaceWarningLevel == 0) {
			return 1L;
		} else {
			// Uses decimal megabytes. A 500 MB level with 200,000,000 bytes used gives
			// (500,000,000 - 200,000,000) / 1,000,000 = 300, and the result goes negative once
			// usage passes the level.
			return (_spaceWarningLevel * 1000000L - _spaceUsed) / 1000000L;
		}
	}

	public long getRepoSize() {

		long size = 0;
		try {
			// Sums the lengths of regular files at every depth below the directory; an IOException
			// from the walk leaves the size at 0.
			size = Files.walk(_objDirectory.toPath()).filter(p -> p.toFile().isFile()).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			// fail silently
		}
		return size;

	}

	public static byte[] guruHash(byte[] bytes) {
		if (bytes.length == 0) {
			// SHA-1 of empty input
			return GuruUtilities.unHexIt("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709");
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Gives 20 bytes, which convertHashToString turns into the file name used by the save and
		// verify methods.
		byte[] bytesHash = md.digest(bytes);
		return bytesHash;
	}

	public File saveGuruObject(byte[] bytes, String hash) {
		File f = new File(_objDirectory.getAbsolutePath() + File.separatorChar + hash);
		// Content addressing means an existing file already holds these bytes, so it is returned
		// without a write and its size is not counted again.
		if (f.exists()) {
			return f;
		} else {
			// Counted before the write and taken back below if the write fails, so the total stays
			// right on either path.
			_spaceUsed += bytes.length;
		}
		FileOutputStream dout = null;
		try {
			dout = new FileOutputStream(f);
			dout.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			f = null;
		} catch (IOException e) {
			e.printStackTrace();
			f.delete(); // a part written file would later pass for the whole one
			f = null;
		} finally {
			try {
				dout.close(); // flush and close
				// Marking the file read-only after closing it keeps a stored object from being
				// changed under its hash name.
				f.setReadOnly();
			} catch (Exception e) {
			}
			;
		}
		if (f == null) {
			_spaceUsed -= bytes.length; // nothing was saved
		}
		return f;
	}

	public File saveGuruGat(byte[] bytes, String hash) {
		File f = new File(_gatDirectory.getAbsolutePath() + File.separatorChar + hash + ".gat");
		if (f.exists()) {
			// Unlike saveGuruObject, an existing .gat gives null, as a failed write does, so callers
			// can tell a new GAT from a duplicate.
			return null;
		} else {
			_spaceUsed += bytes.length;
		}
		FileOutputStream dout = null;
		try {
			dout = new FileOutputStream(f);
			dout.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			f = null;
		} catch (IOException e) {
			e.printStackTrace();
			f.delete(); // a part written file would later pass for the whole one
			f = null;
		} finally {
			try {
				dout.close(); // flush and close
				f.setReadOnly();
			} catch (Exception e) {
			}
			;
		}
		if (f == null) {
			_spaceUsed -= bytes.length; // nothing was saved
		}
		return f;
	}

	/**
	 * Save a Guru object to the repository
	 * 
	 * @param bytes
	 * @return path of the saved object, the empty-object hash for empty input, or null when the write fails
	 */
	public String hashAndSaveGuruObject(byte[] bytes) {
		// No file is written for empty input; the hash string comes back instead of a path, and
		// getFile and getVerifiedFile map that name back to an empty array.
		if (bytes.length == 0) {
			return "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";
		}
		byte[] hash = guruHash(bytes);
		File f = saveGuruObject(bytes, convertHashToString(hash));
		return (f == null) ? null : f.getAbsolutePath();

	}

	public File hashAndSaveGuruGat(byte[] bytes) {
		// There is no empty shortcut here, so an empty GAT is still written, under the empty-input
		// hash plus ".gat".
		byte[] hash = guruHash(bytes);
		return saveGuruGat(bytes, convertHashToString(hash));
	}

	public File[] listGatFiles() {
		File list[] = _gatDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The suffix test ignores case. listFiles gives null when the directory cannot be
				// listed, so callers that loop over the result need it to exist.
				return name.toLowerCase().endsWith(".gat");
			}
		});
		return list;
	}

	public File[] listGobFiles() {
		File list[] = _objDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Everything in the shared directory without the ".gat" suffix counts as an
				// object.
				return !name.toLowerCase().endsWith(".gat");
			}
		});
		return list;
	}

	/**
	 * Converts binary to Hex
	 * 
	 * @param hash
	 * @return
	 */
	public static String convertHashToString(byte[] hash) {
		// The verify methods compare names ignoring case, so upper- or lower-case hex both match.
		return GuruUtilities.hexIt(hash);
	}

	public static String guruHashAsString(byte[] object) {
		return GuruUtilities.hexIt(GuruObjectStore.guruHash(object));
	}

	/**
	 * Expects path[1] to be the path to the file
	 * 
	 * @param paths
	 * @return
	 */
	private byte[] getVerifiedFile(String[] paths) {
		File file = new File(paths[1]);
		// Matches the name returned for empty input by hashAndSaveGuruObject, so an empty object
		// is read back without touching the disk.
		if (file.getName().equalsIgnoreCase("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709")) {
			return new byte[0];
		} else if (!file.exists()) {
			return null;
		}
		InputStream din = null;
		try {
			// Reads the whole file in one call into an array sized from an int cast of its length;
			// a short read only prints a warning, and the hash check below then fails on the
			// partly filled array.
			int flen = (int) file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if (cnt != flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			String hash = convertHashToString(guruHash(bytes));
			// Only the part of the name before the first dot is compared, so "ABC.tmp" is checked
			// against the hash as "ABC".
			String fname = file.getName().split("\\.")[0];
			if (!fname.equalsIgnoreCase(hash)) {
				System.out.println("hash failure on " + file.getName());
				return null;
			}
			return bytes;

		} catch (Exception e) {
			return null;
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
			;
		}
	}

	/**
	 * 
	 * @param paths
	 * @return a byte array where entry 0 is the GAT and entry 1 is the GOB
	 */
	public byte[][] getVerifiedObject(String[] paths) {
		// The two entries are found on their own, so either one can be null while the other holds
		// data.
		byte rtn[][] = new byte[2][];
		rtn[0] = getVerifiedGatFile(paths);
		rtn[1] = getVerifiedFile(paths);
		return rtn;
	}

	/**
	 * Expects path[0] to be the path to the file
	 * 
	 * @param paths
	 * @return
	 */
	private byte[] getVerifiedGatFile(String[] paths) {
		File file = new File(paths[0]);
		if (!file.exists()) {
			return null;
		}
		InputStream din = null;
		try {
			int flen = (int) file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if (cnt != flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			String hash = convertHashToString(guruHash(bytes));
			String fname = file.getName();
			// Unlike an object, a GAT name must be exactly the hash plus ".gat", compared ignoring
			// case.
			if (!fname.equalsIgnoreCase(hash + ".gat")) {
				System.out.println("hash failure on " + file.getName());
				return null;
			}
			return bytes;

		} catch (Exception e) {
			return null;
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
			;
		}
	}

	/**
	 * Same read as getVerifiedFile without the hash check, for callers that accept unverified
	 * content.
	 */
	public byte[] getFile(String[] paths) {
		File file = new File(paths[1]);
		if (file.getName().equalsIgnoreCase("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709")) {
			return new byte[0];
		} else if (!file.exists()) {
			return null;
		}
		InputStream din = null;
		try {
			int flen = (int) file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if (cnt != flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			return bytes;

		} catch (Exception e) {
			return null;
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
			;
		}
	}

	public boolean removeFile(String name) {
		File file = new File(name);
		if (!file.exists()) {
			return false;
		}
		// The length is read before the delete, because File.length reports 0 once the file is
		// gone.
		_spaceUsed -= file.length();
		return file.delete();
	}

	public void verifyGatFiles(HashSet<String> goodFiles, ArrayList<String> badFiles, ArrayList<String> missing, boolean remove) {
		File gats[] = listGatFiles();
		// One array is reused for every file, and only slot 0 is filled, since getVerifiedGatFile
		// reads only that slot.
		String paths[] = new String[2];
		for (File f : gats) {
			// A listed file is reported missing only if it disappears between the listing and this
			// check.
			if (!f.exists()) {
				missing.add(f.getName());
			} else {
				paths[0] = f.getAbsolutePath();
				byte content[] = this.getVerifiedGatFile(paths);
				if (content == null) {
					badFiles.add(f.getName());
				}
			}
		}
	}

	public void verifyGobFiles(HashSet<String> goodFiles, ArrayList<String> badFiles, ArrayList<String> missing, boolean remove) {
		File gobs[] = listGobFiles();
		// Only slot 1 is filled, since getVerifiedFile reads only that slot.
		String paths[] = new String[2];
		for (File f : gobs) {
			if (!f.exists()) {
				missing.add(f.getName());
			} else {
				paths[1] = f.getAbsolutePath();
				byte content[] = this.getVerifiedFile(paths);
				if (content == null) {
					badFiles.add(f.getName());
				}
			}
		}

	}

	public ArrayList<String> removeUnused(HashSet<String> goodFiles, boolean remove) {
		ArrayList<String> rtn = new ArrayList<String>();

		File gobs[] = listGobFiles();
		for (File f : gobs) {
			// goodFiles must hold absolute paths, because that is the form compared here.
			// Unreferenced files are returned even when remove is false, so the call can be used
			// as a dry run.
			if (!goodFiles.contains(f.getAbsolutePath())) {
				rtn.add(f.getAbsolutePath());
				if (remove) {
					f.delete();
				}
			}
		}
		return rtn;
	}

	public ArrayList<String> removeUnusedGat(HashSet<String> goodFiles, boolean remove) {
		ArrayList<String> rtn = new ArrayList<String>();

		File gats[] = listGatFiles();
		for (File f : gats) {
			if (!goodFiles.contains(f.getAbsolutePath())) {
				rtn.add(f.getAbsolutePath());
				if (remove) {
					f.delete();
				}
			}
		}
		return rtn;
	}

	public static long getRepoSize(String repo) {
		// An AtomicLong serves as a mutable counter that the anonymous visitor can update, since a
		// local long could not be changed from inside it.
		final AtomicLong size = new AtomicLong(0);
		Path folder = Paths.get(repo);
		try {
			Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					// Counts every regular file at any depth, GATs included; an IOException prints
					// and returns the total gathered so far.
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}
			});
		}

		catch (IOException e) {
			e.printStackTrace();
		}

		return size.longValue();
	}

	/**
	 * Adds index entries for the .gat files in the repository directory
	 * 
	 * @param narrowPrepStatement
	 * @param db
	 * @param timeZone
	 */
	public void indexRepo(PreparedStatement narrowPrepStatement, GuruKeysDatabase db, String timeZone) {
		File list[] = listGatFiles();
		for (int j = 0; j < list.length; j++) {
			// Only top-level GAT files are indexed, each tagged with the database entity id, the
			// time zone and the guru id.
			GuruBootIndexer.processGatFile(list[j], narrowPrepStatement, db.getEntityId(), timeZone, db.getGuruId());
		}
		if (_archive != null) {
			_archive.indexRepo(narrowPrepStatement, db);
		}
	}

	/**
	 * Adds index entries for the .gat files in the repository directory and its
	 * subdirectories
	 * 
	 * @param narrowPrepStatement
	 * @param db
	 * @param timeZone
	 */
	public void indexFullRepo(PreparedStatement narrowPrepStatement, GuruKeysDatabase db, String timeZone) {
		File list[] = _gatDirectory.listFiles();
		int len = list == null ? 0 : list.length;
		// An empty or unlistable directory returns here, before the archive is indexed.
		if (len == 0) {
			return;
		}
		String source = db.getGuruId();

		for (int i = 0; i < len; i++) {
			// Descends one level only: GAT files in direct subdirectories are indexed, and deeper
			// levels are not searched.
			if (list[i].isDirectory()) {
				File list2[] = list[i].listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".gat");
					}
				});
				int len2 = list2 == null ? 0 : list2.length;
				if (len2 == 0) {
					continue;
				}
				for (int j = 0; j < len2; j++) {
					GuruBootIndexer.processGatFile(list2[j], narrowPrepStatement, db.getEntityId(), timeZone, source);
				}

			} else {
				if (list[i].getName().toLowerCase().endsWith(".gat")) {
					GuruBootIndexer.processGatFile(list[i], narrowPrepStatement, db.getEntityId(), timeZone, source);
				}
			}

		}
		if (_archive != null) {
			_archive.indexRepo(narrowPrepStatement, db);
		}
	}

	/**
	 * Runs the same name-against-hash check as getVerifiedFile on one fixed file and only prints
	 * the outcome.
	 */
	public static void main(String[] args) {
		File file = new File("/Users/sampleuser/Desktop/135E34EB06C2E7FD774CE92C8F4ECAC774AD6F23");
		InputStream din = null;
		try {
			int flen = (int) file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if (cnt != flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			String hash = convertHashToString(guruHash(bytes));
			String fname = file.getName().split("\\.")[0];
			if (!fname.equalsIgnoreCase(hash)) {
				System.out.println("hash failure on " + file.getName());
			}

		} catch (Exception e) {
			return;
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
			;
		}
	}
}
