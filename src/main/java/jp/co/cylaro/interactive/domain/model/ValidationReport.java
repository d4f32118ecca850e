/*
 * Collects error messages from a Validator; hasError tells callers whether any were added.
 */
package jp.co.cylaro.interactive.domain.model;

public interface ValidationReport {
	boolean hasError();
	void addError(String error);
}
