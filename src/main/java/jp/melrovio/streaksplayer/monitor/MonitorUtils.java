/*
 * Holds a static hook for request listeners; its body does nothing.
 */
package jp.melrovio.streaksplayer.monitor;

public final class MonitorUtils {

    public static void attachRequestListener(MonitorRequest.RequestListener listener) {

    }
}
