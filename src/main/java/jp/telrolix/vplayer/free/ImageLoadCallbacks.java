/*
 * Loads bitmaps into ImageViews one at a time through a single loader id, using BitmapLoader for
 * disk and network fetches and VodApplication.imageCache as the memory cache. loadImage serves
 * memory hits at once. Otherwise it queues the request on diskQueue if the file is already on
 * disk, or on pendingQueue if it must be downloaded, and starts a load when idle. currentRequest
 * marks the load in flight: onCreateLoader reads its url, and onLoadFinished caches the result,
 * applies it to the view and starts the next request.
 */
package jp.telrolix.vplayer.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayDeque;
import java.util.Iterator;

public class ImageLoadCallbacks implements LoaderManager.LoaderCallbacks<Bitmap>
{
    private class ImageRequest
    {
	final ImageView imageView;
	final String url;

	ImageRequest( ImageView imgView, String url )
        {
	    this.imageView = imgView;
	    this.url = url;
        }
    }


    private ArrayDeque<ImageRequest> pendingQueue = new ArrayDeque<ImageRequest>();
    /**
     * Requests whose file is already in the disk cache; startNextLoad drains this queue before
     * pendingQueue.
     */
    private ArrayDeque<ImageRequest> diskQueue    = new ArrayDeque<ImageRequest>();
    /**
     * The request the running loader serves; null means idle, which is what startLoadIfIdle tests.
     */
    private ImageRequest currentRequest = null;
    private final Context context;
    private final LoaderManager loaderManager;
    private final int loaderId;

    public ImageLoadCallbacks( Context context, LoaderManager loaderManager, int loaderId )
    {
	this.context = context;
	this.loaderManager = loaderManager;
	this.loaderId = loaderId;
    }

    private void setPlaceholderState( View imgView, boolean loaded )
    {
    }

    /**
     * Matches views by identity and removes every queued request for imgView, so only the newest
     * URL for a view is applied. The replacement request's null url never equals the loader's url
     * in onLoadFinished. Because currentRequest stays non-null, startLoadIfIdle does not restart
     * the loader mid-load.
     */
    private void cancelRequest( ImageView imgView )
    {
	Iterator<ImageRequest> it;

	for ( it = pendingQueue.iterator(); it.hasNext(); )
            if ( it.next().imageView == imgView )
                it.remove();

	for ( it = diskQueue.iterator(); it.hasNext(); )
            if ( it.next().imageView == imgView )
                it.remove();

	// Keep the loader busy but drop its result for this view
	if ( currentRequest != null && currentRequest.imageView == imgView )
            currentRequest = new ImageRequest( null, null );
    }

    /**
     * currentRequest must be set before restartLoader, because onCreateLoader reads
     * currentRequest.url. pop takes from the head, so each queue is served in insertion order.
     * When both queues are empty, currentRequest stays null and the callbacks count as idle.
     */
    private void startNextLoad()
    {
	currentRequest = null;

	// Images already cached on disk are served first
	if ( !diskQueue.isEmpty() )
            currentRequest = diskQueue.pop();
	else if ( !pendingQueue.isEmpty() )
            currentRequest = pendingQueue.pop();

	if ( currentRequest != null ) {
            loaderManager.restartLoader( loaderId, null, this );
        }
    }

    private void startLoadIfIdle()
    {
	if ( currentRequest == null )
            startNextLoad();
    }

    
    /**
     * Cancels first so a recycled view never receives an older URL's bitmap. Calling loadImage(v,
     * a) and then loadImage(v, b) leaves only b pending for v; if a was already loading, its
     * result is still cached but not shown in v.
     */
    public void loadImage( ImageView imgView, String url )
    {
	cancelRequest( imgView );
	Bitmap bitmap = VodApplication.imageCache.get( url );

	if ( bitmap != null ) {
	    setPlaceholderState( imgView, true );
            imgView.setImageBitmap( bitmap );
	}
	else {
	    setPlaceholderState( imgView, false );
            ImageRequest request = new ImageRequest( imgView, url );

            if ( BitmapLoader.isCached( context, url ) )
		diskQueue.add( request );
            else
		pendingQueue.add( request );

            startLoadIfIdle();
	}
    }


    @Override
    public void onLoadFinished( Loader<Bitmap> loader, Bitmap bitmap )
    {
	String url = ( ( BitmapLoader )loader ).getUrl();
	ImageRequest request = currentRequest;

	if ( bitmap != null ) {
	    if ( request != null )
		setPlaceholderState( request.imageView, true );

	    // The bitmap is cached under the loader's URL even when its request was cancelled, so a
	    // later loadImage for that URL hits memory.
	    VodApplication.imageCache.put( url, bitmap );
	}
	else {
	    if ( request != null )
		setPlaceholderState( request.imageView, false );
	}

	request = currentRequest;

	// url == request.url compares references. It matches because onCreateLoader handed this same
	// String object to the loader, and a cancelled request's null url never matches.
	if ( request != null && url == request.url && bitmap != null )
	    request.imageView.setImageBitmap( bitmap );

	startNextLoad();
    }

    @Override
    public void onLoaderReset( Loader<Bitmap> loader )
    {
    }


    /**
     * Empties both queues and marks the callbacks idle, but does not itself stop a loader that is
     * already running.
     */
    public void reset()
    {
	pendingQueue.clear();
	diskQueue.clear();
	currentRequest = null;
    }

    @Override
    public Loader<Bitmap> onCreateLoader( int id, Bundle args )
    {
	// Called through restartLoader and relies on startNextLoad having set currentRequest first.
	return new BitmapLoader( context, currentRequest.url );
    }
}
