package com.moe.core.utils;

/**
 * The text a message row shows for its stored content.
 */
public class MoeInputUtil {

    public static String getShowText(String content) {
        return content == null ? "" : content;
    }
}
