package com.moe.www.utils;

import java.util.regex.Pattern;

public class SpanStringUtils {
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");

    /** True when the text holds only Chinese characters, letters and digits. */
    public static boolean hasOnlyNameChars(String text) {
        return text != null && NAME.matcher(text).matches();
    }
}
