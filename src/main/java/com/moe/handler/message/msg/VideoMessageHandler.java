package com.moe.handler.message.msg;

/**
 * A 视频 message (msgType 4): the content is the file's path on the file server; it is kept
 * like a text message.
 */
public class VideoMessageHandler extends TextMessageHandler {
}
