package com.cyvodex.jdbc;

import com.cyvodex.gateway.JavaGateway;
import com.cyvodex.sqf.Address;
import com.cyvodex.sqf.Master;
import com.cyvodex.util.MachineInfo;
import com.cyvodex.util.VersionInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

/**
 * Represents a connection to an CyvoDex IRIS database.
 * This is part of the CyvoDex JDBC driver.
 * 
 * @see java.sql.Connection
 */
public class IRISConnection extends IRISWrapper implements
    java.sql.Connection {
  public ConnectionParameters conParams; // consolidated connection parameters
  public ConnectionInformation connectionInfo; // server and environment information
  PrepareCollection cachedPrepares = null;// cached prepared statements, keyed by
                                          // server cursor number
  int            nextServerCursorNumber   = 0;
  int            recycledServerCursorNumber = -1;
  public InStream  inMessage = null;     // buffer for incoming messages
  public OutStream outMessage = null;    // buffer for outgoing messages
  IRISStatement activeFetchStatement;
  public MessageCount messageCount;
  Map<String,CachedSQL> prePreparseCache;

  public Device device = null; // Contains the Transport level information.
  boolean closed = true;
  // The following items are set / made available from the Connection string
  // Parameter list

  /**
   * Indicates if this connection is in auto-commit mode. The driver default for
   * the JDBC Specification states that this should be set to true.
   */
  private boolean autoCommit = true;

  private boolean isReadOnly = false;

  /** When errors occur they are added to this list. */
  private SQLWarning warnings = null;

  private Map<String,Savepoint> savepoints;
  private int savepointId = 0;
  private Properties clientInfo;
  private static ListWriter trackerInfo = buildTrackerInfo();
//Gateway
  public boolean isGateway = false;
  public boolean initializationRequiredForXDBC = false;
  public boolean skipDC = false;
  private ThreadLocal<JavaGateway> gateways = new ThreadLocal<JavaGateway>() { 
	  
	  @Override 
	  protected JavaGateway initialValue() { return null; }
	  }; 
	 
  public boolean disableOutputRedirect = true;// true means console.log output goes to stdout
  public Map<Object, Method> onDestructRegistry;
  public static final int PROTOCOL_VERSION = 69;

  /**
   * Message sequence counter; also serves as the lock for the message buffers.
   */
  public static final class MessageCount {
    int count = -1;

    public final synchronized int getCount() {
      count += 2;
      return count;
    }
  }

  /**
   * Constructor, default, empty
   */
  public IRISConnection() {
    init();
  }

  IRISConnection(
      ConnectionParameters cp)
      throws java.sql.SQLException {
    init(cp);
    if (conParams.pooled == null) // If it's not a pooled connection, go ahead and connect.		
        connect();
  }

  IRISConnection(
      Device dev)
      throws java.sql.SQLException {

    init(dev.conParams);
    device = dev;
    try {
        connectionInfo = (ConnectionInformation) dev.conInfo.clone();
        outMessage = new OutStream(this);
        inMessage = new InStream(this);
    } catch (Exception e) {
        try {
            device.close();
        } catch (Exception e1){};
        throw new SQLException("[CyvoDex IRIS JDBC] Communication link failure from Connection Pool: " + e.getMessage(), "08S01", 461, e);
    }
    closed = false;
  }

  public static IRISConnection internalPipedConnection(Address a, ConnectionParameters cp,
		  String l) throws SQLException {
	    ConnectionParameters cParams = null;
	    try {
	          cParams = cp.copy(); //copy the parent connection's parameters and then change the log and port destination
	        } 
	    catch (CloneNotSupportedException e) { cParams = cp;}
	    cParams.updateConParams(a.host, a.port, a.namespace, a.hasCredentials()?a.user:null, a.hasCredentials()?a.password:null, l,null);
	    cParams.isPiped = true;
	    return new IRISConnection(cParams);
  }
  
  public static IRISConnection internalShardedConnection(Address a, Properties props) throws SQLException {
	    ConnectionParameters cParams = new ConnectionParameters();
	    cParams.updateConParams(a.host, a.port, a.namespace, a.hasCredentials()?a.user:null, a.hasCredentials()?a.password:null, a.logFile, props);
	    return new IRISConnection(cParams);
}
  
  /**
   * This basically returns true if any Fastx option is active: fast select, or fast insert.
   * @return
   */
  boolean isFastOption() {
      return isFastSelectOption() || isFastInsertOption(); 
  }
  
  /**
   * Returns true if the fast select feature option is set.
   * @return
   */
  boolean isFastSelectOption() {
      return Feature.isFastSelectOption(conParams.featureOption);}
  
 boolean isFastInsertOption() {
      return Feature.isFastInsertOption(conParams.featureOption);}
  
 public int getFeatureOption() { return conParams.featureOption; }
  /**
   * Cache pair of {sql text, CachedSQL (prepared statement parameters)}
   * 
   * Entries are only added while the cache is below its configured size
   * and the statement has no execution parameters.
   * @param sql
   * @param stmt
   */
  void addPrePreparseCache(String sql, IRISStatement stmt)
  {
    if (prePreparseCache.size() < conParams.preparseCacheSize && stmt.execParams == null)
      prePreparseCache.put(sql, new CachedSQL(stmt));
  }
  
  /**
   * class CachedSQL is used for preparse caching. It contains
   * what is needed to create a new IRISStatement for the same sql text.
   * 
   * This structure is minimal, additional information must be stuffed into
   * a CachedPrepare structure.
   */
  static class CachedSQL
  {
    int          hasReturnValue;
    IRISStatement.StatementType statementType;
    String       sqlText;
    ParameterCollection parameters; // parameters to be copied into cloned IRISStatements
    int          resultSetConcurrency;
    ListWriter additionalParameterInfo; // bytes sent for each parameter
    int refCount;

    CachedSQL(IRISStatement stmt)
    {
      hasReturnValue = stmt.hasReturnValue;
      statementType = stmt.statementType;
      sqlText = stmt.sqlText;
      resultSetConcurrency = stmt.resultSetConcurrency;
      parameters = new ParameterCollection(stmt.parameters, false);
      additionalParameterInfo = stmt.additionalParameterInfo;
      refCount = 1;
    }
  }

  /**
   * class CachedPrepare holds the server-side prepare information of a
   * prepared IRISStatement (cursor number, result columns and options).
   */
  final static class CachedPrepare extends CachedSQL
  {
    int           serverCursorNumber; // unique server id (int)
    Statement     ownedBy; // statement that created this cachedprepare, while the statement is open.  null otherwise 
    java.util.List<IRISStatement.Column> columns; // result column metadata
    boolean       hasStreamColumns;
    boolean       hasStreamParameters;
    boolean       multipleResultSets;
    int           statementFeatureOption;
    int			  maxRowItemCount; // max number of list items in output stream (protocol feature)
    int			  keyCount; // (Batch INSERT) number of extra actual keys per row
    boolean shardedInsert;
    boolean batchInsertErrorFormat = false;

    CachedPrepare(IRISStatement stmt,  boolean setOwner)
    {
      super(stmt);
      serverCursorNumber = stmt.serverCursorNumber;
      if (setOwner)
          ownedBy = stmt;
      else
          ownedBy = null;
      if (stmt.columns != null)
        columns = new java.util.ArrayList<IRISStatement.Column>(stmt.columns);
      hasStreamColumns = stmt.hasStreamColumns;
      hasStreamParameters = stmt.hasStreamParameters;
      multipleResultSets = stmt.multipleResultSets;
      statementFeatureOption = stmt.statementFeatureOption;
      maxRowItemCount = stmt.maxRowItemCount;
      keyCount = stmt.keyCount;
      shardedInsert = stmt.shardedInsert;
      batchInsertErrorFormat = stmt.batchInsertErrorFormat;
    }
  }

  /** 
   * Function init(), sets the inital values when the object is instantiated. 
   * filled in from the connection string and other sources.
   */
  private void init() {
    init(null);
  }

  private void init(ConnectionParameters cp) {
    connectionInfo = new ConnectionInformation();
    if (cp != null)
        conParams = cp;
    else 
        conParams = new ConnectionParameters();

    cachedPrepares = new PrepareCollection();
    messageCount = new MessageCount();
    prePreparseCache = new ConcurrentHashMap<String, CachedSQL>();
    clientInfo = new Properties();
    isGateway = false; 
    skipDC = false;
    registry_oref_to_irisobject         = new ConcurrentHashMap<String, WeakReference<IRISObject>>();
    registry_closed_IRISObject          = new ArrayList<String>();
  }

  @Override
public java.sql.Statement createStatement()
      throws java.sql.SQLException {
    return createStatement(ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);
  }

  @Override
public java.sql.PreparedStatement prepareStatement(String sql)
      throws java.sql.SQLException {
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);
  }

  @Override
public java.sql.CallableStatement prepareCall(String sql)
      throws java.sql.SQLException {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);
  }

  @Override
public String nativeSQL(String sql)
      throws java.sql.SQLException {
    return sql;
  }

  /**
   * @see java.sql.Connection#setAutoCommit(boolean)
   */
  @Override
public void setAutoCommit(boolean autoCommit)
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    synchronized (messageCount)
    {
    this.autoCommit = autoCommit;
    if (this.autoCommit) {
      this.outMessage.wire.writeHeader(AUTOCOMMIT_ON);
      if (savepoints != null) // switching auto-commit on ends the transaction
        savepoints.clear();
    } else
      this.outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
    this.outMessage.send(messageCount.getCount());
    }
  }

  /**
   * @see java.sql.Connection#getAutoCommit()
   */
  @Override
public boolean getAutoCommit()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");

    synchronized (messageCount) {
      return this.autoCommit;
    }
  }

  /**
   * @see java.sql.Connection#commit()
   */
  @Override
