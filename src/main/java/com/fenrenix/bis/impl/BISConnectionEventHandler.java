package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;

import java.util.Vector;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

/**
 * Handles events relative to ManagedConnection objects.
 */
public class BISConnectionEventHandler extends BISObject 
{ 
// instance variables
private Vector listeners = new Vector();

/**
 * Build an instance of a ConnectionEventHandler.
 */
BISConnectionEventHandler (BISManagedConnectionImpl inputManagedConnection) 
{ 
   super (inputManagedConnection);
} // Constructor

/**
 * Add a ConnectionEventListener to this ConnectionEventHandler.
 */
void addEventListener(ConnectionEventListener connectionEventListener) 
{ 
   listeners.add(connectionEventListener);
} // addEventListener

/**
 * Process a ConnectionEvent relative to closing, errors, and transactions.
 */
void processEvent(ConnectionEvent connectionEvent) throws BISException 
{ 
   ConnectionEventListener connectionEventListener = null;
   // A copy is iterated, so listeners may add or remove themselves during notification without
   // disturbing this loop.
   Vector clonedListeners = (Vector) listeners.clone();
   // for all listeners to this managed connection
   for (int position = 0; position < clonedListeners.size(); position++) 
   { 
      connectionEventListener = (ConnectionEventListener) clonedListeners.get(position);
      // switch on the event id (i.e. the type of event)
      switch (connectionEvent.getId()) 
      { 
         // connection closed event
         case ConnectionEvent.CONNECTION_CLOSED:
         { 
            connectionEventListener.connectionClosed(connectionEvent);
            break;
         } // CONNECTION_CLOSED
         // local transaction started event
         case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
         { 
            connectionEventListener.localTransactionStarted(connectionEvent);
            break;
         } // LOCAL_TRANSACTION_STARTED
         // local transaction committed event
         case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
         { 
            connectionEventListener.localTransactionCommitted(connectionEvent);
            break;
         } // LOCAL_TRANSACTION_COMMITTED
         // local transaction rolled back event
         case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
         { 
            connectionEventListener.localTransactionRolledback(connectionEvent);
            break;
         } // LOCAL_TRANSACTION_ROLLEDBACK
         // connection error occurred event
         case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
         { 
            connectionEventListener.connectionErrorOccurred(connectionEvent);
            break;
         } // CONNECTION_ERROR_OCCURRED
         // An unknown event id raises an error when the first listener is reached. With no
         // listeners, no error is raised.
         default:
         { 
            throw new BISException(retrieveText(BISMessageKey.ILLEGAL_CONNECTION_EVENT, Integer.toString(connectionEvent.getId())));
         } 
      } // switch
   } // for
} // processEvent

/**
 * Remove a ConnectionEventListener from this ConnectionEventHandler.
 */
void removeListener(ConnectionEventListener connectionEventListener) 
{ 
   listeners.remove(connectionEventListener);
} // removeListener

}
