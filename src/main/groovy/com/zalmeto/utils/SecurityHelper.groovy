/*
 * Static security helpers that build HTTP Basic Authorization values, encrypt and decrypt byte
 * arrays with Blowfish under a caller-supplied key, and load a CryptoKey from a file to decrypt
 * Base64 AES-encrypted passwords. decryptAesPassword takes the CryptoKey that readCryptoKey
 * returns. Both of those methods lock the SecurityHelper class object around the crypto library
 * calls, so key loads and decryptions from different threads run one at a time. Their failures are
 * rethrown as plain Exception with a message naming the failed step.
 */
package com.zalmeto.utils

import com.zalmeto.eda.runtime.common.crypto.CryptoKey
import com.zalmeto.eda.runtime.common.crypto.CryptoUtil
import com.zalmeto.eda.runtime.common.crypto.FileKeyManagementManager
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This utility class contains Utility function related to the security
 * (e.g. Basic Authentication, Encryption keys)
 */
class SecurityHelper {

    // Protected fields
    // -------------------------------------------------------------------------------
    protected static final Logger logger = LoggerFactory.getLogger(SecurityHelper.class)


    // Public methods
    // ---------------------------------------------

    /**
     * This function returns the HTTP Basic Authentication String.
     *
     * The returned String is composed of the 'Basic ' string, concatenated
     * with a base64 encoded ('user:password') String
     *
     * @param username  user name to use during HTTP Basic Authentication
     * @param password  password related to the user name to use during HTTP Basic Authentication
     */
    static String httpBasicAuthString( String username, String password ){
        // Compute the Authorization value to attach to the HTTP Request
        String credentials = ConversionHelper.EncodeBase64("$username:$password")
        // Username and password are joined with one colon and no escaping; a null value renders as
        // the text null in the GString.
        String httbBasicAuth = "Basic ${credentials}"
        return httbBasicAuth
    }



    /**
     * This function will perform a Blowfish cryptography
     * on the given data Stream so that the de-ciphered data can be retrieved
     * using the same encryptionKey
     *
     * @param encryptionKey     the Key to use to cipher the Stream
     * @param inputBuffer       the data Stream to encrypt
     */
    static byte[] encryptBlowFish( byte[] encryptionKey, byte... inputBuffer ){
        // The key bytes are used as given; with the SunJCE provider Blowfish keys must be 4 to 56
        // bytes, or init() throws InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec( encryptionKey, "Blowfish")
        // No mode or padding is named, so provider defaults apply; decryptBlowFish uses the same
        // transformation string, which keeps the two methods inverse under one key. With SunJCE's
        // default padding a 5-byte input encrypts to 8 bytes and an 8-byte input to 16.
        Cipher cipher = Cipher.getInstance("Blowfish")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        byte[] encrypted = cipher.doFinal(inputBuffer)
        return encrypted
    }

    /**
     * This function will de-cipher a Blowfish crytopgraphy
     * on the given data Stream so that the de-ciphered data can be retrieved
     * using the same encryptionKey
     *
     * @param encryptionKey     the Key to use to de-cipher the Stream
     * @param inputBuffer       the data Stream to de-cipher
     */
    static byte[] decryptBlowFish( byte[] encryptionKey, byte... inputBuffer ){
        SecretKeySpec skeySpec = new SecretKeySpec( encryptionKey, "Blowfish")
        Cipher cipher = Cipher.getInstance("Blowfish")
        // A wrong key or altered input can surface as a padding error thrown from doFinal below,
        // which this method does not catch.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec)
        byte[] decrypted = cipher.doFinal(inputBuffer)
        return decrypted
    }

    /**
     * Reads a CryptoKey using a Java FileKeyManagementManager implementation.
     * @param keyFilepath  The filepath where to find the CryptoKey
     * @return CryptoKey the read CryptoKey object
     */
    static CryptoKey readCryptoKey( String keyFilepath ){
        // Retrieve the Encryption Key File
        FileKeyManagementManager keyManagementManager = new FileKeyManagementManager()
        // A relative path resolves against the process working directory; an IOException from
        // getCanonicalPath is outside the try and propagates without the wrapping message.
        keyManagementManager.setSource(new File(keyFilepath).getCanonicalPath())

        // Read the Crypto Key
        CryptoKey cryptoKey = null
        try {
            // Locks the SecurityHelper class object, the same lock taken in decryptAesPassword, so
            // a key retrieval never overlaps a decryption in another thread.
            synchronized ( SecurityHelper ){
                cryptoKey = keyManagementManager.retrieveKey()
            }
            return cryptoKey
        }
        catch( Exception e ){
            // Problem with the file reading, generate appropriate exception message
            throw new Exception( "Unable to access encryption Key File, Error: \"${e.getMessage()}\"" )
        }
    }

    /**
     * This routine decrypts an AES encoded password. It uses CryptoUtil.
     *
     * @param encodedPassword     The password in AES encoded/Base64 format
     * @param cryptoKey           The CryptoKey to use to decode the password
     * @param charset             The charset to use when instantiating a String from the decoded password (e.g. "US-ASCII")
     * @return String             The password in clear form if the decoding succeeded.
     */
    static String decryptAesPassword( String encodedPassword,
                                      CryptoKey cryptoKey,
                                      String charset )
    {
        // Decode the AES password using the Crypto key
        String decryptedPassword = null
        byte[] baDecryptedPassword = null
        // The IOException and GeneralSecurityException catches must stay ahead of the generic
        // Exception catch, which takes everything else, so each failure keeps its own message.
        try {
            synchronized ( SecurityHelper ){
                // getBytes() encodes the Base64 text with the platform default charset; the
                // charset parameter applies only when the decrypted bytes are turned back into a
                // String.
                baDecryptedPassword = CryptoUtil.decryptBase64( cryptoKey, encodedPassword.getBytes() )
            }
        }
        catch( IOException e ){
            // Problem decrypting password, generate a very specific Exception for AES file access error
            throw new Exception( "Unable to access AES Key File, Error: \"${e.getMessage()}\"" )
        }
        catch( GeneralSecurityException e ){
            // Problem decrypting password, generate a very specific Exception for General Security error
            throw new Exception( "General Security error during AES password decryption, Error: \"${e.getMessage()}\"" )
        }
        catch( Exception e ){
            // Problem decrypting password, generate a generic Exception for other errors
            throw new Exception( "Unable to decrypt AES password, Error : \"${e.getMessage()}\"" )
        }

        // If decoded successfully, get the String form of the decoded password using provided String charset
        return new String( baDecryptedPassword, charset )
    }

}
