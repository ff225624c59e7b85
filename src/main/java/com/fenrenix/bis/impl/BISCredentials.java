package com.fenrenix.bis.impl;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

//  Class that describes user credentials required to connect to the host
//  -----------------------------------------------------------------------------

class BISCredentials extends BISObject {

    /**
     * Passwords are limited to 18 bytes, not characters. Anything over 16 bytes is padded to 32,
     * so 17 and 18 byte passwords encrypt as two AES blocks.
     */
    public static final int  MAX_PASSWORD_LENGTH = 18;
    public static final int  PASSWORD_PAD_LENGTH_16 = 16;
    public static final int  PASSWORD_PAD_LENGTH_32 = 32;
    public static final int  KEY_LENGTH = 16;
    /**
     * NoPadding means the input must be an exact multiple of the 16-byte AES block, which
     * padPassword guarantees. ECB gives the same ciphertext for the same password and key, and
     * equals relies on that.
     */
    public static final String CIPHER_TRANSFORMATION = "AES/ECB/NoPadding";
    public static final String CIPHER_ALGORITHM = "AES";
    public static final String DIGEST_ALGORITHM = "MD5";
    
    private Cipher      cipher;
    private String      department;
    private Key         key;
    private byte[]      password;
    private String      userName;

    //  Methods
    //  -------------------------------------------------------------------------

