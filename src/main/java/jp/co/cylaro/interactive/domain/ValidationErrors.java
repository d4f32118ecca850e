/*
 * Collects ValidationError entries in insertion order, keeping duplicates; hasError becomes true
 * after the first addError, and toString shows the list form, "[]" when empty.
 */
package jp.co.cylaro.interactive.domain;

import java.util.ArrayList;
import java.util.List;

import jp.co.cylaro.interactive.domain.model.ValidationError;
import jp.co.cylaro.interactive.domain.model.ValidationReport;

public class ValidationErrors implements ValidationReport {
    private List<ValidationError> errors;

    public ValidationErrors() {
        errors = new ArrayList<>();
    }

    @Override
    public boolean hasError() {
        return !this.errors.isEmpty();
    }

    @Override
    public void addError(String messageFormat) {
        errors.add(new ValidationError(messageFormat));
    }

    @Override
    public String toString() {
        return this.errors.toString();
    }
}
