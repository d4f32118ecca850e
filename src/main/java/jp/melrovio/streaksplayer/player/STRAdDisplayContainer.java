/*
 * Wraps an optional IMA AdDisplayContainer in a private final field with no accessor, so its value
 * is fixed at construction.
 */
package jp.melrovio.streaksplayer.player;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;

/**
 * IMAの広告コンテナをアプリへ渡す入れ物。
 */
public class STRAdDisplayContainer {
    @Nullable
    private final AdDisplayContainer container;

    public STRAdDisplayContainer(@Nullable AdDisplayContainer container) {
        this.container = container;
    }
}
