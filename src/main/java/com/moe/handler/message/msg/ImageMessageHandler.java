package com.moe.handler.message.msg;

/**
 * A 图片 message (msgType 2): the content is the file's path on the file server; it is kept
 * like a text message.
 */
public class ImageMessageHandler extends TextMessageHandler {
}
