/*
 * Base for validators that write problems into a ValidationReport given at construction; callers
 * run validate, then read that same report through getReport.
 */
package jp.co.cylaro.interactive.domain.model;

public abstract class Validator {

	private ValidationReport report = null;

	public ValidationReport getReport() {
		return report;
	}

	public Validator(ValidationReport report) {
		super();
		this.report = report;
	}
	
	public abstract void validate();
}
