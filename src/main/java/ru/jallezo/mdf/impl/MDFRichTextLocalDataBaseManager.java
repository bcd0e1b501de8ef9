package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ThreadUtils;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.io.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.hsqldb.jdbc.JDBCDriver;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The MDFRichTextLocalDataBaseManager provides functions in order to work with the local richtextDB on disk.<br>
 * This manager provides access to the richtextDB which is used to insert, update, delete and search richtext files
 * in local database files.
 * 
 */
@SuppressWarnings("restriction")
public class MDFRichTextLocalDataBaseManager {

	/**
	 * The growth of the db file (in bytes) since the last defrag checkpoint above which a defrag checkpoint is
	 * performed when a connection is closed.<br>
	 * The defrag operation itself is always performed on the whole file.
	 */
	public static final int DB_SIZE_CHANGE_FOR_DEFRAG = 1024 * 1024;
	/**
	 * The hsqldb logger. Logger identifier is "hsqldb" and level is set to {@link Level#WARNING}.
	 */
	private static final Logger log;
	static {
		// The property is set only when absent, so a value given on the command line wins. It
		// comes before the second static block, which first references the HSQLDB driver class.
		if (System.getProperty("hsqldb.reconfig_logging") == null) {
			System.setProperty("hsqldb.reconfig_logging", Boolean.FALSE.toString());
		}
		// Engine messages below WARNING are suppressed.
		log = Logger.getLogger("hsqldb"); //$NON-NLS-1$
		log.setLevel(Level.WARNING);
	}
	
	/** the fixed rt-db name */
	public static final String RICHTEXT_DB_NAME = "richtextDB"; //$NON-NLS-1$
	/** the big objects/large objects file (lobs file) name */
	public static final String RICHTEXT_LOBS = "richtextDB.lobs"; //$NON-NLS-1$
	/** contains all rt-files */
	public static final String RICHTEXT_DATA = "richtextDB.data"; //$NON-NLS-1$
	/** a properties file containing all settings regarding the db scheme used by hsqldb engine*/
	public static final String RICHTEXT_PROPERTIES = "richtextDB.properties"; //$NON-NLS-1$
	/** the file actually containing all db data instructions*/
	public static final String RICHTEXT_SCRIPT = "richtextDB.script"; //$NON-NLS-1$
	
    /** Map containing all currenty open connection to DBs mapped to each RT database directory. */
    private static Map<File, ConnectionHolder> openConnections = new HashMap<File, ConnectionHolder>();

    /** Map containing all sizes of the richtext database files at the time when the last defrag checkpoint was done. */
    private static Map<File, Long> sizeAfterLastDefrag = new HashMap<File, Long>();
    
    /** Statement cache map */
    private static Map<Connection, Map<String, PreparedStatement>> statementCache = new HashMap<Connection, Map<String, PreparedStatement>>();

