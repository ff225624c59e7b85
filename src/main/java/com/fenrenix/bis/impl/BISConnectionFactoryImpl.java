package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISConnection;
import com.fenrenix.bis.BISConnectionFactory;
import com.fenrenix.bis.BISException;

import java.io.Serializable;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

/** 
 * A BISConnectionFactory can be used to create a BISConnection to a BIS server.
 * The properties from its linked BISManagedConnectionFactory are required to
 * create the BISConnection.
 */
public class BISConnectionFactoryImpl extends BISObject
	implements BISConnectionFactory, Referenceable, Serializable 
{ 
// instance variables
private ConnectionManager connectionManager;
private Reference reference;

/**
 * Construct a BISConnectionFactory instance (used internally)
 */
public BISConnectionFactoryImpl (BISManagedConnectionFactoryImpl biManagedConnectionFactory, 
   ConnectionManager cm)
{ 
   super (biManagedConnectionFactory);
   connectionManager = cm;
} // BISConnectionFactoryImpl

/**
 * Get a BISConnection to the EIS backend described by the ManagedConnectionFactory 
 * linked to this BISConnectionFactoryImpl. The ConnectionManager is accessed to get 
 * a connection to an EIS backend using the default request parameters of the
 * BISManagedConnectionFactory.
 */
public BISConnection getConnection() throws BISException
{ 
   BISConnection biConnection = null;
   // get the connection factory
   BISManagedConnectionFactoryImpl managedConnectionFactory = (BISManagedConnectionFactoryImpl) getOwner();
   // allocate a connection
   try {
	  // A null request info means the managed connection factory's configured user name,
	  // department and password are used.
	  biConnection = (BISConnection) connectionManager.allocateConnection(
         managedConnectionFactory, null);
   } catch (ResourceException resourceException) { 
	  throw new BISException(resourceException.getMessage(), resourceException);
   } 
   // return the connection object
   return(biConnection);
} // getConnection

/**
 * Get a BISConnection to the EIS backend described by the ManagedConnectionFactory 
 * linked to this BISConnectionFactoryImpl. The ConnectionManager 
 * is accessed to get a connection to an EIS backend. This method allows callers 
 * to specify connection request parameters, which override the defaults of the
 * ManagedConnectionFactory.
 */
public BISConnection getConnection(java.lang.String username, 
   java.lang.String department, java.lang.String password) throws BISException 
{ 
   BISConnection biConnection = null;
   // get the connection factory
   BISManagedConnectionFactoryImpl managedConnectionFactory = (BISManagedConnectionFactoryImpl) getOwner();
   // get the connection request information
   ConnectionRequestInfo connectionRequestInfo = new BISConnectionRequestInfoImpl(
	  managedConnectionFactory, username, department, password);
   // allocate a connection
   try {
	  biConnection = (BISConnection) connectionManager.allocateConnection(
		 managedConnectionFactory, connectionRequestInfo);
   } catch (ResourceException resourceException) { 
	  throw new BISException(resourceException.getMessage(), resourceException);
   } 
   // return the connection object
   return(biConnection);
} // getConnection

/**
 * Get the naming reference of this BISConnectionFactoryImpl instance.
 */
public javax.naming.Reference getReference()
{ 
   // This is null until setReference is called.
   return reference;
} // getReference

/**
 * Set the naming reference of this BISConnectionFactoryImpl instance. 
 */
public void setReference(javax.naming.Reference reference)
{ 
   this.reference = reference;
} // setReference

}