public void commit()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    synchronized (messageCount) {
    	try {
    		this.device.setSoTimeout(conParams.commitTimeout);
    		outMessage.wire.writeHeader(COMMIT);
    		this.outMessage.send(messageCount.getCount());
    		inMessage.readMessage(0, 0, 0);
    		if (savepoints != null) // the transaction's savepoints end with it
    			savepoints.clear();
    		device.setSoTimeout(conParams.networkTimeout);
    	} catch (Exception ex) {
    		if ( !isClosed() && device != null)
    			device.setSoTimeout(conParams.networkTimeout);
    		throw new java.sql.SQLException("Commit Failure: "+ex.getLocalizedMessage() + " , CommitTimeout=" + conParams.commitTimeout);
    	}
    }
  }

  /**
   * @see java.sql.Connection#rollback()
   */
  @Override
public void rollback()
      throws java.sql.SQLException {

    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    synchronized (messageCount) {
      outMessage.wire.writeHeader(ROLLBACK);
      this.outMessage.send(messageCount.getCount());
      inMessage.readMessage(0, 0, 0);
      if (savepoints != null)
        savepoints.clear();
    }
  }

  /** @see java.sql.Connection#close() */
  @Override
public void close()
      throws java.sql.SQLException {

	if (this.closed)
		return; 
	if (conParams.pooled != null) { // If it's a pooled connection object - Ignore the DC and just release it back to the pool
		IRISPooledConnection pc = conParams.pooled;
		conParams.pooled = null;
        pc.release(); // release references from IRISPooledConnection to this IRISConnection
	} else {
		synchronized (messageCount) {
			if (device != null)
				device.close(skipDC);
		}
	}
	if (!this.isGateway && isLog())
        this.setLogFile ((LogFileStream) null);
	gateways.remove();
    closed = true;
    this.cachedPrepares.clear();
    outMessage = null;
    inMessage  = null;
    clientInfo = null;
    registry_oref_to_object             = null;
    registry_oref_to_type               = null;
    registry_oref_to_irisobject         = null;
    registry_closed_IRISObject          = null;
  }

  @Override
public boolean isClosed()
      throws java.sql.SQLException {
    return closed;
  }

  /** @see java.sql.Connection#getMetaData() */
  @Override
public DatabaseMetaData getMetaData()
      throws java.sql.SQLException {

    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    return new IRISDatabaseMetaData(this);
  }

  /** @see java.sql.Connection#setReadOnly(boolean) */
  @Override
public void setReadOnly(boolean a_isReadOnly)
      throws java.sql.SQLException {

    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    this.isReadOnly = a_isReadOnly;
  }

  @Override
public boolean isReadOnly()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    return isReadOnly;
  }

  @Override
  public void setCatalog(String Catalog)
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    return;
  }

  @Override
public String getCatalog()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");

    return null; // catalogs are not supported
  }

  @Override
public void setTransactionIsolation(int level)
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    if ((this.connectionInfo.supportedIsolationLevels & level) != level)
      throw new java.sql.SQLException("Unsupported isolation level " +
              level, "S1000", 460);
    synchronized (messageCount) {
    	outMessage.wire.writeHeader(ISOLATION_LEVEL);
    	outMessage.wire.set(level);
    	this.outMessage.send(messageCount.getCount());
    	inMessage.readMessage(0,0,0);
    	// the server echoes the isolation level it accepted
    	if (level != inMessage.wire.getInt())
    		throw new java.sql.SQLException("Server Rejected isolation level: " + level, "S1000", 460);
    	
    	conParams.isolationLevel = level;
    }
  }
  //client tracking information sent with the connect message
	   static ListWriter buildTrackerInfo() {
		      BufferWrite ftInfo = new BufferWrite("");

		      try	{
		        ftInfo.set("JDBC");
		        ftInfo.set(VersionInfo.getJarFileName());

		        ftInfo.set(VersionInfo.getClientVersion());

		        ftInfo.set(System.getProperty("os.name") + "\\" + System.getProperty("os.version"));
		        ftInfo.set(System.getProperty("java.vm.name") + "\\" + System.getProperty("java.runtime.version"));          
		      }
		      catch (java.sql.SQLException e){};

		      return ftInfo.trim();
		    }

  @Override
public int getTransactionIsolation()
		throws java.sql.SQLException {
	if (this.closed)
		throw new java.sql.SQLException("Connection not open", "08003");
	synchronized (messageCount) {
		// get transaction level from server.
		outMessage.wire.writeHeader(ISOLATION_LEVEL);
		outMessage.wire.set(0);
		this.outMessage.send(messageCount.getCount());
		inMessage.readMessage(0,0,0);
		return inMessage.wire.getInt();
		
	}
}
 
 
  @Override
public java.sql.SQLWarning getWarnings()
		throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    return this.warnings;
  }

  @Override
public void clearWarnings()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    this.warnings = null;
  }

  // Inner class to contain feature option bit constants
  static class Feature {
	  
   static final int optionNone = 0x00; 
	static final int optionFastSelect = 0x01;
	
	static final int optionFastInsert = 0x02; 
	
	static final int optionFastSelectAndInsert = 0x03; 
	
	static final int optionDurableTransactions = 0x04; 
	
	static final int optionNotNullable = 0x08; 
 
	static final int optionColumnarFI = 0x10; 
	static final int optionRedirectOutput = 0x20;
	
	static final int optionAllowedOptions = 0x3f; 
	
	static final int optionDefaultOptions = 0x3b;
	
	static boolean isFastOption(int f) {return isFastSelectOption(f) || isFastInsertOption(f);}
	static boolean isFastSelectOption(int f) {return (f & optionFastSelect) == optionFastSelect;}
	static boolean isFastInsertOption(int f) {return (f & optionFastInsert) == optionFastInsert;}
	static boolean isFastColumnarOption(int f) {return (f & optionColumnarFI) == optionColumnarFI;}
  }

  static final byte[] HANDSHAKE            = {'H', 'S'};
  static final byte[] CONNECT              = {'C', 'N'};
  static final byte[] DISCONNECT           = {'D', 'C'};
  static final byte[] PREPARE              = {'P', 'P'};
  static final byte[] DIRECT_UPDATE        = {'D', 'U'};
  static final byte[] DIRECT_QUERY         = {'D', 'Q'};
  static final byte[] DIRECT_STORED_PROCEDURE = {'D','S'};
  static final byte[] PREPARE_DIALECT        = {'P', 'D'};
  static final byte[] DIRECT_EXECUTE_DIALECT = {'D', 'D'};
  static final byte[] PREPARED_UPDATE_EXECUTE     = {'P', 'U'};
  static final byte[] PREPARED_QUERY_EXECUTE      = {'P', 'Q'};
  static final byte[] FETCH_DATA           = {'F', 'D'};
  static final byte[] CLOSE_CURSOR         = {'C', 'C'};
  static final byte[] PREPARE_STORED_PROCEDURE = {'S', 'P'};
  static final byte[] STORED_PROCEDURE_UPDATE_EXECUTE = {'S', 'U'};
  static final byte[] STORED_PROCEDURE_QUERY_EXECUTE = {'S', 'Q'};
  static final byte[] STORED_PROCEDURE_FETCH_DATA = {'S', 'F'};
  static final byte[] EXECUTE_MULTIPLE_RESULT_SETS = {'M', 'S'};
  static final byte[] MULTIPLE_RESULT_SETS_FETCH_DATA = {'M', 'D'};
  static final byte[] GET_MORE_RESULTS      = {'M','R'};
  static final byte[] GET_STREAM_SIZE      = {'S', 'S'};
  static final byte[] READ_STREAM          = {'J', 'S'};
  static final byte[] STORE_BINARY_STREAM  = {'S', 'B'};
  static final byte[] STORE_CHARACTER_STREAM = {'S', 'M'};
  static final byte[] STREAM_GET_BYTES     = {'G', 'B'};
  static final byte[] STREAM_SET_BYTES     = {'S', 'Z'};
  static final byte[] STREAM_TRUNCATE      = {'S', 'X'};
  static final byte[] STREAM_GET_POSITION  = {'G', 'P'};
  static final byte[] CLOSE_STREAM         = {'C', 'S'};
  static final byte[] STREAM_RELEASE_READ_LOCK  = {'S', 'R'};
  static final byte[] STREAM_SET_PREFETCH_SIZE  = {'S', 'N'};

  static final byte[] GET_RESULT_SET_OBJECT = {'F', 'R'};

  static final byte[] COMMIT               = {'T', 'C'};
  static final byte[] ROLLBACK             = {'T', 'R'};
  static final byte[] ISOLATION_LEVEL      = {'I', 'L'};
  static final byte[] AUTOCOMMIT_OFF       = {'A', 'F'};
  static final byte[] AUTOCOMMIT_ON        = {'A', 'N'};
  static final byte[] GET_AUTO_GENERATED_KEYS = {'G', 'G'};
  static final byte[] IN_TRANSACTION       = {'I', 'T'};

  static final byte[] JDBC_BESTROWID       = {'B', 'R'};
  static final byte[] JDBC_CATALOGS        = {'C', 'A'};
  static final byte[] JDBC_COLUMNPRIV      = {'C', 'P'};
  static final byte[] JDBC_COLUMNS         = {'C', 'O'};
  static final byte[] JDBC_CROSSREFERENCE  = {'C', 'R'};
  static final byte[] JDBC_EXPORTEDKEYS    = {'E', 'K'};
  static final byte[] JDBC_IMPORTEDKEYS    = {'I', 'K'};
  static final byte[] JDBC_INDEXINFO       = {'I', 'I'};
  static final byte[] JDBC_PRIMARYKEYS     = {'P', 'K'};
  static final byte[] JDBC_PROCEDURECOL    = {'P', 'C'};
  static final byte[] JDBC_PROCEDURES      = {'P', 'R'};
  static final byte[] JDBC_SCHEMAS         = {'S', 'C'};
  static final byte[] JDBC_TABLEPRIV       = {'T', 'P'};
  static final byte[] JDBC_TABLES          = {'T', 'A'};
  static final byte[] JDBC_TABLETYPES      = {'T', 'T'};
  static final byte[] JDBC_TYPEINFO        = {'T', 'I'};
  static final byte[] JDBC_VERSIONCOL      = {'V', 'C'};
  static final byte[] JDBC_UDTS            = {'U', 'T'};
  static final byte[] JDBC_SUPER_TYPES    = {'S', 'Y'};
  static final byte[] JDBC_SUPER_TABLES   = {'S', 'L'};
  static final byte[] JDBC_GET_ATTRIBUTES = {'A','T'};
  static final byte[] JDBC_GET_FUNCTION_COLUMNS = {'F','C'};
  static final byte[] JDBC_GET_FUNCTIONS   = {'F','N'};

  static final byte[] JDBC_CLIENT_INFO_PROPERTIES = {'C','F'};
  static final byte[] SET_CLIENT_INFO_PROPERTIES = {'C','G'};
  static final byte[] JDBC_PSEUDO_COLUMNS = {'C','H'};

  static final byte[] GET_SCHEMA = {'G','S'};

  static final byte[] EXECUTE_STATIC_CURSOR = {'E','X'};
  static final byte[] DIRECT_STATIC_CURSOR = {'D','X'};
  static final byte[] FETCH_STATIC_CURSOR = {'F','X'};
  static final byte[] UPDATE_CACHE = {'U', 'C'};
  static final byte[] GET_SERVER_ERROR = {'O', 'E'};

  static final byte[] EXECUTE_STATEMENT_BATCH = {'E', 'B'};

  static final byte[] SET_QUERY_PREFETCH_SIZE = {'P', 'B'};

  /** ask the server to interrupt work of another server job */
  static final byte[] EXTERNAL_INTERUPT = {'E', 'I'};

  static final byte[] GET_IRIS_INFO   = {'C', 'I'};
  static final byte[] PING                  = {'P','G'};
  static final byte[] PING_TWO              = {'P','2'};

  static final byte[] SEND_TWO_FACTOR_TOKEN = {'2', 'F'};	  
  static final byte[] IS_TWO_FACTOR_ENABLED = {'2', 'E'};

  static final byte[] GATEWAY_INIT = {'G', 'I'};

  static final byte[] MESSAGE_JAVA_OBJECT_CREATED = {'Y', '9'};
