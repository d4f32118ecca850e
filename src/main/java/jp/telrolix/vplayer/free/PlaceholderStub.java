/*
 * Empty final class with no fields or methods; only the implicit public constructor exists.
 */
package jp.telrolix.vplayer.free;

public final class PlaceholderStub
{
}
