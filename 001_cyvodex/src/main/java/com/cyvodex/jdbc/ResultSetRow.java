package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.List;

/**
 * This class implements an index into a row buffer.
 */
class ResultSetRow
{
    /**
     * Offsets of the current row's columns; the last entry is where the next row starts, or 0 once
     * the buffer ran out.
     */
    int [] rowIndex;          
    int [] colIndex;          
    int [] colIndexOffsets;   
    boolean m_fastSelect;     
    ListItem li;
    boolean newBuffer;
    private int m_colCount;       // the count of columns in a row (not including the row length column).
    private int m_firstOffset;    // the offset of the next row.
    boolean partialIndex;

    /**
     * This constructor leaves colIndex null and m_fastSelect false, so rows are indexed element by
     * element.
     */
    ResultSetRow(int count, int offset ) {
        super();
        m_colCount = count;
        m_firstOffset = offset;
        newBuffer = true;
        partialIndex = false;
    }
    ResultSetRow (int rowItemCount, List<IRISStatement.Column> cols, int offset) {
        super();
        int colIndexSize = cols.size() + 1;
        colIndex = new int[colIndexSize]; //The first element is the length of the row of data
        // Slot 0 maps to index[0], the start offset of the row's first element.
        colIndex[0] = 0;
        for (int i = 0; i < cols.size(); i++){
            // slotPosition is taken as 1-based, and index[k] holds the start of element k+1, so
            // subtracting 1 selects that column's start.
            colIndex[i + 1] = cols.get(i).slotPosition - 1;
        }
        m_fastSelect = true;
        li = null;
        m_colCount = rowItemCount;
        m_firstOffset = offset;
        newBuffer = true;
        partialIndex = false;
    }
    
    ResultSetRow(List<IRISStatement.Column> cols, int rowItemCount, int offset ) {
        super();
        int colIndexSize = cols.size();
        colIndex = new int[colIndexSize];
        for (int i = 0; i < colIndexSize; i++){
            colIndex[i] = cols.get(i).slotPosition - 1;
        }
        m_fastSelect = true;
        li = null;
        m_colCount = rowItemCount;
        m_firstOffset = offset;
        newBuffer = true;
        partialIndex = false;
    }

    /**
     * Indexes the first row at once, from the reader's current offset up to its end length.
     */
    ResultSetRow (int count, ListReader outParamList)  throws SQLException
    {
        super();
        m_colCount = count;
        m_firstOffset = outParamList.getOffset();
        newBuffer = true;
        partialIndex = false;
        indexRow (outParamList.getBuffer(), outParamList.getEndLength());
    }
    ResultSetRow (int count, byte [] inBuffer)  throws SQLException
    {
        super();
        m_colCount = count;
        m_firstOffset = 0;
        newBuffer = true;
        partialIndex = false;
        indexRow (inBuffer, inBuffer.length);
    }
    
    private void Update(int [] index){
        newBuffer = false;
        if(m_fastSelect)
        {
            //Add the row length as the last element to the index of columns
            int colIndexSize = colIndex.length;
            // One extra slot holds li.nextOffset, so the last entry of rowIndex is still where the
            // next row begins.
            colIndexOffsets = new int[colIndexSize + 1];
            for (int ii = 0; ii < colIndexSize; ii++){
                colIndexOffsets[ii] = index[colIndex[ii]];
            }
            // Add the offset of the next row
            colIndexOffsets[colIndexSize] = li.nextOffset;
            // The array is fully filled before it is published to rowIndex under this object's
            // monitor.
            synchronized (this) {
                rowIndex = colIndexOffsets;
            }
        }
        else {
            synchronized (this) {
                rowIndex = index;
            }
        }
    }

