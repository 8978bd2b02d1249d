package com.moe.network;

import android.Manifest;
import android.text.TextUtils;

import com.db.model.MFriend;
import com.moe.core.utils.FileManager;

import java.util.Random;

/**
 * Server addresses and the helpers that turn stored paths into addresses.
 */
public class MConstant {
    public static final String IM_HOST = "server.example";
    public static final int IM_PORT = 5012;
    public static final String HTTP_URL = "http://server.example:5010/api/";
    public static final String FILE_URL = "http://server.example:5011/";

    public static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    private static final Random RANDOM = new Random();

    /** A path on the file server, or a full URL, as a URL. */
    public static String getFileUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return FILE_URL + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getUserHeadUrl(String avatar) {
        return getFileUrl(avatar);
    }

    public static String getGroupHeadUrlById(String gid) {
        return FILE_URL + "g/" + gid + ".jpg";
    }

    public static String getImgUrl(String path) {
        return getFileUrl(path);
    }

    /** The list thumbnail; the query is what the big-image screen strips off. */
    public static String getLittleImgUrl(String path) {
        return getFileUrl(path) + "?w=200";
    }

    public static String getVideoUrl(String path) {
        return getFileUrl(path);
    }

    /** Where a voice message's file is kept once downloaded. */
    public static String getAudioLocalPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return FileManager.MOE_AUDIO_CACHE_DIR + "/" + name;
    }

    /** The remark (alias) when set, else the nickname. */
    public static String getShowName(MFriend friend) {
        return TextUtils.isEmpty(friend.getAlias()) ? friend.getNickname() : friend.getAlias();
    }

    public static String makeTradeId() {
        return "T" + System.currentTimeMillis() + (1000 + RANDOM.nextInt(9000));
    }
}
