package app.support;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Callable that fetches a web page and returns the <code>content</code> attribute of the
 * first <code>meta</code> tag in its <code>head</code> whose <code>property</code> is <code>"og:title"</code>.
 */
public final class TitleFetcher implements Callable < String >
{
    /**
     * Absolute URL of the page whose <code>"og:title"</code> property is fetched.
     */
    public final String url;
    
    /**
     * @return The <code>content</code> of the <code>"og:title"</code> meta tag, or null if not found.
     * @throws IOException    If the page cannot be fetched or parsed.
     */
    @Override public final String call ()
        throws
        IOException
    {
        final StringBuilder contentBuffer = new StringBuilder ();
        
        final Document doc = org.jsoup.Jsoup.connect( url ).get ();
        
        final org.jsoup.select.Elements ogTagTarget = doc.select( "head" ).select( "meta" );
        
        Element ogTagContent = null;
        
        for ( final org.jsoup.nodes.Element el : ogTagTarget )
            if ( el.attr( "property" ).equals( "og:title" ) )
            {
                ogTagContent = el;
                break;
            }
        
        if ( null == ogTagContent )
            return null;
        
        contentBuffer.append( ogTagContent.attr( "content" ) );
        
        return contentBuffer.toString ();
    }
    
    /**
     * Class constructor specifying the absolute URL of the page whose
     * <code>"og:title"</code> <code>property</code> is looked up.
     *
     * @param _url    An absolute URL of the web page, as a string literal.
     */
    public TitleFetcher (final String _url)
    {
        this.url = _url;
    }
}
