package com.fenrenix.bis.impl;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * Used by the BISConnectionFactory during the getConnection method if the default
 * user name, department, and password of the 
 * BISManagedConnectionFactory are to be overridden.
 */
public class BISConnectionRequestInfoImpl extends BISObject
	implements ConnectionRequestInfo 
{ 
// instance variables
private String department;
private String password;
private String userName;
    
/**
 * Create a BISConnectionRequestInfo (internal use only).
 */
BISConnectionRequestInfoImpl(BISManagedConnectionFactoryImpl managedConnectionFactory) 
{ 
   // With no overrides, the request carries the factory defaults, read at construction. Later
   // changes to the factory do not reach this instance.
   super (managedConnectionFactory);
   // save the default department
   department = managedConnectionFactory.getDepartment();
   // save the default password
   password = managedConnectionFactory.getPassword();
   // save the default userName
   userName = managedConnectionFactory.getUserName();
}

/**
 * Create a BISConnectionRequestInfo (internal use only).
 */
BISConnectionRequestInfoImpl(BISManagedConnectionFactoryImpl managedConnectionFactory, 
   String inputUserName, String inputDepartment, String inputPassword ) 
{ 
   super (managedConnectionFactory);
   // save the new userName
   userName = inputUserName;
   // save the new department
   department = inputDepartment;
   // save the new password
   password = inputPassword;
}

/**
 * Indicate whether the specified object is equal to this BISConnectionRequestInfoImpl. 
 * Result is true if and only if the argument is not null and is an BISConnectionRequestInfoImpl, 
 * and its member variables are equal to the member variables in this object.
 * The comparison is made by evaluating the instance 
 * variables userName, department, and password.
 */
public boolean equals(java.lang.Object obj) 
{ 
   boolean result = false;
   // exit early, if the unknown object is not a BISConnectionRequestInfoImpl
   if (!(obj instanceof BISConnectionRequestInfoImpl)) 
   { 
      return result;
   } // if
   // if both reference are the same instance
   if (this == obj) 
   { 
      result = true;
   // compare the instance variables of the two objects
   } else if (isEqual(department, ((BISConnectionRequestInfoImpl) obj).getDepartment()) && 
      isEqual(password, ((BISConnectionRequestInfoImpl) obj).getPassword()) && 
      isEqual(userName, ((BISConnectionRequestInfoImpl) obj).getUserName())) 
   { 
      result = true;
   } // if
   return result;
} // equals

/**
 * Get the department for this BISConnectionRequestInfoImpl instance.
 */
public String getDepartment()
{ 
   return(department);
}

/**
 * Get the password for this BISConnectionRequestInfoImpl instance.
 */
public String getPassword()
{ 
   return(password);
}

/**
 * Get the user name for this BISConnectionRequestInfoImpl instance.
 */
public String getUserName()
{ 
   return(userName);
}

/**
 * Return a hash code value for this BISConnectionRequestInfoImpl instance. The method is supported for 
 * the benefit of hash tables, such as those provided by java.util.<br>
 * The hash value of this BISConnectionRequestInfoImpl instance is the sum of 
 * the hash code values of its non-null instance variables. 
 */
public int hashCode() 
{ 
   // compute the return hashCode value using the user name and department
   int result = 0;
   // A null field adds nothing to the sum, so equal objects always produce the same hash, as the
   // equals rule needs.
   if (department != null) { 
      result += department.hashCode();
   } // if
   if (userName != null) { 
      result += userName.hashCode();
   } // if
   //adding hash code of password only if not null
   if(password != null) { 
      result += (password.hashCode());
   } // if
   return result;
} // hashCode

}
