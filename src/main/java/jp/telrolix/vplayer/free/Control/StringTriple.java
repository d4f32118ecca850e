/*
 * Mutable holder of three independent public String fields, first, second and third, with no
 * methods or validation.
 */
package jp.telrolix.vplayer.free.Control;

import kotlin.jvm.JvmField;

public final class StringTriple {

    @JvmField
    public String first;

    @JvmField
    public String second;

    @JvmField
    public String third;

}
