/*
 * Stores time-series event rows in a single SQLite table named ritdb1 and ships the database file
 * to a guru channel as a snapshot. A caller builds the container, calls openDb() to choose or
 * create the backing file and prepare the table and insert statement, then writes rows through the
 * batch calls beginInsert, insertObject and endInsert, or reads them back through startQuery,
 * getNextRow/getNextEvent and queryDone. snapshot and saveToGuru close the connection, send the
 * file or its path to the guru, and snapshot then reopens a fresh table in its place. The
 * connection, the shared statement, the prepared insert and the current query result are all
 * instance state, and _copyLock guards the close-and-copy paths.
 */
package pelvono.ritdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;
import pelvono.util.PelvonoLoggerInterface;

/**
 * Event Container:  this class provides methods for storing time-series events in a Relational Database Management System - the SQLite RDBMS.
 *
 *
 */
public class RITdbContainer {

    /**
     * Lists every plain table through JDBC metadata (column 3 of getTables is the table name) and
     * returns the first one found; with no tables the list is empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getMainTableName() {
        ArrayList<String> tableNames = new ArrayList<>();
        try {

            DatabaseMetaData md = _sqlConnection.getMetaData();

            ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE"});
            while (rs.next())
                tableNames.add(rs.getString(3));
            rs.close();

        } catch (Exception e) {
            return tableNames.get(0);
        }

        return tableNames.get(0);
    }


    /**
     * Takes the reentrant copy lock, so a thread that already holds it can take it again; each
     * getLock needs its own releaseLock.
     */
    public void getLock() {
        _copyLock.lock();
    }

    public void releaseLock() {
        _copyLock.unlock();
    }

    /**
     * Ignores every message it is given.
     */
    public void processMsg(SystemMessage msg) {

    }


    /**
     * Only stores settings; no file is touched and no connection exists until openDb() runs, which
     * decides the real _dbFile from dbFile and readOnly.
     */
    public RITdbContainer(File dbFile, boolean readOnly, PelvonoLoggerInterface logger) throws RitdbException {
        _logger = logger;
        _srcFile = dbFile;
        _readOnly = readOnly;
        _saveAttr.put("ri.sys.ObjFormat", "ritdb");
    }

    /**
     * Leaves _srcFile null, so openDb() later creates a temp file that close() deletes.
     */
    public RITdbContainer(PelvonoLoggerInterface logger) throws RitdbException {

        _logger = logger;
        _saveAttr.put("ri.sys.ObjFormat", "ritdb");
    }

    /**
     * Adopts a connection opened elsewhere and prepares the table on it; any failure in initialize
     * is swallowed, so callers cannot tell whether the table and insert statement exist.
     */
    public void openDb(Connection conn) {
        _sqlConnection = conn;

        try {
            initialize();
        } catch (Exception e) {

        }
    }


        /*
     * Open a Sqlite JDBC Db connection & initializes it by creating the tables to hold event data.
     *
     *
     */

    public void openDb() throws RitdbException {
        try {


            // A null source means a private temp file named with _tmpPrefix; a source path that
            // does not exist yet is used directly and SQLite creates it there.
            if(_srcFile == null)
                _dbFile = GuruObject.generateTmpFile(_tmpPrefix, ".tmp");
            else if (!_srcFile.exists())
                _dbFile = _srcFile;
            // create a tmp file if this file is not writable
            else if (!_srcFile.canWrite() && !_readOnly) {
                // The source exists but cannot be written and writing was requested, so the work
                // happens on a temp copy instead.
                _dbFile = GuruObject.generateTmpFile("ritdb", ".tmp");
                Files.copy(_srcFile.toPath(), _dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING); // in case the file already exists
                // Clearing _srcFile marks the temp copy as owned by this container, so close()
                // deletes it.
                _srcFile = null;
            } else
                _dbFile = _srcFile;

        } catch (IOException e1) {

            // An IOException is only logged; the code then tries to open whatever _dbFile holds.
            _logger.logError(e1);
        }

        _sqlConnection = RITdbUtilities.openDb(_dbFile, _logger);

        if (_sqlConnection == null) {
            _logger.logError("Error: RitdbFile:openDb: unable to connect to '" + _dbFile.getAbsolutePath());
            throw new RitdbException("openDb unsuccessful - can't connect to: " + _dbFile.getAbsolutePath());
        }


        try {

            initialize();
        } catch (Exception e) {

            _logger.logError("Error: RitdbFile:openDb: unable to connect to '" + _dbFile.getAbsolutePath() + "' database because: " + e);
            throw new RitdbException("openDb unsuccessful - can't connect to: " + _dbFile.getAbsolutePath() + " because: " + e);
        }


    }

