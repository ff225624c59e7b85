package com.fenrenix.bis;

/** The BISDataset interface represents a rowset. A method "moves" the 
 * current position to the next record in the rowset.
 * <p>
 * Each BISDataset will have associated metadata describing the 
 * attributes of the set.
 * @see com.fenrenix.bis.BISDatasetMetaData
 * @see com.fenrenix.bis.BISException
 */
public interface BISDataset 
{
    /**
     * Release any resources associated with this <code>BISDataset</code>. Use of a 
     * <code>BISDataset</code> once it is closed has undefined consequences.
     * @throws <code>BISException</code> if any unrecoverable error occurs. The 
     * error string is available via the method
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void close() throws BISException;

    /**
     * Move to the first record in the rowset. 
     * The current row position must be in range:
     * zero <= current row position < total rows.
     * @return true
     *     if the current row position  points to a valid row
     * @return false		
     *     if there are no rows in this rowset
     * @throws <code>BISException</code> 
     *     if any unrecoverable error occurs. The error is available as a string via 
     * the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see nextRecord
     */
    public boolean firstRecord() throws BISException;

    /**
     * Get the current
     * distance from the first record in the dataset. A successful
     * return implies that there is a valid row at the returned
     * position.
     * @return int
     * The current ordinal position in the Dataset
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public int getCurrentRecordPosition() throws BISException;

    /** 
     * Get the metadata for this rowset.
     * @return <code>BISDatasetMetaData</code>
     * An object representing the metadata for this rowset
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. 
     * The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public BISDatasetMetaData getMetaData() throws BISException;

    /** 
     * Get the value in a field the current row, specified by the ordinal position.
     * @param columnOrdinal int
     * Ordinal position of the field to retrieve<br>
     * The first field is 0. The last field is the total number of fields in the<br>
     * rowset minus 1 (total -1). If the ordinal position does not identify a field
     * an exception results.
     * @return string
     * containing the value of the field
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. The error is available as a string via 
     * the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see getString(String columnName)
     */
    public String getString(int columnOrdinal) throws BISException;

    /** 
     * Get the value of a <code>VARCHAR</code>field
     * in the current row, specified by the column name.
     * @param columnName String
     * Name of the field whose value is to be returned.<br>
     * The row to be retrieved. If an empty string or column name that
     * is not part of the row is specified, an exception results.
     * @return String consisting of zero or more characters
     * containing the value of the field
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. The error is available as a string via 
     * the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see getString(int columnOrdinal)
     */
    public String getString(String columnName) throws BISException;

    /** 
     * Check whether the position of the 
     * current row is at or beyond the last record.
     * @return true
     * if the last row has been reached or if there are no records<br>
     * in the rowset.
     * @return false
     * if the position of this current row is not at or beyond<br>
     * the last record.
     * @throws  <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see previousRecord
     * @see firstRecord
     * @see nextRecord
     */
    public boolean lastRecord() throws BISException;

    /** 
     * Move to the next row.
     * @return true
     * if the current position was set to a valid row in the rowset
     * @return false
     * if the current row position  after this call points to the end of the rowset
     * (i.e. current row position == total rows) since there are no more records
     * between the current record and the end of the rowset.
     * @throws  <code>BISException</code> 
     * if any unrecoverable error occurs. 
     * The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see previousRecord
     * @see firstRecord
     * @see lastRecord
     */
    public boolean nextRecord() throws BISException;

    /** 
     * Move to the previous row.
     * @return true
     * if the current position was set to a valid row in the rowset 
     * @return false
     * if the current  row position  is -1 after this call, <br>
     * i.e. it is before the beginning of the rowset.
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. 
     * The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see nextRecord
     */
    public boolean previousRecord() throws BISException;

    /**
     * Set the current row position. <br>
     * The current row position must be in range:
     * zero <= current row position < total rows
     * @param rowPosition Distance from the first record to which to move
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. The error is available
     * as a string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see getCurrentRecordPosition
     */
    public void setCurrentRecordPosition(int rowPosition) throws BISException;

}	// BISDataset