    //
    //  The constructor stores the user name and department, derives the
    //  cipher key from the key seed and keeps the password only in its
    //  padded and encrypted form.
    //  ----------------------------------------------------------------------
    BISCredentials(  BISManagedConnectionFactoryImpl managedConnectionFactory,
                     String userName,
                     String department,
                     byte[] password,
                     long keySeed
                   ) throws javax.resource.spi.SecurityException {

        super(managedConnectionFactory);

        this.userName = userName;
        this.department = department;
        // The key depends only on the decimal text of keySeed. Credentials built with different
        // seeds never compare equal, even when the passwords match.
        key = generateKey(String.valueOf(keySeed), CIPHER_ALGORITHM, KEY_LENGTH);
        try {
            cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        } catch (Exception ex) {
            throw new javax.resource.spi.SecurityException(ex.getMessage());
        }
        // The length is checked before padding. padPassword copies the whole input, so it could
        // not handle more than 32 bytes.
        if (password.length > MAX_PASSWORD_LENGTH) {
            throw new javax.resource.spi.SecurityException(retrieveText(BISMessageKey.PASSWORD_LENGTH_EXCEEDED));
        }
        // Only the padded ciphertext is kept. The plaintext array passed in is not held by this
        // object.
        this.password = encryptPassword(padPassword(password));
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is twice the input length. For
     * example, bytes 0x0A, 0xFF give "0aff".
     */
    private String convertByteArrayToHexString(byte[] byteArray) {
        String result = "";
        String tempString = "";

        for(int ix = 0; ix < byteArray.length; ix++) {
            // The mask stops sign extension. Without it, byte 0xFF would give "ffffffff" instead
            // of "ff".
            tempString = java.lang.Integer.toHexString(byteArray[ix] & 0xff);
            if (tempString.length() == 1) {
                tempString = "0" + tempString;
            }
            // A one-digit value is given a leading zero, so every byte adds exactly two
            // characters.
            result = result + tempString;
        }
        return result;
    }


    byte[] encryptPassword(byte[] in) throws javax.resource.spi.SecurityException {
        try {
            // The shared cipher is initialised again before every encryption, so each call starts
            // from a fresh state.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
            return cipher.doFinal(in);
        } catch (Exception ex) {
            throw new javax.resource.spi.SecurityException(ex.getMessage());
        }
    }


    //
    //  Credentials are equal when the department, the user name and the
    //  encrypted password all match.
    //
    public boolean equals(Object other) {

        // Any object that is not a BISCredentials, including null, is never equal. Passwords are
        // compared in encrypted form, so both objects must have used the same key seed.
        boolean isEqual = false;

        //  Determine if the target of the comparison is the same class
        if (other instanceof BISCredentials) {

            //  Determine if the target of the comparison is "this"
            if (this == other) {
                isEqual = true;

            //  Otherwise, determine if the objects are logically equal
            } else if (  BISObject.isEqual(department, ((BISCredentials) other).getDepartment())
                      && BISObject.isEqual(userName, ((BISCredentials) other).getUserName())
                      && Arrays.equals(getPassword(), ((BISCredentials) other).getPassword()) ) {

                isEqual = true;
            }
        }
        return isEqual;
    }


    //
    //  Generate a secret key to be used with the cipher for encrypting
    //  the password
    //
    private SecretKey generateKey(String keySeed, String algorithm, int keyLength) {

        byte[] raw = null;
        MessageDigest messageDigest = null;
        try {
            // The seed is hashed with MD5, hex-encoded to 32 characters, and that text is hashed
            // again. The second 16-byte digest is the key material.
            messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            raw = messageDigest.digest(keySeed.getBytes());
            String hex = convertByteArrayToHexString(raw);
            messageDigest.reset();
            raw = messageDigest.digest(hex.getBytes());
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        // keyLength must not exceed the 16 bytes of an MD5 digest. KEY_LENGTH 16 uses the whole
        // digest as an AES-128 key.
        SecretKey skeySpec = new SecretKeySpec(raw, 0, keyLength, algorithm);
        return skeySpec;
    }

    //
    //  Obtain the credential information for the connection (password, user name,
    //  and department)
    //  -------------------------------------------------------------------------
    static BISCredentials getCredentials(  BISManagedConnectionFactoryImpl managedConnectionFactory,
                                           javax.security.auth.Subject subject,
                                           javax.resource.spi.ConnectionRequestInfo requestInfo,
                                           long keySeed
                                        ) throws javax.resource.spi.SecurityException {

        byte[] password = null;
        String department = null;
        String userName = null;
        javax.resource.spi.security.PasswordCredential passwordCredential = null;

        //  Fall back to the factory's request information if none was passed in
        //  ------------------------------------------------------------------
        if (requestInfo == null) {
            // Request info is needed even when a Subject is given, because the department always
            // comes from it. After this fallback it must be a BISConnectionRequestInfoImpl.
            requestInfo = managedConnectionFactory.getRequestInfo();
        }

        //  A Subject has been passed in, and that should be used for the user
        //  name and password.
        if (subject != null) {
            // A Subject takes precedence over request info for the user name and password. It
            // fails when the Subject holds no PasswordCredential for this factory.
            passwordCredential = BISCredentialActionImpl.getCredential(subject, managedConnectionFactory);
            if (passwordCredential == null) {
                throw new javax.resource.spi.SecurityException(managedConnectionFactory.retrieveText(BISMessageKey.INVALID_PASSWORD_CREDENTIAL));
            }
            userName = passwordCredential.getUserName();
            // Converting to bytes with the default charset can make a non-ASCII password longer
            // than its character count. The 18-byte limit applies to those bytes.
            password = String.valueOf(passwordCredential.getPassword()).getBytes();

        //  No Subject was passed in, so the user name and password from the
        //  connection request information are used for the connection.
        } else {
            userName = ((BISConnectionRequestInfoImpl) requestInfo).getUserName();
            // need to convert password String into byte[]
            password = ((BISConnectionRequestInfoImpl) requestInfo).getPassword().getBytes();
        }

        //  Extract the department from the connection request information.  It
        //  may be null.
        department = ((BISConnectionRequestInfoImpl) requestInfo).getDepartment();
        return new BISCredentials(managedConnectionFactory, userName, department, password, keySeed);
    }

    //  Accessor methods for the credentials to allow encapsulation of the
    //  credentials information.
    //  -------------------------------------------------------------------------
    String getDepartment() {
        return department;
    }

    /**
     * This returns the stored encrypted array itself, not a copy, so callers must not modify it.
     */
    byte[] getPassword() {
        return password;
    }

    String getUserName() {
        return userName;
    }


    //Pad the password with spaces to 16 bytes, or to 32 bytes when it is longer than 16.
    private byte[] padPassword(byte[] passwordBytes) {
     // Worked lengths: 5 bytes becomes 16 (11 spaces added), exactly 16 stays 16, and 17 becomes
     // 32 (15 spaces added).
     int padPasswordLength = PASSWORD_PAD_LENGTH_16;

     if (passwordBytes.length > padPasswordLength)
         padPasswordLength = PASSWORD_PAD_LENGTH_32;

     byte[] byteBlob = new byte[padPasswordLength];

        System.arraycopy(passwordBytes, 0, byteBlob, 0, passwordBytes.length);

        for (int i = passwordBytes.length; i < padPasswordLength; i++) {
          // Padding uses the space byte, not zero.
          byteBlob[i] = (byte)' ';
        }

        return byteBlob;
    }



    //  Nested Class: BISCredentialActionImpl
    //  -------------------------------------------------------------------------

    private static class BISCredentialActionImpl implements java.security.PrivilegedAction {

        //  Fields
        //  ---------------------------------------------------------------------
        private javax.resource.spi.ManagedConnectionFactory managedConnectionFactory;
        /**
         * The lookup runs under doPrivileged because reading a Subject's private credentials can
         * need a permission that callers lack.
         */
        private javax.security.auth.Subject subject;


        //  Constructor
        //  ---------------------------------------------------------------------
        BISCredentialActionImpl(  javax.security.auth.Subject subject,
                                  javax.resource.spi.ManagedConnectionFactory managedConnectionFactory
                               ) {

            this.subject = subject;
            this.managedConnectionFactory = managedConnectionFactory;
        }


        //  Run Method
        //  ---------------------------------------------------------------------
        public Object run() {
            javax.resource.spi.security.PasswordCredential credential = null;

            //  Enumerate all the private credentials associated with the
            //  Subject and return the PasswordCredential owned by the
            //  hosting ManagedConnectionFactory, or null if there is none.
            java.util.Set passwordCredentials = subject.getPrivateCredentials(
                javax.resource.spi.security.PasswordCredential.class);
            // Only the first credential whose factory equals this factory is used. Any further
            // matches are ignored.
            for (  java.util.Iterator iter = passwordCredentials.iterator();
                      iter.hasNext();
                ) {
                javax.resource.spi.security.PasswordCredential candidate =
                    (javax.resource.spi.security.PasswordCredential) iter.next();
                // Credentials with no factory set are skipped instead of compared.
                if ( ( null != candidate.getManagedConnectionFactory() ) &&
                     ( candidate.getManagedConnectionFactory().equals(managedConnectionFactory) )
                   ) {
                    credential = candidate;
                    break;
               }
            }

            return credential;
        }

        static javax.resource.spi.security.PasswordCredential getCredential(
                                                                               javax.security.auth.Subject subject,
                                                                               javax.resource.spi.ManagedConnectionFactory
                                                                                                             managedConnectionFactory
                                                                           ) {

            return (javax.resource.spi.security.PasswordCredential) java.security.AccessController.doPrivileged(
                new BISCredentialActionImpl(subject, managedConnectionFactory)
            );
        }
    }
}
