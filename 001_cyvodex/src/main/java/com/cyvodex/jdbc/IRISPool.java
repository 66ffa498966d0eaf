package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.PooledConnection;

/**
 * Tracks physical connections as devices split between an idle queue and an in-use queue;
 * maxPoolSize bounds the sum of both. The write lock guards paths that open connections or drain
 * the pool; checkout and release share the read lock and rely on the queues' own thread safety.
 */
public class IRISPool {
	private int maxPoolSize = 40;
	private int minPoolSize = 0;
	private int connectionWaitTimeout = 0;
	LinkedBlockingQueue<Device> idlePool;
	LinkedBlockingQueue<Device> inUsePool;
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	long maxActiveConnections;
	long hits = 0;
	long misses = 0;
	long timedConnectionHits = 0;

	/**
	 * Only idlePool is created here; inUsePool stays null and the limits keep their field
	 * defaults.
	 */
	public IRISPool() {
		idlePool = new LinkedBlockingQueue<Device>();
	}
	
	IRISPool( ConnectionParameters cp ) throws SQLException {
		initStats();
		// Pool limits come only from an IRISConnectionPoolDataSource; other parameter types keep
		// max 40, min 0, wait 0.
		if ( cp instanceof IRISConnectionPoolDataSource ) {
			IRISConnectionPoolDataSource ds = (IRISConnectionPoolDataSource) cp;
			maxPoolSize = ds.maxPoolSize;
			minPoolSize = ds.minPoolSize;
			connectionWaitTimeout = ds.connectionWaitTimeout;
		}
		// Both queues must exist before warm-up, because createNewIdlePooledConnection reads both
		// sizes.
		inUsePool = new LinkedBlockingQueue<Device>();
	    idlePool = new LinkedBlockingQueue<Device>();
		for ( int i=0; i<minPoolSize; i++ ) {
		  createNewIdlePooledConnection( cp );
		}
		
	}
	
	/**
	 * Changes limits only; existing connections are not opened or closed to match them.
	 */
	void update( IRISConnectionPoolDataSource ds ) {
		maxPoolSize = ds.maxPoolSize;
		minPoolSize = ds.minPoolSize;
		connectionWaitTimeout = ds.connectionWaitTimeout;
	}
	
	void initStats() {
		hits = 0;
		misses = 0;
		maxActiveConnections = 0;
		timedConnectionHits = 0;
	}
	/**
	 * creates a new connection, adds its device to the idle pool and marks the connection closed
	 */
	boolean createNewIdlePooledConnection( ConnectionParameters cp ) throws SQLException {
		rwl.writeLock().lock();
		try {
			IRISConnection conn;
			// A maxPoolSize of 0 means nothing is ever created here, unlike
			// createNewPooledConnection, where 0 means no limit.
			if ( (inUsePool.size() + idlePool.size()) < maxPoolSize ) {
				conn = new IRISConnection( cp );
				idlePool.add(conn.device);
				// Only the wrapper is marked closed; its device stays open in idlePool for reuse.
				conn.closed=true;
				conn = null;
				return true;
			}
		}
		finally {
			rwl.writeLock().unlock();
		}
		return false;
	}
	
	/**
	 * this will init the pool with the min number of pooledConnections
	 */
	synchronized void createMinPooledConnections( ConnectionParameters cp ) throws SQLException {
		while ( (idlePool.size() + inUsePool.size()) < minPoolSize ) {
			// Stops when the pool reaches maxPoolSize, so the loop ends even when minPoolSize
			// exceeds maxPoolSize.
			if ( !createNewIdlePooledConnection( cp ) )
				break;
		}
	}
	
	IRISPooledConnection getPooledConnection(ConnectionParameters cp) throws SQLException, InterruptedException {
		IRISPooledConnection pc;
		// Reuse an idle device first (a hit), then open a new one (a miss), and only then block.
		pc = checkoutConnection(cp);
		if (pc != null) {
			return pc;
		}
		//No idle connection available, so try to create a new one
		pc = createNewPooledConnection(cp);
		if (pc != null) {
			return pc;
		}
		//Max pool size is reached: wait up to connectionWaitTimeout seconds for an idle connection, otherwise an SQLException is thrown
		return checkoutTimedConnection(cp);
	}
	
	void recycleInUseConnections() {
		rwl.writeLock().lock();
		try {
			int loop = 0, inUse = inUsePool.size();
			while (loop < inUse) { 
				try {
					Device dev = inUsePool.poll();
					loop++;
					// Removed from inUsePool and flagged, so releaseConnection will close it
					// instead of returning it to idle.
					dev.markedToClose = true;
				}
				catch (Exception e) {
					e.getMessage();
				}
			}
		}finally {
			rwl.writeLock().unlock();
		}
	}
	
