package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISBlob;
import com.fenrenix.bis.BISException;

/** 
 * Represents a Binary Large Object (BLOB) data type in a BIS database.
 */
public class BISBlobImpl extends BISLargeObject
	implements BISBlob
{
/**
 * Open a binary large object (BLOB) from the result of an open task.
 */
BISBlobImpl (BISManagedConnectionImpl inputManagedConnection, BISTaskResult inputResult) throws BISException 
{ 
   // All opening work is done by the shared large object constructor from the result of the open
   // task.
   super (inputManagedConnection, inputResult); 
}

}
