/*
 * Wraps one message string fixed at construction; toString returns it as given, even null.
 */
package jp.co.cylaro.interactive.domain.model;

/**
 * One message of a ValidationReport.
 */
public class ValidationError {
    private final String message;

    public ValidationError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
