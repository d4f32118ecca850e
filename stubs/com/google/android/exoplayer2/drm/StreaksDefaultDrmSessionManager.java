// Stands in for the player SDK's modified ExoPlayer DefaultDrmSessionManager
// (com.google.android.exoplayer2.drm.StreaksDefaultDrmSessionManager): the public one, with the
// Widevine security level (3 asks for L3) and offline license keys set after it is built.
package com.google.android.exoplayer2.drm;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;

import java.util.Map;
import java.util.UUID;

public class StreaksDefaultDrmSessionManager implements DrmSessionManager {
    public static final class Builder {
        private final DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        private UUID uuid;
        private ExoMediaDrm.Provider provider;

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider provider) {
            this.uuid = uuid;
            this.provider = provider;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            builder.setMultiSession(multiSession);
            return this;
        }

        public StreaksDefaultDrmSessionManager build(MediaDrmCallback callback) {
            return new StreaksDefaultDrmSessionManager(builder, uuid, provider, callback);
        }
    }

    private final DefaultDrmSessionManager manager;
    private int securityLevel = -1;

    private StreaksDefaultDrmSessionManager(DefaultDrmSessionManager.Builder builder, UUID uuid, ExoMediaDrm.Provider provider, MediaDrmCallback callback) {
        manager = builder.setUuidAndExoMediaDrmProvider(uuid, drmUuid -> {
            ExoMediaDrm drm = provider.acquireExoMediaDrm(drmUuid);
            if (securityLevel == 3) drm.setPropertyString("securityLevel", "L3");
            return drm;
        }).build(callback);
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    /** The stored keys are the offline key set ids by key; the first is used. */
    public void setMode(int mode, Map<?, byte[]> offlineLicenseKeys) {
        manager.setMode(mode, offlineLicenseKeys.values().iterator().next());
    }

    @Override
    public void prepare() {
        manager.prepare();
    }

    @Override
    public void release() {
        manager.release();
    }

    @Override
    public void setPlayer(Looper playbackLooper, PlayerId playerId) {
        manager.setPlayer(playbackLooper, playerId);
    }

    @Override
    public DrmSessionReference preacquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        return manager.preacquireSession(eventDispatcher, format);
    }

    @Nullable
    @Override
    public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        return manager.acquireSession(eventDispatcher, format);
    }

    @Override
    public int getCryptoType(Format format) {
        return manager.getCryptoType(format);
    }
}
