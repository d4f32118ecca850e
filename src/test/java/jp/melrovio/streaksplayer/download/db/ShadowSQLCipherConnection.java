/*
 * Each @Implementation replaces one static native method of the SQLCipher connection class. All of
 * them except the keying, codec-check and custom-function hooks forward through call to a
 * framework method, in most cases one of the same name. They hand the long arguments on unchanged
 * and cast the returned Object back to the declared type. Where the two native signatures differ,
 * the method adapts the arguments: nativeOpen supplies two extra ints, nativeExecuteRaw reuses
 * nativeExecute with its flag set, and nativeExecuteForCursorWindow swaps the window object for
 * its pointer field.
 */
package jp.melrovio.streaksplayer.download.db;

import android.database.CursorWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Test stand-in for SQLCipher's native library (libsqlcipher.so is built for Android and does not
 * load in the JVM): the JNI methods of net.zetetic's SQLiteConnection go to the SQLite that
 * Robolectric provides for android.database.sqlite.SQLiteConnection. Keying does nothing, so the
 * test database is not encrypted.
 */
@Implements(className = "net.zetetic.database.sqlcipher.SQLiteConnection", isInAndroidSdk = false)
public class ShadowSQLCipherConnection {
    private static final Class<?> L = long.class, I = int.class, S = String.class;

    /**
     * Looks up a static method declared on the framework SQLiteConnection by name and exact
     * parameter types, makes it accessible and invokes it with no receiver; the lookup is repeated
     * on every call. An exception thrown inside the method arrives as InvocationTargetException. A
     * RuntimeException cause, such as an SQLiteException, is rethrown as is, so callers see the
     * same error type as from the real method; any other cause is wrapped. A missing or mismatched
     * method becomes an IllegalStateException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = android.database.sqlite.SQLiteConnection.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Varargs helper that turns a list of classes into the Class array that getDeclaredMethod
     * takes.
     */
    private static Class<?>[] t(Class<?>... types) {
        return types;
    }

    @Implementation protected static int nativeKey(long c, byte[] key) { return 0; }
    @Implementation protected static int nativeReKey(long c, byte[] key) { return 0; }
    @Implementation protected static boolean nativeHasCodec() { return true; }
    /**
     * Registration of custom functions is dropped; nothing is forwarded.
     */
    @Implementation protected static void nativeRegisterCustomFunction(long c, Object f) {}

    @Implementation
    protected static long nativeOpen(String path, int flags, String label, boolean trace, boolean profile) {
        // The framework nativeOpen takes two more int parameters after profile, and -1 is passed
        // for both.
        return (long) call("nativeOpen", t(S, I, S, boolean.class, boolean.class, I, I), path, flags, label, trace, profile, -1, -1);
    }

    @Implementation protected static void nativeClose(long c) { call("nativeClose", t(L), c); }
    @Implementation protected static void nativeRegisterLocalizedCollators(long c, String locale) { call("nativeRegisterLocalizedCollators", t(L, S), c, locale); }
    @Implementation protected static long nativePrepareStatement(long c, String sql) { return (long) call("nativePrepareStatement", t(L, S), c, sql); }
    @Implementation protected static void nativeFinalizeStatement(long c, long s) { call("nativeFinalizeStatement", t(L, L), c, s); }
    @Implementation protected static int nativeGetParameterCount(long c, long s) { return (int) call("nativeGetParameterCount", t(L, L), c, s); }
    @Implementation protected static boolean nativeIsReadOnly(long c, long s) { return (boolean) call("nativeIsReadOnly", t(L, L), c, s); }
    @Implementation protected static int nativeGetColumnCount(long c, long s) { return (int) call("nativeGetColumnCount", t(L, L), c, s); }
    @Implementation protected static String nativeGetColumnName(long c, long s, int i) { return (String) call("nativeGetColumnName", t(L, L, I), c, s, i); }
    @Implementation protected static void nativeBindNull(long c, long s, int i) { call("nativeBindNull", t(L, L, I), c, s, i); }
    @Implementation protected static void nativeBindLong(long c, long s, int i, long v) { call("nativeBindLong", t(L, L, I, L), c, s, i, v); }
    @Implementation protected static void nativeBindDouble(long c, long s, int i, double v) { call("nativeBindDouble", t(L, L, I, double.class), c, s, i, v); }
    @Implementation protected static void nativeBindString(long c, long s, int i, String v) { call("nativeBindString", t(L, L, I, S), c, s, i, v); }
    @Implementation protected static void nativeBindBlob(long c, long s, int i, byte[] v) { call("nativeBindBlob", t(L, L, I, byte[].class), c, s, i, v); }
    @Implementation protected static void nativeResetStatementAndClearBindings(long c, long s) { call("nativeResetStatementAndClearBindings", t(L, L), c, s); }
    /**
     * nativeExecute and nativeExecuteRaw both end up in the framework's nativeExecute and differ
     * only in its boolean: false here, true for the raw form.
     */
    @Implementation protected static void nativeExecute(long c, long s) { call("nativeExecute", t(L, L, boolean.class), c, s, false); }
    @Implementation protected static void nativeExecuteRaw(long c, long s) { call("nativeExecute", t(L, L, boolean.class), c, s, true); }
    @Implementation protected static long nativeExecuteForLong(long c, long s) { return (long) call("nativeExecuteForLong", t(L, L), c, s); }
    @Implementation protected static String nativeExecuteForString(long c, long s) { return (String) call("nativeExecuteForString", t(L, L), c, s); }
    @Implementation protected static int nativeExecuteForBlobFileDescriptor(long c, long s) { return (int) call("nativeExecuteForBlobFileDescriptor", t(L, L), c, s); }
    @Implementation protected static int nativeExecuteForChangedRowCount(long c, long s) { return (int) call("nativeExecuteForChangedRowCount", t(L, L), c, s); }
    @Implementation protected static long nativeExecuteForLastInsertedRowId(long c, long s) { return (long) call("nativeExecuteForLastInsertedRowId", t(L, L), c, s); }
    @Implementation protected static int nativeGetDbLookaside(long c) { return (int) call("nativeGetDbLookaside", t(L), c); }
    @Implementation protected static void nativeCancel(long c) { call("nativeCancel", t(L), c); }
    @Implementation protected static void nativeResetCancel(long c, boolean on) { call("nativeResetCancel", t(L, boolean.class), c, on); }

    @Implementation
    protected static long nativeExecuteForCursorWindow(long c, long s, CursorWindow window, int start, int required, boolean countAll) {
        // The SQLCipher side passes a CursorWindow object, but the framework method takes the
        // window's native pointer. The pointer is read from the mWindowPtr field by reflection.
        long windowPtr = ReflectionHelpers.getField(window, "mWindowPtr");
        return (long) call("nativeExecuteForCursorWindow", t(L, L, L, I, I, boolean.class), c, s, windowPtr, start, required, countAll);
    }
}