	void releaseConnection(Device dev) {
		rwl.readLock().lock();
		try {
          // A connectionLifetime of 0 means no age limit.
          if ( dev.markedToClose  || (( dev.conParams.connectionLifetime != 0 ) && 
                  dev.hasElapsed( dev.conParams.connectionLifetime )) ) {
    		  inUsePool.remove(dev);
    		  dev.close(); //Closing this device connection
    	  }
          else if (maxPoolSize == 0 || idlePool.size() + inUsePool.size() <= maxPoolSize) { //removed from inUseQueue and added into pool
              dev.resetConnection();
              dev.conParams = (ConnectionParameters) dev.conParams.clone();
              inUsePool.remove(dev); //remove it from inUsePool queue as no longer is being used
    		  idlePool.add(dev); //available connections of this pool, so this connection can be reused.
    	  }
	  else {// pool is over its maximum size: close the device
  		  inUsePool.remove(dev);
  		  dev.close(); //Closing this device connection
	  }
		}
		catch (Exception e) {
			// Errors are swallowed; releasing never throws to the caller. The device is closed.
			e.getMessage();
			dev.conParams.logFile = null;
			inUsePool.remove(dev);
			try {
				dev.close();
			} catch (SQLException ex) {
			}
		} finally {
			rwl.readLock().unlock();
		}
	}
	
	IRISPooledConnection checkoutConnection( ConnectionParameters cp ) throws SQLException {
		Device dev = null;
		rwl.readLock().lock();
		try {
			dev = idlePool.poll();
			if ( dev == null )
				return null; 
			return getPooledConnectionFromDevice( cp, dev ); 
		}
		finally {
			rwl.readLock().unlock();
		}
	}
	
    IRISPooledConnection checkoutTimedConnection(ConnectionParameters cp) throws SQLException, InterruptedException {
		// The wait holds no lock, so releasing threads are not held up behind a queued writer.
		// With the default timeout of 0, poll returns null at once, so a full pool fails
		// immediately instead of waiting.
		Device dev = idlePool.poll(connectionWaitTimeout, TimeUnit.SECONDS);
  		rwl.readLock().lock();
    	try {
    		IRISPooledConnection pc = null;
  	    	if (dev == null)
  	    		throw new SQLException("maxPool size is reached and connection wait timeout was exceeded!");
  	        // Counts successful waits even when the device then fails validation.
  	        synchronized (this) { timedConnectionHits ++; }
  	    	pc = getPooledConnectionFromDevice(cp, dev);
      		if (pc != null) {
      			return pc;
      		}
      		throw new SQLException("maxPool size is reached and the released connection failed its reset and ping!");
    	} finally {
    		rwl.readLock().unlock();
    	}    	
    }
	
	/**
	 * creates a new pooled connection, adds its device to the in-use pool
	 * and returns it to the caller; returns null when the pool is full
	 */
	IRISPooledConnection createNewPooledConnection(  ConnectionParameters cp ) throws SQLException {
		rwl.writeLock().lock();
		try {
			// The size check and the insert run under the write lock, so two callers cannot both
			// pass the check and exceed the maximum.
			if ( maxPoolSize != 0 && (inUsePool.size() + idlePool.size()) >= maxPoolSize ) {
				return null;
			}
			IRISPooledConnection conn = new IRISPooledConnection( cp );
			inUsePool.add( conn.device );
			conn.device.needsReset = true;
			setMisses();
			setMaxPhysicalConnections();
			return conn;
		}
		finally {
			rwl.writeLock().unlock();
		}
	}
	
	IRISPooledConnection getPooledConnectionFromDevice( ConnectionParameters cp, Device dev ) throws SQLException {
		// Without ping, a device is reused after a reset only. With ping, it is accepted if either
		// the reset or the ping succeeds.
		if ( !cp.ping ) {
			inUsePool.add( dev );
			dev.resetConnection();
			dev.needsReset = true;
			setHits();
			return new IRISPooledConnection(dev);
		}
		if ( dev.resetConnection() || dev.ping() ) {
			inUsePool.add( dev );
			dev.needsReset = true;
			setHits();
			return new IRISPooledConnection(dev);
		}
		// A failed device is closed and the rest of the idle queue is re-pinged. The result is
		// null either way, so the caller goes on to open a new connection.
		dev.close();
		if ( idlePool.size() == 0 )
			return null;
		cleanIdleConnectionPool(cp);
		return null;
	}
	
