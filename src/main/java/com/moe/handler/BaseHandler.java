/*
 * Sends the IHandler entry point straight to the subclass's process and lets subclasses check the
 * reply's result flag.
 */
package com.moe.handler;

import com.moe.network.utils.Command;

public abstract class BaseHandler implements IHandler {

    @Override
    public boolean handle(Command command) {
        return process(command);
    }

    public abstract boolean process(Command command);

    public boolean isOK(Command command) {
        return command.getBooleanParam("result");
    }
}
