/*
 * Reports true for this reply without reading the command or storing anything.
 */
package com.moe.handler.message;

import com.moe.handler.BaseHandler;
import com.moe.network.utils.Command;

public class ResSyncFinHandler extends BaseHandler {
    @Override
    public boolean process(Command command) {
        return true;
    }
}
