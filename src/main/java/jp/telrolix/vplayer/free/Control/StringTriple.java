package jp.telrolix.vplayer.free.Control;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;

public final class StringTriple {

    @JvmField
    @NotNull
    public String first;

    @JvmField
    @NotNull
    public String second;

    @JvmField
    @NotNull
    public String third;

}
