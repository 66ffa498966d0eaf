package com.cyvodex.jdbc;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A <code>BatchUpdateException</code> that records per-row update counts and
 * the exceptions raised for individual rows of a batch.
 */
@SuppressWarnings( {"unchecked", "rawtypes"})
public final class BatchUpdateStatus
	extends 
	BatchUpdateException 
{
	private static final long serialVersionUID = 4282857442048743072L;
	
	/**
	 * The update count of each row in the batch.
	 */
	int updateCount[] = null;
	

	/**
	 * Current exception retrieved in case of any exception.
	 * The iterator may be used in calling this method or if explicit iteration
	 * is needed.
	 */
	private volatile SQLException currentException= null;
	
	/**
	 * Map of the rows that have errors.
	 */
	private ConcurrentSkipListMap<Integer, SQLException> rowErrors = null;
	
	/**
	 *  Iterator for this map
	 */
	private Iterator<SQLException> iterator = null;
	
	/**
	 * For the row errors.
	 */
	private Integer[] arrayOfErroredRows = null;

	/**
	 * Constructor
	 * 
	 * @param rowSets Count of rows in operation.
	 * @param fill Value to fill them
	 */
	BatchUpdateStatus(
		int rowSets,
		int fill)
	{
		/*
		 * Objects
		 */
		rowErrors = new ConcurrentSkipListMap<Integer, SQLException>();

		/*
		 * Allocate row set.
		 */
		updateCount = new int[rowSets];
		
		/**
		 * Set all to prespecified condition
		 */
		if (fill != 0)
		Arrays.fill(updateCount, fill);
	}
	/**
	 * Set an exception for a given row
	 *  @param sqlEx {@link SQLException} triggered.
	 */
	void setException(
		SQLException sqlEx,
		boolean atEnd,
		int rowNumber) throws BatchUpdateException
	{
		// The row is marked failed before its exception is recorded. A row outside the array
		// throws here, before anything is stored.
		updateCount[rowNumber] = Statement.EXECUTE_FAILED;
		
		/**
		 * Not a simple exception. It has a row number.
		 */
		if (sqlEx instanceof SQLValidationException)
		{
			 ((SQLValidationException) sqlEx).setRowNumber(rowNumber);
		}
		
		// Only one map entry is kept per row, and later errors on that row are chained to it. For
		// example, two errors on row 3 give getErrors() == 1.
		SQLException existsEx = rowErrors.get(rowNumber);
		if (existsEx == null)
			{
				rowErrors.put(rowNumber, sqlEx);
			}
		else
		{
			existsEx.setNextException(sqlEx);
		}

		// A terminal error marks every row failed and throws this object.
		if (atEnd) {
			Arrays.fill(updateCount, Statement.EXECUTE_FAILED);
			throw this;
		}
	}
		
	/**
	 * Set another exception on row assumed to be zero (even single case of
	 * "update" that can fail late).
	 * 
	 * @param sqlEx {@link SQLException} triggered
	 * 
	 */
	void setException(SQLException sqlEx, boolean atEnd)
		throws
		BatchUpdateException
	{
		updateCount[0] = Statement.EXECUTE_FAILED;
		// Unlike the row overload, this replaces any earlier row 0 exception instead of chaining
		// to it.
		rowErrors.put(0, sqlEx);
		if (atEnd)
		{
			Arrays.fill(updateCount, Statement.EXECUTE_FAILED);
			throw this;
		}
	}
	
	void setServerUpdateCount(int row, int value) throws SQLException {
		// A server-reported failure becomes a row exception, so the row shows up in getRowErrors
		// and rowErrored.
		if (value ==  Statement.EXECUTE_FAILED) {
			setException(new SQLValidationException("Server Exception!"), false, row);
		} else
			updateCount[row] = value;
	}
	
	/**
	 * Return an array of rows with errors
	 */
	public Integer[]
	getRowErrors()
	{	
		// The array is built once. Errors recorded after the first call are not in it.
		if (arrayOfErroredRows == null)
			arrayOfErroredRows = rowErrors.keySet().toArray(new Integer[0]);
		return arrayOfErroredRows;
	}
	
	/**
	 *  Get a collection over all the exceptions that have been stored.
	 *  @return a collection over all the exceptions in the class.
	 */
	public Collection<SQLException>
	getAllExceptions()
	{
		return rowErrors.values();
	}
	/*
	 * Methods from BatchUpdateException
	 */
	/**
	 * Advance to the next stored exception. This returns this object, which then
	 * reports the details of that exception, or <code>null</code> when there are no more.
	 */
	@Override
	public SQLException
	getNextException()
	{
		// One iterator is shared with CurrentException and iterator(), so walks through the errors
		// move a single common position.
		try
		{
		if (iterator == null)
			iterator = rowErrors.values().iterator();
		// The map iterates in ascending row order. The caller gets this object back, and its
		// getMessage, getSQLState and getErrorCode then describe the exception just reached.
		currentException = iterator.next();
		return this;
		} catch (Exception ex)
		{
			// At the end, the position is reset so that the next call starts again from the first
			// row.
			iterator = null;
			currentException = null;
			return null;
		}
	}  
	
	/**
	 * Get the update counts of all rows.
	 */
	@Override
	public int[]
	getUpdateCounts()
    {
		return updateCount;
    }
	
	  /*
	   * Now local methods.
	   */
	
	/**
	 * Return whether any exception was recorded.
	 */
	public boolean
	hadException()
	{
		return getErrors() > 0;
	}
	
	/**
	 * Return if a row was the subject of an error
	 * 
	 * @return true : exception, false : no exception
	 */
	
	public boolean rowErrored(int row) {
		return rowErrors.containsKey(row);
	}

	/**
	 * Return current exception (normalized)
	 */
	SQLException 
	CurrentException()
	{
		// The first stored exception becomes current lazily, so getMessage works before any
		// explicit iteration.
		if (currentException == null)
		{
			if (iterator == null)
			{
				if (rowErrors == null)
				{
					currentException = null;
					return currentException;
				}
				else
					iterator = rowErrors.values().iterator();
			}
			if (iterator.hasNext())
				currentException = iterator.next();
		}
		return currentException;
	}

	/**
	 * Get number of exceptions
	 */
	public int 
	getErrors()
	{
		return rowErrors.size();
	}
	
	/*
	 * Implement Iterable.
	 */
	@Override
	public Iterator<Throwable> iterator()
	{
		// Calling this restarts the shared position and clears the current exception.
		iterator = rowErrors.values().iterator();
		currentException = null;
		/*
		 * Implement with an anonymous class.
		 */
		return new Iterator<Throwable>()
		{
			/**
			 * (Non-Javadoc)
			 * 
			 * @see java.util.Iterator#hasNext()
			 */
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			/**
			 * (non-Javadoc)
			 * 
			 * @see java.util.Iterator#next()
			 */
			@Override
			public Throwable 
			next()
			{
				// Every element returned is this same object, with its current exception moved
				// forward one row.
				Throwable throwable = getNextException();
				if (throwable == null) {
					throw new NoSuchElementException();
				}
				return throwable;
			}
			
			/**
			 * (non-Javadoc)
			 * 
			 * @see java.util.Iterator#remove()
			 */
			@Override
			public void
			remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/*
	 * Methods from SQLException
	 * 
	 * @return a String indicating the text error
	 */
	@Override
	public String
	getMessage()
	{
		// The message is that of the current row exception, not of the batch.
		if (CurrentException() == null)
			return null;
		else
			return currentException.getMessage();
	}
	
	/**
	 * Get the SQLState description of the current exception.
	 * 
	 * @return a String indicating the SQL state.
	 */
	@Override
	public String
	getSQLState()
	{
		if (CurrentException() == null)
			return null;
		else
			return currentException.getSQLState();
	}
			
	@Override
	public int
	getErrorCode()
	{
		if (CurrentException() == null)
			return 0;
		else
			return currentException.getErrorCode();
	}

	/*
	 * Low level mechanism
	 * 
	 * Throw this exception within a processing context.
	 */
	/**
	 * Throw this batch exception, recording the given exception on row zero if no
	 * error has been recorded yet.
	 * @param sqlEx - the exception to be recorded
	 * @throws BatchUpdateException always, this object.
	 */
	void
	throwException(SQLException sqlEx) throws BatchUpdateException
	{
		// The given exception is recorded only if no row error exists yet. Otherwise it is dropped
		// and the existing errors are reported.
		if (rowErrors.size() == 0)
		{
			rowErrors.put(0, sqlEx);
			// Makes the recorded exception current, so getMessage on the thrown object reports it.
			CurrentException();
		}
		throw this;
	}
	
	void
	throwException(String string) throws BatchUpdateException
	{
		if (rowErrors.size() == 0) {
			SQLException ex = new SQLException(string);
			rowErrors.put(0, ex);
			CurrentException();
		}
		throw this;
	}
}
