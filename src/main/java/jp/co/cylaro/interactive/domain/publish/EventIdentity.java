/*
 * Contract for an event identifier, which id() exposes as a string.
 */
package jp.co.cylaro.interactive.domain.publish;

public interface EventIdentity {
    String id();
}
