/*
 * Handles one message taken from the sync; the result says whether it was applied.
 */
package com.moe.handler.message.msg;

import com.db.model.MMessage;

public interface IMsgHandler {
    boolean handle(MMessage message);
}
