/*
 * Contract for a one-time removal of old local data, plus a check for whether it is done.
 */
package jp.co.cylaro.interactive.housekeeper;

public interface Housekeeper {
    boolean isCleanedUp();
    boolean deleteLegacyData();
}
