package com.fenrenix.bis;

/** Thrown when unrecoverable errors are encountered. BISException 
 * provides data as a string (text).
 * Application behavior is undefined following a exception. The application 
 * should log the error and report it to the user or developer if possible.
 *
 * @see com.fenrenix.bis.BISConnection
 * @see com.fenrenix.bis.BISDataset
 * @see java.lang.Throwable#getMessage
 */
public	class BISException	
	extends java.lang.Exception 
{ 
	/** 
	 * Create an exception instance without a message 
	 */
	public BISException ()
	{
	}

	/** 
	 * Create an exception instance containing a message 
	 */
	public BISException (String s)
	{
		// The message is kept as given, so callers read it unchanged through getMessage.
		super (s);
	}

	/** 
	 * Create an exception instance containing data from another object 
	 */
	public BISException (Throwable e)
	{
		// Wrapping a cause sets the message to the cause's toString, so the original error text
		// stays visible.
		super (e);
	}

	/** 
	 * Create an exception instance containing a message and data from another object 
	 */
	public BISException (String s, Throwable e)
	{
		// Both message and cause are kept, which is how every wrapped resource error in this
		// package is raised.
		super (s, e);
	}


}
