/*
 * Keeps a per-backup index of data chunks: each distinct Hash gets a sequential integer id, its
 * bytes go to a ChunkStore, and a row with the four hash parts, size, checksum and append location
 * goes into an embedded Derby table named after the backup's guid. The constructor opens the
 * connection, reads max(id) or creates the table, and prepares the statements that the other
 * methods reuse. Lookups go through hashCache, which getAllHashes fills from the table on first
 * use, and add updates the cache after writing the chunk and its row. Auto-commit is off, so
 * inserted rows reach other connections only when flushInserts or close commits.
 * getChuncksInState, setAlder32Checked and getStoreInfo read and update the alder32checked state
 * and a chunk's location.
 */
package calradex.storage;

import chunkstore.ChunkStore;
import chunkstore.StoreInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import calradex.Common;
import calradex.HashStoreChecker;
import calradex.Log;
import calradex.StringFunc;
import calradex.domain.Backup;
import calradex.domain.Hash;
import calradex.domain.HashList;
import calradex.domain.Settings;

import org.apache.derby.jdbc.EmbeddedDriver;

public class HashStore
{
  /**
   * Stored ids start at 1, so 0 can mean "not found" in getId and in NFile hash slots.
   */
  public static int NOHASH = 0;

  Connection connection;
  private boolean dbIsDeleted;
  private boolean chuncksAreDeleted;
  public ChunkStore chunkStore;
  public ChunkStore readChunkStore;
  /**
   * Static and shared by every instance, because shutdownDerbyDb stops the whole embedded Derby
   * system rather than one store's connection.
   */
  static volatile boolean connectionIsOpen;
  static String pathDerby;
  private PreparedStatement stmInsertHash;
  private PreparedStatement stmGetStoreInfo;
  private PreparedStatement stmGetSumSize;
  private PreparedStatement stmGetHashCount;
  private PreparedStatement stmtGetAllHashes;
  String hashTableName;
  /**
   * The constructor replaces this with max(id)+1, so a table whose highest id is 41 continues at
   * 42.
   */
  private int nextId = 1; // zero == NOHASH
  public HashCache hashCache = new HashCache();
  /**
   * These count inserts since the last commit, so flushInserts can skip the commit when nothing
   * was added and log how much it flushes.
   */
  private long storedBytesSinceLastFlush;
  private int storedChuncksSinceLastFlush;


