/*
 * Abstract class whose onPositionChanged does nothing, so subclasses override it only when needed.
 */
package jp.telrolix.vplayer.free.Interface;

public abstract class PositionListener {
    public void onPositionChanged(int position) {
    }
}
