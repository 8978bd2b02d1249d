package com.moe.handler.message.msg;

/**
 * A 语音 message (msgType 3): the content is the file's path on the file server; it is kept
 * like a text message.
 */
public class AudioMessageHandler extends TextMessageHandler {
}
