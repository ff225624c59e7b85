package com.fenrenix.bis;

/**
 * An open connection to a BIS server. Provides methods to retrieve BISDatasets and 
 * "Large Objects" by name. Also provides methods to "close" the connection.
 *
 * @see com.fenrenix.bis.BISException
 */
public interface BISConnection 
{
    /**
     * Closes this <code>BISConnection</code>.
     * 
     * @throws <code>BISException</code>
     * if an error occurs
     * @see com.fenrenix.bis.BISException
     */
    public void close() throws BISException;

    /**
     * Retrieves a <code>BISBlob</code> by name. A <code>BISBlob</code> represents
     * a "Binary Large Object" data type in a BIS Stream. A <code>BISBlob</code> 
     * is "open" when first returned and it must be explicitly closed.
     * @param blobName The fully-qualified name of the <code>BISBlob</code> to retrieve<br>
     * @return <code>BISBlob</code>
     * The large object, identified by its <code>BISBlob</code> name
     * @throws <code>BISException</code>
     * if an error occurs
     * @see com.fenrenix.bis.BISBlob
     * @see com.fenrenix.bis.BISException
     */
    public BISBlob getBLOB(String blobName) throws BISException;

    /** Retrieves a <code>BISClob</code> by name. A <code>BISClob</code> represents a 
     * "Character Large Object" data type in a BIS stream.  A <code>BISClob</code> is 
     * "open" when first returned and it must be explicitly closed.
     * @param clobName the fully-qualified name of the <code>BISClob</code> to retrieve<br>
     * @return <code>BISClob</code>
     * the large object, identified by its <code>BISClob</code> name
     * @throws  <code>BISException</code> 
     * if any unrecoverable error occurs. The exception string is available via 
     * the method: {@link java.lang.Throwable#getMessage getMessage}
     * @see com.fenrenix.bis.BISClob
     * @see com.fenrenix.bis.BISException
     */
    public BISClob getCLOB(String clobName) throws BISException;

    /**
     * Retrieves a BISDataset by name. A BIS Dataset is "open" when first returned
     * and it must be explicitly closed.
     * @param datasetName The fully qualified name of the BISDataset to retrieve
     * @return BISDataset a rowset, identified by its BIS Dataset name
     * @throws BISException  if any unrecoverable error occurs. The exception string 
     * is available via the method: java.lang.Throwable.getMessage
     */
    public BISDataset getDataset(String datasetName) throws BISException;

    /**
     * Constructs a script by name.
     * @param scriptName The fully qualified name of the script to run.
     * @return BISScript an
     * object representing the script. Use this object to set arguments execute the 
     * script.
     * @throws BISException if any unrecoverable error occurs. The exception 
     * string is available via the method: java.lang.Throwable.getMessage
     */
    public BISScript getScript(String scriptName) throws BISException;

    /**
     * Constructs a script by name.
     * @param functionName The name of the function to run.
     * @param scriptName The fully qualified name of the script to run.
     * @return BISScript an object representing the script. Use this object to set arguments 
     * execute the script.
     * @throws BISException if any unrecoverable error occurs. The exception string is 
     * available via the method: java.lang.Throwable.getMessage
     */
    public BISScript getScript(String functionName, String scriptName) throws BISException;

}	// BISConnection