  /**
   * Initialize the hashstore. If settings is null, the repository's settings are used.
   */
  public HashStore(Backup backup, Settings settings, String backupDataFolder) throws Exception
  {
    try
    {
      long time = Log.newTime("Initializing HashStore " + backup);

      if (settings == null)
      {
        settings = DomainRepository.instance.settings;
      }

      // backupDataFolder, when given, overrides both the chunk root and the Derby home; each
      // backup's chunks get their own folder named by its guid.
      String root = backupDataFolder != null ? backupDataFolder : Common.relativeToAppFolder(settings.backupDataLocation);
      String chunkStorePath = StringFunc.pathCombine(root, "file-chunks", backup.guid);
      // Both instances open the same folder with the same thresholds, but only chunkStore is
      // written by add and closed by close and deleteChuncks.
      chunkStore = new ChunkStore(chunkStorePath, settings.calviToAppendThreshold, settings.calviToAppendMaxFileSize);
      readChunkStore = new ChunkStore(chunkStorePath, settings.calviToAppendThreshold, settings.calviToAppendMaxFileSize);
      Log.write("ChunkStore created/" + settings.calviToAppendThreshold + " at " + chunkStorePath);

      root = backupDataFolder != null ? backupDataFolder : Common.appDataFolder;
      String pathDerbyHome = StringFunc.pathCombine(root, "derby");
      // This is a JVM-wide property that embedded Derby reads when it boots, so it is set before
      // the connection is opened.
      System.setProperty("derby.system.home", pathDerbyHome);
      pathDerby = StringFunc.pathCombine(pathDerbyHome, "db");
      openDerbyConnection(pathDerby);
      // Hyphens and spaces become underscores so the guid can be used inside unquoted SQL
      // identifiers; for example, a guid "ab-cd" gives the table hashesab_cd.
      String safeStr = backup.guid.replace('-', '_').replace(' ', '_');

      String indexName = "index" + safeStr;
      hashTableName = "hashes" + safeStr;

      // The select doubles as an existence check: any failure, not only a missing table, leads to
      // the CREATE TABLE below.
      try
      {
        // try existing table
        try (Statement stmt = connection.createStatement())
        {
          // On an empty table, max(id) is SQL NULL, which getInt reads as 0, so nextId becomes 1.
          try (ResultSet rs = stmt.executeQuery("select max(id), count(1) from " + hashTableName))
          {
            if (rs.next())
            {
              nextId = rs.getInt(1) + 1;
              Log.write("Hash count in db is " + rs.getInt(1) + " and next ID is " + nextId);
            }
          }
        }
      }
      catch (Exception e)
      {
        Log.write("Creating table " + hashTableName);

        // create new table
        String ddl = "CREATE TABLE " + hashTableName + "(" +
          "id INT not null primary key" +
          ", part1 INT, part2 INT, part3 INT, part4 INT" +
          ", size INT" +
          ", alder32 INT" +
          ", alder32checked SMALLINT" +
          ", append_to_id INT, append_offset INT" +
          ")";
        try (Statement stmt = connection.createStatement())
        {
          stmt.execute(ddl);
        }
      }

      // The column order must match the ++index sequence in add, which fills parameters 1 to 10.
      String q = "insert into " + hashTableName + " (id, part1, part2, part3, part4, size, alder32, alder32checked, append_to_id, append_offset)" +
        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      stmInsertHash = connection.prepareStatement(q);

      q = "select size, append_to_id, append_offset from " + hashTableName + " where id = ?";
      stmGetStoreInfo = connection.prepareStatement(q);

      // The CAST to bigint keeps the sum of many INT sizes from overflowing the INT range.
      q = "select sum(CAST(size as bigint)) from " + hashTableName;
      stmGetSumSize = connection.prepareStatement(q);

      q = "select count(1) from " + hashTableName;
      stmGetHashCount = connection.prepareStatement(q);

      q = "select id, part1, part2, part3, part4 from " + hashTableName;
      stmtGetAllHashes = connection.prepareStatement(q);

      // drop obsolete index
      try
      {
        // The DROP fails when the index is absent, and that failure is ignored, so this step runs
        // harmlessly on every start.
        q = "DROP INDEX " + indexName;
        try (Statement stmt = connection.createStatement())
        {
          stmt.execute(q);
        }
        Log.write("dropped obsolete index");
      }
      catch (Exception e)
      {
      }

      // With auto-commit off, this commit is what makes a newly created table durable.
      connection.commit();
      Log.writeTiming("HashStore initialized", time);
    }
    catch (Throwable t)
    {
      throw t;
    }
  }

  /**
   * With create=true, the database is created on first use; turning auto-commit off lets add's
   * inserts accumulate until flushInserts or close.
   */
  void openDerbyConnection(String pathDerby) throws SQLException
  {
    long time = Log.newTime("Creating derby connection " + pathDerby);

    DriverManager.registerDriver(new EmbeddedDriver());
    connection = DriverManager.getConnection("jdbc:derby:" + pathDerby + ";create=true");
    connection.setAutoCommit(false);
    connectionIsOpen = true;

    Log.writeTiming("Connection open", time);
  }

  public static void shutdownDerbyDb()
  {
    if (!connectionIsOpen)
    {
      // Don't try to shutdown if there is no connection opened.
      return;
    }
    try
    {
      // Derby reports a successful system shutdown by throwing an SQLException, so the catch below
      // handles both the normal and the failed outcome.
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    }
    catch (SQLException ex)
    {
      if (ex.getErrorCode() == 50000 && ("XJ015".equals(ex.getSQLState())))
      {
        // we got the expected exception
        Log.write("Derby was shutdown");
      }
      else
      {
        // if the error code or SQLState is different, we have
        // an unexpected exception (shutdown failed)
        Log.write("Derby did not shutdown normally", ex);
      }

    }
  }

  public void close() throws IOException
  {
    try
    {
      // Pending inserts are committed before closing; SQL errors are only logged, so the chunk
      // store is still closed.
      connection.commit();
      connection.close();
    }
    catch (SQLException e)
    {
      Log.write(e);
    }
    chunkStore.close();
  }

  /** 
   * Return 0 when not found, otherwise the ID of the hash  
   */
  public synchronized int getId(Hash hash) throws SQLException
  {
    if (!hashCache.isLoaded())
    {
      getAllHashes();
    }
    return hashCache.mapToId(hash);
  }

