// Stands in for the player SDK's modified ExoPlayer DataSourceException
// (com.google.android.exoplayer2.upstream.StreaksDataSourceException), on the public one.
package com.google.android.exoplayer2.upstream;

public class StreaksDataSourceException extends DataSourceException {
    public StreaksDataSourceException(int reason) {
        super(reason);
    }
}
