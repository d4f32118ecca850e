// Stands in for the player SDK's modified ExoPlayer FileDataSource
// (com.google.android.exoplayer2.upstream.StreaksFileDataSource): hands on to the public FileDataSource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public class StreaksFileDataSource implements DataSource {
    private final FileDataSource source = new FileDataSource();

    @Override
    public void addTransferListener(TransferListener transferListener) {
        source.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return source.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return source.getUri();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
