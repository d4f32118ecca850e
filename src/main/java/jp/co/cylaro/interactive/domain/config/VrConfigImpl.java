/*
 * Plain holder for VrConfig whose fields all start as null, so a fresh instance fails
 * ConfigValidator at least on its null checks for the tag ids, the disabled flag and both
 * timeouts. Values are stored exactly as given, with no checks, and toString lists every field for
 * log output such as ConfigEntry.toString.
 */
package jp.co.cylaro.interactive.domain.config;

public class VrConfigImpl implements VrConfig {
	
	/**
	 * Set by ConfigManager to the key the config is stored under.
	 */
	private String identity = null;
	private String vrTagId1 = null;
	private String vrTagId2 = null;
	private String configUrl = null;
	/**
	 * Boxed so that a missing value stays null; ConfigValidator rejects null.
	 */
	private Boolean disabled = null;
	/**
	 * Must be positive to pass validation.
	 */
	private Integer configTimeout = null;
	private Integer beaconTimeout = null;
	private String beaconUrl = null;
	
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public VrConfigImpl() {
	}
	
	@Override
	public String getIdentity() {
		return identity;
	}
	
	@Override
	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}
	
	@Override
	public String getVrTagId2() {
		return vrTagId2;
	}
	
	@Override
	public String getConfigUrl() {
		return configUrl;
	}
	
	@Override
	public Integer getBeaconTimeout() {
		return beaconTimeout;
	}
	
	@Override
	public String getVrTagId1() {
		return vrTagId1;
	}
	
	@Override
	public void setConfigTimeout(Integer configTimeout) {
		this.configTimeout = configTimeout;
	}
	
	@Override
	public void setBeaconTimeout(Integer beaconTimeout) {
		this.beaconTimeout = beaconTimeout;
	}
	
	@Override
	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}
	
	@Override
	public void setVrTagId2(String vrTagId2) {
		this.vrTagId2 = vrTagId2;
	}
	
	@Override
	public Integer getConfigTimeout() {
		return configTimeout;
	}
	
	@Override
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	
	@Override
	public String getBeaconUrl() {
		return beaconUrl;
	}
	
	@Override
	public Boolean getDisabled() {
		return disabled;
	}
	
	@Override
	public void setBeaconUrl(String beaconUrl) {
		this.beaconUrl = beaconUrl;
	}
	
	@Override
	public void setVrTagId1(String vrTagId1) {
		this.vrTagId1 = vrTagId1;
	}
	
	@Override
	public String toString() {
		// Builds the text from every field; unset fields print as "null".
		return new StringBuilder()
				.append("identity=" + identity)
				.append(",vrTagId1=" + vrTagId1)
				.append(",vrTagId2=" + vrTagId2)
				.append(",configUrl=" + configUrl)
				.append(",disabled=" + disabled)
				.append(",configTimeout=" + configTimeout)
				.append(",beaconTimeout=" + beaconTimeout)
				.append(",beaconUrl=" + getBeaconUrl())
				.toString();
	}
}
