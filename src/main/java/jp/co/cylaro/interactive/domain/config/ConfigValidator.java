/*
 * Checks a VrConfig field by field, writing one message per failing field into the report passed
 * in and logging the same text as a warning. validate runs all seven checks in sequence without
 * stopping at the first failure, so a config with several problems yields several messages.
 * ConfigManager then reads hasError on that report to decide whether to store the config.
 */
package jp.co.cylaro.interactive.domain.config;

import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.commons.UrlValidator;
import jp.co.cylaro.interactive.domain.model.ValidationReport;
import jp.co.cylaro.interactive.domain.model.Validator;

class ConfigValidator extends Validator {
	
	private VrConfig config = null;
	/**
	 * Used for beacon_url and, when it is present, for config_url.
	 */
	private UrlValidator urlValidator = null;

	public ConfigValidator(VrConfig config, ValidationReport report) {
		super(report);
		this.config = config;
		this.urlValidator = new UrlValidator();
	}

	@Override
	public void validate() {
		validateVrTagId1();
		validateVrTagId2();
		validateConfigUrl();
		validateDisabled();
		validateConfigTimeout();
		validateBeaconTimeout();
		validateBeaconUrl();
	}

	protected void validateBeaconTimeout() {
		// A missing value is an error; no default is filled in.
		if(config.getBeaconTimeout() == null) {
			Logger.warn("The beacon_timeout is not tag");
			getReport().addError("The beacon_timeout is not tag");
			return;
		}
		// Zero and negative values are both rejected, so 1 is the smallest accepted timeout.
		if(config.getBeaconTimeout().intValue() <= 0) {
			Logger.warn("The beacon_timeout is less than 0");
			getReport().addError("The beacon_timeout is less than 0");
			return;
		}
	}
	
	protected void validateBeaconUrl() {
		// The empty check runs first and returns, so an empty URL yields one message, not two.
		if(StringUtils.isEmpty(config.getBeaconUrl())) {
			Logger.warn("The beacon_url default is empty");
			getReport().addError("The beacon_url default is empty");
			return;
		}
		if(!urlValidator.isValid(config.getBeaconUrl())) {
			Logger.warn("The beacon_url invalid");
			getReport().addError("The beacon_url invalid");
			return;
		}
		return;
	}
	
	protected void validateConfigTimeout() {
		if(config.getConfigTimeout() == null) {
			Logger.warn("The config_timeout is not tag");
			getReport().addError("The config_timeout is not tag");
			return;
		}
		// Same rule as beacon_timeout: 0 fails and 1 passes.
		if(config.getConfigTimeout().intValue() <= 0) {
			Logger.warn("The config_timeout is less than 0");
			getReport().addError("The config_timeout is less than 0");
			return;
		}
	}
	
	protected void validateConfigUrl() {
		// config_url is optional: null skips the check, and only a non-null value must pass
		// UrlValidator.
		if(config.getConfigUrl() != null) {
			if(!urlValidator.isValid(config.getConfigUrl())) {
				Logger.warn("The config_url invalid");
				getReport().addError("The config_url invalid");
				return;
			}
		}
	}
	
	protected void validateDisabled() {
		// Only presence is checked; true and false both pass.
		if(config.getDisabled() == null) {
			Logger.warn("The disabled is not tag");
			getReport().addError("The disabled is not tag");
			return;
		}
	}
	
	protected void validateVrTagId1() {
		// Only null is rejected here; the value itself is not inspected.
		if(config.getVrTagId1() == null) {
			Logger.warn("The vr_tagid1 is not tag or empty");
			getReport().addError("The vr_tagid1 is not tag or empty");
			return;
		}
	}
	
	protected void validateVrTagId2() {
		// Same presence rule as vr_tagid1.
		if(config.getVrTagId2() == null) {
			Logger.warn("The vr_tagid2 is not tag or empty");
			getReport().addError("The vr_tagid2 is not tag or empty");
			return;
		}
	}
}
