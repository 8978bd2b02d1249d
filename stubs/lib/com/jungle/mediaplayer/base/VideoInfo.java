// Stand-in for Jungle-MediaPlayer's VideoInfo (not served here): the address of a media file.
package com.jungle.mediaplayer.base;

public class VideoInfo {
    private final String playUrl;

    public VideoInfo(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