//vector
  static final byte[] STORE_VECTOR  = {'S', 'V'};
  static final byte[] FILE_VECTOR  = {'F', 'V'};
  
  // Values returned by Device ReadHeader to be used in InStream.readMessage
  // The values are actually the error values sent back from the server.
  static final int    ALLOW_ERROR_0   = 0;
  static final int    ALLOW_ERROR_100   = 100;
  static final int    ALLOW_ERROR_403   = 403;
  static final int    ALLOW_ERROR_404   = 404;
  static final int    ALLOW_ERROR_417   = 417;
  static final int    ALLOW_ERRORS_100_AND_404   = 504;

  // SQL Dialects (see connectionParameters);
  static final int SQL_DIALECT_DEFAULT = 0;
  static final int SQL_DIALECT_MSSQL = 1;
  static final int SQL_DIALECT_SYBASE = 2;

  /**
   *  Isolation level constant added by CyvoDex IRIS for READ VERIFIED operations.
   */
  public static final int TRANSACTION_READ_VERIFIED = 0x20; // 32
  		  
  /**
   * Encode the bytes before transmission.
   * 
   * @param len - total number of bytes to encode in inp.
   * @param inp encode this data
   * @return the encoded value.
   */
  private byte[] encode(int len, byte[] inp) {
    int                tint;
    int                inpptr = 0;
    byte[]             out = new byte[ len ];
  
    while(len > 0) {
      --len;
      tint =  (((int)(inp[ inpptr ]) ^ 0xa7) & 0xff) + len & 0xff;
      out[ len ] = (byte)( tint<<5 | tint>>3 );
    ++inpptr;
    }
  return out;
  }
  private String encodew(String s) {
    int tint,tint2;
    int                len = s.length();
    int                inpptr = 0;
    char[]             inChar = s.toCharArray();
    char[]             outChar = new char[ len ];
    while(len > 0) {
      --len;
      tint2 = inChar[inpptr];
      tint =  ((((int)inChar[inpptr]) ^ 0xa7) & 0xff) + len & 0xff;
      outChar[ len ] = (char)( tint2 & 0xff00 | (tint<<5 | tint>>3) & 0xff );
      ++inpptr;      
    }
    if(inpptr == 0 )return null;
  return new String(outChar);
  }
  /**
   * Opens the device, performs the handshake and logs in to the server
   * using the connection parameters.
   * @throws java.sql.SQLException
   */
  protected void connect()
      throws java.sql.SQLException {
    int                allowedError = 0;
    Exception          e = null;
    String             userName = null, machineName = null, applicationName = null, hostIP = null;

    try
    {
      device = new Device(this);
      outMessage = new OutStream(this);
      inMessage  = new InStream(this);
      // Send a HandShake message to the server.
      synchronized (messageCount) {
    	outMessage.wire.writeHeader(HANDSHAKE);
    	outMessage.wire.set2ByteInt(connectionInfo.protocolVersion);  // set protocol version of the sender
    	this.outMessage.send(messageCount.getCount());
    	// Get the response and see check for version mismatches.
    	allowedError = ALLOW_ERROR_417;
    	if (inMessage.readMessage(0, 0, allowedError) == allowedError)
    		throw new java.sql.SQLException(inMessage.wire.getString(), "08S01", 461);
    	connectionInfo.protocolVersion = (int) inMessage.wire.getRaw2ByteInt();
    	if (connectionInfo.protocolVersion < 57 )
    		throw new java.sql.SQLException("CyvoDex IRIS JDBC driver is not compatible with Cache xDBC server", "08S01", 461);

        int flags = (int)inMessage.wire.getRaw2ByteInt();	//Get the Unicode and compact double support flags from the server
        connectionInfo.isUnicodeServer = (flags & 0x1) > 0;
        connectionInfo.compactDoubleEnabled = (connectionInfo.protocolVersion < 65 ? false : (flags & 0x2) > 0);
        connectionInfo.setServerLocale(inMessage.wire.getString()); // Get the server locale from the server

    	outMessage.wire.setConnectionInfo(connectionInfo);
    	// Just send the connect message now.
    	outMessage.wire.writeHeader(CONNECT);
    	outMessage.wire.set(conParams.namespace);
    	if (conParams.username.length() == 0 || conParams.accesstoken != null)
    		outMessage.wire.setNull();
    	else if (connectionInfo.isUnicodeServer)
    		outMessage.wire.set(encodew(conParams.username));
    	else {		    		
    		byte[] userBytes = conParams.username.getBytes(connectionInfo.serverLocale);
    		outMessage.wire.set(encode(userBytes.length, userBytes));
    	}
    	//Send the user's password (or access token), unicode encoded if enabled.
    	if (connectionInfo.isUnicodeServer) { 
    		if (conParams.accesstoken == null) {
        		if (conParams.password.length() == 0)
        			outMessage.wire.setNull();
        		else
        			outMessage.wire.set(encodew(conParams.password));
    		} else {
    			outMessage.wire.set(encodew(conParams.accesstoken));//encode access token instead of pwd.
    		}
    	} else {
    		if (conParams.accesstoken == null) {
        		if (conParams.password.length() == 0)
        			outMessage.wire.setNull();
        		else {
        			byte[] passwordBytes = conParams.password.getBytes(connectionInfo.serverLocale);
        			outMessage.wire.set(encode(passwordBytes.length, passwordBytes));			
        		}
    		} else {
    			byte[] tokenBytes = conParams.accesstoken.getBytes(connectionInfo.serverLocale);
        		outMessage.wire.set(encode(tokenBytes.length, tokenBytes));
    		}
    	}

    	userName = MachineInfo.getUserName();    	
    	machineName = MachineInfo.getMachineName();
    	applicationName = MachineInfo.getExeName();
    	hostIP = device.getLicenseIP();
    	
    	//Add the clientInfo values to the properties
    	clientInfo.put("ApplicationName", applicationName);
    	clientInfo.put("ClientHostname", hostIP);
    	clientInfo.put("ClientUser", userName);
    	clientInfo.put("MachineName", machineName);

    	// user
    	outMessage.wire.set(userName);
    	// computer name
    	outMessage.wire.set(machineName);
    	// exe name
    	outMessage.wire.set(applicationName);
    	// client tracking information
    	outMessage.wire.set(trackerInfo, true);
    	
    	// If we have a local (unix domain socket) connection, then use the 
		// host that the user specified for the 
		// shm license instead of the public IP address (Otherwise license fails).
    	if (conParams.useSharedMemory) {
    		outMessage.wire.set(conParams.host);
    	} else {
			outMessage.wire.set(hostIP);
    	}


    	outMessage.wire.set(conParams.eventClass); 

    	// 1 - auto commit on
    	// 2 - auto commit off
    	outMessage.wire.set(this.autoCommit ? 1 : 2);

    	//Used for the default transaction isolation level of the connection
    	outMessage.wire.set(conParams.isolationLevel);
    	outMessage.wire.set(conParams.featureOption);

    	this.outMessage.send(messageCount.getCount());
    	// Just get a return from the Server? and extract relevant info 
    	allowedError = ALLOW_ERROR_417;
    	if (inMessage.readMessage(0, 0, allowedError) == allowedError)
    		throw new java.sql.SQLException(inMessage.wire.getString(), "08S01", 461);
    	connectionInfo.parseServerVersion(inMessage.wire.getString());
    	connectionInfo.delimitedIds = inMessage.wire.getInt();
    	inMessage.wire.getInt(); // not used
    	this.connectionInfo.supportedIsolationLevels = inMessage.wire.getInt();
    	connectionInfo.srvJobNumber = inMessage.wire.getString();
    	connectionInfo.sqlEmptyString = inMessage.wire.getInt();
        this.conParams.featureOption = this.inMessage.wire.getInt();
    }
      closed = false;
      
      if (conParams.useSharedMemory) {
    	  device.establishSHMSocket(); 
      }
      device.setSoTimeout(conParams.networkTimeout);
    }
    catch (java.lang.Exception ee) {
    	try{
        	e = ee;
        	if (e.getMessage() != null && e.getMessage().contains("Invalid Message"))
        		e = new SQLException("Connection attempt might not be to an IRIS Superserver!");
    		device.close();
    	}
    	catch (java.lang.Exception ee1) { }
    	throw new java.sql.SQLException("[CyvoDex IRIS JDBC] Communication link failure: " + e.getMessage(), "08S01", 461, e);
    }
  }
  
  public void initXDBCforGateway() throws java.sql.SQLException {
	  synchronized (messageCount) {
	  outMessage.wire.writeHeader(GATEWAY_INIT);
	  outMessage.wire.set(this.autoCommit ? 1 : 2);
    	outMessage.wire.set(conParams.isolationLevel);
    	outMessage.wire.set(conParams.featureOption);
    	this.outMessage.send(messageCount.getCount());
      inMessage.readMessage(0, 0, 0);
    	connectionInfo.parseServerVersion(inMessage.wire.getString());
    	connectionInfo.delimitedIds = inMessage.wire.getInt();
    	this.connectionInfo.supportedIsolationLevels = inMessage.wire.getInt();
    	connectionInfo.srvJobNumber = inMessage.wire.getString();
    	connectionInfo.sqlEmptyString = inMessage.wire.getInt();
    	this.conParams.featureOption = this.inMessage.wire.getInt();
	  }
  }
  
  public boolean isUsingSharedMemory() {return device.isSHMSocket();}
  
  public boolean isServerUnicode() { return connectionInfo.isUnicodeServer;}

  public String getServerLocale() {return connectionInfo.serverLocale;}
  
  public boolean isCompactDoubleEnabled() {return connectionInfo.compactDoubleEnabled;}
  
  public ConnectionInformation getConnectionInfo() {return (ConnectionInformation)connectionInfo.clone();}
  
  public void setConnectionInfo(ConnectionInformation info) {connectionInfo = info; }
 
  /**
   * @param stmt statement
   * @param setOwner make the statement the owner of the cached prepare
   * @throws java.sql.SQLException on error
   */
  void addCachedPrepare(IRISStatement stmt, boolean setOwner)
      throws java.sql.SQLException {
    cachedPrepares.put(stmt.serverCursorNumber, new CachedPrepare(stmt, setOwner));
  }

  /**
   * clean up the cache. When there are more unowned cachedPrepares than the
   * maximum cache size, up to cachedStatementsToRemove unowned entries are
   * removed, starting with those with a reference count of 1 and raising
   * that count on each pass (at most 10 passes). The removed cursor numbers
   * are sent to the server.
   * 
   * @throws java.sql.SQLException on error
   */
  void updateCache()
      throws java.sql.SQLException {
    // while there are more prepared statements than the max cached statement size.
    if (this.cachedPrepares.getUnownedCount() <= conParams.maxStatementCacheSize)
      return;
    // Allocate an array to contain the cursor numbers that are to be cleared
    // from the server.
    int[] removedCursors = new int[ cachedPrepares.cachedStatementsToRemove ];
    int                           n = 0;
    int                           i = 1;
    try
    {
    	//build map to loop through, delay updates to the real prepares map.
      cachedPrepares.writeLock();  // release upon completion of building the list
      TreeMap<Integer,CachedPrepare> treeMap = new TreeMap<Integer,CachedPrepare>(cachedPrepares);
      Set<Integer>              keys = treeMap.keySet();
      Iterator<Integer> iter = keys.iterator();
      cachedPrepares.releaseWriteLock();
      for (Integer key = iter.next(); true ; key = iter.hasNext() ? iter.next() : null)
      {
        if (key == null)  // end of for iteration, age the entries...
        {
        	i++;
        	iter = keys.iterator();
        	key = iter.next();
        }
        CachedPrepare element = treeMap.get(key);
        if (element.ownedBy == null) {
        	//Store the ones we want to remove first so we don't disturb the iterator
        	if (element.refCount == i)
        	{
        		removedCursors[n] = key;
        		cachedPrepares.remove(removedCursors[n++]);
        	}
        	if (n == cachedPrepares.cachedStatementsToRemove)
        		break;
        	if (i > 10) // check each statement up to 10 times but no more
        		break;
        }
      }
    }
    catch (java.lang.Exception e)
    {
         cachedPrepares.releaseWriteLock();
    }
    if (n == 0)
      return;
    synchronized (messageCount) {
    	outMessage.wire.writeHeader(UPDATE_CACHE);
    	outMessage.wire.set(n);
    	// Send all the cursor numbers that will be freed up.
    	for (int j = 0; j < n; ++j)
    		outMessage.wire.set(removedCursors[j]);
    	outMessage.send(messageCount.getCount());
    }
  }
  
  /**
   * cancelConnection 
   * Sends a cancel request for this connection's server job through a
   * second connection.
   *  
   * @throws java.sql.SQLException on error
   */
  public void cancelConnection()
      throws java.sql.SQLException {
	  
    try
    {
    	// sending cancel via a second connection avoids deadlock
	  
      IRISConnection newConn = new IRISConnection(this.conParams);
      Throwable e = null;
      try
      {
    	  synchronized (newConn.messageCount) {

    		  newConn.outMessage.wire.writeHeader(0, EXTERNAL_INTERUPT);
    		  newConn.outMessage.wire.set(Integer.parseInt(this.connectionInfo.srvJobNumber));
    		  newConn.outMessage.wire.set(0); // no specific statement
    		  newConn.outMessage.send(newConn.messageCount.getCount());

    		  int err = newConn.inMessage.readMessage(0, 0, 0);
    		  if (err != 0) {
    			  throw new SQLException("CyvoDex IRIS Cancel failure","HY018"); }
    	  }
      }
      catch (Throwable ex) {  e = ex; throw ex; } // exception will bubble up to the outer catch block
      finally {
          if (newConn != null)
              if (e != null)
                  try
                   { newConn.close(); }
                  catch (Throwable ee)
                   { e.addSuppressed(ee); }
              else
                 newConn.close();
      }
    }
    catch (java.sql.SQLException ex)
    {
         throw new java.sql.SQLException("CyvoDex IRIS Cancel failure: " + ex.getMessage(),"HY018");
    }
  }
  
  /**
   * cancelStatement 
   * Sends a cancel request for the given statement through a second connection.
   *  
   * @throws java.sql.SQLException on error
   */
  void cancelStatement(IRISStatement cs)
	      throws java.sql.SQLException {
	  
	    try
	    {
	    	// sending cancel via a second connection avoids deadlock
		    // Open a second connection to cancel the statement
		    IRISConnection newConn = new IRISConnection( this.conParams);
	      Throwable e = null;
	      try
	      {
	    	  synchronized (newConn.messageCount) {
	    	  newConn.outMessage.wire.writeHeader(0, EXTERNAL_INTERUPT);
	    	  newConn.outMessage.wire.set(Integer.parseInt(cs.connection.connectionInfo.srvJobNumber));
	    	  newConn.outMessage.wire.set(cs.serverCursorNumber);
	    	  newConn.outMessage.send(newConn.messageCount.getCount());
	    	  int err = newConn.inMessage.readMessage(0, 0, 0);
	    	  if (err != 0) { throw new SQLException("CyvoDex IRIS Cancel failure","HY018"); }
	    	  }
	      }
  	      catch (Throwable ex) {  e = ex; throw ex; } // exception will bubble up to the outer catch block
	          finally {
	              if (newConn != null)
	                  if (e != null)
	                      try
	                       { newConn.close(); }
	                      catch (Throwable ee)
	                       { e.addSuppressed(ee); }
	                  else
	                     newConn.close();
	          }
	    }
	    catch (java.sql.SQLException ex)
	    {
	         throw new java.sql.SQLException("CyvoDex IRIS Cancel failure: " + ex.getMessage(),"HY018");
	    }
  }

  public void checkOutStandingFetches() throws SQLException {
	    if (activeFetchStatement  != null 
	    		&& activeFetchStatement.outstandingReads >0
	    		&& activeFetchStatement.weakResultSetReference != null 
	    		&& ! activeFetchStatement.fetchDone ) {
	        IRISResultSet resultSet = activeFetchStatement.weakResultSetReference.get();
	        if (resultSet != null)
	        	resultSet.readOOBFetch();//empty any pocket of outstanding response
	        else
	        	activeFetchStatement.cleanUpFetches();
	    }
  }
  /**
   * Clear the cache.
   * @throws java.sql.SQLException
   */
  void clearCache(boolean send)
      throws java.sql.SQLException {
    if (cachedPrepares.size() == 0)
      return;
    Iterator<Integer> iter = cachedPrepares.keySet().iterator();
    if (send)
      synchronized (messageCount) {
    	
          outMessage.wire.writeHeader(UPDATE_CACHE);
          cachedPrepares.clear();
          outMessage.wire.set(0);
          outMessage.send(messageCount.getCount());
      }
    else
      while (iter.hasNext())
      {
        iter.next();
        iter.remove();
      }
  }

  /**
   * getServerError gets the full server error message. Return a SQLException
   * with that message.
   * 
   * Note: If the device is closed we can only report a static message.
   *
   * @param rc status number.
   * @throws java.sql.SQLException on error
   */
  void getServerError(int rc)
      throws java.sql.SQLException {
    String            state = getSQLState(rc);
    if (this.closed)
      switch (rc)
      {
      case 98:
        throw new java.sql.SQLException("License Violation", state, rc);
      case 99:
        throw new java.sql.SQLException("Privilege Violation", state, rc);
      case 112:
        throw new java.sql.SQLException("Access violation", state, rc);
      case 400:
        throw new java.sql.SQLException("Fatal error occurred", state, rc);
      case 401:
        throw new java.sql.SQLException("Fatal Connection error", state, rc);
      case 402:
        throw new java.sql.SQLException("Invalid Username/Password", state, rc);
      case 405:
        throw new java.sql.SQLException("Unable to read from communication device", state, rc);
      case 406:
        throw new java.sql.SQLException("Unable to Write to Server", state, rc);
      case 407:
        throw new java.sql.SQLException("Unable to Write to Server Master", state, rc);
      case 408:
        throw new java.sql.SQLException("Unable to start server", state, rc);
      case 409:
        throw new java.sql.SQLException("Invalid server function", state, rc);
      case 410:
        throw new java.sql.SQLException("Invalid Directory", state, rc);
      case 450:
        throw new java.sql.SQLException("Unable to send client message", state, rc);
      case 451:
        throw new java.sql.SQLException("Unable to receive server message", state, rc);
      case 452:
        throw new java.sql.SQLException("Message sequencing error", state, rc);
      case 453:
        throw new java.sql.SQLException("Error in User Initialization Code", state, rc);
      case 460:
        throw new java.sql.SQLException("General error", state, rc);
      case 461:
        throw new java.sql.SQLException("Communication link failure", state, rc);
      case 462:
        throw new java.sql.SQLException("Memory allocation failure", state, rc);
      case 464:
        throw new java.sql.SQLException("Function sequence error", state, rc);
      case 469:
        throw new java.sql.SQLException("Driver not capable", state, rc);
      default:
        throw new java.sql.SQLException("General error", state, rc);
      }
    else
    {
      synchronized (messageCount) {
    	  outMessage.wire.writeHeader(GET_SERVER_ERROR);
    	  outMessage.wire.set(rc);
    	  outMessage.send(messageCount.getCount());
    	  int err = inMessage.readMessage(0,0,0);
    	  if (err != 0)
    		  throw new java.sql.SQLException("General error", state, rc);
    	  throw new java.sql.SQLException(inMessage.wire.getString(), state, rc);
      }
    }
  }

  static String getSQLState(int rc)
  {
    switch (rc)
    {
      case   1:
      case   3:
      case   4:
      case   5:
      case   6:
      case   7:
      case   9:
      case  10:
      case  11:
      case  12:
      case  13:
      case  14:
      case  15:
      case  16:
      case  17:
      case  18:
      case  19:
      case  20:
      case  21:
      case  22:
      case  23:
      case  25:
      case  26:
      case  27:
      case  28:
      case  32:
      case  34:
      case  35:
      case  36:
      case  37:
      case  41:
      case  42:
      case  51:
      case  53:
      case  56:
      case  58:
      case  59:
      case  60:
      case  61:return "37000";  
      case  30:
      case  33:
      case  39: return "S0002";
      case   31: return "S0022"; // column not found
      case   62: return "21S01";
      case  103: return "34000"; // Invalid Cursor Name
      case  104:
      case  108: return "23000";//integrity constraint
      case  402: return "28000";//unauthorized user
      case  413:
      case  452:
      case  461: return "08S01";// communication link failure
      case  450: return "S1T00";
      case  462: return "S1001";	//Memory allocation failure
      case  463: return "S1002";
      case  464: return "S1010";   //Function Sequence Error 
      case  465: return "S1090";   //Invalid string or buffer length
      case  466: return "S1093";   //Invalid parameter number
      case  467: return "S1097";   //Column type out of range
      case  468: return "S1106";
      case  469: return "S1C00";	   //Driver Not Capable
      case  470: return "01S02";   //Option value changed
      case  471: return "3C000";   // Duplicate cursor name
      case 1004: return "01004"; // string data, right truncation
      case 1031: return "42000";
      case 7001: return "07001";
      case 7006: return "07006"; // restricted data type attribute violation
      case 22003: return "22003";
      case 22005: return "22005";
      case 22008: return "22008";
      case 24000: return "24000";   // Invalid cursor state
      default: return "S1000"; //General error
    }
  }

  /**
   * <b>Description:</b><br>
   * Returns the job ID of the server process serving this connection.
   * 
   * @throws java.sql.SQLException
   * 
   */
  public String getIRISJobID()
      throws java.sql.SQLException {
    if (this.closed)
      throw new java.sql.SQLException("Connection not open", "08003");
    return connectionInfo.srvJobNumber;
  }

  /**
   * resetOnUse is used by the connection pool to free the socket - This
   * connection is about to be used by an app.
   * 
   * @throws java.sql.SQLException
   */
  void resetOnUse()
      throws java.sql.SQLException {
    synchronized (messageCount) {
      this.device.markedToClose = true;
      this.messageCount.count = -1; // reset message counts
      this.nextServerCursorNumber = 0;
      conParams.isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      this.autoCommit = true;
      this.cachedPrepares.clear();
    }
    return;
  }

  /**
   * Handle allowed errors.
   * 
   * Returns the error if it is one of the allowed errors (100, 403, 404, 417,
   * or 100 and 404 together via 504), or any error when allowErrors is -1.
   * Otherwise the server error message is fetched and thrown.
   * @throws java.sql.SQLException
   */
  int processError(int error, int allowErrors)
      throws java.sql.SQLException {
    if (error == ALLOW_ERROR_100)
    {
      if (allowErrors == ALLOW_ERROR_100 || allowErrors == ALLOW_ERRORS_100_AND_404)
        return ALLOW_ERROR_100;
    }
    else if (error == ALLOW_ERROR_403)
    {
      if (allowErrors == ALLOW_ERROR_403)
        return ALLOW_ERROR_403;
    }
    else if (error == ALLOW_ERROR_417)
    {
      if (allowErrors == ALLOW_ERROR_417)
        return ALLOW_ERROR_417;
    }
    else if (error == ALLOW_ERROR_404)
    {
      if (allowErrors == ALLOW_ERROR_404 || allowErrors == ALLOW_ERRORS_100_AND_404)
        return ALLOW_ERROR_404;
    }
    if (allowErrors == -1)
      return error;
    this.getServerError(error);// get, encode and throw server message.
    return error;
  }

  /**
   * Adds the warning to the specified connection's warnings chain
   */
  private void addWarning(SQLWarning warning)
  {
    if (this.warnings == null)
      this.warnings = warning;
    else
      synchronized (warnings)
      {
        this.warnings.setNextWarning(warning);
      }
  }

  public Object getOutMessage() { return outMessage; }

  public Object getInMessage() { return inMessage; }

