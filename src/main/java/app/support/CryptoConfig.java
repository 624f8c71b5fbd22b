/*
 * Builds the encrypted values the app sends and picks the server base address. Shared static
 * fields hold the preferences handles, push token, session token, push flag and the text to
 * encrypt; callers set them before calling the encryptors. rsaEncryptPayload reads the PEM key
 * through PublicKeyReader, turns it into an RSA public key and returns Base64 cipher text.
 * encryptPushToken wraps the token in JSON, encrypts it with AES and hex-encodes the result using
 * the HexDigits table.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.ralvimex.ecapp.MainApplication;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography configuration settings.
 */
public final class CryptoConfig
{
    /**
     * Static reference to a shared preferences instance.
     */
    public static SharedPreferences prefs;
    
    /**
     * Shared preferences instance editor.
     */
    public static SharedPreferences.Editor prefsEditor;
    
    /**
     * Push token.
     */
    public static String pushToken       = "";
    
    /**
     * Session token.
     */
    public static String sessionToken    = "";
    
    /**
     * Plain text to be encrypted with the RSA public key.
     */
    public static String encryptionPayload = "";
    
    /**
     * Static boolean flag used for asserting whether push notifications are toggled.
     */
    public static boolean pushEnabled  = false;
    
    /**
     * Encrypts the payload with the bundled RSA public key.
     *
     * @return    Base64-encoded RSA cipher text, or an empty string if there is no payload or encryption fails.
     */
    public static final String rsaEncryptPayload ()
    {
        // An empty payload returns "" at once, before the key resource is opened.
        if ( encryptionPayload.length () <= 0 )
            return "";
        
        // The static field is read once here, so the text encrypted is the value it had at this
        // moment.
        String             plainText         = CryptoConfig.encryptionPayload;
        PublicKeyReader    publicKeyReader   = new PublicKeyReader ( MainApplication.context );
        byte[]             publicKeyBytes    = null;
        String             publicKeyString   = null;
        X509EncodedKeySpec x509KeySpec       = null;
        KeyFactory         keyFactory        = null;
        PublicKey          publicKey         = null;
        Cipher             cipher            = null;
        byte[]             cipherText        = null;
        
        try
        {
            publicKeyString = publicKeyReader.readPublicKey ();
            
            // readPublicKey ends every line with "\n", so the header is stripped together with its
            // line break. The Base64 body and the footer's line break are left for the decoder.
            publicKeyString = publicKeyString.replace( "-----BEGIN PUBLIC KEY-----\n", "" );
            
            publicKeyString = publicKeyString.replace( "-----BEGIN PUBLIC KEY-----\r\n", "" );
            
            publicKeyString = publicKeyString.replace( "-----END PUBLIC KEY-----", "" );
            
            publicKeyBytes = Base64.decode( publicKeyString, Base64.DEFAULT );
            
            x509KeySpec = new X509EncodedKeySpec( publicKeyBytes );
            
            // Key parsing failures are caught and logged here on their own, separately from the
            // cipher steps that follow.
            try
            {
                // Public key factory information instance for use by the cipher.
                keyFactory = KeyFactory.getInstance( "RSA" );
                
                // Public key specification.
                publicKey = keyFactory.generatePublic( x509KeySpec );
            }
            catch ( final NoSuchAlgorithmException | InvalidKeySpecException _generalSecurityException )
            {
                _generalSecurityException.printStackTrace ();
            }
            
            // Any exception from here to doFinal leaves cipherText null, which turns into the
            // empty-string result below.
            cipher = Cipher.getInstance( "RSA/NONE/PKCS1Padding" );
            
            cipher.init( Cipher.ENCRYPT_MODE, publicKey );
            
            cipherText = cipher.doFinal( plainText.getBytes() );
            
        }
        catch ( final Exception _exception )
        {
            _exception.printStackTrace ();
        }
        // Base64.DEFAULT inserts line breaks in long output. For example, a 256-byte cipher text
        // gives 344 characters split across several lines.
        return cipherText != null ? Base64.encodeToString( cipherText, Base64.DEFAULT ) : "";
    }
    
    /**
     * Encrypts the push token JSON with AES.
     *
     * @return    The cipher text as an upper-case hex string, or null if encryption fails.
     */
    public static String encryptPushToken ()
    {
        // With push disabled, the JSON is still built and encrypted, but with an empty token.
        final String tokenString = pushEnabled ? pushToken : "";
        
        final String rawJsonPayload = "{\"PushToken\":\"%s\",\"DeviceType\":\"01\"}";
        
        // For example, a token abc gives {"PushToken":"abc","DeviceType":"01"}. The token is
        // inserted as it stands.
        final String pushTokenJsonData = String.format( rawJsonPayload, tokenString );
        
        if ( null != pushTokenJsonData )
            
            try
            {
                final byte[] dataBytes = pushTokenJsonData.getBytes( "UTF-8" );
                
                final String aesKey = "AES_SECRET_KEY_PLACEHOLDER";
                // 32-byte AES key buffer.
                final byte[]  keyBytes = new byte[ 32 ];
                
                // The key text is taken as UTF-8 bytes. Bytes past the 32nd are dropped, and a
                // shorter key leaves the rest of the buffer zero, so the key is always 256 bits.
                final byte[]  aesKeyBytes = aesKey.getBytes( "UTF-8" );
                
                // Copy the key into the zero-padded buffer.
                System.arraycopy( aesKeyBytes, 0, keyBytes, 0, Math.min( aesKeyBytes.length, keyBytes.length ) );
                
                // The cipher is requested from the "BC" provider by name. If that provider is not
                // registered, getInstance throws and the method returns null.
                final Cipher cipher  = Cipher.getInstance( "AES/ECB/PKCS7Padding", "BC" );
                
                cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( keyBytes, "AES" ) );
                
                // PKCS7 padding rounds the output up to a whole 16-byte block. For example, 40
                // bytes of JSON become 48 bytes of cipher text and 96 hex characters.
                final byte[] cipherTextBytes = cipher.doFinal( dataBytes );
                
                // Hexadecimal string characters.
                final char[] hexChars = new char[ cipherTextBytes.length * 2 ];
                
                // Hex-encode the cipher text, two characters per byte.
                for ( int i = 0; i < cipherTextBytes.length; i++ )
                {
                    // Masking turns the signed byte into 0 to 255, so the shift and the index are
                    // never negative. For example, byte -1 becomes 255 and gives "FF".
                    final int v = cipherTextBytes[ i ] & 0xFF;
                    
                    // High nibble first, then low nibble.
                    hexChars[ i * 2 ] = HexDigits.hexDigits[ v >>> 4 ];
                    
                    // For example, 0x3C gives hexChars '3' at the even slot and 'C' at the odd
                    // slot.
                    hexChars[ i * 2 + 1 ] = HexDigits.hexDigits[ v & 0x0F ];
                }
                return new String( hexChars );
            }
            catch ( final Exception _exception )
            {
                _exception.printStackTrace ();
            }
        // Reached only when an exception was caught, since the try block always returns.
        return null;
    }
    
    /**
     * Returns the test server's base URL for debuggable builds, otherwise the production base URL.
     *
     * @return    A URL base address.
     */
    public static String getBaseUrl ( final Context _context )
    {
        // A null context, or a build without the debuggable flag, selects the production address.
        // Both addresses end with a slash, so callers can append paths directly.
        return _context != null && ( _context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ? "https://eshop-test.store.example/" : "https://www.store.example/";
    }
}
