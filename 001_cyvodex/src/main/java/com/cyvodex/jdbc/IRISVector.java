/*
 * Sends columns of values to the server for bulk filing. fileVector packs a list into a vector
 * buffer and posts a FILE_VECTOR message with the table, field, partition subscripts, start index,
 * length and a marker. setVector posts a typed STORE_VECTOR to a global reference.
 * setVectorProperties must run before add, end or the reset methods, since it prepares the
 * statement whose first parameter fileVector reuses and sets the partition list.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class IRISVector
{
	private IRISConnection connection;
	private String tableName;
	private IRISPreparedStatement insertfPS;
	private String fieldName;
	private ArrayList<String> partitionIDSubscripts;
	/**
	 * Running count of values filed since the last reset; setField, setPartitionIDs, resetField
	 * and resetTable set it back to 0.
	 */
	private Long finalTally;
	/**
	 * When set, the next add sends marker -1 instead of 0, and add then clears it.
	 */
	private boolean initGlobal = false;
	
	public IRISVector( IRISConnection conn ) throws SQLException
	{
		if( null == conn )
			throw new SQLException("Can not create IRISVector from NULL Connection");
		connection = conn;
	}
	
	public void setVectorProperties( String table, String field, ArrayList<String> partitionIDs ) throws Exception
	{
		if ( null == table || null == field || null == partitionIDs)
			throw new RuntimeException("Supply Table, Field names and PartitionID");
		
		tableName = table;
		fieldName = field;
		partitionIDSubscripts = partitionIDs;
		finalTally = 0L;
	
		PrepareField(table, field);
	}
	
	//Makes the next add send -1 as its last marker, once
	public void initGlobal()
	{
		initGlobal = true;
	}
	
	public void add( ArrayList vectordata ) throws SQLException
	{	
		if(initGlobal)
		{
			fileVector( vectordata, -1L );
			initGlobal = false;
		}
		else
			fileVector( vectordata, 0L );
	}

	public void end( ArrayList vectordata ) throws SQLException
	{	
		// fileVector replaces any positive marker with the updated tally, so even a first end()
		// sends the final count. With 100 values already filed, end() of 50 sends 150.
		fileVector( vectordata, 1L );
	}
	
	public void setField( String field ) throws Exception
	{
		fieldName = field;
		finalTally = 0L;
		PrepareField( tableName, fieldName );
	}
	
	public void setPartitionIDs( ArrayList<String> partitionIDs ) 
	{
		partitionIDSubscripts = partitionIDs;
		finalTally = 0L;
	}
	
	public void resetField() throws SQLException
	{
		finalTally = 0L;
		// Marker -2 with an empty list sends only the header, since fileVector writes no data
		// block for it.
		fileVector( null, -2L );
	}
	
	public void resetTable() throws SQLException
	{
		// The field name is emptied first, so the -1 marker that follows sends no data block.
		fieldName = "";
		finalTally = 0L;
		initGlobal = false;
		fileVector( null, -1L ); 
	}
	
	//*****protected*****
	
	//Sets Up fields to be inserted
	protected void PrepareField( String table, String field ) throws Exception
	{
		if ( table == null || null == field )
			throw new RuntimeException("Supply table name and vector field");
		try
		{
			// fileVector carries its values in this statement's first parameter, so the statement
			// must exist before any filing.
			insertfPS = (IRISPreparedStatement)connection.prepareStatement("insert into " + table + "( " + field +" ) values ( ? )");
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	protected final int fileVector( ArrayList<Object> vectorData, Long last ) throws SQLException
	{
		long startIndex = 1L;
		Parameter parameterVec = insertfPS.parameters.get(0);
		if ( vectorData != null )
		{
			// A null list still sends the message, with length 0.
			parameterVec.values = vectorData;
		}
		else
			parameterVec.values = new ArrayList<Object>();
		long length = parameterVec.values.size();
		// start position continues after the previous tally
		if( finalTally != 0 )
			startIndex = finalTally + 1;
		// Batches continue the numbering: with 100 values already filed, 50 more start at index
		// 101 and leave the tally at 150.
		finalTally = finalTally + length;  // save last Idx
		// Any positive marker is replaced by the updated tally.
		if ( last != null && last > 0L) 
		{
			last = finalTally;
		}
		
		BufferWrite partID = new BufferWrite( connection.getServerLocale() );
		// The partition subscripts are written in order into one buffer, which is sent as a single
		// field.
		for( int i=0; i < partitionIDSubscripts.size();i++)
		{
			partID.set(partitionIDSubscripts.get(i));
		}
		//Write parameter as a vector buffer
		BufferWrite tmpBuffer = new BufferWrite( connection.getServerLocale() ); 
	    tmpBuffer.setVectorBuffer( parameterVec, true );
		synchronized( connection.messageCount )
		{
			connection.outMessage.wire.writeHeader( IRISConnection.FILE_VECTOR ); 
			connection.outMessage.wire.set(tableName); // table name
			connection.outMessage.wire.set(fieldName);	// field name
			connection.outMessage.wire.set(partID,true); // partitionID
			connection.outMessage.wire.set(startIndex);    // start index
			connection.outMessage.wire.set(length); 	//vectorSize
			connection.outMessage.wire.set(last);       // finalTally
			// Since && binds before ||, the data block follows markers of 0 and above, and -1 only
			// when a field name is set.
			if ( last >= 0 || last == -1  && ! fieldName.isEmpty()) {
			  connection.outMessage.wire.set(0);
			  connection.outMessage.wire.set( tmpBuffer, true); //write the vector data to insert
			}
			connection.outMessage.send(connection.messageCount.getCount());
			return connection.inMessage.readMessage(0, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_0); //throws SQLException
		}
	}

	protected final int setVector( String gloref, String vecType, int startPos, int length, int compact, ArrayList<Object> vectorData ) throws SQLException
	{
		int maxRows = 65536;
		// Lists longer than 65536 values are rejected before anything is written.
		if ( vectorData.size() > maxRows ) {
			throw  new SQLException("Length is limited to less than " + maxRows +
						" for this insert of Columnar data!", "S1000"); 
		}
		
		//Write parameter as a vector buffer
		BufferWrite tmpBuffer = new BufferWrite( connection.getServerLocale() ); 
		Parameter parameterVec = new Parameter(vectorData);
	    // The match ignores case. binary is sent as string, and long, short and byte are sent as
	    // integer, while the parameter's JDBC type keeps the exact kind.
	    switch (vecType.toLowerCase()) {
		  case "string": 
			parameterVec. type = Types.VARCHAR;
			break;
		  case "binary": 
			parameterVec. type = Types.VARBINARY;
			vecType = "string";
			break;
		  case "decimal":
			parameterVec. type = Types.NUMERIC;
			break;
		  case "double":
			parameterVec. type = Types.DOUBLE;
			break;
		  case "timestamp":
			parameterVec. type = IRIStypes.TIMESTAMP_POSIX;
			break;
		  case "long":
			parameterVec. type =  Types.BIGINT;
			vecType = "integer";
			break;
		  case "integer":
			parameterVec. type = Types.INTEGER;
			break;
		  case "short":
			parameterVec. type = Types.SMALLINT;
			vecType = "integer";
			break;
		  case "byte":
			parameterVec. type = Types.TINYINT;
			vecType = "integer";
			break;
		  default :
			  throw  new SQLException("Unsupported Vector Type: " + vecType); 
	    }
		tmpBuffer.setVectorBuffer( parameterVec, true );
		synchronized( connection.messageCount )
		{
			connection.outMessage.wire.writeHeader( IRISConnection.STORE_VECTOR ); 
			connection.outMessage.wire.set(gloref); // global Ref
			connection.outMessage.wire.set(vecType);// vector of ...
			connection.outMessage.wire.set(startPos);    // start position
			connection.outMessage.wire.set(length); 	// vector cur length
			connection.outMessage.wire.set(compact);       // compact
			connection.outMessage.wire.set(0);
			connection.outMessage.wire.set( tmpBuffer , true); //write the vector data to insert
			connection.outMessage.send(connection.messageCount.getCount());
			return connection.inMessage.readMessage(0, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_0); //throws SQLException
		}
	}
}
