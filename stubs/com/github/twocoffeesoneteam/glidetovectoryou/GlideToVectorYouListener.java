// Stand-in for GlideToVectorYou's listener (JitPack only, not served by Maven Central).
package com.github.twocoffeesoneteam.glidetovectoryou;

public interface GlideToVectorYouListener {
    void onLoadFailed();

    void onResourceReady();
}
