package com.fenrenix.bis;

/** 
 * The BISDatasetMetaData interface defines the metadata of a rowset
 *
 * @see com.fenrenix.bis.BISException
 */
public	interface BISDatasetMetaData 
{ 
   /**
     * Get the number of record elements per row. If the rowset has no
     * rows, returns the number of elements as if it did have a row.
     * @return int
     * This value is greater than or equal to 0.
     */
    public int getColumnCount();

    /**
     * Retrieve the column name for the specified column ordinal position.
     * @param columnOrdinal
     * Record element (column) ordinal of interest<br>
     * The ordinal position for the first column is 0. For the last 
     * column, it's total # of columns - 1
     * @return string
     * representing the column name for the specified column ordinal.
     * The column name could be an
     * empty string if no name was specified for the column in the record in the BIS
     * dataset.
     * @throws <code>BISException</code> if any unrecoverable error occurs. The error is 
     * available as a string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see getColumnSize(int columnOrdinal)
     */
    public String getColumnName(int columnOrdinal) throws BISException;

    /**
     * Get the named column size (in bytes). This is the size
     * that the column would occupy on the wire. This is
     * not the size of the string that might be returned from a
     * method like BISDataset.getString(column_name).
     * @param columnOrdinal
     * Index of the column
     * @return int
     * The size in bytes of the column
     * @throws <code>BISException</code> 
     * if any unrecoverable error occurs. The error is available as a 
     * string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     * @see getColumnName(int columnOrdinal)
     */
	public int getColumnSize(int columnOrdinal) throws BISException;

}
