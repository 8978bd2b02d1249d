/*
 * Works out per-user cache directories on external storage once, when the class loads, and creates
 * audio files inside them. The paths embed UserInfoBean.getId() as it was at that moment. They all
 * stay null if external storage is not mounted.
 */
package com.moe.core.utils;

import android.os.Environment;

import com.moe.network.bean.UserInfoBean;
import com.moe.www.MOEApplication;

import java.io.File;
import java.io.IOException;

/**
 * 文件保存、读取管理工具类
 */

public class FileManager {
    public static String MOE_FILE_CACHE_DIR;
    public static String MOE_IMG_CACHE_DIR;
    public static String MOE_AUDIO_CACHE_DIR;
    public static String MOE_VIDEO_CACHE_DIR;
    private static String storageDir;
    public static String SYSTEM_GALLERY_PATH;
    public static String MOE_USER_FILE_CACHE_DIR;

    static {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            /**获取到外部存储设备的目录   /mnt/sdcard*/
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();


            // With storage at /mnt/sdcard, the base becomes /mnt/sdcard/<package name>, and images
            // then go to <base>/<id>/scale.
            MOE_FILE_CACHE_DIR = storageDir + "/" + MOEApplication.application.getPackageName();

            MOE_USER_FILE_CACHE_DIR = MOE_FILE_CACHE_DIR + "/"+ UserInfoBean.getId();
            MOE_IMG_CACHE_DIR = MOE_FILE_CACHE_DIR + "/" +UserInfoBean.getId() +  "/scale";
            MOE_AUDIO_CACHE_DIR = MOE_FILE_CACHE_DIR + "/"  + UserInfoBean.getId() + "/ad";
            MOE_VIDEO_CACHE_DIR = MOE_FILE_CACHE_DIR + "/"  + UserInfoBean.getId() + "/vd";
            SYSTEM_GALLERY_PATH = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;


        }

    }

    /**
     * The body is empty; calling it only forces the static block to run if the class has not been
     * initialised yet.
     */
    public static void init() {

    }

    /**
     * Returns null when the audio directory cannot be made. A failing createNewFile is only
     * printed, so the File is still returned, and an existing file with this name is kept as it
     * is.
     */
    public static File makeAudioFile(String userId) {
        File file = null;
        if (checkDir(MOE_AUDIO_CACHE_DIR)) {
            file = new File(MOE_AUDIO_CACHE_DIR, userId);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File makeImgScaleFile() {
        return null;
    }



    /**
     * 检测目录是否存在，不存在就创建
     *
     * @param dirName
     * @return
     */
    private static boolean checkDir(String dirName) {
        // mkdirs also builds missing parent folders; the result comes from a fresh exists check
        // and not from the return value of mkdirs.
        File file = new File(dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.exists();
    }



}
