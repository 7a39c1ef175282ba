/*
 * Full-screen player for catch-up playback. onCreate puts a bare SurfaceView on screen, builds an
 * ExoPlayer that renders into it, and feeds it an HLS source read over HTTP from the "stream"
 * extra, using a user agent built from the app name. Play-when-ready is set before prepare, so
 * playback starts once loading is done. onDestroy releases the player.
 */
package com.daldanix.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import com.daldanix.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays the HLS archive playlist given as the "stream" extra, full screen.
 */
public class CatchUpPlayerActivity extends Activity {

    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.setMediaSource(new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name))))
                .createMediaSource(MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("stream")))));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's resources; without this they would outlive the screen.
        player.release();
        super.onDestroy();
    }
}
