package com.fenrenix.bis.impl;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * Listens to the managed connections made by BISConnectionManagerImpl. Those are never reused, so
 * a closed handle or a connection error destroys its managed connection, which logs off, closes
 * the BIS connection and closes the socket.
 */
public class BISConnectionEventListenerImpl extends BISObject
	implements ConnectionEventListener
{

/**
 * Destroy the managed connection whose handle was closed.
 */
public void connectionClosed(ConnectionEvent connectionEvent)
{
   // Handles are never reused, so closing one ends its managed connection too.
   destroyManagedConnection(connectionEvent);
}

/**
 * Destroy the managed connection on which an error occurred.
 */
public void connectionErrorOccurred(ConnectionEvent connectionEvent)
{
   // A connection that failed is destroyed rather than cleaned up, so it cannot be handed out
   // again.
   destroyManagedConnection(connectionEvent);
}

/**
 * Local transaction events need no action; only a close or an error ends a managed connection.
 */
public void localTransactionStarted(ConnectionEvent connectionEvent) {;}

public void localTransactionCommitted(ConnectionEvent connectionEvent) {;}

public void localTransactionRolledback(ConnectionEvent connectionEvent) {;}

/**
 * The listener interface has no checked exceptions, so a failure to destroy is not rethrown.
 */
private void destroyManagedConnection(ConnectionEvent connectionEvent)
{
   // A JCA ConnectionEvent is constructed with its ManagedConnection as source, so this cast
   // holds.
   try {
      ((ManagedConnection) connectionEvent.getSource()).destroy();
   } catch (ResourceException resourceException) {
      // the managed connection is marked destroyed even when its logoff or close fails
   }
}

}