  /**
   * Always returns a NEW id when inserting a hash.
   * Throws AlreadyAddedException when the hash is already set.
   */
  public synchronized int add(Hash hash, int alder32, byte[] data) throws AlreadyAddedException, SQLException, IOException
  {
    // The duplicate check runs before an id is taken, so a rejected hash leaves nextId unchanged.
    if (getId(hash) != NOHASH)
    {
      throw new AlreadyAddedException();
    }

    int id = nextId++;
    // The returned StoreInfo says whether the data got its own file or was appended into another
    // chunk's file at an offset.
    StoreInfo si = chunkStore.store(id, data);
    storedBytesSinceLastFlush += data.length;
    storedChuncksSinceLastFlush++;

    int index = 0;
    stmInsertHash.setInt(++index, id);
    stmInsertHash.setInt(++index, hash.part1);
    stmInsertHash.setInt(++index, hash.part2);
    stmInsertHash.setInt(++index, hash.part3);
    stmInsertHash.setInt(++index, hash.part4);

    stmInsertHash.setInt(++index, data.length);
    stmInsertHash.setInt(++index, alder32);

    // Single-file chunks start with alder32checked 1 and appended chunks with 0, the state that
    // getChuncksInState and setAlder32Checked later filter and change.
    stmInsertHash.setInt(++index, si.isSingleFile() ? 1 : 0);
    if (si.isSingleFile())
    {
      stmInsertHash.setNull(++index, Types.INTEGER);
      stmInsertHash.setNull(++index, Types.INTEGER);
    }
    else
    {
      stmInsertHash.setInt(++index, si.id);
      stmInsertHash.setInt(++index, si.offset);
    }
    // The row stays uncommitted until flushInserts or close.
    stmInsertHash.executeUpdate();

    // Adding to the cache right away lets getId find this hash without reloading from the table.
    hashCache.add(hash, id);
    return id;
  }

  public void flushInserts() throws SQLException
  {
    // A commit happens only when at least one chunk was stored since the last flush;
    // HashStoreChecker is then signalled that more work exists.
    if (storedChuncksSinceLastFlush > 0)
    {
      // only on commit changes are available to read
      Log.write("Flushing " + storedChuncksSinceLastFlush + " chuncks " + Common.bytesToString(storedBytesSinceLastFlush));
      connection.commit();
      HashStoreChecker.moreWork();
      storedChuncksSinceLastFlush = 0;
      storedBytesSinceLastFlush = 0;

    }
  }

  public ArrayList<Chunk> getAllOrderedById() throws SQLException
  {
    ArrayList<Chunk> list = new ArrayList<Chunk>();
    try (Statement stmt = connection.createStatement())
    {
      // Ordered by id, so rows come back in insertion order.
      try (ResultSet rs = stmt.executeQuery("select id, size, alder32checked from " + hashTableName + " order by id"))
      {
        while (rs.next())
        {
          Chunk c = new Chunk();
          c.id = rs.getInt(1);
          c.size = rs.getInt(2);
          c.alder32checked = rs.getInt(3);
          list.add(c);
        }
      }
    }
    return list;
  }

  public ArrayList<Chunk> getChuncksInState(int state) throws SQLException
  {
    ArrayList<Chunk> list = new ArrayList<Chunk>();
    try (Statement stmt = connection.createStatement())
    {
      // Rows are ordered by target file and offset, so chunks appended into the same file come
      // together in file order; a NULL append column reads as 0 in the Chunk.
      try (ResultSet rs = stmt.executeQuery("select id, size, alder32, append_to_id, append_offset from " + hashTableName + " where alder32checked = " + state + " order by append_to_id, append_offset"))
      {
        while (rs.next())
        {
          Chunk c = new Chunk();
          c.id = rs.getInt(1);
          c.size = rs.getInt(2);
          c.alder32 = rs.getInt(3);
          c.appendToId = rs.getInt(4);
          c.appendOffset = rs.getInt(5);
          list.add(c);
        }
      }
    }
    return list;
  }

  public int setAlder32Checked(int id, int state) throws SQLException
  {
    try (Statement stmt = connection.createStatement())
    {
      // Returns the number of rows changed, 1 for an existing id and 0 otherwise; the change is
      // not committed here.
      return stmt.executeUpdate("update " + hashTableName + " set alder32checked = " + state + " where id =" + id);
    }
  }

