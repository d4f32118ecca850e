/*
 * Declares two outcomes, onConfirm and onCancel, neither carrying any data.
 */
package jp.telrolix.vplayer.free.Interface;

public interface DialogCallback {
    void onConfirm();
    void onCancel();
}
