/*
 * Declares a final class with no members that cannot be subclassed.
 */
package jp.telrolix.vplayer.free;

public final class StubMarker {

}