public boolean inTransaction() throws SQLException {
	if (this.closed)
		throw new java.sql.SQLException("Connection not open", "08003");
	synchronized (messageCount) {
		outMessage.wire.writeHeader(IRISConnection.IN_TRANSACTION);
		this.outMessage.send(messageCount.getCount()); 
		int err = this.inMessage.readMessage(0, 0, -1);
        return err != 0;
	}
}
private PreparedStatement prepareStatement(String sql,
        int resultSetType,
        int resultSetConcurrency,
        String agkc)
        throws java.sql.SQLException {
		if (this.closed)
			throw new java.sql.SQLException("Connection not open", "08003");
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql, agkc);
	}


public int getProtocolVersion() { return this.connectionInfo.protocolVersion; }

public ResultSet getIRISResultSet(String oref) throws SQLException {
	IRISStatement statement = new IRISStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	synchronized (messageCount) {
		statement.output.wire.writeHeader(0, GET_RESULT_SET_OBJECT);
		statement.output.wire.set(oref);	
		statement.output.wire.set(0);
	    statement.output.send(messageCount.getCount());
	    
	    int error = statement.input.readMessage(0, 0, ALLOW_ERROR_100);
	    if (error == ALLOW_ERROR_100)
	        statement.fetchDone = true;//empty result.
      statement.columnInfo(statement.input.wire);	
	}
	return new IRISResultSet(statement, oref);
}

