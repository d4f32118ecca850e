/*
 * Decides for the player's loaders whether a failed load is retried and how long to wait before
 * the retry. getRetryDelayMsFor refuses a retry for parser errors, missing files, blocked
 * cleartext requests, unexpected loader errors, out-of-range positions and the failures that
 * isRetryable singles out. Every other failure gets a delay that grows by one second per error,
 * capped at five seconds. The retry count limit itself is left to the parent policy.
 */
package jp.melrovio.streaksplayer.streaks_api;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.upstream.StreaksDataSourceException;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateException;

/**
 * 読み込みエラー時にリトライするかどうかと、リトライまでの時間を決めるポリシー。
 */
public class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {

    public LoadErrorPolicy(){
        // With no argument, the parent policy is given a minimum retry count of 3.
        super(3);
    }

    public LoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }


    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        // nonRetryableのときはC.TIME_UNSET
        // retryableのときはリトライする時間を指定。

        IOException exception = loadErrorInfo.exception;

        if(exception instanceof StreaksParserException ||
                exception instanceof FileNotFoundException ||
                exception instanceof StreaksHttpDataSource.CleartextNotPermittedException ||
                exception instanceof Loader.UnexpectedLoaderException ||
                StreaksDataSourceException.isCausedByPositionOutOfRange(exception) ||
                !isRetryable(exception)) {
            // This is Long.MIN_VALUE + 1, the value the comment above calls C.TIME_UNSET;
            // returning it means the load is not retried.
            return -9223372036854775807L;
        } else{
            // For example, errorCount = 1 gives 0 ms, d = 3 gives 2000 ms, and errorCount = 6 or more gives 5000 ms.
            return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
        }
    }

    private boolean isRetryable(Exception e){

        // An HTTP failure wraps the real cause, so the cause is checked instead when it is an
        // Exception. A null or non-Exception cause leaves the wrapper in place, which matches none
        // of the checks below and so counts as retryable.
        if(e instanceof StreaksHttpDataSource.HttpDataSourceException){
            StreaksHttpDataSource.HttpDataSourceException httpDataSourceException = (StreaksHttpDataSource.HttpDataSourceException)e;
            if(httpDataSourceException.getCause() instanceof Exception){
                e = (Exception)httpDataSourceException.getCause();
            }
        }
        if(e instanceof ProtocolException){
            return false;
        } else if(e instanceof SSLPeerUnverifiedException) {
            // サーバー証明書が不正ならリトライしない
            return false;

        } else if(e instanceof SSLHandshakeException){
            // Only handshake failures caused by a certificate problem stop retries, whether the
            // cause is the legacy javax or the java.security CertificateException. Any other
            // handshake failure falls through to true.
            if ((
                    ((SSLHandshakeException) e).getCause() instanceof CertificateException) ||
                    (((SSLHandshakeException) e).getCause() instanceof java.security.cert.CertificateException)
                    ){
                return false;

            }
        }
        return true;
    }
}
