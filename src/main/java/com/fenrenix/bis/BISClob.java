package com.fenrenix.bis;

import java.io.InputStream;

/** The interface that represents an "Character Large Object" data type in BIS.
 */
public interface BISClob 
{
    /**
     * Releases any resources associated with this <code>BISClob</code>.  Use of a 
     * <code>BISClob</code> once it is closed has undefined consequences.
     * @throws BISException
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     */
    public void close() throws BISException;

    /** 
     * Retrieves an {@link java.io.InputStream} that is connected to the data
     * that this <code>BISClob</code> references.
     * @return <code>InputStream</code>
     * a stream connected to the data this <code>BISClob</code> references
     * @throws BISException
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     */
    public InputStream getInputStream() throws BISException;

    /**
     * Retrieves the MIME type of the data this <code>BISClob</code> references.
     * @return <code>String</code>
     * The MIME type
     * @throws BISException
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     */
    public String getMIMEType() throws BISException;

}
