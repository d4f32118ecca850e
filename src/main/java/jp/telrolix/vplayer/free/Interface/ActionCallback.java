/*
 * Declares one no-argument method, onAction, through which callers notify an implementer.
 */
package jp.telrolix.vplayer.free.Interface;

public interface ActionCallback {
    void onAction();
}
