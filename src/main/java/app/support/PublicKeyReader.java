/*
 * Loads the key file bundled as a raw resource and returns its text line by line, normalised to
 * "\n" endings. CryptoConfig.rsaEncryptPayload strips the PEM markers from this text and decodes
 * the rest.
 */
package app.support;

import android.content.Context;

import com.ralvimex.ecapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the bundled public key resource as text.
 */
public final class PublicKeyReader
{
    /**
     * Hex digit characters.
     */
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray ();
    
    /**
     * Application context object.
     */
    public final Context context;
    
    /**
     * Reads the raw public key resource.
     *
     * @return    The contents of the public key resource, each line ending with a newline.
     */
    public final String readPublicKey ()
    {
        // InputStreamReader uses the platform default charset here. That is enough for PEM text,
        // which is plain ASCII.
        final InputStream           inputStream  = this.context.getResources().openRawResource ( R.raw.public_key );
        final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( inputStream ) );
        final StringBuilder   keyString    = new StringBuilder ();
        
        String line;
        
        try
        {
            // readLine strips "\n" and "\r\n" alike, so every line comes back ending in a single
            // "\n".
            while ( ( line = bufferedReader.readLine() ) != null )
            
                keyString.append( line + "\n" );
        }
        catch (final IOException _ioException )
        {
            // On a read error the text gathered so far is still returned, so the caller may
            // receive a truncated key.
            _ioException.printStackTrace ();
        }
        finally
        {
            try
            {
                // Closing the underlying stream also releases the reader that wraps it.
                inputStream.close ();
            }
            catch (final IOException _ioException)
            {
                _ioException.printStackTrace ();
            }
        }
        return keyString.toString ();
    }
    
    /**
     * Class constructor specifying the application context object.
     *
     * @param _context    An Android package application context interface object.
     *
     * @see    android.content.Context
     */
    public PublicKeyReader ( final Context _context )
    {
        this.context = _context;
    }
}
