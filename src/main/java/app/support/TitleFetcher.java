/*
 * Downloads a page with jsoup and extracts its Open Graph title. The call runs synchronously, so
 * it is meant to run on a background executor, such as the one inside ShareTitleTask.
 */
package app.support;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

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
        // Performs an HTTP GET and parses the response. Network or parse failures surface as
        // IOException, which ShareTitleTask sees as an ExecutionException.
        final Document doc = Jsoup.connect( url ).get ();
        
        // Only meta tags inside head are considered, so an og:title placed in the body is ignored.
        final Elements metaTags = doc.select( "head" ).select( "meta" );
        
        Element ogTitleTag = null;
        
        // The comparison is exact and case-sensitive, and the first match wins when several tags
        // qualify.
        for ( final Element el : metaTags )
            if ( el.attr( "property" ).equals( "og:title" ) )
            {
                ogTitleTag = el;
                break;
            }
        
        if ( null == ogTitleTag )
            return null;
        
        // jsoup returns "" when the attribute is absent, so a tag without content yields an empty
        // title rather than null.
        return ogTitleTag.attr( "content" );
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
