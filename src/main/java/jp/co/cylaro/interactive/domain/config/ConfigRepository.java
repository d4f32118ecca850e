/*
 * Contract for loading, looking up and replacing VR configs by identity, implemented by
 * ConfigManager. The loaders throw ConfigException, while that implementation throws
 * IllegalArgumentException for lookups and updates of an unknown identity.
 */
package jp.co.cylaro.interactive.domain.config;

import java.util.List;

public interface ConfigRepository {

	void setDefaultConfig(VrConfig config);

	VrConfig getConfigByIdentity(String identity);

	boolean updateConfig(String identity, VrConfig config);

	void loadConfigWithCallback(String defaultUrl, int timeout,
			String identity, ConfigManager.ConfigCallback callback) throws ConfigException;

	void loadConfig(String defaultUrl, int timeout, String identity)
			throws ConfigException;

	void loadDefaultConfig() throws ConfigException;

	List<ConfigManager.ConfigEntry> getConfigEntries();

	VrConfig getConfig();

	void loadConfigLocal(String filePath, String identity)
			throws ConfigException;
}
