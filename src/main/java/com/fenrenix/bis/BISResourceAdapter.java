package com.fenrenix.bis;

import com.fenrenix.bis.impl.BISManagedConnectionFactoryImpl;
import com.fenrenix.bis.impl.BISResourceAdapterImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapterInternalException;

/** 
 * Provides methods to create a <code>BISConnectionFactory</code> object.
 *
 * @see com.fenrenix.bis.BISConnection
 * @see com.fenrenix.bis.BISConnectionFactory
 * @see com.fenrenix.bis.BISException
 */
public class BISResourceAdapter 
{ 
	/** 
	 * Operations on <code>BISBlob</code> data will return and receive blocks of data 
	 * this size. 
	 */
	public static final int BIS_BLOCK_SIZE = 1;

	/** 
	 * The name of the character set to use for character data.
	 */
	public static final int BIS_CHARACTER_SET = 2;

	/** 
	 * The type of connection established with the BIS server.
	 */
	public static final int BIS_CONNECTION_TYPE = 3;

	/** 
	 * The name of the department to which the user belongs for security 
	 * and auditing purposes, if any.
	 */
	public static final int BIS_DEPARTMENT = 4;

	/** 
	 * The locale in language_country format, for example en_US.
	 */
	public static final int BIS_LOCALE = 5;

	/** 
	 * The password of the user on whose behalf the connection to the BIS server
	 * is made.
	 */
	public static final int BIS_PASSWORD = 6;

	/** 
	 * Port Number specifying the connection endpoint with the BIS server.
	 */
	public static final int BIS_PORT_NUMBER = 7;

	/** 
	 * The name of the BIS server to connect to.
	 */
	public static final int BIS_SERVER_NAME = 8;

	/** 
	 * The name of the site to use.
	 */
	public static final int BIS_SITE = 9;

	/** 
	 * The username of the user on whose behalf the connection to the BIS server
	 * is made. This is overridden if the connection request specifies 
	 * the user name.
	 */
	public static final int BIS_USER_NAME = 10;

/**
 * Create a new BISConnectionFactory object using the specified properties.
 *
 * @param props properties to configure this BISConnectionFactory
 * @exception <code>BISException</code> is thrown if the properties for the BISConnectionFactory
 * are invalid, including the properties for the associated BIS resource adapter.
 * @exception <code>BISException</code> is thrown if an error occurs
 * @see com.fenrenix.bis.BISConnectionFactory
 * @see com.fenrenix.bis.BISException
 */
public static BISConnectionFactory createConnectionFactory(Map props) throws BISException {
   // local declarations
   BISResourceAdapterImpl biResourceAdapter = new BISResourceAdapterImpl();
   // The adapter settings and the factory settings go to two different objects, and each property
   // key below is routed to the one that owns it.
   BISManagedConnectionFactoryImpl biManagedConnectionFactory = new BISManagedConnectionFactoryImpl();
   Object configurationProperty = null;
   // initialize the adapter
   try { 
	  // The adapter is started before any property is applied, and an internal start failure is
	  // rethrown as a BISException with the same message and cause.
	  biResourceAdapter.start(null);
   } catch (ResourceAdapterInternalException adapterInternalException) { 
	  throw new BISException(adapterInternalException.getMessage(), adapterInternalException);
   } 
   // set the Connection Factory properties from the specified properties
   Set set = props.keySet();
   Iterator iterator = set.iterator();
   while (iterator.hasNext()) { 
	  // Every key must be an Integer, and each value must have the type its case casts to, or a
	  // ClassCastException escapes rather than a BISException. Keys outside 1 to 10 are ignored
	  // silently.
	  Integer key = (Integer) iterator.next();
      configurationProperty = props.get(key);
	  switch (key.intValue())
	  { 
		 // BIS Block Size attribute
		 case BIS_BLOCK_SIZE:
		 { 
		    try { 
		       // The block size must be an Integer value, and a rejected size comes back as a
		       // BISException.
		       biManagedConnectionFactory.setBlockSize(((Integer) configurationProperty).intValue());
		    } catch (InvalidPropertyException invalidPropertyException) { 
		       throw new BISException(invalidPropertyException.getMessage(), invalidPropertyException);
		    } 
		    break;
		 } 
		 // BIS Character Set attribute
		 case BIS_CHARACTER_SET:
		 { 
		    biManagedConnectionFactory.setCharacterSet((String) configurationProperty);
		    break;
		 } 	
		 // BIS Connection Type attribute
		 case BIS_CONNECTION_TYPE:
		 { 
		    try { 
		       biResourceAdapter.setConnectionType((String) configurationProperty);
		    } catch (ResourceException resourceException) { 
		       throw new BISException(resourceException.getMessage(), resourceException);
		    } 
		    break;
		 } 	
		 // BIS Department attribute
		 case BIS_DEPARTMENT:
		 { 
		    biManagedConnectionFactory.setDepartment((String) configurationProperty);
		    break;
		 } 	
		 // BIS Locale attribute
		 case BIS_LOCALE:
		 { 
		    try { 
		       biResourceAdapter.setLocale((String) configurationProperty);
		    } catch (ResourceException resourceException) { 
		       throw new BISException(resourceException.getMessage(), resourceException);
		    } 
		    break;
		 } 	
		 // BIS Password attribute
		 case BIS_PASSWORD:
		 { 
		    biManagedConnectionFactory.setPassword((String) configurationProperty);
		    break;
		 } 	
		 // BIS Port Number attribute
		 case BIS_PORT_NUMBER:
		 { 
		    // The port number is passed as a String, not an Integer, unlike the block size.
		    biResourceAdapter.setPortNumber((String) configurationProperty);
		    break;
		 } 	
		 // BIS Server Name attribute
		 case BIS_SERVER_NAME:
		 { 
		    biResourceAdapter.setServerName((String) configurationProperty);
		    break;
		 } 	
		 // BIS Site attribute
		 case BIS_SITE:
		 { 
		    biManagedConnectionFactory.setSite((String) configurationProperty);
		    break;
		 } 	
		 // BIS User Name attribute
		 case BIS_USER_NAME:
		 { 
		    biManagedConnectionFactory.setUserName((String) configurationProperty);
		    break;
		 } 	
	  }	// switch
   } // while
   // associate the resource adapter with the managed connection
   try { 
	  // The adapter is linked only after all properties are applied, so the factory sees the final
	  // configuration.
	  biManagedConnectionFactory.setResourceAdapter(biResourceAdapter);
   } catch (ResourceException resourceException) { 
	  throw new BISException(resourceException.getMessage(), resourceException);
   } 
   // return the connection factory
   try { 
      // Building the factory is the last step; any resource error here is wrapped so callers see
      // only BISException.
      return((BISConnectionFactory) biManagedConnectionFactory.createConnectionFactory());
   } catch (ResourceException resourceException) { 
	  throw new BISException(resourceException.getMessage(), resourceException); 
   }	
} // createConnectionFactory

}	// BISResourceAdapter
