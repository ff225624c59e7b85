package com.fenrenix.bis.impl;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/** 
 * A simple ConnectionManager that creates a new managed connection for every
 * connection request.
 */
public class BISConnectionManagerImpl extends BISObject 
	implements ConnectionManager
{ 

/**
 * Create a BISConnectionManager.
 */
BISConnectionManagerImpl (BISManagedConnectionFactoryImpl inputManagedConnectionFactory)
{ 
   super (inputManagedConnectionFactory);
}

/**
 * Allocate a new managed connection. The ConnectionManagerInstance is invoked 
 * by the BISConnectionFactory to allocate a connection to an EIS backend.
 */
public java.lang.Object allocateConnection(ManagedConnectionFactory managedConnectionFactory, 
   ConnectionRequestInfo connectionRequestInfo) throws ResourceException 
{ 
   // simply create a new one
   ManagedConnection managedConnection = managedConnectionFactory.createManagedConnection(
	  null, connectionRequestInfo);
   // register a new connection event listener
   managedConnection.addConnectionEventListener(
      new BISConnectionEventListenerImpl());
   // return the new BISConnection
   return(managedConnection.getConnection(null, connectionRequestInfo));
} // allocateConnection

}
