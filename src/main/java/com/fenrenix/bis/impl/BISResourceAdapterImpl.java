/*
 * A JCA resource adapter holding the server name, port, connection type and locale shared by its
 * connection factories. BISManagedConnectionFactoryImpl reads these in createTaskEngine and
 * setResourceAdapter. start fills in the default locale only when none is configured. Inbound
 * endpoints are rejected and no XA resources are supplied.
 */
package com.fenrenix.bis.impl;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

public class BISResourceAdapterImpl extends BISObject
                                    implements javax.resource.spi.ResourceAdapter {

    // Constants

    static final String CON_TYPE_SOCKETS     		= "SOCKETS";
    /**
     * setConnectionType stores only these exact constants, and createTaskEngine compares against
     * them with equals.
     */
    static final String CON_TYPE_SECURE_SOCKETS		= "SECURE-SOCKETS";
    
    // Fields

    private BootstrapContext bootstrapContext;
	private String connectionType;
	/**
	 * Null until setLocale or start sets it; getLocale, which factories call from
	 * setResourceAdapter, throws NullPointerException before then.
	 */
	private Locale locale;  // Note that a ResourceBundle can later be
						   	// obtained from the locale.
    private String portNumber;
	private String serverName;

    // Constructors

    public BISResourceAdapterImpl() {
        super();
        this.bootstrapContext = null;
        this.connectionType = CON_TYPE_SOCKETS;
        this.locale = null;
        this.portNumber = null;
        this.serverName = null;
    }

    // Non-I/O methods

    public XAResource[] getXAResources (ActivationSpec specs[]) throws ResourceException {
        // Null means no XA resources are provided for recovery.
        return null;
    }

    public void start(BootstrapContext param) throws ResourceAdapterInternalException {
        this.bootstrapContext = param;
        // A locale set through setLocale before start is kept.
        if (locale == null) {
            locale = Locale.getDefault();
            setResourceBundle(locale);
        }
    }

    public void stop() {;}

	public void endpointActivation (MessageEndpointFactory factory, ActivationSpec spec)
	        throws ResourceException {
		throw new NotSupportedException();
	}

    public void endpointDeactivation (MessageEndpointFactory factory, ActivationSpec spec) {
        ;
    }

    public String getConnectionType() {
        return this.connectionType;
    }

	public void setConnectionType (String connectionType) throws ResourceException {
	    // Input is matched case-insensitively and stored canonically: "secure-sockets" becomes
	    // SECURE-SOCKETS. Any other value throws and keeps the previous type; a null argument
	    // throws NullPointerException.
	    if (connectionType.equalsIgnoreCase(CON_TYPE_SOCKETS)) {
	        this.connectionType = CON_TYPE_SOCKETS;
        } else {
            if (connectionType.equalsIgnoreCase(CON_TYPE_SECURE_SOCKETS)) {
          		this.connectionType = CON_TYPE_SECURE_SOCKETS;
            } else {
                throw new ResourceException(
                    retrieveText(BISMessageKey.INVALID_CONNECTION_TYPE));
            }
        }
    }

    public String getLocale() {
        return locale.toString();
    }

    public void setLocale(String locale) throws ResourceException {
        String language;
        String country;
        String variant;

        if (locale == null) {
            throw new NullPointerException(
                retrieveText(BISMessageKey.NULL_LOCALE));
        }
        // Parsing mirrors the factory's setLocale: "fr_ca" gives language "fr" and country "CA",
        // and extra tokens beyond three are joined into the variant with "_".
        StringTokenizer st = new StringTokenizer(locale, "_");
        int tokens = st.countTokens();
        if (tokens == 0) {
            // Must be at least one token
            throw new ResourceException(
                retrieveText(BISMessageKey.INVALID_LOCALE));
        }
        language = st.nextToken().toLowerCase();
        country = "";
        variant = "";
        if (tokens > 1) {
            country = st.nextToken().toUpperCase();
            if (tokens > 2) {
                variant = st.nextToken();
                if (tokens > 3) {
                    // There's more.  The string might be of the form
                    // en_US_UNIX_SVRBIS1 -- make sure we handle this
                    // by concatenating the rest of the tokens into the
                    // variant
                    while (st.hasMoreTokens()) {
                        variant = variant + "_" + st.nextToken();
                    }
                }
            }
        }
        this.locale = new Locale(language, country, variant);
        // Switches this adapter's messages, such as the invalid connection type text, to the new
        // locale.
        super.setResourceBundle(this.locale);
    }

	public String getPortNumber() {
	  return portNumber;
	}
	
	public void setPortNumber (String portNumber) {
	  this.portNumber = portNumber;
	}

	public String getServerName() {
	  return serverName;
	}
	
	public void setServerName (String serverName) {
	  this.serverName = serverName;
	}
}