	/**
	 * Rebuilds the idle queue with only the devices that answer a ping, then puts them back into
	 * idlePool.
	 */
	void cleanIdleConnectionPool( ConnectionParameters cp ) throws SQLException {
		rwl.readLock().lock();
		try {
			Device dev = null;
			LinkedBlockingQueue<Device> tmpIdlePool = new LinkedBlockingQueue<Device>(); 
		    while(idlePool.size() != 0 )  {
		    	dev = idlePool.poll();
		    	new IRISPooledConnection(dev);
		    	if ( !dev.ping() ) {
		    		dev.close();
		    	}
		    	else {
		    		try {
		    			tmpIdlePool.put(dev);
		    		} catch (InterruptedException e) {
    			         e.printStackTrace();
    		        }
		    		if ( dev.needsReset )
		                dev.resetConnection();
		    		
		    	}
		    }
  		    idlePool.addAll(tmpIdlePool);		    
		} finally {
			rwl.readLock().unlock();
		}		
	}
	
	void removeIdleConnections() {
	    // Close errors are ignored so one bad device does not stop the drain.
	    while(idlePool.size() != 0 ) {
	    	try {
	    		idlePool.poll().close();
	    	} catch (Exception e) {
	    	} 
	    }
	}
	
	void pruneIdleConnections(int remaining) {
		// Closes idle devices only, until the total is no more than remaining. With 10 idle, 5 in
		// use and remaining 8, it closes 7; with remaining 3, all 10 go and the 5 in-use devices
		// stay.
		while(idlePool.size() != 0 && (idlePool.size()+ inUsePool.size()) > remaining) {
			try {
				idlePool.poll().close();
			} catch (Exception e) {
			}
		}
	}	
	
	void removeInuseConnections() {
	    while(inUsePool.size() != 0 ) { 
	    	try {
	    		inUsePool.poll().close();
	    	} catch (Exception e) {
	    		e.getMessage();
	    	} 
	    }
	}
	
	boolean IsEmpty() {
		rwl.readLock().lock();
		try {
			if ( ( idlePool.size() + inUsePool.size() ) == 0 ) {
				return true;
			}
			return false;
		}
		finally {
			rwl.readLock().unlock();
		}
	}
		
	/**
	 * Returns null when idle is empty; it neither moves the device to inUsePool nor counts a hit.
	 */
	PooledConnection getPooledConnection() throws SQLException {
		Device dev = null;
		if ( idlePool.size() > 0 )
			dev = idlePool.poll();
		if ( dev != null ) {
			return new IRISPooledConnection(dev);
		}
		return null;
	}
	
	void restartIdleConnectionPool() throws SQLException {
		// In-use devices are untouched; only idle devices are closed and the statistics reset.
		for (Device dev : idlePool) {
			dev.close();
		}
		removeIdleConnections();
		initStats();
	}

	public void restartConnectionPool()  throws SQLException {
		rwl.writeLock().lock();
		try {
			removeIdleConnections();
			removeInuseConnections();
		}
		finally {
			rwl.writeLock().unlock();
		}
	}
	
	public int getPoolCount() {
		return idlePool.size();
	}
	
	void setMaxPoolSize(int max) {
		maxPoolSize = max;
	}
	
	int getMaxPoolSize() {
		return maxPoolSize;
	}
	
	int getConnectionWaitTimeout() {
		return connectionWaitTimeout;
	}
	
	void setConnectionWaitTimeout(int timeout) {
		connectionWaitTimeout = timeout;
	}

	void setMinPoolSize(int min) {
		minPoolSize = min;
	}
	
	int getMinPoolSize() {
		return minPoolSize;
	}
	
	//-- Stats
	public double getHitRatio() {
		// With 3 hits and 1 miss the ratio is 0.75. With no requests it is 0.0, so getMissRatio
		// reports 1.0.
		if ((hits+misses) == 0 ) 
			return 0.0; //Undefined
		return (hits/(double)(hits+misses));	
	}

	public double getMissRatio() {
		return (1.0 - getHitRatio());	
	}

	void setMaxPhysicalConnections() {
		// Called after the new device is added, so the peak includes it.
		long currentConn = getCurrentPhysicalConnections();
		if ( currentConn > maxActiveConnections )
			maxActiveConnections = currentConn;
	}
	
	public long getMaxPhysicalConnections() {
		return maxActiveConnections;
	}
	
	 long getCurrentPhysicalConnections() {
		return (idlePool.size()+inUsePool.size());
	}
	
	// Number of requests that needed a new physical connection
	public long getMissed() {
		return misses;
	}
	
	// Number of requests served from an existing pooled connection
	public long getHits() {
		return hits;
	}
	
	public long getTimedConnectionHits() {
		return timedConnectionHits;
	}
	
	/**
	 * Synchronized because checkouts run concurrently under the shared read lock.
	 */
	synchronized void setHits() {
		hits++;
	}
	
	synchronized void setMisses() {
		misses++;
	}
	
	/* Cleans stats */
	public void resetStats() {
		initStats();
	}
}
