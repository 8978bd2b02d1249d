package com.bean;

/**
 * A mention is typed as plain "@name " text, so content forwarded out of a group keeps it as
 * text; blank content stays empty.
 */
public class AtUtils {

    public static String atContent(String content) {
        return content == null ? "" : content;
    }
}
