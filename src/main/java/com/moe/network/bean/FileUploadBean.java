package com.moe.network.bean;

/**
 * The upload reply: code 1 on success, path on the file server.
 */
public class FileUploadBean {
    private int code;
    private String path;

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }
}
