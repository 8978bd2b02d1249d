package com.moe.media.audio;

import android.media.MediaMetadataRetriever;

/**
 * The voice messages' player, shared by the chat screens, and their length.
 */
public class AudioDialogPlugin {
    public static MoeSystemImplMediaPlayer mMediaPlayer = new MoeSystemImplMediaPlayer();

    /** The clip's length in whole seconds (rounded); 0 when the file is missing or unreadable. */
    public static int getDuration(String localFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localFilePath);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) ((Long.parseLong(ms) + 500) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing held
            }
        }
    }
}