  @SuppressWarnings("resource")
  public StoreInfo getStoreInfo(int id) throws SQLException, NotFoundException
  {
    int index = 0;
    stmGetStoreInfo.setInt(++index, id);
    try (ResultSet rs = stmGetStoreInfo.executeQuery())
    {
      if (rs.next())
      {
        StoreInfo si = new StoreInfo();
        si.length = rs.getInt(1);
        si.id = rs.getInt(2);
        si.offset = rs.getInt(3);
        // A NULL append_to_id reads as 0, meaning the chunk has its own file, so its own id is
        // used; for example, id 7 appended into 3 at offset 4096 gives id 3 and offset 4096, while
        // a single-file id 8 gives id 8 and offset 0.
        if (si.id == 0)
        {
          si.id = id;
        }

        return si;
      }
    }
    throw new NotFoundException("Cannot find " + id + " in db");
  }

  public synchronized void deleteDb() throws SQLException
  {
    if (this.dbIsDeleted)
    {
      return;
    }

    // The rollback discards uncommitted inserts, and auto-commit makes the DROP take effect at
    // once; the name is upper-cased because Derby stores unquoted identifiers in upper case.
    connection.rollback();
    connection.setAutoCommit(true);

    try (ResultSet res = connection.getMetaData().getTables(null, null, hashTableName.toUpperCase(), null))
    {
      if (res.next())
      {
        Log.write("Dropping table " + hashTableName);
        try (Statement stmt = connection.createStatement())
        {
          stmt.execute("drop table " + hashTableName);
          Log.write("Drop done");
        }
      }
    }

    this.dbIsDeleted = true;
    // After this the connection is closed and the store cannot be used; the flag makes repeated
    // calls return early.
    connection.close();
  }

  public synchronized void deleteChuncks() throws IOException
  {
    if (this.chuncksAreDeleted)
    {
      return;
    }
    Log.write("Deleting files");
    // The store is closed before its files are deleted, and the flag makes a second call do
    // nothing.
    chunkStore.close();
    chunkStore.deleteAllFiles();
    chuncksAreDeleted = true;
    Log.write("Delete done");
  }

  /** 
   * Loads all hashes into memory. Very expensive to use!
   */
  public synchronized SlimHashMap getAllHashes() throws SQLException
  {
    long time = Log.newTime("=== getAllHashes()");
    try
    {

      // A cached map is reused when the cache can supply one covering all hashes; otherwise
      // pending inserts are committed and the cache is cleared and reloaded from the table.
      if (hashCache.isLoaded())
      {
        SlimHashMap map = hashCache.getSlimHashMapContainingAll();
        if (map != null)
        {
          Log.write("Reusing: " + hashCache.describe());
          return map;
        }
        Log.write("Rebuilding: " + hashCache.describe());
        flushInserts();
        hashCache.clear();
      }

      Log.write("Loading from DB");
      // The current row count is used as the map's initial size.
      SlimHashMap map = new SlimHashMap(getHashCount());

      try (ResultSet rs = stmtGetAllHashes.executeQuery())
      {
        while (rs.next())
        {
          map.add(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5));
        }
      }

      Log.write("Sorting");
      // The map is sorted once, after all rows are added and before it is handed to the cache.
      map.sort();

      hashCache.load(map);

      return map;
    }
    finally
    {
      Log.writeTiming("=== getAllHashes() end", time);
    }
  }


  public synchronized long getSumSize() throws SQLException
  {
    try (ResultSet rs = stmGetSumSize.executeQuery())
    {
      // SUM over an empty table is SQL NULL, which getLong reads as 0.
      rs.next();
      return rs.getLong(1);
    }
  }

  public synchronized int getHashCount() throws SQLException
  {
    try (ResultSet rs = stmGetHashCount.executeQuery())
    {
      rs.next();
      return rs.getInt(1);
    }
  }

  // returns a list of hash-ids
  public int[] transfromToIds(HashList newHashes) throws SQLException
  {
    int[] hashIds = new int[newHashes.size()];
    for (int i = 0; i < newHashes.size(); i++)
    {
      hashIds[i] = this.getId(newHashes.get(i));
    }
    return hashIds;
  }

}
