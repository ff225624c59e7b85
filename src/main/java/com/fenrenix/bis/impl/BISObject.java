/*
 * Base class giving BIS objects an owner chain and localized message lookup. getResourceBundle
 * defers to the owner, so each object in a chain uses the bundle of its topmost owner, for example
 * connection to factory. retrieveText falls back to the default-locale bundle when no bundle is
 * set, and formats substitutions with MessageFormat. isEqual is a null-tolerant string comparison.
 */
package com.fenrenix.bis.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

class BISObject {

    // Constants

    protected final static String PACKAGE_NAME    = "com.fenrenix.bis";
    protected final static String MESSAGE_FILE_NAME = "ClientMessages";

    // Fields

    private BISObject owner;
    private ResourceBundle resourceBundle;

    // Constructors

    BISObject() {
        owner = null;
        resourceBundle = null;
    }

    BISObject(BISObject owner) {
        this.owner = owner;
    }

    // Non-I/O methods

    BISObject getOwner() {
        return owner;
    }

    void setOwner(BISObject owner) {
        this.owner = owner;
    }

    ResourceBundle getResourceBundle() {
        ResourceBundle result = resourceBundle;
        // Having an owner means this object's own bundle is ignored, even when the owner's bundle
        // is null; retrieveText then applies the default-locale fallback.
        if (owner != null) {
            result = owner.getResourceBundle();
        }
        return result;
    }

    void setResourceBundle(Locale locale) {
        resourceBundle = ResourceBundle.getBundle(PACKAGE_NAME + "." + 
                                                  MESSAGE_FILE_NAME, 
                                                  locale);
    }
    
    // Static methods

    final static boolean isEqual(String s1, String s2) {
        // Two nulls give true; a null s1 with a non-null s2 gives false.
        boolean result = (s1 == s2);
        if (s1 != null) {
            result = s1.equals(s2);
        }
        return result;
    }

    // Message protocol methods

    String retrieveText(String messageCode) {
        return retrieveText(messageCode, null, null, null);
    }

    String retrieveText(String messageCode, String subst1) {
        return retrieveText(messageCode, subst1, null, null);
    }
    
    String retrieveText(String messageCode, String subst1, String subst2) {
        return retrieveText(messageCode, subst1, subst2, null);
    }

    String retrieveText(String messageCode, String subst1, String subst2,
            String subst3) {
        ResourceBundle resourceBundle = getResourceBundle();
        if (resourceBundle == null) {
            // Lets messages work before any locale is configured; getString still throws
            // MissingResourceException for an unknown code.
            resourceBundle = ResourceBundle.getBundle(PACKAGE_NAME + "." +
                                                      MESSAGE_FILE_NAME,
                                                      Locale.getDefault());
        }
        String message = resourceBundle.getString(messageCode);
        // Formatting runs only when a substitution is given, so plain messages are returned
        // verbatim and their quotes and braces are not interpreted.
        if (subst1 != null || subst2 != null || subst3 != null) {
            // Substitute the arguments into the message
            message = MessageFormat.format(message, subst1, subst2, subst3);
        }
        return message;
    }
}
