/*
 * Configures and creates BIS server connections for a J2EE connector container.
 * createManagedConnection builds a socket task engine from the associated resource adapter's
 * server name, port and connection type. It then opens a BIS connection with this factory's site
 * and block size, and logs on with credentials derived from the subject, the request info and this
 * factory. matchManagedConnections lets the container reuse a pooled connection whose credentials
 * and owning factory match. setResourceAdapter must run before createManagedConnection, because
 * createTaskEngine casts and reads resourceAdapter; it also copies the adapter's locale when none
 * is set here.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.security.auth.Subject;

/**
 * Serializable, but logWriter is transient, so a deserialized factory has no log writer until
 * setLogWriter is called again.
 */
public class BISManagedConnectionFactoryImpl extends BISObject
        implements ManagedConnectionFactory, ResourceAdapterAssociation,
                   Serializable {

    // Constants

    static final int MIN_BLOCKSIZE = 4096;
    /**
     * setBlockSize checks both limits inclusively, so 4096 and 800000 are themselves accepted; the
     * default of 8192 lies inside the range.
     */
    static final int MAX_BLOCKSIZE = 800000;

    // Attributes

    private int blockSize;
    private String characterSet;
    private String department;
    /**
     * Stays null until setLocale or setResourceAdapter sets it, and getLocale dereferences it, so
     * getLocale throws NullPointerException before then.
     */
    private Locale locale;
    private transient PrintWriter logWriter;
    private String password;
    private String site;
    private String userName;
    /**
     * Set at most once; a second setResourceAdapter call throws ResourceException.
     */
    private ResourceAdapter resourceAdapter;
    
    // Constructors

    public BISManagedConnectionFactoryImpl() {
        super();
        // characterSet and blockSize are both handed to the socket task engine in
        // createTaskEngine.
        blockSize = 8192;
        characterSet = "ISO8859-1";
        department = null;
        locale = null;
        logWriter = null;
        password = null;
        site = null;
        userName = null;
        resourceAdapter = null;
    }

    // I/O methods

    public Object createConnectionFactory()
            throws ResourceException {

        // Without a container-supplied manager, handles are served through a
        // BISConnectionManagerImpl built around this factory.
        return createConnectionFactory(new BISConnectionManagerImpl(this));
    }

    public Object createConnectionFactory(ConnectionManager cm)
            throws ResourceException {

		return new BISConnectionFactoryImpl(this, cm);
    }

    /**
     * Builds a task engine, opens the BIS connection, then logs on. On any BISException the
     * half-built connection and its task engine are closed before the ResourceException propagates.
     */
    public ManagedConnection createManagedConnection(Subject subject, 
            ConnectionRequestInfo cri) throws ResourceException {

        // Declared outside the try so the finally block can still reach whatever was built before
        // a failure.
        BISManagedConnectionImpl mc = null;
        BISTaskEngine taskEngine = null;
        boolean complete = false;
        boolean serverIsSSL = false;

        try {
            // Create a task engine
            taskEngine = createTaskEngine();

            // Build a managed connection
            mc = new BISManagedConnectionImpl(this, taskEngine);

            // Open the BIS connection
            mc.openBISConnection(site, blockSize);

            // Log onto the BIS connection
            mc.logonToBIS(BISCredentials.getCredentials(this, subject, cri,
                                                        mc.getBISConnectionHandle()));
            // Set only after logon succeeds; the finally block treats false as a half-built
            // connection that needs closing.
            complete = true;
        } catch (BISException e) {
            // Detection relies on the exception message matching this factory's localized text
            // exactly; in that case the finally block skips cleanup, because performTask has
            // already discarded the connection's engine.
            if (e.getMessage().equals(retrieveText(BISMessageKey.SSL_PORT_MISMATCH_ERROR))) {
                // The server expects SSL; the task engine has already been closed
                serverIsSSL = true;
            }
            // Only BISException is translated; a runtime exception, such as a ClassCastException
            // from createTaskEngine, propagates unchanged but still passes through the finally
            // cleanup.
            throw new ResourceException(e.getMessage(), e);
        } finally {
            // If we had any kind of a problem, try to close the
            // managed connection
            if (mc != null  &&  !complete  &&  !serverIsSSL) {
                // Each close sits in its own try, so a failure while closing the BIS connection
                // does not stop the task engine from being closed.
                try {
                    mc.closeBISConnection();
                } catch (BISException e) {
                    // We already threw an exception, so we should not
                    // throw this exception
                }
                try {
                    taskEngine.close();
                } catch (BISException e) {
                    // as above
                }
            }
        }

        // Reached only on success, so the returned connection is open and logged on.
        return mc;
    }

    /**
     * Precondition: resourceAdapter is a BISResourceAdapterImpl already set through
     * setResourceAdapter; otherwise the cast or getConnectionType fails.
     */
    private BISTaskEngine createTaskEngine() throws BISException {
        BISSocketTaskEngineImpl taskEngine;
        BISResourceAdapterImpl ra;
        String connectType = null;
        boolean sslConnection = false;

        // Obtain information needed to build a task engine
        ra = (BISResourceAdapterImpl)resourceAdapter;
        connectType = ra.getConnectionType();
        // Only the canonical SECURE-SOCKETS value enables SSL; setConnectionType normalizes
        // case-insensitive input to that constant, so "secure-sockets" also arrives here as
        // SECURE-SOCKETS.
        if (connectType.equals(BISResourceAdapterImpl.CON_TYPE_SECURE_SOCKETS)) {
            sslConnection = true;
        }
        taskEngine = new BISSocketTaskEngineImpl(this,
                                                 ra.getServerName(),
                                                 ra.getPortNumber(),
                                                 sslConnection,
                                                 blockSize,
                                                 characterSet);

        // Return the task engine
        return taskEngine;
    }

    /**
     * Returns null when nothing matches, which tells the container to call createManagedConnection
     * instead.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, 
            Subject subject, ConnectionRequestInfo cri) throws ResourceException {

        BISManagedConnectionImpl mc = null;

        for (Iterator i = connectionSet.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (!(obj instanceof BISManagedConnectionImpl)) {
                continue;
            }
            BISManagedConnectionImpl m = (BISManagedConnectionImpl)obj;
            // Connections whose engine was discarded after an I/O or SSL error are never handed
            // out again.
            if (m.invalidConnection()) {
                continue;
            }
            // Credentials are rebuilt for each candidate because getCredentials takes that
            // candidate's own server connection handle.
            if (m.compareCredentials(BISCredentials.
                               getCredentials(this,
                                              subject,
                                              cri,
                                              m.getBISConnectionHandle()))) {
                // Uses equals rather than identity, so a connection created by another factory
                // instance with the same site, user name, department and password also matches.
                if (m.getManagedConnectionFactory().equals(this)) {
                    // We found a matching ManagedConnection
                    mc = m;
                    break;
                }
            }    
        }

        // The first match in the set's iteration order wins.
        return mc;
    }

    // Non-I/O methods

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof BISManagedConnectionFactoryImpl) {
            if (this == obj) {
                result = true;
            } else {
                // Only these four properties count: two factories that differ just in block size,
                // character set, locale or resource adapter compare equal. isEqual treats two
                // nulls as equal.
                if ((isEqual(site, ((BISManagedConnectionFactoryImpl)obj).getSite())) &&
                    (isEqual(userName, ((BISManagedConnectionFactoryImpl)obj).getUserName())) &&
                    (isEqual(department, ((BISManagedConnectionFactoryImpl)obj).getDepartment())) &&
                    (isEqual(password, ((BISManagedConnectionFactoryImpl)obj).getPassword()))) {
                    result = true;
                }
            }
        }
        return result;
    }

    public Integer getBlockSize() {
        return new Integer(blockSize);
    }

    public String getCharacterSet() {
        return characterSet;
    }
    
    public String getDepartment() {
        return department;
    }

    public String getLocale() {
        return locale.toString();
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter;
    }

    public String getPassword() {
        return password;
    }
    
    /**
     * Packs the factory-configured user name, department and password into request info owned by
     * this factory.
     */
    ConnectionRequestInfo getRequestInfo()
    {
        BISConnectionRequestInfoImpl connectioninfo = new BISConnectionRequestInfoImpl(this, userName, department, password);
        return connectioninfo;
    }

    public ResourceAdapter getResourceAdapter() {
        return this.resourceAdapter;
    }

    public String getSite() {
        return site;
    }

    public String getUserName() {
        return userName;
    }

    public int hashCode() {
        // A null department, site or userName adds 0, as equals tolerates nulls in them.
        int result = Objects.hashCode(department) + Objects.hashCode(site) + Objects.hashCode(userName);
        // A null password adds 0, consistent with equals treating two null passwords as equal.
        if (password != null) {
            result += password.hashCode();
        }
        return result;
    }

    public void setBlockSize(java.lang.Integer blockSize) throws InvalidPropertyException {
        // For example, 4096 is stored but 4095 throws InvalidPropertyException and leaves the
        // previous value; a null Integer throws NullPointerException.
        if ((blockSize.intValue() >= MIN_BLOCKSIZE) &&
            (blockSize.intValue() <= MAX_BLOCKSIZE)) {
            this.blockSize = blockSize.intValue();
        } else {
            throw new InvalidPropertyException(retrieveText(
                BISMessageKey.BLOCKSIZE_OUT_OF_RANGE));
        }
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setLocale(String locale) throws BISException {
        String language;
        String country;
        String variant;

        if (locale == null) {
            throw new NullPointerException(
                retrieveText(BISMessageKey.NULL_LOCALE));
        }
        // StringTokenizer skips empty tokens: "en__us" yields language "en" and country "US", and
        // "___" yields zero tokens, which is rejected below.
        StringTokenizer st = new StringTokenizer(locale, "_");
        int tokens = st.countTokens();
        if (tokens == 0) {
            // Must be at least one token
            throw new BISException(
                retrieveText(BISMessageKey.INVALID_LOCALE));
        }
        // Example: "EN_us_UNIX_SVRBIS1" gives language "en", country "US" and variant
        // "UNIX_SVRBIS1"; the case of the variant is preserved.
        language = st.nextToken().toLowerCase();
        country = "";
        variant = "";
        if (tokens > 1) {
            country = st.nextToken().toUpperCase();
            if (tokens > 2) {
                variant = st.nextToken();
                if (tokens > 3) {
                    // There's more.  The string might be of the form
                    // en_US_UNIX_SVRBIS1 -- make sure we handle this
                    // by concatenating the rest of the tokens into the
                    // variant
                    while (st.hasMoreTokens()) {
                        variant = variant + "_" + st.nextToken();
                    }
                }
            }
        }
        this.locale = new Locale(language, country, variant);
        // Managed connections created by this factory take their messages from this bundle,
        // because BISObject.getResourceBundle defers to the owner.
        super.setResourceBundle(this.locale);
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
    	logWriter = out;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setResourceAdapter(ResourceAdapter ra) throws ResourceException {
        if (this.resourceAdapter != null) {
            throw new ResourceException(retrieveText(BISMessageKey.METHOD_ALREADY_CALLED,
                                                     "setResourceAdapter"));
        }
        // A locale set directly on the factory wins; otherwise the adapter's is inherited, and
        // that throws NullPointerException if the adapter has neither been started nor given a
        // locale.
        if (this.locale == null) {
            try {
                this.setLocale(((BISResourceAdapterImpl)ra).getLocale());
            } catch (BISException e) {
                throw new ResourceException(e);
            }
        }
        // Assigned only after the locale step succeeds, so a failed call leaves the factory
        // unassociated and can be retried.
        this.resourceAdapter = ra;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
