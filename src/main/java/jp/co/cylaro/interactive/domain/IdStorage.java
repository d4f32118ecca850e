/*
 * Operations IdManager relies on to load, remove, save and test the identifier it keeps.
 */
package jp.co.cylaro.interactive.domain;

public interface IdStorage {
    String load();
    boolean remove();
    boolean save(String uuid);
    boolean isStored(String uuid);
}