    /**
     * This method will create an index to the columns of the next row in buffer.
     * If the complete row of data is not in the passed buffer, then false is returned, otherwise true is 
     * returned if the row has been indexed.
     */
    boolean indexRow (byte []buffer, int Length, int offset) throws SQLException {
        // Marks the buffer as new, so indexing starts at offset instead of continuing from the
        // previous row.
        m_firstOffset = offset;
        newBuffer = true;
        return indexRow( buffer, Length);
    }
    boolean indexRow (byte []buffer, int Length) throws SQLException{
        int i = 0;
        int j = 0;
        int [] index = new int [m_colCount + 1];
        
        // A new buffer starts once at m_firstOffset; later calls continue from the last entry of
        // rowIndex.
        if (newBuffer == true) {
            i = m_firstOffset;
            m_firstOffset  = 0;
        }
        else i = rowIndex[rowIndex.length - 1];
        partialIndex = false;
        if (m_fastSelect){
            if (i >= Length) {
                // Resetting the last entry to 0 makes a later call without a new buffer restart at
                // offset 0.
                if (rowIndex != null) rowIndex[rowIndex.length - 1] = 0;
                return false;
            }
            if (li == null) li = new ListItem(buffer);
            else if (newBuffer) li.buffer = buffer;
            // Length becomes the value DBList.getListElement returns and bounds the column scan; i
            // moves to the row element's data.
            Length =  DBList.getListElement(i, li);
            i = li.dataOffset;
            // A row element with no data reports every column as absent (-1).
            if (li.dataLength == 0) {
                for (; j < m_colCount; j++)
                    index[j] = -1;
                Update(index);
                return true;
            }
        }
        for(; j <= m_colCount; j++)
        {
            if (i > Length) {throw new SQLException("CacheResultSetRow::createIndexRowCursor offset out of range.");}
            else if (i == Length) {
                if (j == 0) { // The complete row of data, including the length byte, is not in the buffer
                    if (rowIndex != null) rowIndex[rowIndex.length - 1] = 0;
                }
                else {
                    if (m_fastSelect){
                        // In fast select a row that ends before m_colCount columns still counts as
                        // complete; the start offsets of the missing columns, index[j-1] onward,
                        // become -1.
                        for(; j <= m_colCount; j++)
                            index[j - 1] = -1;
                        Update(index);
                        return true;
                    }
                    // Outside fast select, running out of buffer mid-row flags a partial index and
                    // returns false.
                    partialIndex = true;
                    if (newBuffer) {
                        if (rowIndex != null) rowIndex[rowIndex.length - 1] = 0;
                    }
                }
                return false;
            }
            if(j == 0)     //read the row length.  It will be read by DBList.getListElement in the fast select mode.
                index[0] = i;
            else
            {
                // A nonzero first byte is the whole element length, header included, so 05
                // advances i by 5.
                if (buffer[i] != 0)  //if buffer[i], then this is a small list
                {
                    i += (buffer[i] & 0xff);
                }
                else
                {
                    // Zeros at i, i+1 and i+2 mark a 7-byte header with the size read
                    // little-endian from i+3..i+5. Otherwise i+1..i+2 hold the size after a 3-byte
                    // header, so 00 2C 01 gives 300 and i advances 303.
                    if ((buffer[i + 1] == 0) && (buffer[i + 2] == 0))
                    {
                        if ( i + 6 < Length) //size is an int
                            i += (( (buffer[i+3] & 0xff) | ( (buffer[i+4] & 0xff) << 8 ) | ( (buffer[i+5] & 0xff) << 16) ) + 7);
                    }
                    else if (i + 2 < Length) //size is a short
                        i += (( (buffer[i + 1] & 0xff ) | ( (buffer[i + 2] & 0xff) << 8 )) + 3);
                }
                index[j] = i;
            }
        }
        Update(index);
        return true;
    }
    /**
     * Indexes totalLists consecutive list elements in buffer, starting at startingOffset.
     * @return an array of ints that represents an index of element offsets.
     */
    static int [] indexLists (byte []buffer, int Length, int startingOffset, int totalLists) 
        throws SQLException {
        int i = startingOffset;
        int [] index = new int [totalLists + 1];
        for( int j = 0 ; j <= totalLists; j++)
        {
            if (i >= Length) {throw new SQLException("ListIndex error, offset out of range.");}
            if(j == 0)     //read the row length
                index[0] = i;
            else
            {
                if (buffer[i] != 0)  //if buffer[i], then this is a small list
                {
                    i += (buffer[i] & 0xff);
                }
                else
                {
                    if ((buffer[i + 1] == 0) && (buffer[i + 2] == 0))
                    {
                        if ( i + 6 < Length) //size is an int
                            i += (( (buffer[i+3] & 0xff) | ( (buffer[i+4] & 0xff) << 8 ) | ( (buffer[i+5] & 0xff) << 16) ) + 7);
                    }
                    else if (i + 2 < Length) //size is a short
                        i += (( (buffer[i + 1] & 0xff ) | ( (buffer[i + 2] & 0xff) << 8 )) + 3);
                }
                index[j] = i;
            }
        }
        return index;
    }
    /**
     * Returns the offset within buffer of column Index.
     */
    int getOffset(int Index) {
        return rowIndex[Index];
    }

    /**
     * Start offset of the next row, or 0 after the buffer was exhausted.
     */
    int getLastOffset() {
        return rowIndex[rowIndex.length - 1];
    }
}
