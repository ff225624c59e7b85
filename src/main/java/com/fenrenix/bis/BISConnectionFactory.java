package com.fenrenix.bis;

/** BISConnectionFactory provides a <code>BISConnection</code> to a BIS
 * server.
 *
 * @see com.fenrenix.bis.BISConnection
 * @see com.fenrenix.bis.BISResourceAdapter
 * @see com.fenrenix.bis.BISException
 */
public interface BISConnectionFactory
{
    /**
     * Get a <code>BISConnection</code> to a BIS server in the current
     * thread. This method uses the configuration parameters from the
     * connection factory.
     * @return
     * A connection to a BIS server
     * @throws <code>BISException</code>
     * if a <code>BISConnection</code> cannot be obtained. The error is 
     * available as a string via the method 
     * {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISConnection
     * @see com.fenrenix.bis.BISException
     * @see com.fenrenix.bis.BISResourceAdapter
     */
    public BISConnection getConnection() throws BISException;

    /**
     * Get a <code>BISConnection</code> to a BIS server in the current
     * thread. This method overrides the configuration parameters from the
     * connection factory
     * @param userName String
     * User name to log on with (overrides configured user name)
     * @param department String
     * Department to log on with (overrides configured department)
     * @param password String
     * Password to log on with (overrides configured password)
     * @throws BISException
     * if any unrecoverable error occurs. The exception string is
     * avaliable via the method {@link java.lang.Throwable#getMessage getMessage}.
     * @see com.fenrenix.bis.BISConnection
     * @see com.fenrenix.bis.BISException
     */
    public BISConnection getConnection(String userName, String department, String password) 
        throws BISException;

}
