/*
 * Final class declaring no members and carrying no state or behavior.
 */
package jp.telrolix.vplayer.free.Control;

public final class Placeholder {

}
