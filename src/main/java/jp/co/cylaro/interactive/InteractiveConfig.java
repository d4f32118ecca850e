/*
 * Holds the settings a tracker is created with: an activity, app name, event name, monitor id, opt
 * flag, optional outside config URL and optional init callback. Values are collected through the
 * nested builder and copied into the config when build() runs, after which the config offers no
 * setters. build() refuses a null activity, because getApplicationContext() reads through it.
 * VrInteractiveTracker's constructors build one and hand it to a new DelegatingLogic.
 */
package jp.co.cylaro.interactive;

import android.app.Activity;
import android.content.Context;

import jp.co.cylaro.interactive.commons.StringUtils;

public class InteractiveConfig {

    /**
     * Setters store their argument as given and return the builder so calls can be chained; only
     * the activity is checked, and only at build().
     */
    public static class InteractiveConfigBuilder {
        private Activity activity;
        private String appName;
		private String eventName;
		private String monitorId;
        private boolean optFlag;
        private String outsideConfigUrl;
        private VrInteractiveTracker.InitCallback listener;

		public InteractiveConfigBuilder() {
            // Starts false, so a builder that never calls setOptFlag produces a config whose
            // isOptFlag() is false.
            optFlag = false;
		}
		
        public InteractiveConfig build() {
            // The activity is the single required value; without this check a null activity would
            // only surface later as a NullPointerException in getApplicationContext().
            if (this.activity == null)  {
                throw new IllegalStateException("invalid activity:" + this.activity);
            }
            return new InteractiveConfig(this);
        }

		public InteractiveConfigBuilder setActivity(Activity act) {
			this.activity = act;
			return this;
		}

        public InteractiveConfigBuilder setAppName(String arg) {
            this.appName = arg;
            return this;
        }

		public InteractiveConfigBuilder setEventName(String arg) {
			this.eventName = arg;
			return this;
		}		

		public InteractiveConfigBuilder setMonitorId(String arg) {
			this.monitorId = arg;
			return this;
		}
		
        public InteractiveConfigBuilder setListener(VrInteractiveTracker.InitCallback arg) {
            this.listener = arg;
            return this;
        }
        
        /**
         * The argument name differs from the field: the tracker passes its isIdentity argument
         * here, and it is read back through isOptFlag().
         */
        public InteractiveConfigBuilder setOptFlag(boolean isIdentity) {
        	this.optFlag = isIdentity;
        	return this;
        }
        
        public InteractiveConfigBuilder setOutsideConfigUrl(String url) {
            this.outsideConfigUrl = url;
            return this;
        }		

        public String toString() {

            return "[activity]" + activity + "]," + 
            	   "[appName]" + appName + "," + 
                   "[eventName]" + eventName + "," +
                   "[monitorId]" + monitorId + "," +
                   "[outsideConfigURL]" + outsideConfigUrl +
                   "[optFlg]" + optFlag + "]," + 
                   "[listener]" + listener;
        }
    }
    
	private Activity activity;
    private String appName;
    private String eventName;
	private String monitorId;
    private String outsideConfigUrl;
    private final VrInteractiveTracker.InitCallback listener;
    private boolean optFlag;
	
    /**
     * Copies the builder's references one by one, so later setter calls on the same builder do not
     * change a config already built.
     */
    private InteractiveConfig(InteractiveConfigBuilder builder) {
		this.activity = builder.activity;
        this.appName = builder.appName;
        this.eventName = builder.eventName;
		this.monitorId = builder.monitorId;
        this.outsideConfigUrl = builder.outsideConfigUrl;
		this.listener = builder.listener;
		this.optFlag = builder.optFlag;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Returns the activity's application context rather than the activity itself.
     */
    public Context getApplicationContext() {
        return this.activity.getApplicationContext();
    }

    public boolean isOptFlag() {
    	return this.optFlag;
    }
    
    public String getEventName() {
        return eventName;
    }

    public VrInteractiveTracker.InitCallback getListener() {
        return listener;
    }

    public String getMonitorId() {
        return monitorId;
    }
  
    public String getOutsideConfigUrl() {
        return outsideConfigUrl;
    }

	public boolean hasListener() {
		return this.listener != null;
	}

	/**
	 * True when StringUtils.isNotEmpty accepts the URL; its format is not checked here.
	 */
	public boolean isOutsideConfigValid() {
        return StringUtils.isNotEmpty(outsideConfigUrl);
    }
}
