package jp.melrovio.streaksplayer.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.UUID;

/**
 * DRM requests for downloaded media: the stored license keys are restored into the session
 * manager, so only provisioning and key renewals reach the license server.
 */
public class OfflineDrmCallback implements MediaDrmCallback {
    private final HttpMediaDrmCallback callback;

    public OfflineDrmCallback(HttpDataSource.Factory dataSourceFactory, String licenseUrl) {
        this.callback = new HttpMediaDrmCallback(licenseUrl, dataSourceFactory);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        return callback.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        return callback.executeKeyRequest(uuid, request);
    }
}
