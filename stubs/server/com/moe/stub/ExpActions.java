// Part of the server stand-in (see StubServer): each user's saved stickers ("expressions"):
// list in pages (offset/limit), add by path, remove by id. An entry is {id, p}.
package com.moe.stub;

import com.moe.network.utils.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExpActions {
    static void register(StubServer server) {
        // In-memory state kept per uid and shared by the three handlers below; nothing here writes
        // it to disk.
        Map<String, List<Map<String, Object>>> exps = new HashMap<>();
        // A one-element array lets the lambdas increment the counter. Ids start at 1 and are
        // unique across all users, not only within one user's list.
        int[] lastId = {0};
        server.onSocket("expList", (session, request) -> {
            List<Map<String, Object>> mine = exps.getOrDefault(session.uid, new ArrayList<>());
            // Clamps the page to the list. With 5 entries, offset 3 and limit 10 give from 3 and
            // to 5; offset 8 gives from 5 and an empty page.
            int from = Math.min(request.getIntParam("offset"), mine.size());
            int to = Math.min(from + request.getIntParam("limit"), mine.size());
            // Copying the subList view means the reply does not share storage with the user's
            // list.
            return StubServer.ok().setParam("list", new ArrayList<>(mine.subList(from, to)));
        });
        server.onSocket("addExp", (session, request) -> {
            Map<String, Object> exp = new HashMap<>();
            exp.put("id", ++lastId[0]);
            exp.put("p", request.getStringParam("p"));
            exps.computeIfAbsent(session.uid, k -> new ArrayList<>()).add(exp);
            return StubServer.ok().setParam("exp", exp);
        });
        server.onSocket("removeExp", (session, request) -> {
            List<Map<String, Object>> mine = exps.get(session.uid);
            int id = request.getIntParam("id");
            // removeIf only searches the caller's own list, so another user's id, or a user with
            // no list, gets the failure reply.
            return mine != null && mine.removeIf(e -> (int) e.get("id") == id) ? StubServer.ok() : StubServer.fail("表情不存在");
        });
    }
}