public float ping(int times) throws SQLException {
	long start = System.currentTimeMillis();
	for (int i =0; i< times; i++) {
		synchronized (messageCount) {
			outMessage.wire.writeHeader(PING);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	} 
	return (System.currentTimeMillis() - start)/1000f;
}

/**
 * Ping method for testing timing metrics; returns the elapsed time in seconds.
 * 
 * @param flavor kind of ping request; for 3 the reply carries a list of items
 * @param itemSize of string to send.
 * @param itemCount number of strings to send when itemType is 0
 * @param itemType
 * 				0: itemCount separate strings
 * 				otherwise: one string preceded by its size
 * @param times number of times to test.
 * @param nodelay
 * 				setTcpNoDelay on or off
 * @param reserved
 * @return
 * @throws SQLException
 */
public float ping(int flavor, int itemSize, int itemCount, int itemType, int times, boolean nodelay, int reserved) throws SQLException {

	try {
		this.device.socket.setTcpNoDelay(nodelay);
	}	catch (Exception e) { }

	String item = "";
	for ( int j = 0; j < itemSize; j++  ) {item += "x";}

	long start = System.currentTimeMillis();
	
	for (int i =0; i< times; i++) {
		synchronized (messageCount) {
			outMessage.wire.writeHeader(PING_TWO);
			outMessage.wire.set(flavor);
			outMessage.wire.set(reserved);
			outMessage.wire.set(itemType);
			if (itemType == 0) {
				outMessage.wire.set(itemCount);	// number of strings to send.
				for ( int k = 0; k < itemCount; k++  ) {outMessage.wire.set(item); }
			} else {
				outMessage.wire.set(itemSize);
				outMessage.wire.set(item);
			}
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			if (flavor == 3) {	// read the returned items.
				int resItems = inMessage.wire.getInt();
				if (itemType == 0) {
					for (int j=0; j < resItems; j++) {inMessage.wire.getString();}
				} 
			}
		}
	}
	return (System.currentTimeMillis() - start)/1000f;
}

public static String[] getNamespaces(String host, int port, String username, String password, String logFileName) throws Exception {
	if (host.toUpperCase().startsWith("SHM|"))
		host = "127.0.0.1";
	try {
		IRISConnection conn = new IRISConnection();
		Throwable e = null;
		try {
			Socket sock = new Socket(host, port);
			conn.device = new Device(conn, sock);
			conn.closed = false;
			conn.conParams.username = username;
			conn.conParams.password = password;
			conn.setLogFile(logFileName);
			conn.inMessage = new InStream(conn);
			conn.outMessage = new OutStream(conn);
			synchronized (conn.messageCount) {
				conn.outMessage.wire.writeHeader(0, GET_IRIS_INFO);
				conn.outMessage.wire.set(conn.conParams.username);
				conn.outMessage.wire.set(conn.conParams.password);
				conn.outMessage.send(0);
				conn.inMessage.readMessage(0, 0, ALLOW_ERROR_100);
			}
			int namespaceCount = conn.inMessage.wire.getInt();
			String[] namespaces = new String[namespaceCount];
			for (int i = 0; i < namespaceCount; i++)
				namespaces[i] = conn.inMessage.wire.getString();
			return namespaces;
		}
		catch (Throwable ex) { e = ex; throw ex; }
		finally {
			if (conn != null)
				if (e != null)
					try
					 { conn.close(); }
					catch (Throwable ee)
					 { e.addSuppressed(ee); }
				else
					conn.close();
		}
	}
	catch (SQLException ex) {
		throw new SQLException("getNamespaces failed: " + ex.getMessage());
	}
}

/**
 * do getNamespaces on an established socket (instead of a host / port).
 * 
 * @deprecated
 * @param input
 * @param output
 * @param user
 * @param passwd
 * @param sock
 * @return array list of server namespaces
 * @throws Exception
 */
@Deprecated 
public static String[] getNamespaces(InStream input, OutStream output, String user, String passwd, Socket sock) throws Exception {
	try {
		IRISConnection conn = new IRISConnection();
		Throwable e = null;
		try {
			conn.device = new Device(conn, sock);
			conn.closed = false;
			conn.conParams.username = user;
			conn.conParams.password = passwd;
			conn.inMessage = input;
			conn.outMessage = output;
			conn.inMessage.connection = conn; // both set to the new connection.
			synchronized (conn.messageCount) {
				conn.outMessage.wire.writeHeader(0, GET_IRIS_INFO);
				conn.outMessage.wire.set(conn.conParams.username);
				conn.outMessage.wire.set(conn.conParams.password);
				conn.outMessage.send(0);
				conn.inMessage.readMessage(0, 0, ALLOW_ERROR_100);
			}
			int namespaceCount = conn.inMessage.wire.getInt();
			String[] namespaces = new String[namespaceCount];
			for (int i = 0; i < namespaceCount; i++)
				namespaces[i] = conn.inMessage.wire.getString();
			conn.closed = true;
			return namespaces;
		}
		catch (Throwable ex) { e = ex; throw ex; }
		finally {
			if (conn != null)
				if (e != null)
					try
					 { conn.close(); }
					catch (Throwable ee)
					 { e.addSuppressed(ee); }
				else
					conn.close();
		}
	}
	catch (SQLException ex) {
		throw new SQLException("getNamespaces failed: " + ex.getMessage());
	}
}

private void sendSetClientInfo(Properties info) throws SQLException {
	synchronized (messageCount) {
		outMessage.wire.writeHeader(IRISConnection.SET_CLIENT_INFO_PROPERTIES);
		// MachineName is kept on the client only, so it is not counted among the pairs sent.
		outMessage.wire.set(info.size() - (info.containsKey("MachineName") ? 1 : 0));

		if (info.containsKey("ApplicationName")) {
			outMessage.wire.set(13);
			outMessage.wire.set(info.getProperty("ApplicationName"));
		}
		if (info.containsKey("ClientHostname")) {
			outMessage.wire.set(12);
			outMessage.wire.set(info.getProperty("ClientHostname"));
		}
		if (info.containsKey("ClientUser")) {
			outMessage.wire.set(11);
			outMessage.wire.set(info.getProperty("ClientUser"));
		}
		if (info.containsKey("UserInfo")) {
			outMessage.wire.set(20);
			outMessage.wire.set(info.getProperty("UserInfo"));
		}
		outMessage.send(messageCount.getCount());
		inMessage.readMessage(0, 0, 0);
	}
}
public void setSQLDialect(int dialect) {
	this.conParams.sqlDialect = dialect; 
}
public int getSQLDialect()  {	
	return this.conParams.sqlDialect; 
}

/**
 * update clientInfo fields if client specified them with new values
 */
private void modifyClientInfo(String name, Properties properties, Properties info) {
	if (properties.containsKey(name)) {	//See if the properties list contains the key
		String value = properties.getProperty(name);	//Assume empty if it's not set.
		if (value == null) {value = "";}
		if (!value.equals(clientInfo.getProperty(name))) {	//See if it differs from the stored value
			clientInfo.put(name, value);
			info.put(name, value);	//Add it to the hashmap we will send to the server
		}
	}
}

int getMaxSendBuffSize() {
    switch(conParams.securityLevel) {
    case 2: case 3:  return 50000;
    default: return 10000000;
    }
 }
    
int getSendStreamImmeadiateSize() {
    switch(conParams.securityLevel) {
    case 2: case 3:  return 50000;
    default:         return 100000;
    }
}

synchronized int getServerCursorNumber() {
	if (this.recycledServerCursorNumber != -1)
	{
		int cursorNumber = this.recycledServerCursorNumber;
		this.recycledServerCursorNumber = -1;
		return cursorNumber;
	}
	++this.nextServerCursorNumber;
	return this.nextServerCursorNumber;
}

/**
 * Ask the server whether two factor authentication is enabled for the account.
 * @throws Exception on error
 */
public boolean isTwoFactorEnabled() throws Exception {
	synchronized (messageCount) {
		outMessage.wire.writeHeader(IS_TWO_FACTOR_ENABLED);
		outMessage.send(messageCount.getCount());
		inMessage.readMessage(0, 0, 0);
		return inMessage.wire.getBoolean();
	}
}

 /**
   * Ask the server to send the token for two factor authentication
   * @param tokenName passed to the server with the request
   * @throws Exception on error
   */
public void sendTwoFactorToken(String tokenName) throws Exception {
	synchronized (messageCount) {
		outMessage.wire.writeHeader(SEND_TWO_FACTOR_TOKEN);
		outMessage.wire.set(tokenName);
		outMessage.send(messageCount.getCount());
		inMessage.readMessage(0, 0, 0);
	}
}

	/** @see java.sql.Connection#createStatement(int, int) */
	@Override
public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (this.closed)
			throw new java.sql.SQLException("Connection not open", "08003");
		if (resultSetType == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
			this.addWarning(new SQLWarning(
					"createStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		return new IRISStatement(this, resultSetType, resultSetConcurrency, null);
	}

	/** @see java.sql.Connection#prepareStatement(String, int, int) */
	@Override
public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		if (this.closed)
			throw new java.sql.SQLException("Connection not open", "08003");
		if (resultSetType == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
			this.addWarning(new SQLWarning(
					"prepareStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql,null);
	}

	/** @see java.sql.Connection#prepareCall(String, int, int) */
	@Override
public CallableStatement prepareCall(String sql, int resultSetType,  int resultSetConcurrency) throws SQLException {
		if (this.closed)
			throw new java.sql.SQLException("Connection not open", "08003");
		if (conParams.sqlDialect != SQL_DIALECT_DEFAULT)
			throw new java.sql.SQLException("Non-CyvoDex IRIS dialects only supported via Statement interface.");
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			this.addWarning(new SQLWarning(
					"prepareCall called with unsupported result set type: TYPE_FORWARD_ONLY used instead", "IM001"));
			resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			this.addWarning(new SQLWarning(
					"prepareCall called with CONCUR_UPDATABLE which is not supported: CONCUR_READ_ONLY used instead", "IM001"));
			resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		}
		return new IRISCallableStatement(this, sql);
	}
	

	@Override
public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	@Override
public void setTypeMap(java.util.Map map) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException(); 
	}
	
	@Override
public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
public void setHoldability(int holdability) throws SQLException {
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new java.sql.SQLException("Unsupported holdability.", "IM001");
	}

	@Override
public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new java.sql.SQLException("Unsupported holdability.", "IM001");
		return createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new java.sql.SQLException("Unsupported holdability.", "IM001");
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new java.sql.SQLException("Unsupported holdability.", "IM001");
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
public PreparedStatement prepareStatement(String sql, int generatedKeys)
			throws SQLException {
		if (generatedKeys == Statement.RETURN_GENERATED_KEYS)
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	}

	@Override
public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		if (columnIndexes.length != 1)
			throw new java.sql.SQLException("Only a single auto-generated key allowed.", "IM001");
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, Integer.toString(columnIndexes[0]));
	}

	@Override
public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		if (columnNames.length != 1)
			throw new java.sql.SQLException("Only a single auto-generated key allowed.", "IM001");
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, columnNames[0]);

	}

	@Override