	/** The name of the uuid column in the richtexts table */
	private static final String COLUMN_UUID = "uuid"; //$NON-NLS-1$
	/** The name of the filename column in the richtexts table */
	private static final String COLUMN_FILENAME = "filename"; //$NON-NLS-1$
	/** The name of the file column in the richtexts table (if a file length is > {@link #SHORT_FILE_MAX_SIZE}, otherwise NULL) */
	private static final String COLUMN_FILE = "file"; //$NON-NLS-1$
	/** The name of the shortfile column in the richtexts table (if a file length is <= {@link #SHORT_FILE_MAX_SIZE}, otherwise NULL) */
	private static final String COLUMN_SHORTFILE = "shortfile"; //$NON-NLS-1$
	/** maximum number of bytes to store a blob in the shortfile column */
	private static final int SHORT_FILE_MAX_SIZE = 4096;
	/** The name of the ishtmlpreviewfile column in the richtexts table */
	private static final String COLUMN_IS_HTML_PREVIEW = "isHTMLPreviewFile"; //$NON-NLS-1$
	/** If true, entry can be deleted on the next cleanup run */
	private static final String COLUMN_IS_DELETION_CANDIDATE = "fileIsCandidateForDeletion"; //$NON-NLS-1$
	/** The name of the richtexts table */
	public static final String TABLE_NAME = "RICHTEXT_TABLE"; //$NON-NLS-1$
	/** Counts all occurrences of a specific richtext by its uuid */
	private static final String COUNT_BY_UUID_SQL = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE uuid=?"; //$NON-NLS-1$ //$NON-NLS-2$
	/** Selects all of all columns for every richtext file */
	private static final String SELECT_ALL_COLUMNS_SQL = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s", COLUMN_UUID, COLUMN_FILENAME, COLUMN_FILE, //$NON-NLS-1$
			COLUMN_SHORTFILE, COLUMN_IS_HTML_PREVIEW, COLUMN_IS_DELETION_CANDIDATE, TABLE_NAME);
	/** Updates the column fileIsCandidateForDeletion */
	private static final String MARK_DELETION_CANDIDATE_SQL = "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_DELETION_CANDIDATE + "=? WHERE uuid=?"; //$NON-NLS-1$ //$NON-NLS-2$
	/** Selects the uuid of all rich texts marked with 'fileIsCandidateForDeletion' = 'true' */
	private static final String SELECT_DELETION_CANDIDATE_UUIDS_SQL = "SELECT DISTINCT uuid FROM RICHTEXT_TABLE WHERE fileIsCandidateForDeletion=true"; //$NON-NLS-1$
	/** Selects all richtext uuids */
	private static final String SELECT_ALL_UUIDS_SQL = "SELECT DISTINCT uuid FROM RICHTEXT_TABLE"; //$NON-NLS-1$
	/** Deletes all occurrences of a single richtext by its uuid */
	private static final String DELETE_BY_UUID_SQL = "DELETE FROM RICHTEXT_TABLE WHERE uuid=?"; //$NON-NLS-1$
	/** Deletes all html-preview-files of a single richtext by its uuid */
	private static final String DELETE_HTML_PREVIEW_SQL = "DELETE FROM RICHTEXT_TABLE WHERE uuid=? AND isHTMLPreviewFile=true"; //$NON-NLS-1$
	/** Deletes a single entry by its uuid and filename */
	private static final String DELETE_BY_UUID_AND_FILENAME_SQL = "DELETE FROM RICHTEXT_TABLE WHERE uuid=? AND filename=?"; //$NON-NLS-1$
	/** Selects a single rich text file by its uuid and filename */
	private static final String SELECT_BY_UUID_AND_FILENAME_SQL = SELECT_ALL_COLUMNS_SQL + " WHERE "  //$NON-NLS-1$
			+ COLUMN_UUID + "=? AND " + COLUMN_FILENAME + "=?"; //$NON-NLS-1$ //$NON-NLS-2$
	/** Selects all htmlpreview-files of a single rich text */
	private static final String SELECT_HTML_PREVIEW_SQL = SELECT_ALL_COLUMNS_SQL + " WHERE " + COLUMN_UUID + "=? AND " //$NON-NLS-1$ //$NON-NLS-2$
			+ COLUMN_IS_HTML_PREVIEW + "=?"; //$NON-NLS-1$
	/** Selects all files of a single rich text by its uuid */
	private static final String SELECT_BY_UUID_SQL = SELECT_ALL_COLUMNS_SQL + " WHERE " + COLUMN_UUID + "=?"; //$NON-NLS-1$ //$NON-NLS-2$
	/** Inserts a file into the database, no unique checks */
	private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (" + COLUMN_UUID + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ COLUMN_FILENAME + "," + COLUMN_FILE + "," + COLUMN_SHORTFILE + "," + COLUMN_IS_HTML_PREVIEW + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			+ COLUMN_IS_DELETION_CANDIDATE + ") values (?,?,?,?,?,?)"; //$NON-NLS-1$
	/** Insert a file into the database. If the file uuid and filename exist, perform an update instead of insert */
	private static final String MERGE_SQL = "MERGE INTO " + TABLE_NAME + " USING (VALUES(CAST(? AS VARCHAR(255)), CAST(? AS VARCHAR(200)), " //$NON-NLS-1$ //$NON-NLS-2$
			+ "CAST(? AS BLOB), CAST(? AS VARBINARY(4096)), CAST(? AS BOOLEAN), CAST(? AS BOOLEAN))) AS vals(" //$NON-NLS-1$
			+ COLUMN_UUID + "," + COLUMN_FILENAME + "," + COLUMN_FILE + "," + COLUMN_SHORTFILE + "," + COLUMN_IS_HTML_PREVIEW + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ COLUMN_IS_DELETION_CANDIDATE + ")" + " ON (" + TABLE_NAME + "." + COLUMN_UUID + "," + TABLE_NAME + "." + COLUMN_FILENAME + ")=(vals." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			+ COLUMN_UUID + ",vals." + COLUMN_FILENAME + ")" + " WHEN MATCHED THEN UPDATE SET " + TABLE_NAME + "." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			+ COLUMN_FILE + "=vals." + COLUMN_FILE + "," + TABLE_NAME + "." + COLUMN_SHORTFILE + "=vals." + COLUMN_SHORTFILE + "," + TABLE_NAME + "." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ COLUMN_IS_HTML_PREVIEW + "=vals." + COLUMN_IS_HTML_PREVIEW + "," + TABLE_NAME + "." + COLUMN_IS_DELETION_CANDIDATE + "=vals." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			+ COLUMN_IS_DELETION_CANDIDATE + " WHEN NOT MATCHED THEN INSERT VALUES vals." + COLUMN_UUID + ", vals." + COLUMN_FILENAME //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ ", vals." + COLUMN_FILE + ", vals." + COLUMN_SHORTFILE + ", vals." + COLUMN_IS_HTML_PREVIEW + ", vals." + COLUMN_IS_DELETION_CANDIDATE; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	/** Counts all distinct uuids in the database */
	private static final String COUNT_DISTINCT_UUIDS_SQL = "SELECT COUNT(DISTINCT uuid) FROM RICHTEXT_TABLE"; //$NON-NLS-1$

	/** the MDF richtextDB SQL Select all Rich Texts */
	private static final String SELECT_UUIDS_SQL = "SELECT DISTINCT uuid FROM RICHTEXT_TABLE"; //$NON-NLS-1$

	/** the MDF richtextDB version SQL */
	private static final String SELECT_VERSION_SQL = "SELECT MAJOR, MINOR, MICRO FROM VERSION"; //$NON-NLS-1$

	/** the MDF richtextDB current version */
	private static String currentSchemaVersion = "1.1.3"; //$NON-NLS-1$

	/** lock object for general tasks and modifications on database */
	private static ReentrantLock _lock = new ReentrantLock();
	/** lock object for file operations in richtext db */
	private static ReentrantLock fileLock = new ReentrantLock();
	/** holds an open DB connection and counts its current users */
	@SuppressWarnings("unused")
	static class ConnectionHolder {
		
		/** how many users currently hold the connection */
		private int useCount = 0;
		
		/** the held connection */
		private Connection connection;
		
		/**
		 * Creates a new object for the connection specified.
		 * @param connection The connection to {@code this} object.
		 */
		public ConnectionHolder(Connection connection) {
			super();
			this.connection = connection;
		}

		public Connection getConnection() {
			return connection;
		}
		
		/** acquire the instance of the connection held in {@code this} holder. This method increments the use counter of connection holder instance.*/
		public void acquire() {
			// Called only while _lock is held, which guards useCount.
			useCount++;
		}
		
		/** release the instance of the connection held in {@code this} holder. This method decrements the use counter of connection holder instance.*/
		public void release() {
			useCount--;
		}
		
		/**
		 * Checks if {@code this} object is currently in use.
		 * @return {@code true} if it's {@link #useCount} is greater than {@code 0}, otherwise {@code false}.
		 */
		public boolean isInUse() {
			// releaseConnection closes a connection only when this returns false.
			return (useCount > 0) ? true : false;
		}
	}
	
	static {
		// Referencing driverInstance loads the HSQLDB driver class, after the logging setup above
		// has run.
		final int majorVersion = JDBCDriver.driverInstance.getMajorVersion();
		final int minorVersion = JDBCDriver.driverInstance.getMinorVersion();
		System.out.println(new StringBuilder("Using HSQL DB Driver ").append(majorVersion).append(":").append(minorVersion).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	//******************************************************************************************************************
	/**
     * Stores rich texts asynchronously and in batches in their databases.<br>
     * The executor holds a thread containing a method which is executable in parallel with other threads.<br> 
     */
    public static final class LocalRichTextStorageExecutor implements MDFOutermostPackageImpl.MDFAutoCloseable {

        /** Blocking queue which holds all pending rt's which are waiting for being stored in db. */
        private BlockingQueue<Triple<String, byte[], File>> pendingRichTexts = new LinkedBlockingQueue<Triple<String, byte[], File>>();

        /**
         * Used to control the running thread. If set to {@code true} thread will consume pending rt's to store them in corresponding db file. If
         * set to {@code false} the thread will stop.
         */
        private volatile boolean running = true;

        /**
         * Batches of rt entries in format Map<directory, Map<uuid, entry>>.<br>
         * Each batch consists of the richtext entries going to be stored in the database of the directory used as key.
         */
        private volatile Map<File, Map<String, byte[]>> batchByDirectory;

        /**
         * The maximum number of entries collected into one batch run.
         */
        private static final int BATCH_SIZE = 500;

        /** the callable which permanently consumes all queued entries */
        private Callable<Void> worker = new Callable<Void>() {

            /** {@inheritDoc} */
            @SuppressWarnings("synthetic-access")
            @Override
            public Void call() throws Exception {
                // The worker repeats three steps until running is false. It waits for queued
                // entries, drains up to BATCH_SIZE of them into per-directory maps, and stores
                // each directory's map in one transaction.
                try {
                    // consume pending entries while the running flag is true
                    while (running) {

                        // wait a while if no packages are waiting in queue
                        if (pendingRichTexts.isEmpty()) {
                            // When the queue is empty the worker sleeps half a second and
                            // re-checks. Looping back re-reads running, so close stops an idle
                            // worker within about that delay.
                            Thread.sleep(500);
                            if (pendingRichTexts.isEmpty()) {
                                continue;
                            }
                        }

                        // create a new instance of batch map
                        batchByDirectory = Collections.synchronizedMap(new HashMap<File, Map<String, byte[]>>());

                        // poll the currently enqueued packages, waiting at most a short time for each
                        int curBatchSize = 0;
                        // A batch ends after 500 accepted entries or when the queue runs empty.
                        // The 10 ms poll timeout ends a wait if the queue empties between the
                        // check and the poll.
                        while (!pendingRichTexts.isEmpty() && curBatchSize < BATCH_SIZE) {
                            Triple<String, byte[], File> triple = pendingRichTexts.poll(10, TimeUnit.MILLISECONDS);
                            if (triple != null) {
                                final String uuid = triple.getValue1();
                                // Entries with a null uuid, content or directory are already taken
                                // from the queue and are dropped without notice.
                                if (uuid == null) {
                                    continue;
                                }
                                final byte[] entry = triple.getValue2();
                                if (entry == null) {
                                    continue;
                                }
                                final File workspaceDir = triple.getValue3();
                                if (workspaceDir == null) {
                                    continue;
                                }

                                Map<String, byte[]> batchItems = batchByDirectory.get(workspaceDir);
                                if (batchItems == null) {
                                    batchItems = Collections.synchronizedMap(new HashMap<String, byte[]>());
                                    batchByDirectory.put(workspaceDir, batchItems);
                                }
                                // A later entry for the same uuid and directory replaces the
                                // earlier one, so only the newest content is stored. curBatchSize
                                // still counts both entries.
                                batchItems.put(uuid, entry);
                                curBatchSize++;
                            }
                        }

                        // store each batch in the database of its directory
                        final Iterator<Entry<File, Map<String, byte[]>>> it = batchByDirectory.entrySet().iterator();
                        while (it.hasNext()) {
                            final Entry<File, Map<String, byte[]>> entry = it.next();
                            final File workspaceDir = entry.getKey();
                            final Map<String, byte[]> curBatch = entry.getValue();
                            // A storage failure throws, which ends the worker below. The failed
                            // directory batch is not removed and is still reported as pending.
                            updateOrInsertRichTextBatched(curBatch, workspaceDir);
                            // remove the batch only after its content was stored
                            it.remove();
                        }
                        // Setting this to null lets hasPendingRichTexts and isPendingRichText
                        // report nothing pending between rounds.
                        batchByDirectory = null;
                    }
                } catch (Exception e) {
                    // Any exception ends the loop and the worker. The future then completes, and
                    // isRunning returns false from then on.
                    Log.logException("", e); //$NON-NLS-1$
                    Thread.currentThread().interrupt();
                }
                return null;
            }

        };

        /** future object of the worker running in a separate thread */
        private Future<Void> workerFuture;

        /**
         * Constructs e new object of {@link LocalRichTextStorageExecutor} and sets the running flag of the new object to {@code true}.
         */
        public LocalRichTextStorageExecutor() {
            running = true;
        }

        /** start the worker in a separate thread */
        public void start() {
            workerFuture = ThreadUtils.executeInSeparateThread(worker);
        }

        /** {@inheritDoc} */
        @Override
        public void close() {
            // Entries still queued when the loop sees running as false are not stored. The wait is
            // at most 5 seconds; a timeout is only logged, and the worker may still be finishing
            // its round.
            running = false;
            if (workerFuture != null) {
                try {
                    workerFuture.get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    Log.logException("", e); //$NON-NLS-1$
                }
            }
        }

        /**
         * Checks whether {@code this} object is currently running.
         * 
         * @return {@code true} only if future is not cancelled or done and running flag is set to {@code true}.
         */
        public boolean isRunning() {
            if (running) {
                if (workerFuture != null && !workerFuture.isCancelled() && !workerFuture.isDone()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Add a triple which includes all required information to store a rich text file in db to queue.
         * 
         * @param rtEntry
         *            data to be added to queue.
         * @return {@code true} if the triple was successfully added to queue, {@code false} if the thread was interrupted while waiting of addition.
         */
        public boolean addRichText(Triple<String, byte[], File> rtEntry) {
            try {
                // The queue is unbounded, so put returns without blocking except when interrupted.
                // Entries added after close are accepted but never consumed.
                pendingRichTexts.put(rtEntry);
                return true;
            } catch (InterruptedException e) {
                Log.logException("", e); //$NON-NLS-1$
            }
            return false;
        }

        /**
         * Checks whether there are rich text entries currently being stored or not.
         * 
         * @return {@code true} only if {@link #batchByDirectory} is not null and not empty.
         */
        synchronized boolean hasPendingRichTexts() {
            final Map<File, Map<String, byte[]>> batches = batchByDirectory;
            return ((batches != null) && !batches.isEmpty()) ? true : false;
        }

        /**
         * Checks if a provided richtext entry is pending or not. A pending entry is an entry which is not stored in data base yet.
         * 
         * @param richText
         *            richt text to be checked.
         * @return {@code true} if richt text is pending, otherwise {@code false}.
         */
        synchronized boolean isPendingRichText(MDFRichText richText) {
            final Map<File, Map<String, byte[]>> batches = batchByDirectory;
            if (batches == null) {
                return false;
            }
            final File richTextWorkspaceDirectory = richText.getOutermostPackage().getRichTextWorkspaceDirectory();
            // Pending entries are looked up by the package's workspace directory, using File
            // equality, and then by uuid.
            Map<String, byte[]> batch = batches.get(richTextWorkspaceDirectory);
            if (batch == null || batch.isEmpty()) {
                return false;
            }
            return batch.containsKey(richText.getUUID());
        }
    }

	//******************************************************************************************************************
	
	/**
	 * open the richtextDB in the file system under the given path - the db is created only if it
	 * doesn't exist already
	 * 
	 * @param dbDirectory
	 *            directory where db folder has to be created.
	 * @return connection to db.
	 * @throws SQLException
	 *             if the connection could not be established.
	 */
	private static Connection openDatabase(final File dbDirectory) throws SQLException {
		final Properties  props = new Properties();
		props.setProperty("user", "SA"); //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("shutdown", "true"); // shutdown automatically when last connection closes //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("hsqldb.full_log_replay", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("hsqldb.nio_max_size", "512");
		props.setProperty("hsqldb.cache_size", "100000");
		// With data logging off, durability depends on the CHECKPOINT statements issued throughout
		// this class and on the checkpoint done when a connection is released.
		props.setProperty("hsqldb.log_data", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		// The database files (script, data, lobs, properties) are created inside dbDirectory under
		// the fixed name. Connections are cached by the File object as given. A relative and an
		// absolute File for the same folder therefore get separate holders, so callers should use
		// one consistent form.
		final Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + dbDirectory.getAbsolutePath() + File.separator + RICHTEXT_DB_NAME, props); //$NON-NLS-1$
		// Auto-commit is off, so every write path must commit itself. Otherwise its changes stay
		// in the open transaction until releaseConnection commits before closing.
		connection.setAutoCommit(false);
		// The schema is checked, and created or upgraded, every time a connection is opened,
		// including reopening after a close.
		initializeSchema(connection);
		final Statement statement = connection.createStatement();
		// A checkpoint right after schema work persists a newly created or upgraded schema before
		// any data is written.
		statement.execute("CHECKPOINT"); //$NON-NLS-1$
		return connection;
	}

	/**
	 * Initializes the database schema if the tables are not found, otherwise upgrades it.
	 * @param connection a non null connection.
	 * @throws SQLException On any error.
	 */
	private static void initializeSchema(Connection connection) throws SQLException {
		final DatabaseMetaData metadata = connection.getMetaData();
		// Any user table present means an existing database that gets upgraded; no table at all
		// means a new database that gets created.
		final ResultSet result = metadata.getTables(null, null, null, new String[] { "TABLE" } ); //$NON-NLS-1$
		if (!result.next()) {
			createSchema(connection);
		} else {
			upgradeSchema(connection);
		}
	}

	/**
	 * Create the underlying database schema from scratch.
	 * @param connection
	 * @throws SQLException
	 */
	private static void createSchema(Connection connection) throws SQLException {
		// These settings run only while the database is freshly created and still empty, before
		// any table data exists.
		connection.createStatement().execute("SET FILES SCALE 64");
		connection.createStatement().execute("SET FILES LOB SCALE 16");
		// The engine's internal LOB tables are made cached, so LOB metadata is kept on disk rather
		// than fully in memory.
		connection.createStatement().execute("SET TABLE SYSTEM_LOBS.BLOCKS TYPE CACHED");
		connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOBS TYPE CACHED");
		connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOB_IDS TYPE CACHED");
		// The table has no primary key or unique constraint. Uniqueness of (uuid, filename) is
		// kept only by the MERGE statement, while INSERT_SQL can add duplicate rows. The shortfile
		// width of 4096 must match SHORT_FILE_MAX_SIZE and the cast in MERGE_SQL.
		connection.createStatement().execute(
				"CREATE CACHED TABLE RICHTEXT_TABLE (uuid VARCHAR(255), filename VARCHAR(200), file BLOB, shortfile VARBINARY(4096) DEFAULT NULL, "
						+ "isHTMLPreviewFile BOOLEAN, fileIsCandidateForDeletion BOOLEAN)");
		// This index serves every query in this class that filters by uuid.
		connection.createStatement().execute("CREATE INDEX UUID_INDEX ON RICHTEXT_TABLE(uuid)"); //$NON-NLS-1$
		connection.createStatement().execute("CREATE TABLE VERSION (MAJOR INTEGER,MINOR INTEGER, MICRO INTEGER)"); //$NON-NLS-1$
		PreparedStatement stNewVersion = null; try{
			stNewVersion = connection.prepareStatement("INSERT INTO VERSION (MAJOR,MINOR,MICRO) values(?,?,?)"); //$NON-NLS-1$
			// currentSchemaVersion must consist of exactly three dot-separated integers. Otherwise
			// nextToken or parseInt throws before the version row is written.
			StringTokenizer st = new StringTokenizer(currentSchemaVersion, "."); //$NON-NLS-1$
			stNewVersion.setInt(1, Integer.parseInt(st.nextToken()));
			stNewVersion.setInt(2, Integer.parseInt(st.nextToken()));
			stNewVersion.setInt(3, Integer.parseInt(st.nextToken()));
			stNewVersion.execute();
			connection.commit();
		} finally {
			if (stNewVersion != null) {
				stNewVersion.close();
			}
		}
	}
	
	/**
	 * Upgrade the database connected with given <b>connection</b> to the current schema version
	 * @param connection The connection to a database.
	 * @throws SQLException On any error.
	 */
	private static void upgradeSchema(Connection connection) throws SQLException {
		final String databaseVersion = readSchemaVersion(connection);
		if (currentSchemaVersion.equals(databaseVersion)) {
			// the database already has the current schema version
			return;
		}
		boolean upgradeDatabase = false;
		PreparedStatement stNewVersion = null;
		try {
			// Version 1.1. upgrade
			if ("1.0.0".equals(databaseVersion)) { //$NON-NLS-1$
				connection.createStatement().execute("ALTER TABLE RICHTEXT_TABLE ADD COLUMN shortfile VARBINARY(4096) DEFAULT NULL " //$NON-NLS-1$
						+ "BEFORE isHTMLPreviewFile");
				connection.createStatement().execute("SET TABLE RICHTEXT_TABLE TYPE CACHED");
				upgradeDatabase = true;
			}
			if (upgradeDatabase || "1.1.0".equals(databaseVersion)) { //$NON-NLS-1$
				connection.createStatement().execute("SET TABLE SYSTEM_LOBS.BLOCKS TYPE CACHED");
				connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOBS TYPE CACHED");
				connection.createStatement().execute("SET TABLE SYSTEM_LOBS.LOB_IDS TYPE CACHED");
				upgradeDatabase = true;
			}
			if (upgradeDatabase || "1.1.1".equals(databaseVersion)) { //$NON-NLS-1$
				// nothing to do for this version
				upgradeDatabase = true;
			}
			if (upgradeDatabase || "1.1.2".equals(databaseVersion)) { //$NON-NLS-1$
				// nothing to do for this version
				upgradeDatabase = true;
			}
			// There is no WHERE clause, because the VERSION table holds a single row.
			stNewVersion = connection.prepareStatement("UPDATE VERSION SET MAJOR=?, MINOR=?, MICRO=?"); //$NON-NLS-1$
			StringTokenizer st = new StringTokenizer(currentSchemaVersion, "."); //$NON-NLS-1$
			stNewVersion.setInt(1, Integer.parseInt(st.nextToken()));
			stNewVersion.setInt(2, Integer.parseInt(st.nextToken()));
			stNewVersion.setInt(3, Integer.parseInt(st.nextToken()));
			stNewVersion.execute();
			connection.commit();
		} finally {
			closeStatement(stNewVersion);
		}
	}

	/**
	 * Adds an entry (e.g. a rich text) to the richtext database, with the primary key being the provided uuid.
	 * When inserting an entry, a check for an eventually existing duplicate is omitted.
	 * 
	 * @param uuid
	 * 		The uuid (e.g. of a rich text file) which has to be added to the supplied <code>con</code> (considered unique).<br>
	 * 		The uuid of the rich text file to which a given byte array is associated to add into database.
	 * @param filename
	 * 		The filename (including path) of the entry to add - considered unique per uuid, but actually
	 * 		the primary key is <code>uuid+filename</code>.
     * @param bytes
     * 		The byte array of the entry to add - never null.
	 * @param isHTMLPreviewFile
	 * 		Wheter the to insert file is a rtf preview file or not.
	 * @param con
	 * 		The database connection used..
	 * @throws SQLException
	 *             If any sort of database exception occurs.
	 * @throws IOException
	 *             If data cannot be properly read or written.
	 */
	public static void insertFileInRichTextDB(final String uuid, final String filename, final byte[] bytes, final boolean isHTMLPreviewFile, final Connection con) throws SQLException, IOException {
		// No commit is done; the caller owns the transaction on con. bytes must not be null.
		final ByteArrayInputStream bytesStream = new ByteArrayInputStream(bytes);
		try {
			insertRichTextFileLocked(uuid, filename, bytesStream, bytes.length, isHTMLPreviewFile, false, con);
		} finally {
			if (bytesStream != null) {
				bytesStream.close();
			}
		}
	}

	/**
	 * Adds an entry (e.g. a rich text) to the richtext database, with the primary key being the provided uuid.
	 * When inserting an entry, a check for an eventually existing duplicate is omitted. The insertion is
	 * committed in its own transaction.
	 * 
	 * @param directory
	 *            the directory holding the richtextdb (containing the respective files)
	 * @param uuid
	 *            the uuid (e.g. of a rich text file) which has to be added to the DB (considered
	 *            unique)
	 * @param filename
	 *            the filename (including path) of the entry to add - considered unique per uuid, but actually the
	 *            primary key is <code>uuid+filename</code>
	 * @param bytes
	 *            the bytes of the entry to add - never <code>null</code>
	 * @param isHTMLPreviewFile
	 *            wheter the to insert file is a rtf preview file or not
	 * @throws SQLException
	 *             if any sort of database exception occurs
	 * @throws IOException
	 *             if data cannot be properly read or written
	 */
	public static void insertFileInRichTextDB(String directory, String uuid, String filename, byte[] bytes, boolean isHTMLPreviewFile) throws SQLException, IOException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(new File(directory))) {
			final Connection con = autoClosable.getConnection();
			try (ByteArrayInputStream bytesStream = new ByteArrayInputStream(bytes)) {
				// A rollback happens only on SQLException; an IOException propagates without one.
				insertRichTextFileLocked(uuid, filename, bytesStream, bytes.length, isHTMLPreviewFile, false, con);
				con.commit();
			} catch (SQLException exc) {
				con.rollback();
				throw exc;
			}
		}
	}

	/**
	 * Adds an entry (e.g. a rich text) to the richtext database, with the primary key being the provided uuid.
	 * When inserting an entry, a check for an eventually existing duplicate is omitted. No commit is performed.
	 * 
	 * @param uuid
	 *            the uuid (e.g. of a rich text file) which has to be added to the DB read from stream (considered
	 *            unique)
	 * @param filename
	 *            the filename (including path) of the entry to add - considered unique per uuid, but actually the
	 *            primary key is <code>uuid+filename</code>
	 * @param bytes
	 *            the stream of the entry to add - never <code>null</code>
	 * @param isHTMLPreviewFile
	 *            wheter the to insert file is a preview file or not
	 * @param con the connection object to use
	 * @throws SQLException
	 *             if any sort of database exception occurs
	 * @throws IOException
	 *             if data cannot be properly read or written
	 */
	public static void insertFileInRichTextDB(String uuid, String filename, InputStream bytes, boolean isHTMLPreviewFile, Connection con) throws SQLException, IOException {
		// A length of -1 makes writeRichTextRow buffer the whole stream in memory before
		// inserting.
		insertRichTextFileLocked(uuid, filename, bytes, -1, isHTMLPreviewFile, false, con);
	}
	
	/**
	 * Inserts a file into the richtextDB with a lock to concurrent operations and exclusive timing.
	 *  
	 * @param uuid
	 *            the uuid (e.g. of a rich text file) which has to be added to the DB
	 * @param filename
	 *            the name (including path) of the entry to add - considered in primary key together with uuid
	 * @param bytes
	 *            the bytes of the entry to add - never <code>null</code>
	 * @param length
	 *            pass resp. the byte array length or <code>-1</code> if it's unknown / there is a stream
	 * @param con 
	 *            the DB connection to the richtextDB underlying MDF workspace
	 * @param isHTMLPreviewFile
	 *            wheter the to insert file is a preview file or not
	 * @param isDeletionFlag
	 *            wheter the to insert file is a candidate for deletion or not
	 * @throws SQLException
	 *             and throws a SQLException if insert fails
	 * @throws IOException if inserting a stream has caused I/O errors
	 */
	private static void insertRichTextFileLocked(final String uuid, final String filename, final InputStream bytes, final int length,
			final boolean isHTMLPreviewFile, final boolean isDeletionFlag, final Connection con)
			throws SQLException, IOException {
		// fileLock serializes row writes across threads. It is reentrant, so a thread that already
		// holds it may call in.
		fileLock.lock();
		try (final PreparedStatement insertPreparedStatement = con.prepareStatement(INSERT_SQL)) {
			writeRichTextRow(uuid, filename, bytes, length, isHTMLPreviewFile, isDeletionFlag, insertPreparedStatement);
		} finally {
			fileLock.unlock();
		}
	}
	
	/**
	 * Inserts <i>multiple files</i> into the richtextDB <i>in one DB transaction</i>.
	 * 
	 * @param groupedRichText
	 *            A map which holds the zipped data of the rich texts to be stored (Map<uuid, byte array>).
	 * @param rtDirectory
	 *            the database directory holding the richtextDB
	 * @throws IOException
	 *             if the batch could not be stored; nothing of it is committed then
	 */
	public static void updateOrInsertRichTextBatched(final Map<String, byte[]> groupedRichText, final File rtDirectory) throws IOException {
		// A null directory makes this a no-op.
		if (rtDirectory == null) {
			return;
		}
		// fileLock is held for the whole batch, from opening the connection through the commit.
		fileLock.lock();
		Connection con = null;
		try {
			try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(rtDirectory)) {
				con = autoClosable.getConnection();
				try (final PreparedStatement mergePreparedStatement = con.prepareStatement(MERGE_SQL)) {
					Set<Entry<String, byte[]>> entries = groupedRichText.entrySet();
					for (Iterator<Entry<String, byte[]>> uuidIt = entries.iterator(); uuidIt.hasNext();) {
						Entry<String, byte[]> entry = uuidIt.next();
						String uuid = entry.getKey();
						byte[] bytes = entry.getValue();
						if (uuid == null) {
							continue;
						}
						if (bytes == null) {
							continue;
						}
						addZipEntriesToBatch(uuid, bytes, mergePreparedStatement);
					}
					// All zip entries of all uuids go in one executeBatch. On failure the whole
					// batch is rolled back and the failure is thrown to the caller.
					mergePreparedStatement.executeBatch();
					mergePreparedStatement.clearParameters();
					mergePreparedStatement.clearBatch();
				}
			} catch (SQLException | IOException e) {
				Log.logException("", e); //$NON-NLS-1$
				// try to rollback the changes of the failed batch
				try {
					// con is still null when opening the connection failed; rollbackConnection
					// ignores null.
					rollbackConnection(con);
				} catch (SQLException e1) {
					Log.logException("", e1); //$NON-NLS-1$
				}
				// Throwing here skips the commit, so nothing of a failed batch is committed.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}

			try {
				commit(con);
			} catch (SQLException e1) {
				Log.logException("", e1); //$NON-NLS-1$
				throw new IOException(e1);
			}
		} finally {
			fileLock.unlock();
		}
	}

    /**
     * Performs an update or insert of RT specified by <code>uuid</code> in db specified by <code>rtDirectory</code>. If the RT <code>uuid</code>
     * already exists the corresponding entry will be updated, if not a new entry will be added.
     * 
     * @param fileBytes
     *            the content of the full RT which has to be stored in db
     * @param uuid
     *            uuid of the RT
     * @param rtDirectory
     *            directory where the target richtextDB where new RT will be stored
     * @throws IOException
     *             if the RT could not be stored
     */
    public static void updateOrInsertRichText(final byte[] fileBytes, String uuid, final File rtDirectory) throws IOException {
        // A null directory, uuid or content makes this a no-op.
        if (rtDirectory == null) {
            return;
        }
        if (uuid == null) {
            return;
        }
        if (fileBytes == null) {
            return;
        }
        Map<String, byte[]> zipBytesByUuid = new HashMap<String, byte[]>();
        // A single rich text goes through the batch path, so it is merged the same way as batched
        // ones.
        zipBytesByUuid.put(uuid, fileBytes);
        updateOrInsertRichTextBatched(zipBytesByUuid, rtDirectory);
    }
    
	/**
	 * Inserts all entries of the zip <code>file</code> into the <i>richtextDB</i>.
	 * 
	 * @param uuid
	 *            corresponding UUID of <code>zipFileBytes</code>
	 * @param batch
	 *            the parameter transfer object of affected prepared statement
	 * @param zipFileBytes
	 *            bytes of entry to be copied
	 * @throws IOException
	 *             iff entries could not be retrieved from <i>file</i>
	 * @throws SQLException
	 *             iff prepared statement execution was not successful
	 */
	private static void addZipEntriesToBatch(final String uuid, final byte[] zipFileBytes, final PreparedStatement batch) throws IOException, SQLException {
		// Each zip entry becomes one MERGE row keyed by (uuid, entry name). Rows already stored
		// under this uuid whose name is not in the zip are neither updated nor deleted.
		try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipFileBytes))) {
			for (ZipEntry zipFileEntry; (zipFileEntry = zipIn.getNextEntry()) != null;) {
		        // check if entry has an extra field set which indicates that this
		        // entry is an htmlPreview for a rtf
		        byte[] extra = zipFileEntry.getExtra();
		        // An entry counts as an HTML preview only when its extra field, decoded with the
		        // platform default charset, equals "htmlPreviewFile" exactly.
		        boolean isHTMLPreviewFile = extra != null && "htmlPreviewFile".equals(new String(extra)); //$NON-NLS-1$
		        ByteArrayOutputStream bo = new ByteArrayOutputStream();
		        // Copying ends at the end of the current zip entry, because ZipInputStream reports
		        // end of stream per entry.
		        IOUtils.copy(zipIn, bo);
				final String fP = zipFileEntry.getName();
				final byte[] fileContent = bo.toByteArray();
				batch.setString(1, uuid);
				batch.setString(2, fP);
				// Content of at most 4096 bytes goes to shortfile with file set to NULL, and
				// larger content goes to the BLOB column with shortfile NULL. For example, 4096
				// bytes lands in shortfile and 4097 bytes in file. readFileBytes depends on
				// exactly one of the two being non-null.
				if (fileContent.length <= SHORT_FILE_MAX_SIZE) {
					batch.setNull(3, Types.BLOB);
					batch.setBytes(4, fileContent);
				} else {
					batch.setBlob(3, new ByteArrayInputStream(fileContent), fileContent.length);
					batch.setNull(4, Types.VARBINARY);
				}
				batch.setBoolean(5, isHTMLPreviewFile);
				// Every stored entry has its deletion-candidate flag reset to false, so re-storing
				// a rich text takes it out of the cleanup candidates.
				batch.setBoolean(6, false);
				batch.addBatch();
	        }
		}
	}
	
    /**
     * Performs an update or insert of the rich text read from the given stream.
     * <p>The update is performed on the table only if the specified rich text entry is already stored, otherwise it is inserted 
     * as a new entry.</p>
     * 
     * @param in the input stream to be stored in database
     * @param streamLength the length of the provided stream
     * @param uuid uuid of the rich text file which holds <code>in</code>
     * @param rtDirectory the database to store/update the rt in
     * 
     * @throws IOException if the data cannot be read from the given <code>in</code> stream or cannot be stored
     */
    public static void updateOrInsertRichText(final InputStream in, long streamLength, String uuid, final File rtDirectory) throws IOException {
        final byte[] fileBytes;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            StreamHelper.readFully(in, out, streamLength);
            fileBytes = out.toByteArray();
        }
        if (fileBytes == null) {
            return;
        }
        updateOrInsertRichText(fileBytes, uuid, rtDirectory);
    }

	/**
	 * Inserts a RT file into db specified by <code>db</code> without locking.
	 * 
	 * @param uuid
	 *            UUID of the RT which has to be added to the DB
	 * @param filename
	 *            the name (including path) of the entry to add - considered in primary key together with uuid
	 * @param bytes
	 *            the bytes of the entry to add - or an InputStream instance.
	 * @param byteArrLen
	 *            the byte array length or -1 if invalid
	 * @param db
	 *            the target richtextDB where RT has to be stored
	 * @param isHTMLPreviewFile
	 *            wheter the to insert file is a preview file or not
	 * @param isDeletionFlag
	 *            wheter the to insert file is a candidate for deletion or not
	 * @throws SQLException
	 *             and throws a SQLException if insert fails
	 * @throws IOException
	 *             if inserting a stream has caused I/O errors
	 */
	private static void insertRichTextFile(String uuid, String filename, InputStream bytes, int byteArrLen, boolean isHTMLPreviewFile,
			boolean isDeletionFlag, final Connection db) throws SQLException, IOException {
				// There is no lock and no commit here. Copy and merge run this inside their own
				// single transaction.
				try (final PreparedStatement insertPreparedStatement = db.prepareStatement(INSERT_SQL)) {
					writeRichTextRow(uuid, filename, bytes, byteArrLen, isHTMLPreviewFile, isDeletionFlag,
							insertPreparedStatement);
				}
	}
	
	/**
     * Performs an insertion in <code>db</code>
     * 
     * @param filename
     *            the filename (including path) of the entry to add - considered unique per uuid, but actually the
     *            primary key is <code>uuid+filename</code>
     * @param bytes
     *            the bytes of the entry to add - never <code>null</code>
     * @param isHTMLPreviewFile
     *            wheter the to insert file is a preview file or not
     * @param isDeletionFlag
     *            wheter the to insert file is a candidate for deletion or not
     * @param insertPreparedStatement the database statement of the action
     * @throws SQLException
     *             and throws a SQLException if insert fails
     * @throws IOException if inserting a stream has caused I/O errors
     */
	private static void writeRichTextRow(String uuid, String filename, InputStream bytes, int byteArrLen,
			boolean isHTMLPreviewFile, boolean isDeletionFlag, final PreparedStatement insertPreparedStatement)
					throws SQLException, IOException {
		// The parameter indexes 1 to 6 must follow the column order of INSERT_SQL.
		byte[] byteArr = null;
		final InputStream is = bytes;
		insertPreparedStatement.setString(1, uuid);
		insertPreparedStatement.setString(2, filename);
		// A negative length means the length is unknown, so the whole stream is buffered to learn
		// its size and to replay it.
		if (byteArrLen < 0) {
			// the length is unknown, so copy the data into an extra byte[] to determine it
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			IOUtils.copy(bytes, bo);
			byteArr = bo.toByteArray();
			bytes = new ByteArrayInputStream(byteArr);
			byteArrLen = byteArr.length;
		}
		if (byteArrLen <= SHORT_FILE_MAX_SIZE) {
			if (byteArr == null) {
				byteArr = new byte[byteArrLen];
				is.read(byteArr);
			}
			insertPreparedStatement.setNull(3, Types.BLOB);
			insertPreparedStatement.setBytes(4, byteArr);
		} else {
			insertPreparedStatement.setBlob(3, bytes, byteArrLen);
			insertPreparedStatement.setNull(4, Types.VARBINARY);
		}
		insertPreparedStatement.setBoolean(5, isHTMLPreviewFile);
		insertPreparedStatement.setBoolean(6, isDeletionFlag);
		// Each row is executed right away without batching, and no commit is done here.
		insertPreparedStatement.executeUpdate();
	}

	/**
	 * Inserts a single file read from a stream into the database and commits it; rolls back on failure.
	 * 
	 * @param richtextDirectory
	 *            the database directory where RT must be stored
	 * @param uuid
	 *            the uuid of the rich text file which holds the data read from <code>bytes</code>
	 * @param filename
	 *            the name (including path) of the entry to add - considered in primary key together with uuid
	 * @param bytes
	 *            the bytes of the entry to add - never <code>null</code>
	 * @param isHTMLPreviewFile
	 *            wheter the to insert file is a preview file or not
	 * @throws Exception
	 */
	public static void insertFileInRichTextDB(final String richtextDirectory, String uuid, String filename, InputStream bytes, boolean isHTMLPreviewFile) throws Exception {
		final Connection db;
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(richtextDirectory)) {
			db = autoClosable.getConnection();
			try {
				// Any exception rolls back this connection's open transaction and is rethrown.
				insertRichTextFileLocked(uuid, filename, bytes, -1, isHTMLPreviewFile, false, db);
				db.commit();
			} catch (Exception exc) {
				db.rollback();
				throw exc;
			}
		}
	}

	/**
	 * Gets all files of the rich text referenced by <code>uuid</code> from database storage.
	 * 
	 * @param mdfop outermost package which allows to access the required data base.
	 * @param uuid id of the rich text which data are required.
	 * @param onlyHTMLPreviewFiles {@code true} only html preview files shall be collected, otherwise {@code false}.
	 * 
	 * @return map with filename mapped to content of each file or, iff <code>onlyHTMLPreviewFiles</code> is <code>true</code> an empty map
	 *         if no htmlpreview files exist
	 * @throws SQLException
	 *             and throws a SQLException if accessing DB has caused errors
	 */
	public static Map<String, byte[]> getRichTextFiles(MDFOutermostPackage mdfop, String uuid, boolean onlyHTMLPreviewFiles) throws SQLException {
		Map<String, byte[]> zipEntries;
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			// The preview flag is compared for equality. Passing false therefore returns only
			// non-preview files, not all files.
			try (PreparedStatement pstmt = con.prepareStatement(SELECT_HTML_PREVIEW_SQL)) {
				pstmt.setString(1, uuid);
				pstmt.setBoolean(2, onlyHTMLPreviewFiles);
				try (ResultSet rst = pstmt.executeQuery()) {
					zipEntries = new HashMap<String, byte[]>();
					while (rst.next()) {
						final String fP = rst.getString(COLUMN_FILENAME);
						// If one filename occurs in several rows, the last row read wins.
						zipEntries.put(fP, readFileBytes(rst));
					}
				}
			}
		}
		return zipEntries;
	}

	/**
	 * Gets all files of the rich text referenced by <code>uuid</code> from the given database <code>con</code>.
	 * 
	 * @param con
	 *            the database connection
	 * @param uuid
	 *            uuid of the rich text which data are required
	 * @return a map with a mapping from filename to a pair of file content and whether it is a htmlpreview file
	 * @throws SQLException
	 *             and throws a SQLException if accessing DB has caused errors
	 */
	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(Connection con, String uuid)
			throws SQLException {
		ResultSet selectResults = null;
		boolean failed = false;
		Map<String, Pair<byte[], Boolean>> result = null;
		// The cached statement is not closed here. It stays in statementCache until
		// closeCachedStatements runs, which happens on a failure below or when releaseConnection
		// closes the connection.
		PreparedStatement selectUuidStatement = prepareCachedStatement(con, SELECT_BY_UUID_SQL);
		try {
			selectUuidStatement.setString(1, uuid);
			selectResults = selectUuidStatement.executeQuery();
			result = new HashMap<String, Pair<byte[], Boolean>>();
			while (selectResults.next()) {
				// The column indexes follow SELECT_ALL_COLUMNS_SQL: 2 is filename and 5 is the
				// preview flag.
				String path = selectResults.getString(2);
				final byte[] bytes = readFileBytes(selectResults);
				Boolean htmlPreview = selectResults.getBoolean(5);
				result.put(path, new Pair<byte[], Boolean>(bytes, htmlPreview));
			}
			return result;
		} catch (SQLException e) {
			failed = true;
			throw e;
		} finally {
			// After a failure, all cached statements of this connection are closed and dropped, so
			// the next call prepares fresh ones.
			if (failed) {
				closeCachedStatements(con);
			}
			closeResultSet(selectResults);
		}
	}

	/**
	 * Gets all files of the rich text referenced by <code>uuid</code> from the given <code>mdfop</code> database, if it exists.
	 * 
	 * @param mdfop
	 *            outermost package which holds the database
	 * @param uuid
	 *            uuid of the rich text which data are required
	 * @return a map with a mapping from filename to a pair of file content and whether it is a htmlpreview file
	 * @throws SQLException
	 *             and throws a SQLException if accessing DB has caused errors
	 */
	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(MDFOutermostPackage mdfop, String uuid) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			return getAllRichTextFiles(con, uuid);
		}
	}

	/**
	 * Close and remove cached sql statements in provided connection.
	 * 
	 * @param connection statements were related to.
	 * @throws SQLException if errors occurred while closing current statement.
	 */
	private static void closeCachedStatements(Connection connection) throws SQLException {
		// The map entry is removed first, so these statements are never handed out again.
		Map<String, PreparedStatement> removed = statementCache.remove(connection);
		if (removed != null) {
			for (PreparedStatement open : removed.values()) {
				closeStatement(open);
			}
		}
	}
	
	/**
	 * Returns a prepared statement from the provided <code>connection</code> and <code>statementSQL</code>.
	 * If the statement is already cached, the cached version is used, otherwise a new instance is created (which
	 * then is cached).
	 * 
	 * @param connection The connection for creation or resolution of the return value.
	 * @param statementSQL The statement to be stored / resolved.
	 * @return A prepared statement instance.
	 * @throws SQLException If any error occurred during statement resolution or creation.
	 */
	private static PreparedStatement prepareCachedStatement(Connection connection, String statementSQL) throws SQLException {
		// There is one statement per connection and SQL text, and every caller of that connection
		// gets the same object. Callers must not close it, and parameters set by one caller are
		// visible to the next.
		PreparedStatement result = null;
		Map<String, PreparedStatement> statementMap = statementCache.get(connection);
		if (statementMap != null) {
			result = statementMap.get(statementSQL);
		} else {
			statementMap = new HashMap<>();
			statementCache.put(connection, statementMap);
		}
		if (result == null) {
			result = connection.prepareStatement(statementSQL);
			statementCache.get(connection).put(statementSQL, result);
		}
		return result;
	}

	/**
	 * Performs a checkpoint on the open connection of the given database directory, so that the data changes
	 * are persisted immediately.
	 * 
	 * @param connectionStringArr database folder path.
	 */
	public static void persistentCommitToDB(File connectionStringArr) {
		_lock.lock();
		try {
			ConnectionHolder holder = openConnections.get(connectionStringArr);
			if ((holder != null)) {
				Connection con = holder.getConnection();
				// Only an already open connection is checkpointed; no database is opened here.
				if (!con.isClosed()) {
					PreparedStatement fileCloseSt = con.prepareStatement("CHECKPOINT"); //$NON-NLS-1$
					fileCloseSt.execute();
				}
			}
		} catch (SQLException e) {
			Log.logException("Could not checkpoint all changes to richtext database stored in: " //$NON-NLS-1$
					+ connectionStringArr.getAbsolutePath(), e);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Closes connection to a richtext database. If the db file has grown enough a defrag checkpoint will be performed.
	 * 
	 * @param connectionStringArr database directory.
	 */
	public static void closeConnection(File connectionStringArr) {
		// allow a defrag checkpoint
		releaseConnection(connectionStringArr, true);
	}

	/**
	 * If the {@link ConnectionHolder} which was stored in {@link #openConnections} under the specified {@code connectionStringArr} is not in
	 * use, commits its connection, performs a checkpoint and closes the connection. A defrag checkpoint is performed only if
	 * <code>performDefrag</code> is set to <code>true</code> and the db file has grown by more than {@link #DB_SIZE_CHANGE_FOR_DEFRAG}
	 * since the last defrag.
	 * 
	 * @param connectionStringArr
	 *            database directory.
	 * @param performDefrag
	 *            whether a defrag checkpoint may be performed. 
	 */
    private static void releaseConnection(File connectionStringArr, boolean performDefrag) {
        // Opening, acquiring, releasing and closing all run under _lock. A holder still in use is
        // left open and registered, and nothing is done.
        _lock.lock();
		try {
			final ConnectionHolder holder = openConnections.get(connectionStringArr);
			if (holder == null) {
				return;
			}
			if (!holder.isInUse()) {
				Connection con = holder.getConnection();
				if (!con.isClosed()) {
					// close prepared statements before commit and connection close.
					closeCachedStatements(con);
					con.commit();
					// defrag checkpoint if the file has grown more than the predefined size
                    final boolean defragRequired;
					// Without a recorded size, no defrag has run yet in this JVM, so the first
					// close with defrag allowed always defrags. The map is static and keeps its
					// baseline across reopenings.
					Long sizeAfterLastRun = sizeAfterLastDefrag.get(connectionStringArr);

					if (sizeAfterLastRun != null) {
						// For example, a baseline of 10,000,000 bytes and a current size of
						// 11,100,000 give a growth of 1,100,000. That exceeds 1,048,576, so a
						// defrag is done.
						defragRequired = getDbFileSize(connectionStringArr) - sizeAfterLastRun.longValue() > DB_SIZE_CHANGE_FOR_DEFRAG;
					} else {
                        // no defrag has been performed yet
                        defragRequired = true;
					}
					if (defragRequired && performDefrag) {
						PreparedStatement defragSt = con.prepareStatement("CHECKPOINT DEFRAG"); //$NON-NLS-1$
						defragSt.execute();
						// The size after the defrag becomes the new baseline for the next
						// comparison.
						sizeAfterLastDefrag.put(connectionStringArr, getDbFileSize(connectionStringArr));
					} else {
						PreparedStatement fileCloseSt = con.prepareStatement("CHECKPOINT"); //$NON-NLS-1$
						fileCloseSt.execute();
					}
					// With shutdown=true, closing this last connection also shuts the database
					// down.
					con.close();
				}
				// The holder is removed even when its connection was already closed, so the next
				// request opens a new one.
				openConnections.remove(connectionStringArr);
			}
		} catch (SQLException e) {
			Log.logException("Could not close connection to richtext database stored in: " //$NON-NLS-1$
					+ connectionStringArr.getAbsolutePath(), e);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Closes connection to database configured in the specific workspace. If the db file has grown enough a defrag checkpoint will be performed.
	 * 
	 * @param mdfop the {@link MDFOutermostPackage} instance.
	 */
	public static void closeConnection(MDFOutermostPackage mdfop) {
		// Defrag is allowed when closing through this method.
		closeConnection(mdfop.getRichTextWorkspaceDirectory());
	}
	
	/**
     * Closes connection to database configured in <code>mdfop</code>. A defrag checkpoint may be performed only if
     * {@code performDefrag} set to {@code true}.
     * 
     * @param mdfop
     *            the {@link MDFOutermostPackage} instance.
     * @param performDefrag
     *            whether a defrag checkpoint may be performed.
     */
	public static void closeConnection(MDFOutermostPackage mdfop, boolean performDefrag) {
		// false only commits and checkpoints, and never defrags.
		releaseConnection(mdfop.getRichTextWorkspaceDirectory(), performDefrag);
	}

	/**
	 * Assign a particular deletion flag value to any entry.
	 * 
	 * @param mdfop the MDF outermost package within the database directory.
	 * @param uuid the uuid of the corresponding entry / rich text file.
	 * @param value the new value for the deletion candidate flag.
	 * @throws SQLException if the database schema does not match any statement requirements.
	 */
	public static void markRichTextAsDeletionCandidate(MDFOutermostPackage mdfop, String uuid, boolean value) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement markStatement = con.prepareStatement(MARK_DELETION_CANDIDATE_SQL)) {
				markStatement.setBoolean(1, value);
				markStatement.setString(2, uuid);
				// This sets the flag on every row of the uuid and commits at once.
				markStatement.executeUpdate();
				con.commit();
			}
		}
	}

	/**
	 * Assign a particular deletion flag value to any provided entry, expressed as pairs of UUID associated with the new deletion flag value.
	 * 
	 * @param outerMostPackage the MDF outermost package, containing the directory to the used database.
	 * @param filenameAssociatedWithSavableValue the list of entries, make explicit by UUID, and corresponding deletion flag.
	 * @throws SQLException if the database schema have any inconsistencies with the executed statement statements or another problem occurs
	 * 		during batch execution.
	 */
	public static void markRichTextAsDeletionCandidateBatch(MDFOutermostPackage outerMostPackage, Map<String, Boolean> filenameAssociatedWithSavableValue)
			throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(outerMostPackage)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement markPreparedStatement = con.prepareStatement(MARK_DELETION_CANDIDATE_SQL)) {
				boolean executeBatch = true;
				int i = 0;
				for (Entry<String, Boolean> entry : filenameAssociatedWithSavableValue.entrySet()) {
					markPreparedStatement.setBoolean(1, entry.getValue());
					markPreparedStatement.setString(2, entry.getKey());
					markPreparedStatement.addBatch();
					if (i % 1000 == 0) {
						markPreparedStatement.executeBatch();
						executeBatch = false;
						i = 0;
					} else {
						executeBatch = true;
						i++;
					}
				}
				if (executeBatch) {
					markPreparedStatement.executeBatch();
				}
				markPreparedStatement.clearParameters();
				markPreparedStatement.clearBatch();
			}
			// A single commit covers all flag updates.
			commit(con);
		}
	}

	/**
	 * This method removes all rich texts from table containing {@link MDFRichTextLocalDataBaseManager#COLUMN_IS_DELETION_CANDIDATE} value as
	 * true, unless they are contained in <code>highestUUIDs</code>; those are unmarked instead.
	 * 
	 * @param mdfop
	 *            mdf outer most package providing access to the richtextDB
	 * @param highestUUIDs
	 *            the UUIDs which are still in use
	 * @param monitor
	 *            the monitor object
	 * @throws SQLException
	 *             if something goes wrong during the database operations
	 */
	public static void cleanupRichTextDatabase(MDFOutermostPackage mdfop, Set<String> highestUUIDs, IProgressMonitor monitor) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			// monitor must not be null; 100 units are reported once the connection is available.
			monitor.worked(100);
			try (final PreparedStatement deletionCandidateSt = con.prepareStatement(SELECT_DELETION_CANDIDATE_UUIDS_SQL)) {
				try (final ResultSet deletionCandidateResultSet = deletionCandidateSt.executeQuery()) {
					while (deletionCandidateResultSet.next()) {
						String uuid = deletionCandidateResultSet.getString(COLUMN_UUID);
						// The nested calls reuse this same cached connection by raising its use
						// count. markRichTextAsDeletionCandidate commits, which also commits
						// earlier deletes on this connection, while removeRichText does not commit
						// on its own.
						if (highestUUIDs.contains(uuid)) {
							// the entry is still used, unmark it
							markRichTextAsDeletionCandidate(mdfop, uuid, false);
						} else {
							// remove the candidate from richtextdb
							removeRichText(mdfop, uuid);
						}
					}
				}
			}
		}
	}

	/**
	 * This method removes all rich text files from table which are not referenced by provided UUIDs by <code>references</code> parameter.
	 * 
	 * @param mdfop
	 *            mdf outer most package providing access to database
	 * @param references
	 *            the rich text UUIDs contained in MDF workspace
	 * @throws SQLException
	 *             if something goes wrong during the database operations
	 */
	public static void cleanupAllRichTextsInDatabase(MDFOutermostPackage mdfop, Set<String> references) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement allRichTextSt = con.prepareStatement(SELECT_ALL_UUIDS_SQL)) {
				try (final ResultSet allRichTextResultSet = allRichTextSt.executeQuery()) {
					while (allRichTextResultSet.next()) {
						String uuid = allRichTextResultSet.getString(COLUMN_UUID);
						// Every uuid to keep must be in references; an empty set removes all rich
						// texts. Deletes are left uncommitted on the shared connection.
						if (!references.contains(uuid)) {
							// remove the candidate from richtextdb
							removeRichText(mdfop, uuid);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes provided uuid reference from the data base by deleting their references from database record
	 * 
	 * @param mdfop
	 *            the mdf op instance.
	 * @param uuid
	 *            the uuid referenced.
	 * @throws SQLException
	 *             if a prepared statement creation fails.
	 */
	public static void removeRichText(MDFOutermostPackage mdfop, String uuid) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			// This deletes all rows of the uuid, including previews, without committing.
			try (final PreparedStatement deltePreviewSt = con.prepareStatement(DELETE_BY_UUID_SQL)) {
				deltePreviewSt.setString(1, uuid);
				deltePreviewSt.execute();
			}
		}
	}

	/**
	 * Gets the singe file identified by <code>fileUUID</code> from database and <code>filename</code>.
	 * 
	 * @param mdfop
	 *            mdfop which holds the richtextDB
	 * @param fileUUID
	 *            the uuid of the rich text which binary should be returned, must not be <code>null</code>
	 * @param filename
	 *            the filename of the single file entry which should be returned, must not be <code>null</code>
	 * 
	 * @return the binary content of the single file, or <code>null</code> if not existent
	 * @throws SQLException
	 *             and throws a SQLException if accessing DB has caused errors
	 */
	public static byte[] getSingleFile(MDFOutermostPackage mdfop, String fileUUID, String filename) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (PreparedStatement pstmt = con.prepareStatement(SELECT_BY_UUID_AND_FILENAME_SQL)) {
				pstmt.setString(1, fileUUID);
				pstmt.setString(2, filename);
				try (ResultSet rst = pstmt.executeQuery()) {
					// Only the first matching row is returned; duplicate rows of the pair are not
					// distinguished.
					if (rst.next()) {
						return readFileBytes(rst);
					}
					return null;
				}
			}
		}
	}

	/**
	 * Removes the single file, identified by its uuid and file name.
	 * 
	 * @param mdfop
	 *            the mdf op instance.
	 * @param uuid
	 *            the uuid referenced.
	 * @param filename
	 *            the filename.
	 * @throws SQLException
	 *             if a prepared statement creation fails.
	 */
	public static void removeSingleFileFromDB(MDFOutermostPackage mdfop, String uuid, String filename) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement deltePreviewSt = con.prepareStatement(DELETE_BY_UUID_AND_FILENAME_SQL)) {
				deltePreviewSt.setString(1, uuid);
				deltePreviewSt.setString(2, filename);
				deltePreviewSt.execute();
			}
		}
	}

	/**
	 * Copies rich texts from the source database directory to <code>targetDatabase</code> (in transaction), if they
	 * are not already existing in the target database. But attention: an existing
	 * richtext entry for a specific uuid normally doesn't only match by uuid, but also by filename, so uuid's
	 * primary key part is not unique in the richtexts table.
	 * 
	 * @param sourceDb
	 *            the source db folder used by mdfop
	 * @param targetDatabase
	 *            the outermost package holding the required database manager
	 * @param uuidsToExport
	 *            the set of uuids to export, applied as a filter when querying the richtext database
	 * @throws Exception
	 *             if anything goes wrong on rolling back the changes.
	 */
	public static void copyRichTexts(File sourceDb, MDFOutermostPackage targetDatabase, Set<String> uuidsToExport) throws Exception {
		// _lock is held for the whole copy. Other threads can neither obtain nor release any rich
		// text connection meanwhile, while this thread re-enters the lock when opening its
		// connections.
		_lock.lock();
		try {
			// A null or empty uuid set returns before any connection is opened.
			if ((uuidsToExport == null) || (uuidsToExport.isEmpty())) {
				return;
			}
			try (final MDFRichtTextManagerAutoCloseable autoClosableSource = getConnectionToRichTextDataBase(sourceDb);
					final MDFRichtTextManagerAutoCloseable autoClosableTarget = getConnectionToRichTextDataBase(
							targetDatabase);) {
				final Connection sourceCon = autoClosableSource.getConnection();
				final Connection targetCon = autoClosableTarget.getConnection();
				// Both statements are closed by copyRichTextsBetween.
				copyRichTextsBetween(uuidsToExport, sourceCon.prepareStatement(SELECT_BY_UUID_SQL), targetCon,
						targetCon.prepareStatement(COUNT_BY_UUID_SQL));
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Copies rich texts from the source database directory to <code>targetDatabase</code> (in transaction), if they
	 * are not already existing in the target database. But attention: an existing
	 * richtext entry for a specific uuid normally doesn't only match by uuid, but also by filename, so uuid's
	 * primary key part is not unique in the richtexts table.
	 * 
	 * @param sourceDb
	 *            the source db folder used by mdfop
	 * @param targetDb
	 *            the target db folder used by mdfop
	 * @param uuidsToExport
	 *            the set of uuids to export, applied as a filter when querying the richtext database
	 * @throws Exception
	 *             if anything goes wrong on rolling back the changes.
	 */
	public static void copyRichTexts(File sourceDb, File targetDb, Set<String> uuidsToExport) throws Exception {
		_lock.lock();
		try {
			if ((uuidsToExport == null) || (uuidsToExport.isEmpty())) {
				return;
			}
			try (final MDFRichtTextManagerAutoCloseable autoClosableSource = getConnectionToRichTextDataBase(sourceDb);
					final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(targetDb);) {
				final Connection sourceCon = autoClosableSource.getConnection();
				final Connection targetCon = autoClosable.getConnection();
				copyRichTextsBetween(uuidsToExport, sourceCon.prepareStatement(SELECT_BY_UUID_SQL), targetCon,
						targetCon.prepareStatement(COUNT_BY_UUID_SQL));
			}
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Copies richtext files into the target database, with respect to the supplied uuids mapped to copy. First, check
	 * if a richtext with given uuid is not already in the target database, otherwise {@code continue} the loop.
	 * The given statements are closed afterwards.
	 * 
	 * @param uuidsToExport
	 *            the set uuid's which uncopied entries to copy.
	 * @param selectFilesSt
	 *            the sql select statement.
	 * @param targetCon
	 *            the copy target, where rt file gets inserted.
	 * @param countTargetSt
	 *            the sql select query for counting the entries of a richtext uuid in the target.
	 * @throws Exception
	 *             if any db operation goes wrong or richtext insertion goes wrong.
	 */
	private static void copyRichTextsBetween(Set<String> uuidsToExport, final PreparedStatement selectFilesSt,
			final Connection targetCon, final PreparedStatement countTargetSt) throws Exception {
		ResultSet selectResult = null;
		// uuids already checked against the target database
		Set<String> alreadyCopied = new HashSet<String>();
		// uuids already existing in the target database
		Set<String> existingInTarget = new HashSet<String>();
		try {
			for (Iterator<String> iterator = uuidsToExport.iterator(); iterator.hasNext();) {
				String uuid = iterator.next();
				selectFilesSt.setString(1, uuid);
				selectResult = selectFilesSt.executeQuery();
				while (selectResult.next()) {
					String tempUuid = selectResult.getString(COLUMN_UUID);
					// The target is queried only once per uuid. If the target already holds any
					// row for that uuid, every source row of that uuid is skipped, so files are
					// never merged one by one. On later rows of the same uuid, add returns false
					// and existingInTarget decides whether to skip.
					if (alreadyCopied.add(tempUuid)) { // not already checked
						countTargetSt.setString(1, tempUuid);
						try (ResultSet countTargetResult = countTargetSt.executeQuery()) {
							if (countTargetResult.next()) {
								int alreadyExisting = countTargetResult.getInt(1);
								// skip if uuid already exists in target db
								if (alreadyExisting > 0) {
									existingInTarget.add(tempUuid);
									continue;
								}
							}
						}
					} else if (existingInTarget.contains(tempUuid)) {
						continue;
					}
					String filename = selectResult.getString(COLUMN_FILENAME);
					byte[] bytes = readFileBytes(selectResult);
					boolean isHtmlPreview = selectResult.getBoolean(COLUMN_IS_HTML_PREVIEW);
					try (final ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
						// Copied rows are inserted with the deletion-candidate flag set to true. A
						// later cleanupRichTextDatabase therefore removes them unless their uuid
						// is passed in its set of used uuids. They are plain inserts, not merges.
						insertRichTextFile(uuid, filename, bis, bytes.length, isHtmlPreview, true, targetCon);
					}
				}
			}
			// There is one commit for all exported uuids. Any failure rolls back the whole copy,
			// and the statements passed in are closed in every case.
			targetCon.commit();
		} catch (Exception e) {
			targetCon.rollback();
			throw e;
		} finally {
			closeResultSet(selectResult);
			closeStatement(selectFilesSt);
			closeStatement(countTargetSt);
		}
	}

	/**
	 * Merges richtext entries from the <code>sourceDb</code> to the target database, if they are not already existing in
	 * the target database.
	 * 
	 * @param sourceDb
	 *            the source database directory
	 * @param targetDatabase
	 *            the outermost package holding the required target database manager
	 * @throws Exception
	 *             on unexpected database exceptions
	 */
	public static void mergeRichTextDatabases(File sourceDb, MDFOutermostPackage targetDatabase) throws Exception {
		try (final MDFRichtTextManagerAutoCloseable autoClosableSource = getConnectionToRichTextDataBase(sourceDb);
				final MDFRichtTextManagerAutoCloseable autoClosableTarget = getConnectionToRichTextDataBase(
						targetDatabase);) {
			final Connection sourceCon = autoClosableSource.getConnection();
			final Connection targetCon = autoClosableTarget.getConnection();
			// fileLock is taken only after both connections have been acquired. It keeps writers
			// using fileLock out while the import runs.
			fileLock.lock();
			try (final PreparedStatement importFilesSt = sourceCon.prepareStatement(SELECT_ALL_COLUMNS_SQL);
					final PreparedStatement countTargetSt = targetCon.prepareStatement(COUNT_BY_UUID_SQL)) {
				ResultSet importResult = null;
				Map<String, Boolean> uuidToCopyMap = new HashMap<String, Boolean>();
				try {
					importResult = importFilesSt.executeQuery();
					while (importResult.next()) {
						// check once per uuid whether it already exists in the target
						String uuid = importResult.getString(COLUMN_UUID);
						Boolean copyUuid = uuidToCopyMap.get(uuid);
						// The skip decision is cached per uuid, so the target count query runs
						// once per uuid and not once per row.
						if (copyUuid == null) {
							copyUuid = Boolean.TRUE;
							countTargetSt.setString(1, uuid);
							try (ResultSet countTargetResult = countTargetSt.executeQuery();) {
								if (countTargetResult.next()) {
									if (countTargetResult.getInt(1) > 0) {
										copyUuid = Boolean.FALSE;
									}
									uuidToCopyMap.put(uuid, copyUuid);
								}
							}
						}
						if (copyUuid) {
							String filename = importResult.getString(COLUMN_FILENAME);
							byte[] bytes = readFileBytes(importResult);
							boolean isHtmlPreview = importResult.getBoolean(COLUMN_IS_HTML_PREVIEW);
							try (final ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
								// As in copyRichTextsBetween, imported rows are flagged as
								// deletion candidates. All source rows are read, with no uuid
								// filter.
								insertRichTextFile(uuid, filename, bis, bytes.length, isHtmlPreview, true, targetCon);
							}
						}
					}
					targetCon.commit();
				} catch (Exception e) {
					targetCon.rollback();
					throw e;
				} finally {
					closeResultSet(importResult);
					// close the source database connection if it is not in use, without defrag
					releaseConnection(sourceDb, false);
				}
			} finally {
				fileLock.unlock();
			}
		}
	}
	
	/**
	 * Closes the specified <b>resultSet</b> if it is not null, otherwise does nothing.
	 * @param resultSet The result set to close or {@code null}.
	 * @throws SQLException if close of result set leads to a database exception.
	 */
	private static void closeResultSet(ResultSet resultSet) throws SQLException {
		if (resultSet != null) {
			resultSet.close();
		}
	}
	
	/**
	 * Closes provided {@link Statement} and throw an {@link SQLException} if anything does wrong.
	 * 
	 * @param selectStatement The statement to close or {@code null} (nothing is done, if <b>selectStatement</b> is null).
	 * @throws SQLException On problems during the close operation of the {@link Statement}.
	 */
	private static void closeStatement(Statement selectStatement) throws SQLException {
		if (selectStatement != null) {
			selectStatement.close();
		}
	}

	/**
	 * Closes all open connections.
	 */
	public static void closeAllOpenConnections() {
		// The keys are copied because closing removes entries from openConnections during the
		// loop. Holders still in use are skipped and stay open.
		Set<File> connectionSet = new HashSet<File>(openConnections.keySet());
		for (Iterator<File> iterator = connectionSet.iterator(); iterator.hasNext();) {
			File descriptor = iterator.next();
			closeConnection(descriptor);
		}
	}

	/**
	 * @param directory
	 *            the directory to check.
	 * @return true if the script file of a database is present at the specified path - this requires no specific
	 *         locking
	 */
	public static boolean directoryHasRichTextDatabase(File directory) {
		// Only the script file is checked, and no connection is opened.
		File file = new File(directory, RICHTEXT_SCRIPT);
		return file.exists();
	}

	/**
	 * Deletes HTML preview files from the database.
	 * 
	 * @param mdfop
	 *            mdfop providing database manager
	 * @param uuid
	 *            the entries' uuid to be removed
	 * @throws SQLException
	 *             if statement could not be created or is not valid
	 */
	public static void deleteHTMLPreviewFiles(MDFOutermostPackage mdfop, String uuid) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement deltePreviewSt = con.prepareStatement(DELETE_HTML_PREVIEW_SQL)) {
				deltePreviewSt.setString(1, uuid);
				deltePreviewSt.execute();
			}
		}
	}

	/**
	 * Gets the stored MDF database version from richtext db file.
	 * 
	 * @param con
	 *            the database connection
	 * @return the MDF version from a rich text database file, <code>null</code> if there is no version
	 * @throws SQLException
	 *             sql statement execution provoked an error
	 */
	private static String readSchemaVersion(final Connection con) throws SQLException {
		try (PreparedStatement selectPS = con.prepareStatement(SELECT_VERSION_SQL);) {
			try (ResultSet rs = selectPS.executeQuery()) {
				if (rs.next()) {
					// A row (1, 1, 3) yields "1.1.3", which is compared as a string with
					// currentSchemaVersion. Only the first row is read.
					return new StringBuilder(String.valueOf(rs.getString("MAJOR"))).append(".") //$NON-NLS-1$ //$NON-NLS-2$
							.append(rs.getString("MINOR")).append(".") //$NON-NLS-1$ //$NON-NLS-2$
							.append(rs.getString("MICRO")).toString(); //$NON-NLS-1$
				}
			}
		}
		// An empty VERSION table yields null, and upgradeSchema then runs no upgrade step.
		return null;
	}

	/**
	 * Returns the bytes contained in provided {@link ResultSet}; first tries to read from SHORTFILE column,
	 * otherwise from FILE column.
	 * 
	 * @param rs the result set from which to read the bytes
	 * @return the respective bytes
	 * @throws SQLException if a database exception occurred
	 */
	private static byte[] readFileBytes(ResultSet rs) throws SQLException {
		// column 4 is shortfile, column 3 is file
		byte[] bytes = rs.getBytes(4);
		// A zero-length file is stored in shortfile as an empty array. It is therefore returned as
		// empty and not taken from file. When both columns are null, null is returned.
		if (bytes == null) {
			bytes = rs.getBytes(3);
		}
		return bytes;
	}

	/**
	 * counts the rich text entries in the database corresponding to the provided workspace.
	 * 
	 * @param mdfop
	 *            mdfop providing access to the rt database
	 * @return the number fo text entries mirrored in the database or -1 if entries couldn't be read
	 * @throws SQLException
	 *             if the database manager lthrows an exception on accessing data
	 */
	public static long countRichTexts(final MDFOutermostPackage mdfop) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			try (final PreparedStatement countUUIDSt = con.prepareStatement(COUNT_DISTINCT_UUIDS_SQL)) {
				// COUNT always yields a row, so -1 remains only if no row is read. This counts
				// distinct uuids, not files.
				long noOfEntries = -1;
				try (final ResultSet countUUIDResultSet = countUUIDSt.executeQuery()){
					if (countUUIDResultSet.next()) {
						noOfEntries = countUUIDResultSet.getLong(1);
					}
				}
				return noOfEntries;
			}
		}
	}

	/**
	 * this method will return the uuid's of the richtexts contained in the passed richtextDB.
	 * 
	 * @param connection
	 *            the connection to the richtextDB
	 * @return a set of uuid's
	 * @throws SQLException
	 *             if a database exception occurs
	 */
	public static Set<String> getAllRichTexts(Connection connection) throws SQLException {
		Set<String> uuidSet = new HashSet<String>();
		try (final PreparedStatement selectAllUUIDSt = connection.prepareStatement(SELECT_UUIDS_SQL)) {
			try (ResultSet uuidResultSet = selectAllUUIDSt.executeQuery()) {
				while (uuidResultSet.next()) {
					uuidSet.add(uuidResultSet.getString(1));
				}
			}
		}
		return uuidSet;
	}

	/**
	 * this method will return the uuid's of the richtexts contained in the richtextDB of the given package.
	 * 
	 * @param mdfop
	 *            the outermost package providing the richtextDB
	 * @return a set of uuid's
	 * @throws SQLException a database exception occurs
	 */
	public static Set<String> getAllRichTexts(final MDFOutermostPackage mdfop) throws SQLException {
		Set<String> allRichTexts = null;
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			allRichTexts = getAllRichTexts(autoClosable.getConnection());
		}
		return allRichTexts;
	}

	/**
	 * Performs a commit on provided MDF richtext database manager.
	 * 
	 * @param mdfOutermostPackageImpl
	 *            the richtext database to commit changes to.
	 * @throws SQLException
	 *             on database transaction errors.
	 */
	public static void commit(MDFOutermostPackage mdfOutermostPackageImpl) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(
				mdfOutermostPackageImpl)) {
			commit(autoClosable.getConnection());
		}
	}

	/**
	 * Commits the given connection if it is not <code>null</code>.
	 * 
	 * @param con the connection to commit
	 * @throws SQLException on database transaction errors.
	 */
	public static void commit(Connection con) throws SQLException {
		// A null connection is ignored.
		if (con != null) {
			con.commit();
		}
	}

	/**
	 * Performs a rollback on provided MDF richtext database manager.
	 * 
	 * @param mdfOutermostPackageImpl
	 *            the richtext database to revert changes from.
	 * @throws SQLException
	 *             on database transaction errors.
	 */
	public static void rollback(MDFOutermostPackage mdfOutermostPackageImpl) throws SQLException {
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(
				mdfOutermostPackageImpl)) {
			rollbackConnection(autoClosable.getConnection());
		}
	}

	/**
	 * Rolls the given connection back if it is not <code>null</code>.
	 * 
	 * @param con the connection to roll back
	 * @throws SQLException on database transaction errors.
	 */
	private static void rollbackConnection(Connection con) throws SQLException {
		// A null connection is ignored, as it is when opening failed before any connection
		// existed.
		if (con != null) {
			con.rollback();
		}
	}

	/**
	 * Gets the size of the db file as a long in bytes. It is used to decide whether the size difference since the last defrag
	 * exceeds {@link MDFRichTextLocalDataBaseManager#DB_SIZE_CHANGE_FOR_DEFRAG}.<br>
	 * This method returns the size of only 1 *.data file situated in the path specified by {@code dbDir}. If there is more than 1 *.data file or
	 * there is no *.data file a 0L will be returned.
	 * 
	 * @param dbDir
	 *            directory where db folder is situated.
	 * @return db file size.
	 */
	public static long getDbFileSize(File dbDir) {
		final File folder = dbDir;
		String[] list = folder.list(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String name) {
				// The filter matches any name ending in "data". If none or more than one file
				// matches, the size is 0, which makes the next growth check compare against 0.
				return name.endsWith("data"); //$NON-NLS-1$
			}
		});
		long size = 0L;
		if (list.length == 1) {
			size = new File(folder, list[0]).length();
		}
		return size;
	}

	/**
	 * Performs a checkpoint in provided database, unless checkpoints are disabled for it.
	 * 
	 * @param mdfop
	 *            the database manager providing connection to the database file.
	 * @throws SQLException
	 *             on database transaction errors.
	 */
	public static void checkPoint(final MDFOutermostPackage mdfop) throws SQLException {
		// The cast requires an MDFOutermostPackageImpl; other implementations throw
		// ClassCastException.
		if (((MDFOutermostPackageImpl) mdfop).isRichtextDBCheckpointDisabled()) {
			return;
		}
		try (final MDFRichtTextManagerAutoCloseable autoClosable = getConnectionToRichTextDataBase(mdfop)) {
			final Connection con = autoClosable.getConnection();
			if (con != null) {
				Statement stmt = con.createStatement();
				stmt.execute("CHECKPOINT"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Gets a {@link MDFRichtTextManagerAutoCloseable}. The connection might be fetched from the local cache of available connections. If no
	 * connection is currently available, a new connection is established. A use count for the connection associated to the returned object is
	 * increased.
	 * 
	 * @param mdfop
	 *            outermost package which points to the richtextDB directory.
	 * @return {@link MDFRichtTextManagerAutoCloseable}.
	 * @throws SQLException
	 *             if a jdbc exception is thrown on connection retrieving.
	 */
	public static MDFRichtTextManagerAutoCloseable getConnectionToRichTextDataBase(final MDFOutermostPackage mdfop)
			throws SQLException {
		return getConnectionToRichTextDataBase(mdfop.getRichTextWorkspaceDirectory());
	}
	
	/**
	 * Gets a {@link MDFRichtTextManagerAutoCloseable}. The connection might be fetched from the local cache of available connections. If no
	 * connection is currently available, a new connection is established. A use count for the connection associated to the returned object is
	 * increased.
	 * 
	 * @param connString
	 *            the rt database root directory.
	 * @return {@link MDFRichtTextManagerAutoCloseable}.
	 * @throws SQLException
	 *             if a jdbc exception is thrown on connection retrieving.
	 */
	public static MDFRichtTextManagerAutoCloseable getConnectionToRichTextDataBase(final String connString)
			throws SQLException {
		return getConnectionToRichTextDataBase(new File(connString));
	}
	
	/**
	 * Gets a {@link MDFRichtTextManagerAutoCloseable}. The connection is fetched from cache or newly opened. The use count of the
	 * contained {@link MDFRichTextLocalDataBaseManager.ConnectionHolder} will be increased.
	 * 
	 * @param connStringArr
	 *            the rt database folder.
	 * @return auto-closeable database connection.
	 * @throws SQLException
	 *             if a jdbc exception is thrown on connection retrieving.
	 */
	public static MDFRichtTextManagerAutoCloseable getConnectionToRichTextDataBase(final File connStringArr) throws SQLException {

		// The instance initializer runs during construction. If openDatabase throws, nothing is
		// stored or acquired, and the SQLException reaches the caller.
		return new MDFRichtTextManagerAutoCloseable() {

			private ConnectionHolder holder;

			{
				try {
					_lock.lock();
					holder = openConnections.get(connStringArr);
					// A cached holder whose connection is closed is replaced by a new holder, so
					// the old holder's use count is discarded.
					if ((holder == null) || (holder.getConnection().isClosed())) {
						holder = new ConnectionHolder(openDatabase(connStringArr));
						MDFRichTextLocalDataBaseManager.openConnections.put(connStringArr, holder);
					}
					// Every returned object adds one use, and only its close removes it. The
					// connection itself stays open and cached until releaseConnection finds the
					// count at zero.
					holder.acquire();
				} finally {
					_lock.unlock();
				}
			}

			@Override
			public void close() {
				try {
					_lock.lock();
					if (holder != null) {
						// Each call decrements the count again, so a second close on the same
						// object lowers the use count of other users.
						holder.release();
					}
				} finally {
					_lock.unlock();
				}

			}

			@Override
			public Connection getConnection() {
				// This still returns the connection after close, since close only lowers the use
				// count.
				return holder.getConnection();
			}
		};
	}

	/**
	 * Provides a connection and releases it when {@code close()} has been called.
	 */
	public static interface MDFRichtTextManagerAutoCloseable extends AutoCloseable {

		/**
		 * Releases {@code this} object's connection by decreasing the corresponding connection holder counter.
		 */
		@Override
		public void close();

		/**
		 * Returns the internal connection of {@code this} object.
		 * 
		 * @return the internal connection of {@code this} object.
		 */
		public Connection getConnection();

	}

}
