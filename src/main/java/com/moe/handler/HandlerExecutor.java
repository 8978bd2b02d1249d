/*
 * Routes an incoming Command to the IHandler registered under its action string. execute runs it
 * on the calling thread, and executeAsync runs it on a shared thread pool. A reply whose action is
 * exactly "res" is routed by its own "action" parameter with "res-" in front, so addResHandler
 * must be given the bare action name. All callers share one static HashMap of handlers.
 */
package com.moe.handler;

import com.moe.core.utils.MLog;
import com.moe.network.utils.Command;

import io.netty.util.internal.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandlerExecutor {
    /**
     * Keys are either plain actions or "res-"-prefixed ones. Registering the same key twice
     * replaces the earlier handler.
     */
    private static Map<String, IHandler> handlers = new HashMap();

    /**
     * Thirty worker threads serve every executeAsync call, and the result of execute is discarded
     * there.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(30);

    private static String ACTION_RES_PREFIX = "res";

    public static void addHandler(String action, IHandler handler) {
        handlers.put(action, handler);
    }

    public static void addResHandler(String action, IHandler handler) {
        handlers.put(getResAction(action), handler);
    }

    public static IHandler getHandler(String action) {
        return handlers.get(action);
    }

    /**
     * Returns false for a null command, an empty action, an unknown action or any exception thrown
     * by the handler. Otherwise it returns whatever the handler returns.
     */
    public static boolean execute(Command command) {
        if (command == null) {
            MLog.e("command is null  -- > ");
            return false;
        }
        String action = command.getAction();
        // Example: action "res" with parameter action "msg" looks up "res-msg". A missing
        // parameter still yields the non-empty key "res-null".
        if (ACTION_RES_PREFIX.equals(action)) {
            action = command.getStringParam("action");
            action = getResAction(action);
        }
        if (StringUtil.isNullOrEmpty(action)) {
            MLog.e("action is null  -- > ");
            return false;
        }
        IHandler handler = getHandler(action);
        if (handler == null) {
            MLog.e("action not match  -- > " + action);
            return false;
        }
        try {
            return handler.handle(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void executeAsync(final Command command) {
        executorService.execute(() -> execute(command));
    }

    private static String getResAction(String action) {
        return ACTION_RES_PREFIX + "-" + action;
    }
}
