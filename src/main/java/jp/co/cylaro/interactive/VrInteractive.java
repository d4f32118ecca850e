/*
 * Static entry points that each construct a new VrInteractiveTracker, differing only in which
 * options they pass; the lazily created singleton from getInstance() plays no part in tracker
 * creation.
 */
package jp.co.cylaro.interactive;

import android.app.Activity;

import jp.co.cylaro.interactive.commons.Logger;

public class VrInteractive {
    private static VrInteractive instance;

    public static VrInteractive getInstance() {
        if (instance == null) instance = new VrInteractive();
        Logger.debug("test log");
        return instance;
    }

    private VrInteractive() {
    }

    /**
     * bcPath becomes the tracker's event name and context its monitor id; the opt flag is true and
     * there is no outside config URL or init callback.
     */
    public static VrInteractiveTracker createTracker(Activity activity, String appName, String bcPath, String context) {
        return new VrInteractiveTracker(activity, appName, bcPath, context, true, null);
    }

    public static VrInteractiveTracker createTrackerWithCallback(Activity activity, String appName, String bcPath, String context, VrInteractiveTracker.InitCallback checkInteractiveCallback) {
        return new VrInteractiveTracker(activity, appName, bcPath, context, checkInteractiveCallback, true, null);
    }

    public static VrInteractiveTracker createTrackerWithOptions(Activity activity, String appName, String bcPath, String context, VrInteractiveTracker.InitCallback checkInteractiveCallback, boolean isIdentity, String outsideConfigURL) {
        return new VrInteractiveTracker(activity, appName, bcPath, context, checkInteractiveCallback, isIdentity, outsideConfigURL);
    }

    /**
     * Like createTrackerWithOptions but with no init callback, so the config's hasListener() is
     * false.
     */
    public static VrInteractiveTracker createTrackerWithFlags(Activity activity, String appName, String bcPath, String context, boolean isIdentity, String outsideConfigURL) {
        return new VrInteractiveTracker(activity, appName, bcPath, context, isIdentity, outsideConfigURL);
    }
}
