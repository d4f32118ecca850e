/*
 * Level-tagged logging facade in which each debug, info, warn, error and verbose overload passes a
 * level constant to log or logWithThrowable. Those two only call isLoggable and ignore its result,
 * so TAG, text and throwable are never written anywhere. logException and logOutOfMemory are the
 * only methods with an output step, printing a stack trace when isLoggable(LEVEL_WARN) returns
 * true.
 */
package jp.telrolix.vplayer.free.Control;

/**
 * ログ出力用のクラスです.<br>
 * {@link #isLoggable(int)} が常に false を返すため、現在は何も出力しません.<br>
 */
public class Logger {
    /**
     * デバッグレベル指定
     */
    public static final int LEVEL_VERBOSE = 0;
    /**
     * Values rise from VERBOSE 0 to ERROR 4 with INFO at 1 below DEBUG at 2; isLoggable receives
     * them but does not compare them.
     */
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_DEFAULT = LEVEL_VERBOSE;                        //デフォルトレベル

    /**
     * デバッグ出力
     */
    public static void debug(String TAG, String text) {
        log(LEVEL_DEBUG, TAG, text);
    }

    /**
     * デバッグ出力
     */
    public static void debug(String TAG, String text,Throwable tr) {
        logWithThrowable(LEVEL_DEBUG, TAG, text,tr);
    }

    /**
     * インフォメーション
     */
    public static void info(String TAG, String text) {
        log(LEVEL_INFO, TAG, text);
    }

    /**
     * インフォメーション
     */
    public static void info(String TAG, String text,Throwable tr) {
        logWithThrowable(LEVEL_INFO, TAG, text,tr);
    }


    /**
     * エラー出力
     */
    public static void error(String TAG, String text) {
        log(LEVEL_ERROR, TAG, text);
    }

    /**
     * エラー出力
     */
    public static void error(String TAG, String text,Throwable tr) {
        logWithThrowable(LEVEL_ERROR, TAG, text,tr);
    }

    /**
     * 詳細ログ出力
     */
    public static void verbose(String TAG, String text) {
        log(LEVEL_VERBOSE, TAG, text);
    }

    /**
     * 詳細ログ出力
     */
    public static void verbose(String TAG, String text,Throwable tr) {
        logWithThrowable(LEVEL_VERBOSE, TAG, text,tr);
    }

    /**
     * ワーニング出力
     */
    public static void warn(String TAG, String text) {
        log(LEVEL_WARN, TAG, text);
    }

    /**
     * ワーニング出力
     */
    public static void warn(String TAG, String text,Throwable tr) {
        logWithThrowable(LEVEL_WARN, TAG, text,tr);
    }


    /**
     * ログ出力の可否. 常に false を返します.<br>
     */
    public static boolean isLoggable(int type) {
        return false;
    }

    /**
     * ログ出力（出力処理は無く、可否の判定のみ行います）
     */
    private static void log(int level, String TAG, String text) {
        // The boolean result is discarded, so changing isLoggable alone would still produce no
        // output from these paths.
        isLoggable(level);
    }

    /**
     * ログ出力（出力処理は無く、可否の判定のみ行います）
     */
    private static void logWithThrowable(int level, String TAG, String text, Throwable tr) {
        isLoggable(level);
    }

    /**
     * ログ出力Exception
     */
    public static void logException(Exception e) {
        // A null argument returns before isLoggable is consulted.
        if (e == null) return;
        if (!isLoggable(LEVEL_WARN))
            return;
        // Reached only when isLoggable(LEVEL_WARN) is true; the trace goes to standard error
        // through printStackTrace.
        e.printStackTrace();
    }

    /**
     * ログ出力OOM
     */
    public static void logOutOfMemory(OutOfMemoryError e) {
        if (e == null) return;

        if (!isLoggable(LEVEL_WARN))
            return;
        e.printStackTrace();
    }
}
