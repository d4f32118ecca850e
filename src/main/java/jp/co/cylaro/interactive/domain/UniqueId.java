/*
 * Value object around a random UUID string; equality and hash use that string, so two instances
 * are equal only when their values match.
 */
package jp.co.cylaro.interactive.domain;

import java.util.UUID;

public class UniqueId {
    private String value;

    public UniqueId() {
        value = UUID.randomUUID().toString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Ignores this instance and returns a fresh random id, exactly like the constructor.
     */
    public UniqueId generateNew() {
        return new UniqueId();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof UniqueId) {
            UniqueId id = (UniqueId)object;
            return id.value.equals(value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

}
