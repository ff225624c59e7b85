/*
 * Read-only view, for the container, of the server's product name and version, its maximum
 * connection count, and the logged-on user. BISManagedConnectionImpl.openBISConnection fills it in
 * from the open result, and logonToBIS later sets the user name.
 */
package com.fenrenix.bis.impl;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

public class BISManagedConnectionMetaDataImpl extends BISObject implements ManagedConnectionMetaData {

    // Fields

    private String eisProductName;
    private String eisProductVersion;
    private int maximumConnections;
    private String userName;
    
    // Constructors
    
	BISManagedConnectionMetaDataImpl(
			BISManagedConnectionImpl conn,
			String productName,
			String productVersion,
			int maximumConnections,
			String userName) {
		
		// The owning connection makes messages resolve through its factory's bundle.
		super(conn);
		
		this.eisProductName = productName;
		this.eisProductVersion = productVersion;
		this.maximumConnections = maximumConnections;
		this.userName = userName;             
	}

    // Interface methods

	public String getEISProductName() throws ResourceException {
		return eisProductName; 
	}	

	public String getEISProductVersion() throws ResourceException {
		return eisProductVersion; 
	}	
    
	public int getMaxConnections() throws ResourceException {
		return maximumConnections; 
	}	
    
	/**
	 * Null between the open and a successful logon.
	 */
	public String getUserName() throws ResourceException {
		return userName; 
	}	

	// Non-I/O methods

	void setUserName(String userName) {
		this.userName = userName;
	}
}