    /**
     * Passes the start sequence on to RITdbUtilities together with the open connection.
     */
    public void setStartSequence(long seq) {
        RITdbUtilities.setStartSequence(seq, _sqlConnection, _logger);
    }

    /**
     * Creates the shared statement, then in write mode prepares the table, turns off synchronous
     * writes and the rollback journal, and builds the prepared insert that insertObject fills;
     * read-only mode skips all of that, so _prepStatement stays unset.
     */
    private void initialize() throws Exception {
        try {
            _sqlStatement = _sqlConnection.createStatement();

            if (!_readOnly) {
                if (_clearOnOpen)
                    dropDataTablesFrom();
                createTable();
                _sqlStatement.executeUpdate("PRAGMA synchronous = OFF;");
                _sqlStatement.executeUpdate("PRAGMA journal_mode = OFF;");
                // Autocommit stays on until beginInsert turns it off for a batch.
                _sqlConnection.setAutoCommit(true);

                // With an AUTOINCREMENT sequence the statement leaves sequence out and has five
                // placeholders; otherwise it has six, in column order starting with sequence,
                // which is the order insertObject binds.
                if(_seqIsAuto)
                    _prepStatement = _sqlConnection.prepareStatement("insert into " + _tableName + " (entityID,indexID,name,value,value2) values (?,?,?,?,?);");
                else
                    _prepStatement = _sqlConnection.prepareStatement("insert into " + _tableName + " values (?,?,?,?,?,?);");

                if (_indexed) index();
            }

            if (_dbFile != null)
                _logger.logVerbose("Opened database successfully " + _dbFile.getAbsolutePath());

        } catch (Exception e) {

            _logger.logError("RitdbFile:openDb: Error in accessing SQLite database: " + e);
            throw new Exception("openDb unsuccessfull for: " + _dbFile);
        }

        // Zero begin time is what snapshot reads as "nothing recorded", so every open starts a
        // new, empty time window.
        _beginTime = 0;
        _endTime = 0;
    }

    /**
     * Builds ritdb1 in one of three shapes: sequence as INTEGER PRIMARY KEY, as an AUTOINCREMENT
     * key, or as a plain column; _seqIsPrimaryKey is checked first, so it wins when both flags are
     * set. "if not exists" leaves an existing table and its rows in place.
     */
    private void createTable() throws RitdbException {
        try {

            if (_seqIsPrimaryKey)
                _sqlStatement.executeUpdate("create table if not exists " + _tableName + " (" +
                        "sequence INTEGER PRIMARY KEY," +
                        "entityID INTEGER," +
                        "indexID INTEGER," +
                        "name TEXT," +
                        "value NONE," +
                        "value2 TEXT);");
            else if(_seqIsAuto){
                _sqlStatement.executeUpdate("create table if not exists " + _tableName + " (" +
                        "sequence INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "entityID INTEGER," +
                        "indexID INTEGER," +
                        "name TEXT," +
                        "value NONE," +
                        "value2 TEXT);");
            }     else

                _sqlStatement.executeUpdate("create table if not exists " + _tableName + " (" +
                        "sequence INTEGER," +
                        "entityID INTEGER," +
                        "indexID INTEGER," +
                        "name TEXT," +
                        "value NONE," +
                        "value2 TEXT);");


        } catch (SQLException e) {
            _logger.logError("createTable() can't create table: " + e);
            throw new RitdbException("createTable() error: Can't create: " + _tableName);
        }
    }