public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
		for (String name : savepoints.keySet()) {
			if (savepoint == savepoints.get(name)) {
				savepoints.remove(name);
				((IRISSavepoint)savepoint).release(); 
				return;
			}
		}
		throw new java.sql.SQLException("Savepoint does not exist/already released.");
	}

	@Override
public Savepoint setSavepoint() throws SQLException {
		if (this.getAutoCommit())
			throw new java.sql.SQLException("Cannot set savepoint when autocommit is on.");
		if (savepoints == null)
			savepoints = new java.util.HashMap<String, Savepoint>();
		savepointId++;
		String name = "SAV" + savepointId + "PT";
		if (savepoints.containsKey(name))
			throw new java.sql.SQLException("Savepoint " + name + " already exists.");
		java.sql.Savepoint savepoint = new IRISSavepoint(this, name, savepointId);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
public java.sql.Savepoint setSavepoint(String name) throws SQLException {
		if (this.getAutoCommit())
			throw new java.sql.SQLException("Cannot set savepoint when autocommit is on.");
		if (savepoints == null)
			savepoints = new java.util.HashMap<String, Savepoint>();
		if (savepoints.containsKey(name))
			throw new java.sql.SQLException("Savepoint " + name + " already exists.");
		java.sql.Savepoint savepoint = new IRISSavepoint(this, name, -1);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
public void rollback(java.sql.Savepoint savepoint) throws SQLException {
		if (this.getAutoCommit())
			throw new java.sql.SQLException("Cannot rollback to savepoint when autocommit is on.");
		if (!savepoints.containsValue(savepoint))
			throw new java.sql.SQLException("Savepoint does not exist.");
		((IRISSavepoint)savepoint).rollback(); 
	}
	
	@Override
public boolean isValid(int timeout) throws SQLException {
	if (timeout < 0)
		throw new java.sql.SQLException("Timeout cannot be negative.");
	if (this.closed)
		return false;
	// Do not interfere with running statements
	if (this.activeFetchStatement != null)
		return true;
	try {
		device.setSoTimeout(timeout * 1000);
		synchronized (messageCount) {
			outMessage.wire.writeHeader(IRISConnection.PING);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
		device.setSoTimeout(conParams.networkTimeout);
	}
	catch (Exception ex) {
		device.setSoTimeout(conParams.networkTimeout);
		return false;
	}
	return true;
}

	@Override
public String getClientInfo(String name) throws SQLException {
		if (this.closed)
			throw new java.sql.SQLException("Connection not open.", "08003");
		return (String) clientInfo.get(name);
	}

	@Override
public java.util.Properties getClientInfo() throws SQLException {
	if (this.closed)
		throw new java.sql.SQLException("Connection not open.", "08003");
	return clientInfo;
}
	
	@Override
public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	@Override
public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	@Override
public Clob createClob() throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	@Override
public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (this.closed)
			throw new SQLClientInfoException("Connection not open.", null, new java.sql.SQLException("Connection not open.", "08003"));
		if (!clientInfo.containsKey(name))
			return;
		if (value == null)
			value = "";
		String current = clientInfo.getProperty(name);
		if (current.equals(value))
			return;
		
		Properties info = new Properties();
		info.put(name, value);
		
		try {
			sendSetClientInfo(info);
		}
		catch (Exception e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
		clientInfo.put(name, value);
	}

	@Override
public void setClientInfo(java.util.Properties properties)
			throws SQLClientInfoException {
			if (this.closed)
				throw new SQLClientInfoException("Connection not open.", null, new java.sql.SQLException("Connection not open.", "08003"));
			if (properties.isEmpty())
				return;
			
			Properties info = new Properties();
			modifyClientInfo("ApplicationName", properties, info);
			modifyClientInfo("ClientHostname", properties, info);
			modifyClientInfo("ClientUser", properties, info);
			modifyClientInfo("MachineName", properties, info);
			modifyClientInfo("UserInfo", properties, info);
			
			try {
				sendSetClientInfo(info);
			}
			catch (Exception e) {
				throw new SQLClientInfoException(e.getMessage(), null, e);
			}
		}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final String getHostAddress() {
		return device.socket.getLocalAddress().getHostAddress();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public String getSchema() throws SQLException {
		if (this.closed)
			throw new SQLException("Connection not open.", "08003");
		synchronized (messageCount) {
			outMessage.wire.writeHeader(GET_SCHEMA);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			return inMessage.wire.getString();
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
	}


	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		if (this.closed)
			throw new SQLException("Connection not open.", "08003");
		this.conParams.networkTimeout = milliseconds;
		this.device.conParams.networkTimeout = milliseconds;
		device.setSoTimeout(milliseconds);
	}
	
	@Override
	public int getNetworkTimeout() throws SQLException {
		if (this.closed)
			throw new SQLException("Connection not open.", "08003");
		return device.getSoTimeout();
	}

	public int getStatementMaxCacheSize() {
		return conParams.maxStatementCacheSize;
	}

	public void setStatementMaxCacheSize(int size) {
        if(conParams.maxStatementCacheSize == size)return;
		if (size < 5) {
			conParams.maxStatementCacheSize  = 5;
			cachedPrepares.cachedStatementsToRemove = 1;
		} else {
			conParams.maxStatementCacheSize = size;
			cachedPrepares.cachedStatementsToRemove = conParams.maxStatementCacheSize / 5;		
		}
	}
    public void setStreamPrefetchSize(int size) throws SQLException {
        if (this.closed)
            throw new SQLException("Connection not open.", "08003");
        if (size < 0)
            throw new SQLException("Prefetch size cannot be negative.");
        if (size != conParams.streamPrefetchSize) {
        	synchronized (messageCount) {
        		outMessage.wire.writeHeader(STREAM_SET_PREFETCH_SIZE);
        		outMessage.wire.set(size);
        		outMessage.send(messageCount.getCount());
        		inMessage.readMessage(0, 0, 0);
        	}
        	conParams.streamPrefetchSize = size;
        }
    }

    public int getStreamPrefetchSize() { return conParams.streamPrefetchSize; }
    
    /**
     * Explicitly set the server-side prefetch size for a connection.
     * @param size
     * @throws SQLException
     */
    public void setQueryPrefetchSize(int size) throws SQLException {
        if (this.closed)
            throw new SQLException("Connection not open.", "08003");
        if (size < 0)
            throw new SQLException("Query prefetch size cannot be negative.");
        if (size != conParams.queryPrefetchSize) {
        	synchronized (messageCount) {
        		outMessage.wire.writeHeader(SET_QUERY_PREFETCH_SIZE);
        		outMessage.wire.set(size);
        		outMessage.send(messageCount.getCount());
        		inMessage.readMessage(0, 0, 0);
        	}
        	conParams.queryPrefetchSize = size;
        }
    }

    /** Get this connection's server-side query prefetch size value */
    public int getQueryPrefetchSize() { return conParams.queryPrefetchSize; }  
    
    
    
	// ***** Sharding code *********
    
    private Master master = null;
    
	public Master getMaster() throws SQLException {
		if (master == null)
			master = new Master(this, conParams.host, conParams.port, conParams.namespace, conParams.username, conParams.password, conParams.getLogFileName());
		return master;
	}

	private IRISPreparedStatement getOrCreatePossiblyShardedIRISPreparedStatement(int rst, int rsc, String sql, String agkc) throws SQLException {
		IRISPreparedStatement s = new IRISPreparedStatement(this, rst, rsc, sql, agkc);
		if (s.shardedInsert && ! conParams.isPiped && s.parameters.userParametersSize() > 0) { // This is a sharded prepared insert statement.
			s.close();
			s = new IRISPreparedShardedStatement(getMaster(), this, rst, rsc, sql, agkc); // the new prepared statement can connect to the IRISMaster connection and create piped connections to the shards
		}
		return s;
	}
	
// *** Logging ***
	public boolean isLog() { return conParams.getLogFile() != null;}

	public void writeToLog(String msg) { if(isLog()) conParams.getLogFile().logApi(msg);}

	public LogFileStream getLogFile() {return conParams.getLogFile();}

/**
 * Set the log file name
 * @param logFilePath Path to store log file in.
 * @throws SQLException
 */
public void setLogFile(String logFilePath) throws SQLException {
	this.conParams.setLogFile(logFilePath);
}

/**
 * Set the java log instance
 * @param lf log stream to use
 * @throws SQLException
 */
public void setLogFile(LogFileStream lf) throws SQLException {
	this.conParams.setLogFile(lf);
}

public final int xepCallError(byte[] data, int realLen) throws Exception {
	synchronized (this.messageCount) {
        this.device.outStream.write(data, 0, realLen + MessageHeader.HEADER_SIZE);
      if (this.isLog())
        getLogFile().dump(data, 0, realLen, LogFileStream.LOG_SENT, null, this.connectionInfo.srvJobNumber, device.hashCode());
      this.device.outStream.flush();
      return this.inMessage.readHeaderXEP(false);//message server status
    }	
}

public final ListReader xepCallReturn(byte[] data, int realLen) throws Exception {
	synchronized (this.messageCount) {
        this.device.outStream.write(data, 0, realLen + MessageHeader.HEADER_SIZE);
      if (this.isLog())
        getLogFile().dump(data, 0, realLen + MessageHeader.HEADER_SIZE, LogFileStream.LOG_SENT, null, this.connectionInfo.srvJobNumber, device.hashCode());
      
      this.device.outStream.flush();
      byte[] array = this.inMessage.readBytesXEP();
      return new ListReader(array, array.length, this.connectionInfo.serverLocale);
    }	
}

public final List<byte[]> xepCallReturnListByteArrays(byte[] data, int realLen) throws Exception {
	synchronized (this.messageCount) {
        this.device.outStream.write(data, 0, realLen + MessageHeader.HEADER_SIZE);
        if (this.isLog())
            getLogFile().dump(data, 0, realLen, LogFileStream.LOG_SENT, null, this.connectionInfo.srvJobNumber, device.hashCode());
          this.device.outStream.flush();
          return this.inMessage.readListofByteArraysXEP2();
    }    
}

/**
 * Write a header and data to the server and return the bytes of the reply.
 */
public final byte[] xepSendBytes(byte [] header, int headerLen, byte[] data, int dataLen) throws Exception {
	synchronized (this.messageCount) {
        this.device.outStream.write(header, 0, headerLen );
        this.device.outStream.write(data, 0, dataLen); 
        if (this.isLog())
          getLogFile().dump(data, 0, dataLen, LogFileStream.LOG_SENT, header, this.connectionInfo.srvJobNumber, device.hashCode());
        
        this.device.outStream.flush();
        return this.inMessage.readBytesXEP();
      }
}

public final void xepCall(byte[] data, int realLen) throws Exception {
	synchronized (this.messageCount) {
        this.device.outStream.write(data, 0, realLen + MessageHeader.HEADER_SIZE);
      if (this.isLog())
        getLogFile().dump(data, 0, realLen, LogFileStream.LOG_SENT, null, this.connectionInfo.srvJobNumber, device.hashCode());
      
      this.device.outStream.flush();
    }	
}

/**
 * @param vecType 'binary' is sent to the vector handler as 'string'; 'long', 'short' and 'byte' as 'integer'.
 */
public final int setVector(String gloref, String vecType, int startPos, int length, int compact, java.util.ArrayList vectorData) throws java.sql.SQLException {
	int maxRows = 65536;
	if (vectorData.size() > maxRows)
		throw new SQLException("Length is limited to less than " + maxRows + " for this insert of Columnar data!", "S1000");
	BufferWrite tmpBuffer = new BufferWrite(this.getServerLocale());
	Parameter parameterVec = new Parameter(vectorData);
	// Setup the vector and then set the server
	
	switch (vecType.toLowerCase()) {
		case "string":
			parameterVec.type = java.sql.Types.VARCHAR;
			break;
		case "binary":
			parameterVec.type = java.sql.Types.VARBINARY;
			vecType = "string";
			break;
		case "decimal":
			parameterVec.type = java.sql.Types.NUMERIC;
			break;
		case "double":
			parameterVec.type = java.sql.Types.DOUBLE;
			break;
		case "timestamp":
			parameterVec.type = IRIStypes.TIMESTAMP_POSIX;
			break;
		case "long":
			parameterVec.type = java.sql.Types.BIGINT;
			vecType = "integer";
			break;
		case "integer":
			parameterVec.type = java.sql.Types.INTEGER;
			break;
		case "short":
			parameterVec.type = java.sql.Types.SMALLINT;
			vecType = "integer";
			break;
		case "byte":
			parameterVec.type = java.sql.Types.TINYINT;
			vecType = "integer";
			break;
		default:
			throw new SQLException("Unsupported Vector Type: " + vecType);
	}
	tmpBuffer.setVectorBuffer(parameterVec, false);
	synchronized (this.messageCount) {
		this.outMessage.wire.writeHeader(STORE_VECTOR);
		this.outMessage.wire.set(gloref);
		this.outMessage.wire.set(vecType);
		this.outMessage.wire.set(startPos);
		this.outMessage.wire.set(length);
		this.outMessage.wire.set(compact);
		this.outMessage.wire.set(0);
		this.outMessage.wire.set(tmpBuffer, true);
		this.outMessage.send(this.messageCount.getCount());
		return this.inMessage.readMessage(0, 0, 0);
	}
}

// Pooling - protect access to lists
public final ListReader getListReader(byte[] byteArray) {
	return new ListReader(byteArray, byteArray.length, this.connectionInfo.serverLocale);
}  

private final ConcurrentLinkedQueue<ListWriter> listWriterQueue = new ConcurrentLinkedQueue<>();

public final ListWriter getListWriter(byte[] byteArray){
	ListWriter list = listWriterQueue.poll();
	if (list == null)
		list = new ListWriter(ListWriter.LARGE_INITIAL_SIZE, this.connectionInfo);
	list.setList(byteArray);
	return list;
}      

public final ListWriter getListWriter(){
	ListWriter list = listWriterQueue.poll();
	if (list == null)
		list = new ListWriter(ListWriter.LARGE_INITIAL_SIZE, this.connectionInfo);
	return list;
} 

public final void recycleListWriter(ListWriter idList) {
	idList.clearList();
	this.listWriterQueue.add(idList);
}

public void setGateway(JavaGateway gateway) { gateways.set(gateway);
	closed = false;// thread local gateways create a connection on each thread that retrieves one, thus marking it as open.
	}

public JavaGateway getGateway()
{
	JavaGateway gateway = gateways.get();
	if (gateway == null) {
		gateway = new JavaGateway(this);	// create a gateway from the configured connection
		gateways.set(gateway);
	}
	return gateway;
}
public void releaseIRISObjects() throws java.sql.SQLException {
	IRIS iris = IRIS.createIRIS(this);
	iris.releaseClosedIrisObjects(true);
}
public java.lang.reflect.Method outputRedirectHandler = null;
public void setOutputRedirectHandler(String className, String methodName) throws ClassNotFoundException, java.lang.NoSuchMethodException, java.lang.SecurityException {
    Class<?> clazz = getGateway().loadClass(className);
    outputRedirectHandler = clazz.getMethod(methodName, String.class);
}

//objectScript proxy-array -> java_object
private Map<String, Object>                               registry_oref_to_object             = new HashMap<String, Object>();               // DON'T use weak reference: java_object could get garbage collected too soon if no IRISObject has been generated yet but remote code is busy adding an element to the array
private Map<String, Type>                                 registry_oref_to_type               = new HashMap<String, Type>();
private ConcurrentMap<String, WeakReference<IRISObject>>       registry_oref_to_irisobject               = null;                    // no strong references for jdbc-proxies, if there is a java_object it should carry a real reference
public  ArrayList<String>                                 registry_closed_IRISObject          = null;
public  static int                                        CLOSED_PROXY_UPDATE_THRESHOLD = 100;

public void registry_NetRemoteObject_insert(String oref, Object object, Type type) {
	registry_oref_to_object.put(oref,object);
	registry_oref_to_type.put(oref,type);
}
public void registry_NetRemoteObject_remove_by_oref(String oref) {
    registry_oref_to_object.remove(oref);
    registry_oref_to_type.remove(oref);
}
public void registry_IRISObject_insert(String oref, WeakReference<IRISObject>irisobject) {
    registry_oref_to_irisobject.put(oref, irisobject);
}
public void registry_IRISObject_remove_by_oref(String oref) {
    registry_oref_to_irisobject.remove(oref);
}
public Object registry_NetRemoteObject_get_object_from_oref(String oref) {
	return registry_oref_to_object.get(oref);
}
public Type registry_NetRemoteObject_get_type_from_oref(String oref) {
	return registry_oref_to_type.get(oref);
}

public String registry_NetRemoteObject_get_oref_from_object(Object javaObject) {
	for (String key : registry_oref_to_object.keySet()) {
		if (registry_oref_to_object.get(key)==javaObject) {
			return key;
		}
	}
	return null;
}

public String registry_map_object_to_oref(InStream caller_inMessage, OutStream caller_outMessage, Object obj) throws java.sql.SQLException {
    return registry_map_object_to_oref(caller_inMessage, caller_outMessage, "%Net.Remote.Object", obj, obj.getClass(), this.messageCount.getCount());
}
public String registry_map_object_to_oref(InStream caller_inMessage, OutStream caller_outMessage, String iris_classname, Object obj, Type type, int sequenceNumber) throws java.sql.SQLException {
    String oref = null;
    synchronized (this.messageCount) {
        caller_outMessage.wire.writeHeader(IRISConnection.MESSAGE_JAVA_OBJECT_CREATED);
        caller_outMessage.wire.set(1);// 1 javaobject request
        caller_outMessage.wire.set(iris_classname);
        caller_outMessage.send(sequenceNumber);
        caller_inMessage.readMessage(sequenceNumber);
        oref = caller_inMessage.wire.getString();
        if (oref != null && oref.equals("error")) {
            throw new SQLException(caller_inMessage.wire.getString());
        }
        
        if (oref != null) {
          this.registry_NetRemoteObject_insert(oref, obj, type);
          synchronized (registry_closed_IRISObject) {   // -> requires adding this OREF to the Collector when network client-remote-loop is closed
              registry_closed_IRISObject.add(oref);
          }
        }
    }
    return oref;
}

public final Object registry_map_oref_to_object(String oref) throws java.sql.SQLException {
    Object  obj = null;
    
    if  (registry_oref_to_object != null)
        obj = registry_oref_to_object.get(oref);                                                  // java object holding remote data

    boolean createdProxy = false;
    if (obj == null)
    {
        WeakReference<IRISObject> objReference = registry_oref_to_irisobject.get(oref); 
        if (objReference != null)
            obj = objReference.get();		
        
        if (obj == null) {// create a proxy for the oref
            try {
                obj = new IRISObject(this, oref);
                createdProxy = true;
            } catch (SQLException ex) {
                synchronized (registry_closed_IRISObject) {// -> requires adding this OREF to the Collector when network client-remote-loop is closed
                    registry_closed_IRISObject.add(oref);
                }
                
                throw ex;
            }
        }
    }
    
    if (!createdProxy)
    {
        synchronized (registry_closed_IRISObject) {// -> requires adding this OREF to the Collector when network client-remote-loop is closed
            registry_closed_IRISObject.add(oref);
        }
    }
    
    return obj;
}

public String registry_NetRemoteObject_IRISObject_get_oref_from_object(Object javaObject) {
    return registry_NetRemoteObject_IRISObject_get_oref_from_object(javaObject, javaObject.getClass());
}

public String registry_NetRemoteObject_IRISObject_get_oref_from_object(Object javaObject, Type type) {
    
    if  (registry_oref_to_object != null) {
        for (String key : registry_oref_to_object.keySet()) {
            if ((registry_oref_to_object.get(key) == javaObject) && (registry_oref_to_type.get(key) == type)) {
                return key;
            }
        }
    }
    
    for (String key : registry_oref_to_irisobject.keySet()) {
        WeakReference<IRISObject>objReference = registry_oref_to_irisobject.get(key);
        if ((objReference != null) && (objReference.get() == javaObject)) {
            return key;
        }
    }
    
    return null;
}

public final void closeUnusedIrisObject(ListItem it) throws SQLException {
  if (DBList.isOREF(it.type)) {
      String oref = DBList.getString(it, this.connectionInfo.serverLocale);
      synchronized (registry_closed_IRISObject) {
          registry_closed_IRISObject.add(oref);
      }
  }
}

public final void closeUnusedIrisObject(ListReader reader) throws SQLException {
    String oref = reader.getNextOREF();
    
    if (oref != null)
        synchronized (registry_closed_IRISObject) {
            registry_closed_IRISObject.add(oref);
        }
}

public final String getClosedIrisObjects() {
    String returnValue = null;
    
    synchronized (registry_closed_IRISObject) {
        if (registry_closed_IRISObject.size() > 0) {
            StringBuilder sbString = new StringBuilder("");
            
            for (String oref : registry_closed_IRISObject) {
                sbString.append(oref).append(",");
            }
            
            returnValue = sbString.toString();
            registry_closed_IRISObject.clear();
            
        }
    }
    
    return returnValue;
}

public final String dump_proxy_maps() {
    String result = "NetRemoteObjectMap:";
    boolean is_first = true;
    
    for (String key : registry_oref_to_object.keySet()) {
        String type = registry_NetRemoteObject_get_type_from_oref(key).getTypeName(); 
        String hex_string = "0x" + Integer.toHexString(registry_oref_to_object.get(key).hashCode());
        
        result += (is_first ? "" : ",") + key + " = " + hex_string + (type == "" ? "" : " as " + type);
        is_first = false;
    }
    
    synchronized (registry_closed_IRISObject) {
        result += "\nIRISObjectMap:";
        is_first = true;
        
        for (String key : registry_oref_to_irisobject.keySet()) {   // Notice: keySet could be stale at this time
            IRISObject irisobject = registry_oref_to_irisobject.get(key).get(); 
            String hex_string = (irisobject != null ? "0x" + Integer.toHexString(irisobject.hashCode()) : "(deleted)");
            
            result += (is_first ? "" : ",") + key + " = " + hex_string;
            is_first = false;
        }
        
        result += "\nPendingReleaseList:";
        
        is_first = true;
        for (String oref : registry_closed_IRISObject) {
            result += (is_first ? "" : ",") + oref;
            is_first = false;
        }
    }

    return result;
}
}
