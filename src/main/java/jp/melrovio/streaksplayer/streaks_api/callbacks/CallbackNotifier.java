/*
 * Static notification helpers whose bodies are empty, so calling either one has no effect.
 */
package jp.melrovio.streaksplayer.streaks_api.callbacks;

public final class CallbackNotifier {
    @Deprecated
    public static void notifyModel(StreaksApiCallback listener, String result){
    }
    public static void notifyGetModelFailed(StreaksApiCallback listener, Exception e){
    }
}
