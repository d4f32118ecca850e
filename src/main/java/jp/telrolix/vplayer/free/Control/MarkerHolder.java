/*
 * Final class declaring no fields, constructors or methods.
 */
package jp.telrolix.vplayer.free.Control;

public final class MarkerHolder {
}
