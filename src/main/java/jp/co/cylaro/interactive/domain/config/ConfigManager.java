/*
 * Keeps VR tracking configs in memory, one per identity string, and loads them from a bundled XML
 * file or from a URL. Each config is validated before it is stored. loadDefaultConfig parses the
 * local file under the "default" identity, and loadConfig or loadConfigWithCallback fetch a remote
 * copy, using the override URL when one is set. Lookups, updates and getConfig all go through the
 * configs set, whose ConfigEntry equality compares identity only, so the set holds at most one
 * entry per identity. getConfig and setDefaultConfig therefore work only after a config has been
 * stored under "default".
 */
package jp.co.cylaro.interactive.domain.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cylaro.interactive.commons.ConfigParser;
import jp.co.cylaro.interactive.commons.HttpFetcher;
import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.domain.ValidationErrors;
import jp.co.cylaro.interactive.domain.publish.PublishResponse;

public class ConfigManager implements ConfigRepository {
	

	/**
	 * File name handed to ConfigParser.parse by loadDefaultConfig.
	 */
	private static final String CONFIG_PATH = "vrTrackingConfig.xml";
	/**
	 * Identity used by getConfig, setDefaultConfig and loadDefaultConfig.
	 */
	public static final String DEFAULT_IDENTITY = "default";
	

	private Context context = null;
	/**
	 * When StringUtils.isNotEmpty accepts it, loadConfigWithCallback uses this instead of the URL
	 * the caller passes.
	 */
	private String overrideUrl = null;
	private ConfigParser configLoader = null;
	
	public ConfigManager(Context cnt) {
		this.context = cnt;
		// Starts empty; getConfigByIdentity throws until a load has added an entry.
		this.configs = new HashSet<>(0);
		this.configLoader = new ConfigParser(cnt);
	}
	
	@Override
	public VrConfig getConfig() {
		return getConfigByIdentity(DEFAULT_IDENTITY);
	}
	
	/**
	 * Keyed by identity through ConfigEntry.equals and hashCode.
	 */
	private Set<ConfigEntry> configs = null;
	
	/**
	 * Replaces the config registered under the default identity.
	 * @param config
	 */
	@Override
	public void setDefaultConfig(VrConfig config) {
		// Goes through updateConfig, so it throws IllegalArgumentException if no default config
		// has been stored yet.
		updateConfig(DEFAULT_IDENTITY, config);
	}
	
	
	/**
	 * Linear scan of the set; an identity with no entry throws IllegalArgumentException instead of
	 * returning null, as happens for any call before a load has stored that identity.
	 */
	@Override
	public VrConfig getConfigByIdentity(String identity) {
		for(ConfigEntry item : configs) {
			if(item.getIdentity().equals(identity)) {
				return item.getConfig2();
			}
		}
		throw new IllegalArgumentException("config is not found:" + identity);
	}

	@Override
	public boolean updateConfig(String identity, VrConfig config) {
		// The probe entry matches on identity alone, so this only checks that the identity is
		// already stored; a new identity cannot be added through this method.
		if(!this.configs.contains(new ConfigEntry(identity, config))){
			throw new IllegalArgumentException("identity is not found:" + identity);
		}
		// Keeps the config's own identity field in step with the key it is stored under.
		config.setIdentity(identity);
		// HashSet.add leaves an existing equal element in place, so the old entry is removed first
		// for the new config to replace it; the add then returns true.
		this.configs.remove(new ConfigEntry(identity, config));
		return this.configs.add(new ConfigEntry(identity, config));
	}
	
	public boolean hasOverrideUrl() {
		return StringUtils.isNotEmpty(this.overrideUrl);
	}

	public void setOverrideUrl(String overrideUrl) {
		this.overrideUrl = overrideUrl;
	}

	public static class ConfigEntry {
		private String identity = null;
		private VrConfig config = null;
		public VrConfig getConfig2() {
			return config;
		}
		public String getIdentity() {
			return identity;
		}
		
		public ConfigEntry(String identity, VrConfig config) {
			this.identity = identity;
			this.config = config;
		}
		
