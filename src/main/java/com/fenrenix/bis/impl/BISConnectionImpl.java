package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISBlob;
import com.fenrenix.bis.BISClob;
import com.fenrenix.bis.BISConnection;
import com.fenrenix.bis.BISDataset;
import com.fenrenix.bis.BISException;
import com.fenrenix.bis.BISScript;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** 
 * A BISConnection is an open connection between an application and a BIS server.
 * Requests are performed through the owning managed connection.
*/
public class BISConnectionImpl extends BISObject
	implements BISConnection, Serializable 
{ 
// instance variables
private boolean validConnection = true;

/**
 * Construct a connection instance (used internally)
 */
BISConnectionImpl (BISManagedConnectionImpl managedConnection) 
{
   // The owner is the managed connection that performs every task for this handle.
   super (managedConnection);
}

/**
 * Associate this connection instance with a new managed connection.
 */
void associateConnection (BISManagedConnectionImpl managedConnection)
{ 
   // remove the association with the current managed connection instance
   ((BISManagedConnectionImpl) getOwner()).removeConnectionHandle(this);
   // establish an association with the supplied managed connection instance
   managedConnection.addConnectionHandle(this);
   // save the supplied managed connection instance
   setOwner (managedConnection);
}

/**
 * Close the connection.
 */
public synchronized void close() throws BISException
{ 
   // A second close raises an exception instead of closing the managed connection again.
   throwExceptionIfConnectionClosed();
   // close the connection
   ((BISManagedConnectionImpl) getOwner()).closeConnection(this);
   // make this connection instance invalid
   invalidateConnection();
} // close

/**
 * Get a BISBlob from the EIS backend described by the ManagedConnectionFactory
 * linked to this BISConnectionFactoryImpl. 
 */
public BISBlob getBLOB(String blobName) throws BISException
{ 
   // ensure the connection is still valid
   throwExceptionIfConnectionClosed();
   // load the task argument map
   Map taskArguments = new HashMap();
   // load the BISBlob name
   taskArguments.put(BISTaskData.BIS_DATASET_NAME, blobName);
   // set the flag to open the instance for read access
   taskArguments.put(BISTaskData.BIS_DATASET_ACCESS_MODE, new Integer(BISTaskData.ACCESS_MODE_READONLY));
   // load the task data
   BISTask task = new BISTask(this, BISTask.OPEN_BLOB, taskArguments);
   // process
   BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
   // A failed open throws here, before a large object is built around the result.
   result.throwExceptionOnError();
   // return the BISBlob
   BISBlobImpl blob = new BISBlobImpl((BISManagedConnectionImpl) getOwner(), result);
   return(blob);
} // getBLOB

/**
 * Get a BISClob from the EIS backend described by the ManagedConnectionFactory
 * linked to this BISConnectionFactoryImpl. 
 */
public BISClob getCLOB(java.lang.String clobName) throws BISException
{ 
   // ensure the connection is still valid
   throwExceptionIfConnectionClosed();
   // load the task argument map
   Map taskArguments = new HashMap();
   // load the BISClob name
   taskArguments.put(BISTaskData.BIS_DATASET_NAME, clobName);
   // set the flag to open the instance for read access
   taskArguments.put(BISTaskData.BIS_DATASET_ACCESS_MODE, new Integer(BISTaskData.ACCESS_MODE_READONLY));
   // load the task data
   BISTask task = new BISTask(this, BISTask.OPEN_CLOB, taskArguments);
   // process
   BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
   result.throwExceptionOnError();
   // return the BISClob
   BISClobImpl clob = new BISClobImpl((BISManagedConnectionImpl) getOwner(), result);
   return(clob);
} // getCLOB

/**
 * Get a BISDataset from the EIS backend described by the ManagedConnectionFactory
 * linked to this BISConnectionFactoryImpl. The datasetName
 * identifies the BISDataset to be retrieved. 
 */
public BISDataset getDataset(String datasetName) throws BISException
{ 
   // ensure the connection is still valid
   throwExceptionIfConnectionClosed();
   // load the task argument map
   Map taskArguments = new HashMap();
   // load the BISDataset name
   taskArguments.put(BISTaskData.BIS_DATASET_NAME, datasetName);
   // set the flag to open the instance for read access
   taskArguments.put(BISTaskData.BIS_DATASET_ACCESS_MODE, new Integer(BISTaskData.ACCESS_MODE_READONLY));
   // load the task data
   BISTask task = new BISTask(this, BISTask.OPEN_DATASET, taskArguments);
   // process
   BISTaskResult result = ((BISManagedConnectionImpl) getOwner()).performTask(task);
   result.throwExceptionOnError();
   // return the BISDataset
   BISDatasetImpl dataset = new BISDatasetImpl((BISManagedConnectionImpl) getOwner(), result);
   return(dataset);
} // getDataset

/**
 * Get a BISScript for the EIS backend described by the ManagedConnectionFactory
 * linked to this BISConnectionFactoryImpl. The scriptName
 * identifies the BISScript to be run. 
 */
public BISScript getScript(String scriptName) throws BISException
{ 
   // ensure the connection is still valid
   throwExceptionIfConnectionClosed();
   // create the script
   BISScript script = new BISScriptImpl((BISManagedConnectionImpl) getOwner(), scriptName);
   // The script is only built here. Nothing is sent to the server and the name is not checked
   // until execution.
   return(script);
} // getScript

/**
 * Get a BISScript for the EIS backend described by the ManagedConnectionFactory
 * linked to this BISConnectionFactoryImpl. The scriptName
 * identifies the BISScript to be run. 
 */
public BISScript getScript(java.lang.String functionName, java.lang.String scriptName) throws BISException
{ 
   // ensure the connection is still valid
   throwExceptionIfConnectionClosed();
   // create the script
   BISScript script = new BISScriptImpl((BISManagedConnectionImpl) getOwner(), scriptName, functionName);
   return(script);
} // getScript

/**
 * Throw an exception if this connection has been closed.  
 */
private void throwExceptionIfConnectionClosed() throws BISException
{ 
   if (!validConnection) 
   { 
      // Every operation on a closed handle fails through this one check.
      throw new BISException(retrieveText(BISMessageKey.CALLED_AFTER_CLOSING_BISCONNECTION));
   } // if
}

/**
 * Alter the state of this connection to invalid.  
 */
void invalidateConnection ()
{ 
   validConnection = false;
}

}  // BISConnectionImpl
