/*
 * Callback that receives the position of a selected item.
 */
package jp.telrolix.vplayer.free;

public interface SelectionListener {
  void onItemSelected(int position);
}
