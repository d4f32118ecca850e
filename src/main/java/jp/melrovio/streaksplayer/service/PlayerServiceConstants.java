/*
 * An empty final class that declares no constants, fields or methods.
 */
package jp.melrovio.streaksplayer.service;

public final class PlayerServiceConstants {
}
