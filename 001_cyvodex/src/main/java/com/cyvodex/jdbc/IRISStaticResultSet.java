/*
 * Implements a scrollable, insensitive result set that reads rows from a server-side static cursor
 * in batches. Each positioning method works out a 1-based target row and calls staticFetch, which
 * requests that offset and batch size and indexes the first returned row into rsRow. next reads
 * rows already in the wire buffer and only fetches when the batch runs out. All methods share
 * currentRow (0 means before the first row), isAfterLast, lastRow, lastFetchedRow and
 * statement.fetchDone.
 */
package com.cyvodex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IRISStaticResultSet extends IRISResultSet 
{
	/**
	 * Number of the final row, or -1 until a fetch from the end or an end-of-data reply reveals
	 * it.
	 */
	long lastRow = -1;
	/**
	 * Row number of the final row in the batch now in the wire buffer; next fetches a new batch
	 * once currentRow reaches it.
	 */
	long lastFetchedRow = 0;

	IRISStaticResultSet(IRISStatement stmt) throws SQLException {
		super(stmt);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#next()
	 */
	synchronized public boolean next() throws SQLException 
	{
		throwIfClosed();
		if (!streamsFetchedAsLiterals.isEmpty()) {
			closeLiteralStreams();	
		}
		
		// Before the first row, the first batch is fetched from row 1 rather than read from the
		// buffer.
		if (currentRow == 0)
			return staticFetch(1, statement.fetchSize);

		if ((isAfterLast == true) || ((lastRow != -1) && (currentRow > lastRow)))
			return false;
		
		// Stepping off the known last row puts the cursor after last without a server round trip.
		if (currentRow == lastRow) {
			isAfterLast = true;
			return false;
		}
		
		// The batch is used up, so the next batch is fetched from the following row unless the
		// server already reported end of data.
		if (currentRow == lastFetchedRow) {
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}				
			else
				return staticFetch(currentRow + 1, statement.fetchSize);
		}
		else {
			// If the next buffered row cannot be indexed, the batch counts as used up in the same
			// way.
			if (rsRow.indexRow(statement.input.wire.getBuffer(), statement.input.wire.getEndLength()) == false) {
				if (statement.fetchDone) {
					isAfterLast = true;
					return false;
				}
				else
					return staticFetch(currentRow + 1, statement.fetchSize);
			}
			else 
				++currentRow;
			return true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isBeforeFirst()
	 */
	synchronized public boolean isBeforeFirst() throws SQLException 
	{
		throwIfClosed();
		if ( currentRow==0 )
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isAfterLast()
	 */
	synchronized public boolean isAfterLast() throws SQLException 
	{
		throwIfClosed();
		return isAfterLast;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isFirst()
	 */
	synchronized public boolean isFirst() throws SQLException 
	{
		throwIfClosed();
		if ( currentRow==1)
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isLast()
	 */
	synchronized public boolean isLast() throws SQLException 
	{
		throwIfClosed();
		if (isAfterLast == false && lastRow == currentRow)
			return true;
		else
			return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#beforeFirst()
	 */
	synchronized public void beforeFirst() throws SQLException 
	{
		throwIfClosed();
		// Only positions are reset; lastRow stays known, so later absolute or relative calls need
		// no fetch from the end.
		statement.fetchDone = false;
		currentRow = 0;
		lastFetchedRow = 0;
		isAfterLast = false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#afterLast()
	 */
	synchronized public void afterLast() throws SQLException 
	{
		throwIfClosed();
		statement.fetchDone = false;
		if (isAfterLast != true) {
			// last() lands on the final row, so next then takes its currentRow == lastRow branch
			// and sets isAfterLast.
			last();
			next();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#first()
	 */
	synchronized public boolean first() throws SQLException 
	{
		throwIfClosed();
		statement.fetchDone = false;
		return staticFetch(1, statement.fetchSize);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#last()
	 */
	synchronized public boolean last() throws SQLException 
	{
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;
		// Offset 0 asks for one row from the end; staticFetch then sets currentRow to lastRow.
		if (!staticFetch(0,1))
			return false;
		lastRow = currentRow;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#absolute(int)
	 */
	synchronized public boolean absolute( int row ) throws SQLException 
	{
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;
		if ( row == 0 ) {
			beforeFirst();
			return false;
		}
		if ( row == 1)	
			return first();
		if ( row == -1)
		    return last();
		// The target is checked against the total, so an unknown lastRow is learned through last()
		// and the old position is restored.
		if ( lastRow == -1 ) {
			long cr = currentRow;
			last();
			currentRow = cr;
		}
		if ( row < 0 ) {
			// Negative rows count back from the end: with lastRow 50, row -3 becomes 48, while row
			// -60 lands before the first row.
			row = (int) (lastRow +  row + 1);
			if ( row <= 0 ) {
				currentRow = 0;
				return false;
			}
			else
			  return staticFetch(row, statement.fetchSize);
		}
		// Past the end, the cursor is after last and currentRow holds lastRow.
		if ( row > lastRow ) {
			isAfterLast = true;
			currentRow = lastRow;
			return false ;
		}
		return staticFetch(row, statement.fetchSize);
	}
	
	/** 
	 * absolute version that takes a long row number
	 * where cursor.rowCount is too big for an int to handle.
	 */
	synchronized public boolean absoluteLong( long row ) throws SQLException 
	{
		// Same steps as absolute, done in long so large row numbers are not cut to int.
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;
		if ( row == 0 ) {
			beforeFirst();
			return false;
		}
		if ( row == 1)	
			return first();
		if ( row == -1)
		    return last();
		if ( lastRow == -1 ) {
			long cr = currentRow;
			last();
			currentRow = cr;
		}
		if ( row < 0 ) {
			row = (lastRow +  row + 1);
			if ( row <= 0 ) {
				currentRow = 0;
				return false;
			}
			else
			  return staticFetch(row, statement.fetchSize);
		}
		if ( row > lastRow ) {
			isAfterLast = true;
			currentRow = lastRow;
			return false ;
		}
		return staticFetch(row, statement.fetchSize);
	}	

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#relative(int)
	 */
	synchronized public boolean relative( int rows ) throws SQLException 
	{
		throwIfClosed();
		// A relative move needs a current row, so the before-first and after-last positions are
		// rejected.
		if (( isAfterLast == true) || ( currentRow == 0 ))
			throw new SQLException("Invalid cursor position.");
		statement.fetchDone = false;
		isAfterLast = false;
		if ( rows == 0 )
			return true;
		// The offset becomes an absolute target: currentRow 10 with rows -4 gives row 6, and rows
		// -12 moves before the first row.
		rows += currentRow;
		if ( rows <= 0 ) {
			currentRow = 0;
			return false;
		}
		if ( lastRow == -1 ) {
			long cr = currentRow;
			last();
			currentRow = cr;
		}
		// Unlike absolute, this leaves currentRow unchanged when the target passes the end.
		if ( rows > lastRow ) {
			isAfterLast = true;
			return false;
		}
		
		return staticFetch(rows, statement.fetchSize);
	}
	
	/** 
	 * relative version that takes a long row count
	 * where cursor.rowCount is too big for an int to handle.
	 */
	synchronized public boolean relativeLong( long rows ) throws SQLException 
	{
		throwIfClosed();
		if (( isAfterLast == true) || ( currentRow == 0 ))
			throw new SQLException("Invalid cursor position.");
		statement.fetchDone = false;
		isAfterLast = false;
		if ( rows == 0 )
			return true;
		rows += currentRow;
		if ( rows <= 0 ) {
			currentRow = 0;
			return false;
		}
		if ( lastRow == -1 ) {
			long cr = currentRow;
			last();
			currentRow = cr;
		}
		if ( rows > lastRow ) {
			isAfterLast = true;
			return false;
		}
		
		return staticFetch(rows, statement.fetchSize);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#previous()
	 */
	synchronized public boolean previous() throws SQLException 
	{
		throwIfClosed();
		statement.fetchDone = false;
		// From after last, the step back goes to the known last row.
		if ( isAfterLast == true ) {
			isAfterLast = false;
			return staticFetch(lastRow, statement.fetchSize);
		}
		if ( currentRow <= 1 ) {
			currentRow = 0;
			return false;
		}
		rsRow.newBuffer = true;
		return staticFetch(currentRow - 1, statement.fetchSize);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#setFetchDirection(int)
	 */
	public void setFetchDirection(int direction) throws SQLException 
	{
		if ( direction != ResultSet.FETCH_FORWARD ) {
			throw new SQLException ("Not supported.", "IM001");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getFetchDirection()
	 */
	public int getFetchDirection() throws SQLException 
	{
		return ResultSet.FETCH_FORWARD;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getType()
	 */
	public int getType() throws SQLException 
	{
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getRow()
	 */
	synchronized public int getRow() throws SQLException 
	{
		// After last, 0 means there is no current row; otherwise the long position is cast to int.
		if ( isAfterLast )
			return 0;
		return (int) currentRow;
	}
	
	/** 
	 * getRow version that returns a long
	 * where cursor.rowCount is too big for an int to handle.
	 */	
	synchronized public long getRowLong() throws SQLException 
	{
		if ( isAfterLast )
			return 0;
		return currentRow;
	}

	//-- Private API

	synchronized boolean staticFetch(long offset, int size) throws SQLException {
		throwIfClosed();
		// A fetch size of 0 falls back to batches of 10 rows.
		if ( size == 0 )
			size = 10;
		isAfterLast = false;
		statement.fetchDone = false;
		// The connection's messageCount lock keeps this request and its reply from interleaving
		// with other messages on the connection.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(statement.serverCursorNumber, IRISConnection.FETCH_STATIC_CURSOR);
			statement.output.wire.set(offset);
			statement.output.wire.set(size); 	// max batch size to return
			statement.output.send(statement.connection.messageCount.getCount());
			int err = statement.input.readMessage(statement, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_100);
			int off = statement.input.wire.getInt();
			int rows = statement.input.wire.getInt();
			// The reply gives the first row number and the count: off 11 with 10 rows makes
			// lastFetchedRow 20, and an empty reply leaves it at currentRow.
			if ( rows == 0 )
				lastFetchedRow = currentRow;
			else
				lastFetchedRow = off + rows - 1;
			// A fetch from the end or an error 100 reply fixes the total, so lastRow takes the
			// batch's final row number.
			if ((offset == 0) || (err == IRISConnection.ALLOW_ERROR_100)) {
				statement.fetchDone = true;
				lastRow = lastFetchedRow;
			}
			if ( rows == 0 )
				return false;
		
			// The row holder is built on the first fetch only; an updatable result set gets one
			// extra column slot.
			if ( currentRow == 0) {
				if ((statement.myResultSet != null) && (statement.myResultSet instanceof IRISUpdatableResultSet))
					rsRow = new ResultSetRow(statement.columns.size() + 1, statement.input.wire.getOffset());
				else
					rsRow = new ResultSetRow(statement.columns.size(), statement.input.wire.getOffset());
			}
			if ( offset > 0 )
				currentRow = offset;
			else
			   currentRow = lastRow;
			// A row that cannot be indexed once the server has reported end of data puts the
			// cursor after last.
			if ((rsRow.indexRow(statement.input.wire.getBuffer(), statement.input.wire.getEndLength(), statement.input.wire.getOffset()) == false) 
				&& statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			else 
				return true;
		
		}
	}
	
}
