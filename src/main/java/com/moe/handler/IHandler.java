/*
 * One handler for a server Command; the boolean reports whether it was handled.
 */
package com.moe.handler;

import com.moe.network.utils.Command;

public interface IHandler {
    boolean handle(Command command);
}
