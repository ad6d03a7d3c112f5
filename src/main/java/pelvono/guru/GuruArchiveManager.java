package pelvono.guru;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import pelvono.util.GuruUtilities;

public class GuruArchiveManager
{

	private File _archive;
	public boolean _indexed=false;
	private GuruKeysPortal _portal;
	
	GuruArchiveManager(HashMap<String, String> map, GuruKeysPortal portal)
	{
		_archive = new File(map.get("guruArchive"));
		_portal = portal;
	}

	public byte[] getVerifiedObject(String attrPath,String objPath)
	{
		byte[] rtn = new byte[2];
		return rtn;
	}

	public void indexRepo(PreparedStatement narrowPrepStatement, GuruKeysDatabase db) {
		// A missing archive folder leaves _indexed unchanged.
		if (!_archive.exists()) return;
		File[] list = listGatFiles(); // gets the GAT files of the archive folder
		for (int j=0; j<list.length; j++)
		{
			// Each GAT file takes its id from the guru database's counter, as the repo's files do.
			GuruBootIndexer.processGatFile(list[j],narrowPrepStatement, db.getEntityId(), _portal.getTimeZone(), _portal.getGuruId());
			}
		// This is set only after every file has been processed.
		_indexed=true;
	}	
	public File[] listGatFiles() { // files ending in ".gat", case insensitive
		File[] list = _archive.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.toLowerCase().endsWith(".gat");
		    }
		});
		return list;
	}
	
	/**
	 * Creates the watermarks table if it does not exist yet and switches the connection to auto-commit.
	 */
	public void createWatermarkTable(Connection db)
	{
		try
		{
			Statement tmpSm = db.createStatement();
			// "if not exists" makes repeated calls harmless. Errors are printed and not rethrown,
			// so callers cannot tell whether the table exists.
			tmpSm.executeUpdate("create table if not exists watermarks (type TEXT,guruID TEXT,arrivalTime INTEGER,attrPath TEXT,objPath TEXT);");
			db.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	public void syncArchive(Connection gurukeys, GuruObjectStore store)
	{
		
	}	
	private static void updateFileDate(File file,String arrivalTime)
	{
		// setLastModified takes milliseconds, so the seconds are scaled, for example 1,000 s
		// becomes 1,000,000 ms. The long literal keeps the product from overflowing int.
		file.setLastModified(GuruUtilities.getUnixSecondsFromGuruPattern(arrivalTime) * 1000L);
	}
	public static void main(String[] args)
	{
		DateTimeFormatter inFor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		LocalDateTime inDate = LocalDateTime.parse("2019-10-05T22:53:00", inFor );
		ZonedDateTime zoned = ZonedDateTime.of(inDate,ZoneId.of("UTC") );
	}



}
