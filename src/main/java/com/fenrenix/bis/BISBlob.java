package com.fenrenix.bis;

import java.io.InputStream;

/**
 * The interface that represents an "Binary Large Object" in BIS.
 */
public interface BISBlob
{
    /**
     * Releases any resources associated with this <code>BISBlob</code>.  Use of a 
     * <code>BISBlob</code> once it is closed has undefined consequences.
     * @throws BISException
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISBlob
     */
    public void close() throws BISException;

    /** Retrieves a {@link java.io.InputStream} that is connected to the data 
     * that this <code>BISBlob</code> references.
     * @return <code>InputStream</code>
     * a stream connected to the data the <code>BISBlob</code> references
     * @throws <code>BISException</code>
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     */
    public InputStream getInputStream() throws BISException;

    /** Retrieves the MIME type of the data this <code>BISBlob</code> references.
     * @return <code>String</code>
     * The MIME type
     * @throws BISException
     * if any error occurs. The error is available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     */
    public String getMIMEType() throws BISException;

}
