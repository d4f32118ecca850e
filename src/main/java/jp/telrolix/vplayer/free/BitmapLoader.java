/*
 * Loads one image URL as a Bitmap on a background thread through the androidx Loader framework.
 * The URL is hashed to a file name in the app cache directory. If that file is missing it is
 * downloaded there first, and the file is then decoded through loadSampledBitmap with a target
 * size derived from the screen. isCached lets callers test the disk cache without loading. The
 * static appContext is overwritten by each constructor and read when decoding.
 */
package jp.telrolix.vplayer.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.telrolix.vplayer.free.Control.Logger;

public class BitmapLoader extends AsyncTaskLoader<Bitmap>
{
    private static final String TAG = "ImageLoader";
    /**
     * Shared by every instance; it holds the Context of the most recently constructed loader, and
     * decodeCachedBitmap reads it.
     */
    private static Context appContext;
    private String url;

    /**
     * Streams the response body into outputFile in 8 KB chunks until read returns 0 or -1. The
     * output stream closes before the input, and both close even when a read or write throws.
     * FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance records
     * it. Any IOException propagates and leaves a partial file for the caller to remove.
     */
    private static void downloadTo( String urlString, File outputFile ) throws IOException
    {
	Logger.debug( TAG, "Downloading " + urlString );
	InputStream in = ( ( URLConnection )FirebasePerfUrlConnection.instrument( new URL( urlString ).openConnection() ) ).getInputStream();

	try {
	    OutputStream out = new FileOutputStream( outputFile );

	    try {
		byte buf[] = new byte[ 8192 ];
		int len;

		while ( ( len = in.read( buf ) ) > 0 )
		    out.write( buf, 0, len );
	    }
	    finally {
		out.close();
	    }
	}
	finally {
	    in.close();
	}
    }

    // The cache file is named after the MD5 hex digest of the URL
    private static File cacheFileFor( Context context, String url )
    {
	String fileName;

	try {
	    MessageDigest md = MessageDigest.getInstance( "MD5" );
	    md.update( url.getBytes() );
	    StringBuilder sb = new StringBuilder();

	    // %02X writes each of the 16 digest bytes as two upper-case hex digits, so the name is
	    // always 32 characters. A byte of -1 formats as FF because Formatter treats a negative
	    // byte as unsigned for %X.
	    for ( byte hb : md.digest() )
		sb.append( String.format( "%02X", hb ) );

	    fileName = sb.toString();
	}
	catch ( NoSuchAlgorithmException ex ) {
	    // A null name makes the method return null, which loadInBackground treats as no image.
	    fileName = null;
	}

	return ( fileName != null ) ?
	    new File( context.getCacheDir(), fileName ) :
	    null;
    }

    /**
     * Only checks that the hashed cache file exists; no decoding is attempted.
     */
    public static boolean isCached( Context context, String url )
    {
	return cacheFileFor( context, url ).exists();
    }

    private static Bitmap decodeCachedBitmap( File file )
    {
	DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
	int width = metrics.widthPixels;
	int height = metrics.heightPixels;
	// The target edge is the shorter screen side divided by 0.55, truncated. On a 1080 x 1920
	// display, 1080 / 0.55 = 1963.6, so both target width and height are 1963.
	int targetSize = ( int )( Math.min( width, height ) / 0.55 );

	return jp.telrolix.vplayer.free.Helper.BitmapUtil.BitmapLoader.loadSampledBitmap( appContext, Uri.parse( file.getPath() ), targetSize, targetSize );
    }

    public String getUrl()
    {
	return url;
    }

    /**
     * Runs on the loader's worker thread. A failed download deletes the partial file, so a later
     * load downloads again instead of decoding a truncated image. The final exists() check then
     * makes that failure return null.
     */
    @Override
    public Bitmap loadInBackground()
    {
	File file = cacheFileFor( getContext(), url );

	if ( file == null )
            return null;

	if ( !file.exists() ) {
	    try {
		downloadTo( url, file );
	    }
	    catch ( java.io.IOException exception ) {
		Logger.warn( TAG, "Image download failed", exception );
		file.delete();
            }
	}
	else {
	    Logger.info( TAG, "Using cached image " + file );
        }

        return file.exists() ? decodeCachedBitmap( file ) : null;
    }

    @Override
    protected void onStartLoading()
    {
	// Forces a fresh load each time the loader starts instead of reusing a previously delivered
	// Bitmap.
	forceLoad();
    }

    public BitmapLoader( Context context, String url )
    {
	super( context );
        this.url = url;
        // Each new loader replaces the shared static context, so decoding uses whichever context
        // was passed last.
        appContext = context;
    }
}
