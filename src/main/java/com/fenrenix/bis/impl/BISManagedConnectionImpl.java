/*
 * Represents one physical BIS session held in the container's pool. It owns the task engine, the
 * server-assigned connection handle, the logon credentials, the application handles it has issued,
 * and its metadata. The factory calls openBISConnection and then logonToBIS; getConnection then
 * hands out BISConnectionImpl handles. cleanup invalidates those handles and logs off, and destroy
 * additionally closes the BIS connection and the engine. All server traffic passes through the
 * synchronized performTask, which discards the engine after I/O or SSL-mismatch errors; a null
 * engine is exactly what invalidConnection reports.
 */
package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISConnection;
import com.fenrenix.bis.BISException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class BISManagedConnectionImpl extends BISObject implements ManagedConnection {

    // Fields

	private long bisConnectionHandle;
	/**
	 * Handles are added and removed from application threads, hence the synchronized set;
	 * iteration still needs the explicit lock that cleanup takes. destroy sets it to null.
	 */
	private Set connectionHandles;
	/**
	 * Set by logonToBIS; compareCredentials dereferences it, so it may be called only after a
	 * logon.
	 */
	private BISCredentials credentials;	
    private boolean destroyed;
	private BISConnectionEventHandler eventHandler;
	/**
	 * Guards the logon and logoff tasks, so each is sent at most once per session.
	 */
	private boolean loggedOn = false;
	private PrintWriter logWriter;
	private BISTaskEngine taskEngine;
	/**
	 * Null until openBISConnection runs, and logonToBIS writes the user name into it, so the open
	 * must precede the logon.
	 */
	private BISManagedConnectionMetaDataImpl metaData = null;

    // Constructors

    public BISManagedConnectionImpl(BISManagedConnectionFactoryImpl mcFactory,
		                            BISTaskEngine taskEngine) {
        super(mcFactory);
        connectionHandles = Collections.synchronizedSet(new HashSet());
        eventHandler = new BISConnectionEventHandler(this);
        destroyed = false;
        this.taskEngine = taskEngine;    
    }

    // Non-I/O methods

    void addConnectionHandle(BISConnection handle) {
		connectionHandles.add(handle);
    }

    /**
     * Sends a CONNECTION_CLOSED event carrying the handle so registered listeners, such as the
     * container, can return this connection to its pool.
     */
    synchronized void closeConnection(BISConnection handle) throws BISException {
        ConnectionEvent event = new ConnectionEvent(this,
                                        ConnectionEvent.CONNECTION_CLOSED);
        event.setConnectionHandle(handle);
        eventHandler.processEvent(event);
    }

    long getBISConnectionHandle() {
    	return bisConnectionHandle;
    }

    boolean compareCredentials(BISCredentials credentials) {
        boolean result = false;

        if (this.credentials.equals(credentials)) {
            result = true;
        }
        return result;
    }

    void removeConnectionHandle(BISConnection handle) {
		connectionHandles.remove(handle);
    }

    boolean invalidConnection() {
        boolean result = false;
        // Returns true if the taskEngine has been closed
        if (taskEngine == null) {
            result = true;
        }
        return result;
    }

    void logonToBIS(BISCredentials credentials) throws BISException {
	    Map args = new HashMap();
	    // Stored before the loggedOn check, so a repeat call replaces the credentials that later
	    // compareCredentials calls use, without a new server logon.
	    this.credentials = credentials;
	    if (!loggedOn) {
			args.put(BISTaskData.BIS_USER_NAME, credentials.getUserName());
			args.put(BISTaskData.BIS_DEPARTMENT, credentials.getDepartment());
			args.put(BISTaskData.BIS_PASSWORD, credentials.getPassword());
			// Task 4: log onto BIS
			performTask(new BISTask(this, BISTask.BIS_LOGON, args)).
					throwExceptionOnError();
			// Set only after the task succeeds, so a failed logon leaves the flag false and a
			// later call retries it.
			loggedOn = true;
			// Set the user name in the meta data
			metaData.setUserName(credentials.getUserName());
		}
    }

    void openBISConnection(String site, int blockSize) throws BISException {
		Map args = new HashMap();
		args.put(BISTaskData.BIS_SITE_NAME, site);
        args.put(BISTaskData.MESSAGE_BLOCK_SIZE, new Integer(blockSize));
		// Task 2: open the BIS connection
		BISTaskResult result = performTask(
				new BISTask(this, BISTask.OPEN_BIS_CONNECTION, args));
		// The error is checked before the result arguments are read, because a failed open need
		// not carry them.
		result.throwExceptionOnError();              
        Map rargs = result.getTaskArguments();
        // The server must return a Long handle; BISCredentials.getCredentials later receives it
        // for matching.
        bisConnectionHandle = ((Long)rargs.get(BISTaskData.BIS_CONNECTION_HANDLE)).longValue();
        String productName = (String)rargs.get(BISTaskData.BIS_PRODUCT_NAME);
        String productVersionName = (String)rargs.get(BISTaskData.BIS_PRODUCT_LEVEL);
		Integer maxConnectionValue = (Integer)rargs.get(BISTaskData.BIS_MAX_CONNECTIONS);
		String userName = null;  // This will be supplied after logon
                
        // Construct a new BISManagedConnectionMetaDataImpl
        metaData = new BISManagedConnectionMetaDataImpl(this, 
			                productName, productVersionName, maxConnectionValue, userName);		
    }

    private void performBISLogoff() throws BISException {
		if ((!invalidConnection()) && (loggedOn)) {
			// Cleared before the task is sent, so a failed logoff is not retried by a later
			// cleanup.
			loggedOn = false;
			// Task 5: log off from BIS
			performTask(new BISTask(this, BISTask.BIS_LOGOFF)).
					throwExceptionOnError();
		}
    }

    synchronized BISTaskResult performTask(BISTask task)
            throws BISException {
	    BISTaskResult result = null;

        // Fails fast once the engine has been discarded, before any task is sent.
        if (invalidConnection()) {
		    throw new BISException(
                retrieveText(BISMessageKey.CONNECTION_BECAME_INVALID));
        }
        try {
			result = taskEngine.performTask(task);
	    } catch (BISException e) {
	        // An IOException cause or an SSL port mismatch means the socket is unusable, so the
	        // engine is dropped and the connection becomes invalid; other BISExceptions leave the
	        // engine in service.
	        if (e.getCause() instanceof IOException  ||
	            e.getMessage().equals(
	            retrieveText(BISMessageKey.SSL_PORT_MISMATCH_ERROR))) {
	            try {
		            taskEngine.close();
	            } catch (Exception ignore) {
		        } finally {
	    	        // Nulled even when close throws, so invalidConnection reports true from then
	    	        // on.
	    	        taskEngine = null;
	        	}
    	    }
	        throw e;
		}
		return result;
    }

    // Interface methods

    public Object getConnection(Subject subject, ConnectionRequestInfo cri)
            throws ResourceException {

        BISCredentials creds;
		BISConnectionImpl handle;

        creds = BISCredentials.getCredentials(getManagedConnectionFactory(),
                                              subject, cri, bisConnectionHandle);
        // The check happens before any server traffic: a pooled connection serves only the
        // identity it was logged on with.
        if (!compareCredentials(creds)) {
            throw new javax.resource.spi.SecurityException(retrieveText(BISMessageKey.INVALID_CREDENTIAL));
        }
        try {
            // Usually a no-op apart from storing credentials, since the factory already logged on;
            // after cleanup has logged off, this logs on again.
            logonToBIS(creds);
        } catch (BISException e) {
            throw new ResourceException(e.getMessage(), e);
        }

        // Registered so that cleanup can later invalidate it.
        handle = new BISConnectionImpl(this);
        addConnectionHandle(handle);
        return handle;
    }

    /**
     * Idempotent. The finally block closes the task engine, marks the connection destroyed and
     * releases its fields even when cleanup or close fails, so a second call does nothing.
     */
    public void destroy() throws ResourceException {
        if (!destroyed) {
            try {
                // cleanup runs first, while the engine is still usable for the logoff task.
                cleanup();
                if (!invalidConnection()) {
		            // The close task goes through the engine, so it must precede taskEngine.close.
		            closeBISConnection();
                    taskEngine.close();
                }
            } catch (BISException e) {
                throw new ResourceException(e.getMessage(), e);
            } finally {
                // Also runs after the normal close above, so the engine's close is then called
                // twice; its exceptions are ignored here.
                if (taskEngine != null) {
                    try {
                        taskEngine.close();
                    } catch (BISException ignore) {
                    }
                }
                connectionHandles = null;
                taskEngine = null;
                eventHandler = null;
                logWriter = null;
                metaData = null;            
                credentials = null;
                destroyed = true;
            }
        }
    }

    public void cleanup() throws ResourceException {
		// Close any open connection handles currently associated
		// with this Managed Connection.  These handles are now
	    // invalid and cannot be used.
		// The set is locked while it is iterated, since application threads add and remove handles.
		synchronized (connectionHandles) {
			for (Iterator i = connectionHandles.iterator() ; i.hasNext(); ) {
				((BISConnectionImpl)i.next()).invalidateConnection();
			}
			// Cleared once every handle is invalidated; new handles come only from later
			// getConnection calls.
			connectionHandles.clear();
		}
        try {
		    // Logs off but keeps the BIS connection open, so the container can reuse this
		    // connection and getConnection can log on again.
		    performBISLogoff();
        } catch (BISException e) {
            throw new ResourceException(e.getMessage(), e);
        }
    }

    public void associateConnection(Object handle) throws ResourceException {
        // Accepts any BISConnection but casts it to BISConnectionImpl, so other implementations
        // fail with ClassCastException.
        if (handle instanceof BISConnection) {
            ((BISConnectionImpl)handle).associateConnection(this);
        } else {
            throw new ResourceException(
                retrieveText(BISMessageKey.CONNECTION_HANDLE_ASSOCIATION_FAILED));
        }
    }

	public void addConnectionEventListener(ConnectionEventListener listener) { 
        eventHandler.addEventListener(listener); 
    }

	public void removeConnectionEventListener(ConnectionEventListener listener) { 
        eventHandler.removeListener(listener); 
    }

    void closeBISConnection() throws BISException {
        // Task 3: close the BIS connection
        performTask(new BISTask(this, BISTask.CLOSE_BIS_CONNECTION)).
                    throwExceptionOnError();
    }

	public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException();
    }

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		return metaData;
    }

	public PrintWriter getLogWriter() throws ResourceException {
	    return logWriter;
    }

	public void setLogWriter(PrintWriter out) throws ResourceException {
        logWriter = out;
    }

	public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException();
    }
    
    // Package-private methods

    BISManagedConnectionFactoryImpl getManagedConnectionFactory() {
        // The constructor passed the factory to BISObject as owner, so this cast holds.
        return (BISManagedConnectionFactoryImpl)getOwner();
    }
}
