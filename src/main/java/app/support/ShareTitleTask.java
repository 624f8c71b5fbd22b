/*
 * Wraps a TitleFetcher as a future so that its result drives the share step. Once the fetch
 * finishes, fails or is cancelled, done() reads the outcome, posts dialog dismissal and the
 * callback to the activity's UI thread, then shuts down the executor. Shutting it down there ties
 * the executor's lifetime to this one task. The constructor takes the concrete activity, dialog
 * and callback types but stores them under their general field types.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.ralvimex.ecapp.MainActivity;
import com.ralvimex.ecapp.UrlCallback;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Future task that fetches a page title, then on the UI thread closes the dialog and
 * passes the title to the share callback, and finally shuts down its executor.
 *
 * @see     java.util.concurrent.ExecutorService
 */
public final class ShareTitleTask extends FutureTask < String >
{
    /**
     * Activity whose UI thread runs the completion handling.
     */
    public final Activity activity;
    
    /**
     * Dialog instance.
     */
    public final Dialog   dialog;
    
    /**
     * Callback handler instance.
     */
    public final ShareCallback   shareCallback;
    
    /**
     * Executor service to be shut down after completion.
     *
     * @see     java.util.concurrent.ExecutorService
     */
    public final ExecutorService   executor;
    
    /**
     * Class constructor specifying the input callable task to be executed and
     * wrapped as a <code>Future</code> task.
     *
     * @param _task         The callable task wrapped as a <code>Future</code> task.
     * @param _activity     The activity whose UI thread handles the result.
     * @param _dialog       The dialog instance.
     * @param _callback     The callback receiving the fetched title.
     * @param _executor     The executor service to be shut down after completion.
     *
     * @see     java.util.concurrent.FutureTask
     */
    public ShareTitleTask (
        final TitleFetcher _task,
        final MainActivity _activity,
        final AlertDialog  _dialog,
        final UrlCallback     _callback,
        final ExecutorService  _executor
    )
    {
        // The executor's run() call on this future invokes TitleFetcher.call, and done() follows
        // when it finishes.
        super( _task );
        
        this.activity = _activity;
        
        this.dialog = _dialog;
        
        this.shareCallback = _callback;
        
        this.executor = _executor;
    }
    
    /**
     * FutureTask.cancel already triggers done() when it succeeds, so done() runs its own shutdown
     * too. This method shuts the executor only when interruption was requested.
     */
    @Override public final boolean cancel (final boolean _mayInterruptIfRunning)
    {
        final boolean ret = super.cancel( _mayInterruptIfRunning );
        
        if ( _mayInterruptIfRunning )
        
            if ( !this.executor.isTerminated () && !this.executor.isShutdown () )
                
                this.executor.shutdown ();
            
        return ret;
    }
    
    @Override public final void done ()
    {
        // The title stays null after a failure or cancellation, and the callback then receives
        // null.
        String title = null;
        
        try
        {
            // done() runs only after completion, so get() returns or throws without blocking.
            title = this.get ();
        }
        catch ( final ExecutionException _executionException )
        {
            _executionException.printStackTrace ();
        }
        catch ( final InterruptedException _interruptedException )
        {
            _interruptedException.printStackTrace ();
        }
        catch ( final CancellationException _cancellationException )
        {
            _cancellationException.printStackTrace ();
        }
        
        // A final copy is needed so the anonymous Runnable can capture the value.
        final String               sharedTitle  = title;
        
        final Runnable    closeAndShare = new Runnable ()
        {
            @Override
            public final void run ()
            {
            
                ShareTitleTask.this.dialog.dismiss ();
                
                ShareTitleTask.this.dialog.cancel ();
                
                if ( null != ShareTitleTask.this.shareCallback )
                    
                    ShareTitleTask.this.shareCallback.shareUrl ( sharedTitle );
            }
        };
        
        // done() runs on the executor thread or the cancelling thread, so dialog and callback work
        // is posted to the UI thread.
        this.activity.runOnUiThread ( closeAndShare );
        
        super.done ();
        
        // shutdown lets queued tasks finish but accepts no new ones. The checks skip the call when
        // the executor is already stopped.
        if ( !this.executor.isTerminated () && !this.executor.isShutdown () )
            
            this.executor.shutdown ();
    }
}
