package app.support;

/**
 * Receives the title fetched for a shared page.
 */
public interface ShareCallback
{
    /**
     * @param title    The page's og:title, or null if it has none or could not be fetched.
     */
    void shareUrl ( String title );
}
