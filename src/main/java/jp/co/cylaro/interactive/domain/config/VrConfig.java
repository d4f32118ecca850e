/*
 * Mutable view of one tracking config: an identity, two tag ids, the config and beacon URLs, two
 * timeouts and a disabled flag, all held as objects, so a value that was never set reads as null.
 */
package jp.co.cylaro.interactive.domain.config;

public interface VrConfig {
	String getIdentity();
	void setConfigUrl(String vr_config_url);
	String getVrTagId2();
	String getConfigUrl();
	Integer getBeaconTimeout();
	String getVrTagId1();
	void setConfigTimeout(Integer vr_config_timeout);
	void setBeaconTimeout(Integer beacon_timeout);
	void setDisabled(Boolean disabled);
	void setVrTagId2(String vr_tagid2);
	Integer getConfigTimeout();
	void setIdentity(String identity);
	String getBeaconUrl();
	Boolean getDisabled();
	void setBeaconUrl(String vr_beacon_url);
	void setVrTagId1(String vr_tagid1);
}