		// Entries are equal when their identities match, regardless of config.
		@Override
		public boolean equals(Object object) {
			if(object instanceof ConfigEntry) {
				ConfigEntry other = (ConfigEntry)object;
				return this.identity.equals(other.identity);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return identity.hashCode();
		}
		@Override
		public String toString() {
			return "[identity]" + identity + ",[config]" + config;
		}
	}
	
	/**
	 * Receives the identity when a remote load ends, whether a config was stored, rejected as
	 * invalid or never fetched, so the call alone does not mean success.
	 */
	public static interface ConfigCallback {
		public void onConfigLoaded(String identity);
	}

	
	@Override
	public void loadConfigWithCallback(String defaultUrl, int timeout, final String identity, final ConfigCallback callback) throws ConfigException {
		try {
			// The override URL wins over defaultUrl whenever hasOverrideUrl is true.
			String url = defaultUrl;
			if(hasOverrideUrl()) {
				url = this.overrideUrl;
			}
			// With no usable URL nothing is fetched and the callback is never called.
			if(StringUtils.isNotEmpty(url)) {
				HttpFetcher fetcher = new HttpFetcher(true);
				
				fetcher.fetch(url, timeout, new HttpFetcher.FetchListener(){

					@Override
					public void onSuccess(Object obj) {
						// The fetch result is cast straight to VrConfig, so the fetcher must
						// deliver that type.
						VrConfig config = (VrConfig) obj;
						config.setIdentity(identity);
						// An invalid config is not stored, so any existing entry stays in place.
						ConfigValidator validator = new ConfigValidator(config, new ValidationErrors());
						validator.validate();
						if(validator.getReport().hasError()) {
							Logger.error("loadConfig is invalid", new ConfigException(validator.getReport().toString()));
							if(callback != null) {callback.onConfigLoaded(identity);}
							return;
						}
						// Remove before add so the new config replaces the one stored under this
						// identity instead of being dropped by HashSet.add.
						ConfigManager.this.configs.remove(new ConfigEntry(identity, config));
						ConfigManager.this.configs.add(new ConfigEntry(identity, config));
						if(callback != null) {callback.onConfigLoaded(identity);}
					}

					@Override
					public void onFailure(PublishResponse error) {
						// A failed fetch leaves the stored configs untouched.
						if(callback != null) {callback.onConfigLoaded(identity);}
					}
					
				});
			}
		} catch (Exception e) {
			// Exceptions thrown while starting the fetch are logged here and reach the caller
			// wrapped in ConfigException.
			Logger.error("loadConfig is error", e);
			throw new ConfigException(e);
		}
	}
	
	@Override
	public void loadConfig(String defaultUrl, int timeout, final String identity) throws ConfigException {
		// Same as loadConfigWithCallback with no callback, so the caller gets no signal when
		// loading ends.
		loadConfigWithCallback(defaultUrl, timeout, identity, null);
	}
	
	@Override
	public void loadDefaultConfig() throws ConfigException {
		loadConfigLocal(CONFIG_PATH, DEFAULT_IDENTITY);
		
	}
	
	@Override
	public List<ConfigEntry> getConfigEntries() {
		// Copy in the set's iteration order, which is not defined; changing the list does not
		// change the stored configs.
		return new ArrayList<ConfigEntry>(this.configs);
	}

	@Override
	public void loadConfigLocal(String fileName, String identity) throws ConfigException {
		try {
			VrConfig config = null;
			config = this.configLoader.parse(fileName);
			config.setIdentity(identity);
			ConfigValidator validator = new ConfigValidator(config, new ValidationErrors());
			validator.validate();
			// An invalid file raises ConfigException and nothing is stored.
			if(validator.getReport().hasError()) {
				throw new ConfigException(validator.getReport().toString());
			}
			// Plain add: if an entry for this identity already exists, HashSet keeps that entry
			// and this config is not stored.
			this.configs.add(new ConfigEntry(identity, config));
		} catch (Exception e) {
			// The validation ConfigException thrown above is caught here as well, so it reaches
			// the caller wrapped inside a second ConfigException.
			Logger.error("loadConfigLocal fetch onError", e);
			throw new ConfigException(e);
		}
	}
}
