// Stands in for the player SDK's modified ExoPlayer HttpDataSource
// (com.google.android.exoplayer2.upstream.StreaksHttpDataSource); its exception types are the public ones.
package com.google.android.exoplayer2.upstream;

public interface StreaksHttpDataSource extends HttpDataSource {}
