// Part of the server stand-in (see StubServer): wallets (balance in fen, pay password, orders),
// withdrawal, transfers and red bags. Every payment checks the pay password and writes orders on
// both sides; a red bag's claims add up to its amount.
package com.moe.stub;

import com.moe.network.utils.Command;
import com.moe.network.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class MoneyActions {
    /** A new user's balance, in fen. */
    public static final long START_BALANCE = 100000;
    /** The smallest withdrawal, in fen. */
    public static final long MIN_CASH = 1000;
    /** The withdrawal platform `cashInfo` names (the app then fixes that field). */
    public static final String CASH_PLATFORM = "支付宝";

    static class Wallet {
        long balance = START_BALANCE;
        String payPassword;
        /** Newest first. */
        final List<Map<String, Object>> orders = new ArrayList<>();
    }

    static class RedBag {
        String id;
        String from;
        /** The friend's uid, or the group id. */
        String to;
        boolean group;
        int redType;
        long total;
        int count;
        String note;
        /** Shares not yet taken. */
        final List<Long> shares = new ArrayList<>();
        /** uid -> claim {uid, name, avatar, money, time}, in claiming order. */
        final Map<String, Map<String, Object>> claims = new LinkedHashMap<>();
    }

    private final StubServer server;
    private final Store store;
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Map<String, RedBag> bags = new HashMap<>();
    private final Random random = new Random();

    private MoneyActions(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server) {
        MoneyActions actions = new MoneyActions(server);
        Store store = server.store;
        server.onSocket("walletDetail", (session, request) -> StubServer.ok()
                .setParam("hasPayPassword", actions.wallet(session.uid).payPassword != null)
                .setParam("balance", actions.wallet(session.uid).balance));
        server.onSocket("setPayPassword", (session, request) -> {
            actions.wallet(session.uid).payPassword = request.getStringParam("password");
            return StubServer.ok();
        });
        server.onSocket("updatePayPassword", (session, request) -> {
            Wallet wallet = actions.wallet(session.uid);
            if (wallet.payPassword == null || !wallet.payPassword.equals(request.getStringParam("oldPassword"))) {
                return StubServer.fail("原支付密码错误");
            }
            wallet.payPassword = request.getStringParam("password");
            return StubServer.ok();
        });
        server.onSocket("orderList", (session, request) -> {
            Wallet wallet = actions.wallet(session.uid);
            int from = Math.min(request.getIntParam("offset"), wallet.orders.size());
            int to = Math.min(from + request.getIntParam("limit"), wallet.orders.size());
            Map<String, Object> detail = new HashMap<>();
            detail.put("balance", wallet.balance);
            return StubServer.ok().setParam("wallet", detail).setParam("list", new ArrayList<>(wallet.orders.subList(from, to)));
        });
        server.onSocket("cashInfo", (session, request) ->
                StubServer.ok().setParam("minMoney", String.valueOf(MIN_CASH)).setParam("title", CASH_PLATFORM));
        server.onSocket("getCash", (session, request) -> {
            long amount = fen(request.getStringParam("amount"));
            if (amount > 0 && amount < MIN_CASH) {
                return StubServer.fail("最小提现额度为 " + MIN_CASH / 100);
            }
            String refused = actions.pay(session.uid, request, amount);
            if (refused != null) {
                return StubServer.fail(refused);
            }
            actions.order(session.uid, 1, session.uid, null, -amount, 0,
                    "提现到" + request.getStringParam("platform") + " " + request.getStringParam("account"), request.getStringParam("tradeid"));
            return StubServer.ok();
        });
        server.onSocket("transfer", (session, request) -> {
            String to = request.getStringParam("toid");
            long amount = fen(request.getStringParam("amount"));
            String refused = !store.areFriends(session.uid, to) ? "对方不是你的好友" : actions.pay(session.uid, request, amount);
            if (refused != null) {
                return StubServer.fail(refused);
            }
            actions.wallet(to).balance += amount;
            String tradeId = request.getStringParam("tradeid");
            actions.order(session.uid, 2, session.uid, to, -amount, 1, "转账给" + store.users.get(to).nickname, tradeId);
            actions.order(to, 2, session.uid, to, amount, 1, "来自" + store.users.get(session.uid).nickname + "的转账", tradeId);
            Map<String, Object> content = new HashMap<>();
            content.put("money", amount);
            content.put("note", request.getStringParam("note"));
            actions.send(session.uid, to, 1, 161, JsonUtils.toJson(content), Arrays.asList(to, session.uid));
            return StubServer.ok();
        });
        server.onSocket("sendRedBag", (session, request) -> {
            String to = request.getStringParam("toid");
            long amount = fen(request.getStringParam("amount"));
            String refused = !store.areFriends(session.uid, to) ? "对方不是你的好友" : actions.pay(session.uid, request, amount);
            if (refused != null) {
                return StubServer.fail(refused);
            }
            RedBag bag = actions.newBag(session.uid, to, false, 1, amount, 1, request);
            bag.shares.add(amount);
            actions.send(session.uid, to, 1, 162, bag.id, Arrays.asList(to, session.uid));
            return StubServer.ok().setParam("redId", bag.id);
        });
        server.onSocket("sendGroupRedBag", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            long amount = fen(request.getStringParam("amount"));
            int count;
            try {
                count = Integer.parseInt(request.getStringParam("count").trim());
            } catch (RuntimeException e) {
                count = 0;
            }
            int redType = request.getIntParam("redType");
            // normal: amount is each bag's; lucky: amount is the total, each share at least 1 fen
            long total = redType == 1 ? amount * count : amount;
            String refused = group == null || !group.members.containsKey(session.uid) ? "你不在该群中"
                    : count < 1 || (redType != 1 && redType != 2) ? "红包个数无效"
                    : redType == 2 && amount > 0 && amount < count ? "每个红包至少0.01元"
                    : actions.pay(session.uid, request, total);
            if (refused != null) {
                return StubServer.fail(refused);
            }
            RedBag bag = actions.newBag(session.uid, group.id, true, redType, total, count, request);
            if (redType == 2) {
                bag.shares.addAll(luckyShares(total, count, actions.random));
            } else {
                bag.shares.addAll(Collections.nCopies(count, amount));
            }
            actions.send(session.uid, group.id, 2, 163, bag.id, group.members.keySet());
            return StubServer.ok().setParam("redId", bag.id);
        });
        server.onSocket("openRedBag", (session, request) -> {
            RedBag bag = actions.bags.get(request.getStringParam("redId"));
            if (bag == null || bag.group || !(session.uid.equals(bag.to) || session.uid.equals(bag.from))) {
                return StubServer.fail("红包不存在");
            }
            if (session.uid.equals(bag.to) && actions.claim(bag, session.uid)) {
                Map<String, Object> content = new HashMap<>();
                content.put("redId", bag.id);
                actions.send(session.uid, bag.from, 1, 164, JsonUtils.toJson(content), Arrays.asList(bag.from));
            }
            return actions.detail(bag);
        });
        server.onSocket("openGroupRedBag", (session, request) -> {
            RedBag bag = actions.bags.get(request.getStringParam("redId"));
            Store.Group group = bag == null ? null : store.groups.get(bag.to);
            if (bag == null || !bag.group || group == null || !group.members.containsKey(session.uid)) {
                return StubServer.fail("红包不存在");
            }
            if (actions.claim(bag, session.uid)) {
                Map<String, Object> content = new HashMap<>();
                content.put("from", bag.from);
                content.put("redId", bag.id);
                actions.send(session.uid, bag.to, 2, 165, JsonUtils.toJson(content), new LinkedHashSet<>(Arrays.asList(bag.from, session.uid)));
            }
            return actions.detail(bag);
        });
    }

    /** Random shares of total, each at least 1 fen, that add up to total. */
    static List<Long> luckyShares(long total, int count, Random random) {
        long rest = total - count;
        long[] cuts = new long[count + 1];
        cuts[count] = rest;
        for (int i = 1; i < count; i++) {
            cuts[i] = (long) (random.nextDouble() * (rest + 1));
        }
        Arrays.sort(cuts, 1, count);
        List<Long> shares = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            shares.add(1 + cuts[i + 1] - cuts[i]);
        }
        return shares;
    }

    /** Whole fen, or -1 for anything else (e.g. "28.999999999999996"). */
    static long fen(String amount) {
        try {
            return Long.parseLong(amount);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    Wallet wallet(String uid) {
        return wallets.computeIfAbsent(uid, k -> new Wallet());
    }

    /** Takes the amount from the payer's wallet; the reason it is refused, or null. */
    String pay(String uid, Command request, long amount) {
        Wallet wallet = wallet(uid);
        if (wallet.payPassword == null) {
            return "请先设置支付密码";
        }
        if (!wallet.payPassword.equals(request.getStringParam("payPassword"))) {
            return "支付密码错误";
        }
        if (amount <= 0) {
            return "金额无效";
        }
        if (wallet.balance < amount) {
            return "余额不足";
        }
        wallet.balance -= amount;
        return null;
    }

    /** orderType: 1 withdrawal, 2 transfer, 3 red bag sent, 4 red bag received; money signed. */
    void order(String uid, int orderType, String from, String to, long money, int status, String remark, String ext1) {
        Map<String, Object> order = new HashMap<>();
        order.put("orderId", UUID.randomUUID().toString());
        order.put("fromId", from);
        order.put("toId", to);
        order.put("orderType", orderType);
        order.put("money", money);
        order.put("status", status);
        order.put("remark", remark);
        order.put("orderTime", System.currentTimeMillis());
        order.put("ext1", ext1);
        wallet(uid).orders.add(0, order);
    }

    RedBag newBag(String from, String to, boolean group, int redType, long total, int count, Command request) {
        RedBag bag = new RedBag();
        bag.id = UUID.randomUUID().toString();
        bag.from = from;
        bag.to = to;
        bag.group = group;
        bag.redType = redType;
        bag.total = total;
        bag.count = count;
        bag.note = request.getStringParam("note");
        bags.put(bag.id, bag);
        order(from, 3, from, to, -total, 1, "发出红包", bag.id);
        return bag;
    }

    /** Gives the user a share if one is left and they have none yet; true if they got one. */
    boolean claim(RedBag bag, String uid) {
        if (bag.claims.containsKey(uid) || bag.shares.isEmpty()) {
            return false;
        }
        long money = bag.shares.remove(0);
        wallet(uid).balance += money;
        order(uid, 4, bag.from, uid, money, 1, "收到" + store.users.get(bag.from).nickname + "的红包", bag.id);
        Store.User user = store.users.get(uid);
        Map<String, Object> claim = new HashMap<>();
        claim.put("uid", uid);
        claim.put("name", user.nickname);
        claim.put("avatar", user.avatar);
        claim.put("money", money);
        claim.put("time", System.currentTimeMillis());
        bag.claims.put(uid, claim);
        return true;
    }

    /** The open reply: redSend {redId, fromid, name, avatar, money (total), remark, count, redType} and list (claims). */
    Command detail(RedBag bag) {
        Store.User sender = store.users.get(bag.from);
        Map<String, Object> redSend = new HashMap<>();
        redSend.put("redId", bag.id);
        redSend.put("fromid", bag.from);
        redSend.put("name", sender.nickname);
        redSend.put("avatar", sender.avatar);
        redSend.put("money", bag.total);
        redSend.put("remark", bag.note);
        redSend.put("count", bag.count);
        redSend.put("redType", bag.redType);
        return StubServer.ok().setParam("redSend", redSend).setParam("list", new ArrayList<>(bag.claims.values()));
    }

    /** A server-made message from `from`, delivered to each of the users. */
    void send(String from, String to, int type, int msgType, String content, Iterable<String> users) {
        Map<String, Object> message = MessageActions.message(store, from, to, type, msgType, UUID.randomUUID().toString(), content);
        for (String uid : users) {
            MessageActions.deliver(server, uid, new HashMap<>(message));
        }
    }
}
