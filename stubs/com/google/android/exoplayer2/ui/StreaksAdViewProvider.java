// Stands in for the player SDK's modified ExoPlayer AdViewProvider
// (com.google.android.exoplayer2.ui.StreaksAdViewProvider): the view group ads are shown in.
package com.google.android.exoplayer2.ui;

import android.view.ViewGroup;

import java.util.List;

public interface StreaksAdViewProvider {
    ViewGroup getAdViewGroup();

    List<Object> getAdOverlayInfos();
}
