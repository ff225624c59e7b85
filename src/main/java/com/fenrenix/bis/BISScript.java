package com.fenrenix.bis;

import java.io.InputStream;

/** 
 * A BISScript represents a logical BIS script invocation.
 *
 * @see com.fenrenix.bis.BISConnection
 * @see com.fenrenix.bis.BISException
 */
public interface BISScript 
{
    /**
     * Clear the script parameter values set with setString(int, String).
     */
    public void clear();

    /** 
     * Release resources associated with this BISScript. Use of
     * a BISScript once it has been closed causes undefined consequences.
     * @throws <code>BISException</code>
     * if any error occurs. The error is available as a string via the 
     * method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void close() throws BISException;

    /**
     * Execute the script.
     * @throws <code>BISException</code>
     * The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void execute() throws BISException;

    /**
     * Return the BISClob for the executed script.
     * @return BISClob
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a
     * string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISClob
     * @see com.fenrenix.bis.BISException
     */
    public BISClob getCLOB() throws BISException;

    /**
     * Return the <code>BISDataset</code> for the executed script.
     * Valid after calling execute().
     * @return BISDataset
     * @throws <code>BISException</code>
     * 		  if any unrecoverable error occurs. The error is available as
     *		  a string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISDataset
     * @see com.fenrenix.bis.BISException
     */
    public BISDataset getDataset() throws BISException;

    /** 
     * Get the name of the function in the script to run.
     * @return <code>String</code> consisting of zero or more characters
     * The name of the function in the script to run
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string 
     * via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public String getFunctionName() throws BISException;

    /** 
     * Get the return value of the executed script.
     * @return string
     * containing the return value of the script.
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a 
     * string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public String getReturnValue() throws BISException;

    /** 
     * Get the name of the script to invoke. The name is
     * not validated until execution.
     * @return <code>String</code> consisting of zero or more characters
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string 
     * via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public String getScriptName() throws BISException;

    /**
     * Return the value of the specified output script parameter as a <code>String</code>.
     * @param parameterIndex the number of the parameter whose value is to be returned.
     * @return string
     * containing the value of the specified parameter.
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a
     * string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public String getString(int parameterIndex) throws BISException;

    /**
     * Register an output parameter before executing a function.
     * @param parameterIndex the number of the script parameter.
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string via 
     * the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void registerOutputParameter(int parameterIndex) throws BISException;

    /**
     * Associate an input <code>BISDataset</code> with this command. The input 
     * <code>BISDataset</code> associated with this command is an input parameter for the
     * BIS script.
     * @param dataset the <code>BISDataset</code> to associate with this command
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a
     * string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setInputDataset(BISDataset dataset) throws BISException;

    /** 
     * Associate a <code>BISDataset</code> of the specified name with this command.
     * @param datasetName the <code>BISDataset</code> name to associate with this command
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string via 
     * the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setInputDataset(String datasetName) throws BISException;

    /** 
     * Associate the specified <code>InputStream</code> with the CLOB
     * parameter identified by <code>parameterName</code>.
     * @param scriptName The name of the script to which the parameter belongs
     * @param parameterName The name of the parameter for which the <code>InputStream</code>
     * is set as its value
     * @param wrapChars The characters on which to wrap lines
     * @param direction The direction ('F' or 'B') in which to parse the data 
     * (forward or backward)
     * @param inputStream The <code>InputStream</code> whose value to set
     * @throws <code>BISException</code>
     * if any unrecoverable error occurs. The error is available as a string 
     * via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setInputStream(String scriptName, String parameterName, String wrapChars, 
		char direction, InputStream inputStream) throws BISException;

    /** 
     * Set the value of the specified script parameter.
     * @param parameterIndex the number of the script parameter.
     * @param value <code>String</code> consisting of zero or more characters
     * The value of the associated parameter
     * @throws <code>BISException</code>
     *         if any unrecoverable error occurs.
     * The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setString(int parameterIndex, String value) throws BISException;

    /**
     * Set the name of the function to run in the script.
     * @param functionName The name of the function in the script to run.
     * @throws <code>BISException</code> if any unrecoverable error occurs. The error is 
     * available as a string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setFunctionName(String functionName) throws BISException;

    /**
     * Set the name of the script to invoke. The name is not validated until execution.
     * @param scriptName String consisting of zero or more characters
     * The fully qualified name of the script to run
     * @throws BISException if any unrecoverable error occurs. The error is 
     * available as a string via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISException
     */
    public void setScriptName(String scriptName) throws BISException;

}
