package com.cyvodex.jdbc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The connection's server-side prepares, keyed by server cursor number. An entry's ownedBy is the
 * statement executing on its cursor (an open result set, a prepared query, a cursor kept for
 * generated keys); only unowned entries can be taken by another statement or evicted by
 * IRISConnection.updateCache. refCount counts the uses, so the least used go first.
 */
class PrepareCollection extends HashMap<Integer, IRISConnection.CachedPrepare>
{
    private static final long serialVersionUID = 1L;

    /**
     * How many entries one updateCache pass frees: a fifth of the default cache size of 500;
     * IRISConnection.setStatementMaxCacheSize keeps it at a fifth.
     */
    int cachedStatementsToRemove = 100;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Cache key of each entry: preparsed SQL followed by its parameter info text.
     */
    private final Map<Integer, String> keys = new HashMap<Integer, String>();

    void writeLock()
    {
        lock.writeLock().lock();
    }

    /**
     * Does nothing when this thread does not hold the lock (updateCache also calls it from its
     * error path).
     */
    void releaseWriteLock()
    {
        if (lock.isWriteLockedByCurrentThread())
            lock.writeLock().unlock();
    }

    @Override
    public IRISConnection.CachedPrepare put(Integer cursor, IRISConnection.CachedPrepare cp)
    {
        writeLock();
        try
        {
            keys.put(cursor, cp.sqlText + (cp.additionalParameterInfo == null ? "" : cp.additionalParameterInfo.toString()));
            return super.put(cursor, cp);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    @Override
    public IRISConnection.CachedPrepare remove(Object cursor)
    {
        writeLock();
        try
        {
            keys.remove(cursor);
            return super.remove(cursor);
        }
        finally
        {
            releaseWriteLock();
        }
    }

    @Override
    public void clear()
    {
        writeLock();
        try
        {
            keys.clear();
            super.clear();
        }
        finally
        {
            releaseWriteLock();
        }
    }

    int getUnownedCount()
    {
        writeLock();
        try
        {
            int n = 0;

            for (IRISConnection.CachedPrepare cp : values())
                if (cp.ownedBy == null)
                    n++;

            return n;
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Finds the prepare of key (preparsed SQL + parameter info text) that stmt may use: one it
     * already owns, else an unowned one. The entry is then owned by stmt and its use counted.
     * Null when there is none.
     */
    IRISConnection.CachedPrepare GetStatement(String key, IRISStatement stmt)
    {
        writeLock();
        try
        {
            IRISConnection.CachedPrepare found = null;

            for (Map.Entry<Integer, String> e : keys.entrySet())
            {
                if (!e.getValue().equals(key))
                    continue;

                IRISConnection.CachedPrepare cp = super.get(e.getKey());

                if (cp == null)
                    continue;

                if (cp.ownedBy == stmt)
                {
                    found = cp;
                    break;
                }

                if (cp.ownedBy == null && found == null)
                    found = cp;
            }

            if (found == null)
                return null;

            found.ownedBy = stmt;
            found.refCount++;

            return found;
        }
        finally
        {
            releaseWriteLock();
        }
    }

    boolean isOwner(int cursor, IRISStatement stmt)
    {
        writeLock();
        try
        {
            IRISConnection.CachedPrepare cp = super.get(cursor);

            return cp != null && cp.ownedBy == stmt;
        }
        finally
        {
            releaseWriteLock();
        }
    }

    void markAsBeingExecuted(int cursor, IRISStatement stmt)
    {
        writeLock();
        try
        {
            IRISConnection.CachedPrepare cp = super.get(cursor);

            if (cp != null)
                cp.ownedBy = stmt;
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * Only the statement that owns the entry releases it.
     */
    void markAsNotBeingExecuted(int cursor, IRISStatement stmt)
    {
        writeLock();
        try
        {
            IRISConnection.CachedPrepare cp = super.get(cursor);

            if (cp != null && cp.ownedBy == stmt)
                cp.ownedBy = null;
        }
        finally
        {
            releaseWriteLock();
        }
    }
}