    /**
     * Runs a SELECT on its own statement and keeps both the statement and the result in fields,
     * which getNextRow reads and queryDone closes; a new call replaces the previous pair in those
     * fields.
     */
    public ResultSet startQuery(String queryStatement) throws RitdbException {

        _queryOpen = false;

        try {
            _query = _sqlConnection.createStatement();
            _result = _query.executeQuery(queryStatement);
            _queryOpen = true;

        } catch (SQLException e) {
            _logger.logError("RitdbFile:setQuery: Error in Select query: " + e);
            _queryOpen = false;
            throw new RitdbException("RitdbFile Exception in setQuery() for statement = " + queryStatement);
        }

        return _result;
    }


    /**
     * On an empty table max() yields SQL NULL, which getLong reads as 0, so 0 means both "no rows"
     * and "highest id is 0"; SQL errors also give 0.
     */
    public long getMaxEid() {
        ResultSet results = null;
        long maxEntityId = 0;

        try {

            results = _sqlStatement.executeQuery("select max(entityID) from " + _tableName);
            if (results.next())
                maxEntityId = results.getLong(1);
            results.close();
        } catch (SQLException e) {

            e.printStackTrace();
        }

        return maxEntityId;
    }

    /**
     * Same pattern as getMaxEid: an empty table or an SQL error gives 0.
     */
    public long getMinSequence() {
        ResultSet results = null;
        long min = 0;

        try {

            results = _sqlStatement.executeQuery("select min(sequence) from " + _tableName);
            if (results.next())
                min = results.getLong(1);
            results.close();
        } catch (SQLException e) {

            e.printStackTrace();
        }

        return min;
    }

    /**
     * Same pattern as getMinSequence, for the highest sequence.
     */
    public long getMaxSequence() {
        ResultSet results = null;
        long max = 0;

        try {

            results = _sqlStatement.executeQuery("select max(sequence) from " + _tableName);
            if (results.next())
                max = results.getLong(1);
            results.close();
        } catch (SQLException e) {

            e.printStackTrace();
        }

        return max;
    }



    /**
     * Closes the result and statement from startQuery only when that query was opened
     * successfully.
     */
    public void queryDone()  throws RitdbException{

        try {

            if (_queryOpen) {
                _result.close();
                _query.close();
            }
        } catch (SQLException e) {
            _logger.logError("RitdbFile:queryDone: Error in closing Select query: " + e);
            throw new RitdbException("Ritdbfile Exception in queryDone()");
        }


    }


    /**
     * Builds one RitdbRow per step from the SmArray and inserts it through the prepared statement,
     * stopping when the array reports atEnd; the return value counts the rows built.
     */
    public int insertRowArray(SmArray data) {
        int rowcnt = 0;
        while (!data.atEnd()) {
            ++rowcnt;
            RitdbRow row = new RitdbRow(data);


            row.insert(_prepStatement);
        }

        return rowcnt;
    }


