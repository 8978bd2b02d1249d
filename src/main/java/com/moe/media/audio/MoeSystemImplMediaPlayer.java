package com.moe.media.audio;

import android.media.MediaPlayer;

import com.jungle.mediaplayer.base.VideoInfo;

import java.io.IOException;

/**
 * Plays one clip at a time on android.media.MediaPlayer. May be called from any thread; a clip
 * that ends or fails releases its player.
 */
public class MoeSystemImplMediaPlayer {
    private MediaPlayer player;

    /** Plays the local file or URL of the info, in place of any clip playing now. */
    public synchronized void play(VideoInfo info) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnCompletionListener(this::release);
        mp.setOnErrorListener((p, what, extra) -> {
            release(p);
            return true;
        });
        try {
            mp.setDataSource(info.getPlayUrl());
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            release(mp);
        }
    }

    public synchronized void stop() {
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private synchronized void release(MediaPlayer mp) {
        if (mp == player) {
            stop();
        }
    }
}