    // try to insert into database - uses a prepared statement on a batch that is committed all at once
    public boolean insertObject(long seq, long eid, long index, String name, Object val, String val2) {
        // Both values null is the only case returning false; otherwise true comes back even if
        // binding failed and was only logged.
        if (val == null && val2 == null)
            return false;

        try {
            _prepStatement.setLong(1, seq);
            _prepStatement.setLong(2, eid);
            _prepStatement.setLong  (3, index);
            _prepStatement.setString(4, name);

            if (val != null) {

                // Dispatch is on the exact class, so subclasses and other types go through
                // setObject; a null value is bound as a CHAR-typed SQL NULL.
                Class clazz = val.getClass();
                if (clazz == String.class)
                    _prepStatement.setString(5,(String)val);
                else if (clazz == Long.class)
                    _prepStatement.setLong   (5,(long)val);
                else if (clazz == Integer.class)
                    _prepStatement.setInt    (5,(int)val);
                else if (clazz == Double.class)
                    _prepStatement.setDouble (5,(double)val);
                else if (clazz == Float.class)
                    _prepStatement.setFloat  (5,(float)val);
                else
                    _prepStatement.setObject (5,val);

            }  else {
                _prepStatement.setNull(5, Types.CHAR);
            }

            if (val2 == null)
                _prepStatement.setNull(6, Types.CHAR);
            else
                _prepStatement.setString (6, val2);


            // The row is only queued; it reaches the database when endInsert runs executeBatch.
            _prepStatement.addBatch();

        } catch (Exception e) {
            String emsg = "Error in " + this.getClass().getName() + ".insertObject(): " + e;
            _logger.logError(emsg);
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same insert with value2 left as NULL.
     */
    public boolean insertObject(long seq, long eid, long index, String name, Object val) {
        return insertObject(seq, eid, index, name, val, null);
    }
    /*
     *  drop existing data
     *
     *
     */

    public void dropDataTablesFrom() {
        // Drops every table reported by the metadata for this file (the file path is passed as the
        // catalog), then VACUUM shrinks the emptied file; the first error is logged and stops the
        // loop.
        String tablename;

        try {

            DatabaseMetaData dbmd = _sqlConnection.getMetaData();


            ResultSet rs = dbmd.getTables(_dbFile.getAbsolutePath(), null, null, new String[]{"TABLE"});

            ArrayList list = new ArrayList();
            while (rs.next())
                list.add(rs.getString(3));
            rs.close();

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                tablename = iter.next().toString();
                if (tablename != null) {
                    _sqlStatement.executeUpdate("drop table " + tablename);
                    _logger.logVerbose("Dropped table " + tablename + " from " + _dbFile);
                }
            }

            _sqlStatement.executeUpdate("VACUUM");
        } catch (Exception e) {

            _logger.logError("Error dropping tables from " + _dbFile + ": " + e);
        }
    }

    /**
     * Turning autocommit off makes the following batch one transaction, committed in endInsert.
     */
    public void beginInsert() {

        try {

            _sqlConnection.setAutoCommit(false);

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Order matters: executeBatch writes the queued rows, commit makes them durable in one
     * transaction, and autocommit is restored only after that.
     */
    public void endInsert() {
        try {

            _prepStatement.executeBatch();

            _sqlConnection.commit();

            _sqlConnection.setAutoCommit(true);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates two descending indexes on ritdb1; analyze runs first because it creates the
     * sqlite_stat1 table, after which fixed statistics rows for both index names are added. Every
     * error here is swallowed.
     */
    public void index() {
        try {

            _sqlStatement.executeUpdate("create index if not exists val on " + _tableName + " (entityID DESC, name DESC);");
            _sqlStatement.executeUpdate("create index if not exists entity on " + _tableName + " (name DESC, value DESC);");
            _sqlStatement.execute("analyze");
            _sqlStatement.executeUpdate("insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'entity','7920246 144005 9');");
            _sqlStatement.executeUpdate("insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'val','7920246 20 2') ;");
        } catch (Exception e) {
        }
    }


    /**
     * With no connection it only removes an owned temp file; _srcFile null marks ownership, and a
     * null _dbFile (set after a file-copy send) keeps the file for its receiver.
     */
    public void close() {

        if (_sqlConnection == null) {
            if (_srcFile == null && _dbFile != null && _dbFile.canWrite())
                _dbFile.delete();

            return;
        }

        try {
            // Autocommit is set back on before closing; errors in closing the connection or
            // prepared statement are ignored so the temp-file cleanup still runs.
            _sqlConnection.setAutoCommit(true);

            try {
                   _sqlConnection.close();

                   if (_prepStatement != null)
                      _prepStatement.close();
            }
            catch (Exception e) {

            }

            _sqlConnection = null;
            if (_srcFile == null && _dbFile != null && _dbFile.canWrite())
                _dbFile.delete();
        } catch (SQLException e) {

            e.printStackTrace();
        }
        finally {
            // Cleared in finally as well, so later calls see a closed container even after an
            // SQLException.
            _sqlConnection = null;
        }
    }

    /**
     * Uses a fresh statement per call and closes it in finally, so it does not disturb
     * _sqlStatement or an open query; SQL errors reach the caller.
     */
    public boolean execute(String sql) throws SQLException {
        Statement statement = null;

        try {
            statement = _sqlConnection.createStatement();
            return statement.execute(sql);

        } finally {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern as execute, returning the update count.
     */
    public int executeUpdate(String sql) throws SQLException {
        Statement statement = null;

        try {
            statement = _sqlConnection.createStatement();
            return statement.executeUpdate(sql);

        } finally {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }

    // close out the db so it is ready to be copied/exported
    public boolean prepareToCopy() {

        // Dropping both indexes and vacuuming makes the file smaller before it is copied; the
        // connection is then closed and nulled, so it returns true at once when already closed.
        if (_sqlConnection != null) {
            try {

                _sqlStatement.executeUpdate("drop index if exists val;");
                _sqlStatement.executeUpdate("drop index if exists entity;");
                _sqlStatement.executeUpdate("vacuum");
                _sqlStatement.close();
                _sqlConnection.close();

                _sqlConnection = null;
            } catch (SQLException e) {
                _logger.logError(e);
                return false;
            }

        }

        return true;
    }

    /*
     * Save a snapshot to guru
     *
     */

    public void saveToGuru(PelvonoAppPortal portal, String guruChannel) {
        // The lock is held while the file is closed and the message is built, and released before
        // the blocking send so other threads are not held up waiting for the reply.
        getLock();
        if (_sqlConnection != null) prepareToCopy();

        String targetGuru = "guru";

        // set a non-standard guru if query indicates
        if (guruChannel != null)
            targetGuru = guruChannel;

        String replyAdd = null;
        if (portal != null)
            replyAdd = portal._channel;
        // The message goes to the "guru" channel unless guruChannel names another, with
        // portal._channel as the reply channel.
        SystemMessage sm = new SystemMessage(targetGuru, "action", null, portal._channel);

        sm.getPayload().startOmap("OS");

        // In file-copy mode only a path is sent; when the file belongs to a caller-supplied
        // source, a temp copy is sent so the receiver gets its own file.
        if (_guruViaFileCopy) {
            if (_srcFile != null) {
                File guruFile = GuruObject.generateTmpFile("ritdb", ".tmp");
                try {
                    Files.copy(_dbFile.toPath(), guruFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _dbFile = guruFile;
            }
            // Nulling _dbFile after the path is taken means close() will not delete a file the
            // guru still has to read.
            sm._payload.put("srcPath", _dbFile.getAbsolutePath());
            _dbFile = null; // keep from deleting the file before it gets processed ( copied over in guru)
        }


        // The saved attributes go under an "attributes" key inside the "OS" map opened above.
        sm.getPayload().put("attributes");
        sm.add(_saveAttr);
        sm.getPayload().end();

        // Without file copy the file content itself is embedded in the message.
        if (!_guruViaFileCopy)
            sm.getPayload().put(GuruUtilities.getFile(_dbFile));

        releaseLock();
        // A reply marked as error only prints the EndTime attribute; nothing is retried.
        SystemMessage reply = portal.sendSyncSmToCell(sm, null);
        if (reply.isError())
            System.out.println("log snapshot timeout " + _saveAttr.get("ri.sys.EndTime"));
    }

    /*
     * Override the attribute hashmap before saving to PelvonoGuru
     *
     */

    public void saveOverToGuru(Map<String,String> orig, PelvonoAppPortal portal, String guruChannel) {
        // Copies only RevisionOf from the given map (null if absent) into the save attributes,
        // then saves as usual.
        _saveAttr.put("ri.sys.RevisionOf",orig.get("ri.sys.RevisionOf"));
        saveToGuru(portal,guruChannel);
    }

    /**
     * Only has effect while autocommit is off, between beginInsert and endInsert.
     */
    public void commit() {
        try {
            _sqlConnection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /*
     *
     * Snapshot causes the current _dbFile to be saved to pelvonoGuru, closed, removed.  Then a new _dbFile is created in its place
     */


    public HashMap<String, String> snapshot(PelvonoAppPortal portal, String guruChannel) {
        // nothing to do
        HashMap<String, String> newAttr = null;
        // A zero begin time means no events were recorded since the last open, so nothing is sent
        // and null is returned.
        if (_beginTime == 0)
            return newAttr;

        // An end before the begin is raised to the begin, so the saved window never has negative
        // length.
        if (_endTime < _beginTime)
            _endTime = _beginTime;

        getLock();

        // lay in date information
        _saveAttr.put("CreationDateUTC", RitdbEvent.eventTimeToPattern(_endTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
        // CreationDate and the local Start/End times use the portal's time zone; the UTC forms are
        // formatted straight from the event times.
        _saveAttr.put("ri.sys.CreationDate", RitdbEvent.eventTimeToPattern(_endTime, portal.getTimeZone(), "yyyy-MM-dd'T'HH:mm:ss"));

        _saveAttr.put("ri.sys.StartTimeUTC", RitdbEvent.eventTimeToPattern(_beginTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));
        _saveAttr.put("ri.sys.EndTimeUTC", RitdbEvent.eventTimeToPattern(_endTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss"));

        _saveAttr.put("ri.sys.StartTime", GuruUtilities.convertTimeZones(RitdbEvent.eventTimeToPattern(_beginTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss"), "yyyy-MM-dd'T'HH:mm:ss", "UTC", portal.getTimeZone()));
        _saveAttr.put("ri.sys.EndTime", GuruUtilities.convertTimeZones(RitdbEvent.eventTimeToPattern(_endTime, "UTC", "yyyy-MM-dd'T'HH:mm:ss"), "yyyy-MM-dd'T'HH:mm:ss", "UTC", portal.getTimeZone()));

        // Title and Name are SystemID and local start time joined by "_"; if SystemID was never
        // put in _saveAttr the text "null" appears.
        _saveAttr.put("ri.sys.Title", _saveAttr.get("ri.sys.SystemID") + "_" + _saveAttr.get("ri.sys.StartTime"));
        _saveAttr.put("ri.sys.Name", _saveAttr.get("ri.sys.SystemID") + "_" + _saveAttr.get("ri.sys.StartTime"));


        try {

            // Unlike prepareToCopy, no VACUUM runs here; on a close error the lock is released and
            // null is returned with the connection left as is.
            _sqlStatement.executeUpdate("drop index if exists val;");
            _sqlStatement.executeUpdate("drop index if exists entity;");
            _sqlStatement.close();
            _sqlConnection.close();
        } catch (SQLException e) {
            _logger.logError(e);
            releaseLock();
            return newAttr;
        }

        String targetGuru = "guru";

        // handle setting a non-standard guru IF THIS FUNCTION is invoked by an pelvono query
        if (guruChannel != null)
            targetGuru = guruChannel;


        SystemMessage sm = new SystemMessage(targetGuru, "action", null, portal._channel);
        sm.getPayload().startOmap("OS");

        if (_guruViaFileCopy) {
            if (_srcFile != null) {
                File guruFile = GuruObject.generateTmpFile("ritdb", ".tmp");
                try {
                    Files.copy(_dbFile.toPath(), guruFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _dbFile = guruFile;
            }

            sm._payload.put("srcPath", _dbFile.getAbsolutePath());
            _dbFile = null; // keep from deleting the file before it gets processed ( copied over in guru)
        }


        sm.getPayload().put("attributes");
        sm.add(_saveAttr);
        sm.getPayload().end();

        // Once its bytes are embedded the file is deleted, since the next openDb makes a new one.
        if (!_guruViaFileCopy) {
            sm.getPayload().put(GuruUtilities.getFile(_dbFile));
            _dbFile.delete();
        }
        // Here the lock is still held during the blocking send, so other lockers wait for the
        // reply.
        SystemMessage reply = portal.sendSyncSmToCell(sm, null);
        // The reply's next ordered map becomes the returned attributes; an error reply leaves the
        // result null.
        if (!reply.isError()) {
            newAttr = reply.nextOmap().toMap();
        }


        try {
            // Clear-on-open and write mode make the reopened file start empty; with _srcFile null
            // openDb makes a new temp file, otherwise it reuses the source path and drops its
            // tables.
            _clearOnOpen = true;
            _readOnly = false;
            openDb();         // connect the pointer to a new pelvonoTmp file with the same table name schema
        } catch (RitdbException e) {
            _logger.logError(e);
        }
        releaseLock();
        return newAttr;
    }

    /*
     * roll off entries older than the cutoff time (given in milliseconds)
     *
     */

    public void roll(long cutoff) {
        // Sequence values are compared on a scale a million times the millisecond cutoff: a cutoff
        // of 1500 deletes rows with sequence below 1500000000. The table name is written out here
        // rather than read from _tableName.
        String sql = "delete from ritdb1 WHERE sequence < " + Long.toString((cutoff * 1000000));
        try {
            _sqlStatement.executeUpdate(sql);
        } catch (SQLException e) {
            _logger.logError(e);
        }

    }

    /**
     * Groups consecutive rows with the same entityID into one event: for rows with ids 5, 5, 7 it
     * returns an event of the two id-5 rows and pushes the id-7 row back with backup() for the
     * next call.
     */
    public RitdbEvent getNextEvent() {
        RitdbRow nr = getNextRow();
        if(nr == null)
            return null;
        RitdbEvent rtn = new RitdbEvent(0,0);
        rtn.addRow(nr);
        long currentEid = nr._entityId;
        while (true) {

            nr = getNextRow();
            if(nr == null || nr._entityId != currentEid)
                break;
            rtn.addRow(nr);
        }
        if(nr != null)
            backup();
        return rtn;
    }

    /**
     * A row pushed back by backup() is returned first; otherwise the next row is read from the
     * startQuery result, and end of data or an error gives null.
     */
    public RitdbRow getNextRow() {
        RitdbRow rtn = null;
        if(_currentRow != null){
            rtn = _currentRow;
            _currentRow = null;
        } else {
            try {
                if(!_result.next())
                    return null;
                else{
                    _lastRow = new RitdbRow(_result);
                }
                return _lastRow;
            } catch (Exception e) {
                _logger.logError(e);
            }
        }
        return rtn;
    }
    /**
     * Only the single most recent row can be pushed back; a second call without a read returns the
     * same row again.
     */
    public void backup(){
        _currentRow = _lastRow;
    }

    /**
     * Reports the current backing file's size, 0 when no file is set.
     */
    public long fileSize() {
       if(_dbFile == null) return 0;
        return _dbFile.length();
    }


    /**
     * Runs on the shared statement, so a result obtained earlier from it (for example by doSql) is
     * closed; returns null on SQL error.
     */
    public String getStringQueryResult(String sql){
        String result = null;
        try {
            ResultSet results = _sqlStatement.executeQuery(sql);
             result = results.getString(1);
            results.close();
        } catch (SQLException e) {
            _logger.logError(e);
        }
        return result;
    }

    /**
     * Copies the rows selected by query into a new container backed by its own temp file: the new
     * file is attached to this connection, filled with INSERT ... SELECT, then detached. query
     * must be a SELECT whose columns fit ritdb1. Errors are only logged, and the window is still
     * returned.
     */
    public RITdbContainer saveWindow(PelvonoAppPortal portal, String query){
        RITdbContainer window = null;

        getLock();
        try {
            window = new RITdbContainer(portal);

            window._tmpPrefix = _tmpPrefix;
            window.openDb();
            this.execute("ATTACH '" + window._dbFile.getAbsolutePath() + "' AS window");
            this.execute("INSERT INTO window.ritdb1 " + query);
            this.execute("DETACH DATABASE window");
        }
        catch (Exception e) {
            _logger.logError(e);
        }
        finally {
            releaseLock();
        }
        return window;

    }

    /**
     * The result comes from the shared _sqlStatement, so any later call that runs a query on that
     * statement closes it; SQL errors give null.
     */
    public ResultSet doSql(String sql){
        ResultSet results = null;
        try {
            results = _sqlStatement.executeQuery(sql);
        } catch (SQLException e) {
            _logger.logError(e);
        }
        return results;
    }

    /**
     * A null guru object is ignored; otherwise the backing file and read-only flag come from it.
     * openDb() recomputes _dbFile from _srcFile, so this file is the one used only while openDb()
     * does not run afterwards.
     */
    public void setGuruObject(GuruObject obj){
        if(obj.isNull())
            return;
        _dbFile = obj.toFile();
        _readOnly = obj._readOnly;
    }
    private PelvonoLoggerInterface _logger;
    private Connection _sqlConnection = null;                        // SQLite JDBC Db connection pointer
    /**
     * Shared by initialize, the count queries, index, roll and the copy paths; closed by
     * prepareToCopy and snapshot before the connection.
     */
    private Statement _sqlStatement = null;
    public  PreparedStatement _prepStatement;


    public HashMap<String, String> _srcAttr;
    /**
     * Non-null when the backing file belongs to a caller; null marks _dbFile as a temp file that
     * close() may delete.
     */
    public File _srcFile;
    public String _tmpPrefix = null;

    public String _monitorChannel; // channel for log snapshot
    public File _dbFile;
    /**
     * The same name appears written out in roll, index and saveWindow.
     */
    private String _tableName = "ritdb1";
    public boolean _seqIsPrimaryKey = false;
    public boolean _seqIsAuto = false;
    public boolean _indexed = false;
    public boolean _clearOnOpen = false;
    /**
     * Read-only skips table creation and the prepared insert in initialize; snapshot sets it back
     * to false.
     */
    public boolean _readOnly = false;
    /**
     * Chooses between sending a path (true) and embedding file bytes (false) in saveToGuru and
     * snapshot.
     */
    public boolean _guruViaFileCopy = false;
    private boolean _queryOpen = false;                            // is a select query started
    private Statement _query;
    private ResultSet _result = null;                         // the data returned from the last query

    private RitdbRow _currentRow = null;       // row pushed back by backup(), returned by the next getNextRow()
    private RitdbRow _lastRow = null;          // last row read from the query result

    /**
     * Nothing in this class advances these times; initialize resets both to 0 and snapshot treats
     * 0 as empty.
     */
    public long _beginTime = 0;
    public long _endTime = 0;
    private final ReentrantLock _copyLock = new ReentrantLock();
    // stores information to add to map attributes when saved.
    public HashMap<String, String> _saveAttr = new HashMap<String, String>();

    /**
     * Prints the event time reference in milliseconds from RitdbEvent.
     */
    public static void main(String[] args) {
        System.out.println(RitdbEvent.getEventTimeReferenceMs());
    }
}
