/*
 * Robolectric tests of the wallet, red bag, transfer and withdrawal screens against the
 * StubServer, with money counted in cents: "0.29" is 29 and "12.34" is 1234. Each test logs in a
 * fresh user through loginNew, adds friends as ProtocolClient connections that talk to the server
 * directly, and drives activities through the small helpers below. Balances are checked both as
 * shown on screen and by asking the server. TradeManager's static state is cleared before each
 * login so values from an earlier test do not carry over. Tests that swap a server socket action
 * keep the old one and restore it in finally.
 */
package com.moe.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilin.TradeManager;
import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.service.MFriendService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;
import com.moe.stub.MoneyActions;
import com.moe.stub.Store;
import com.moe.stub.StubServer;
import com.moe.www.activity.*;
import com.moe.www.dao.MoeRoomDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WalletTest extends AppTest {
    /**
     * The balance, in cents, that the tests expect each new user to start with; expected balances
     * are written as START plus or minus the cents moved.
     */
    private static final long START = MoneyActions.START_BALANCE;

    /**
     * The logged-in user, set by loginNew or directly by a test.
     */
    private Store.User me;
    /**
     * Server user id of each friend connection made by friend(), so tests can address messages and
     * rooms by it.
     */
    private final Map<ProtocolClient, String> ids = new HashMap<>();

    /** A new user logged in, with that pay password unless null. */
    private void loginNew(String name, String payPassword) {
        me = user(name, "pw");
        // Cleared before login so the wait below sees the value this login sets and not one left
        // by an earlier test.
        TradeManager.clear();
        login(me, "pw");
        // 0 means not yet known; the tests expect 2 for a user without a pay password and 1 for
        // one with a pay password.
        waitFor(() -> TradeManager.hasPayPassword != 0);
        if (payPassword != null) {
            // Set through the app's own client, and the server must answer with result true.
            assertTrue(ClientService.setPayPassword(payPassword).getResponse().getBooleanParam("result"));
        }
    }

    /** A friend of me (on the server and in the local store), online with pay password 654321. */
    private ProtocolClient friend(String name) throws Exception {
        Store.User f = user(name, "pw2");
        synchronized (server.store) {
            // The friendship is recorded in both directions; computeIfAbsent creates a user's
            // inner map the first time that user gets a friend.
            server.store.friends.computeIfAbsent(me.id, k -> new HashMap<>()).put(f.id, "");
            server.store.friends.computeIfAbsent(f.id, k -> new HashMap<>()).put(me.id, "");
        }
        MFriend local = new MFriend();
        // The local row is stored under the logged-in user's id, so screens can find the friend's
        // nickname without asking the server.
        local.setLoginUserId(UserInfoBean.getId());
        local.setFid(f.id);
        local.setNickname(name);
        MFriendService.getInstance().save(local, false);
        // A second connection logged in as the friend; the caller closes it, through
        // try-with-resources in every test.
        ProtocolClient client = new ProtocolClient(f.id, "pw2");
        // Friends always pay with 654321, which is the password their send requests pass below.
        client.request(CommandWrapper.setPayPassword("654321"));
        ids.put(client, f.id);
        return client;
    }

    private static long balance(ProtocolClient c) throws Exception {
        // The friend's balance in cents, as the server reports it.
        return c.request(CommandWrapper.getWalletDetail()).getLongParam("balance");
    }

    private static long myBalance() {
        // The logged-in user's balance in cents, read from the server and not from the screen.
        return ClientService.getWalletDetail().getResponse().getLongParam("balance");
    }

    /** The messages waiting for the client. */
    private static List<Map<String, Object>> sync(ProtocolClient c) throws Exception {
        // Fetched over the friend's connection; get(0) below is the first message waiting for that
        // friend.
        return c.request(CommandWrapper.syncCommand()).getParam("list", List.class);
    }

    /** Enters the pay password in the dialog the last tap opened. */
    private static void pay(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_pay_password)).setText(password);
        // Runs the work queued on the main looper by the text change before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // Idles for the same reason as pay, so whatever the field's change triggers has run before
        // the next step.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The room's last stored message of that type. */
    private static MMessage stored(String roomId, int msgType) {
        MMessage found = null;
        // Overwrites on each match, so the last match in list order wins; returns null when the
        // room has none of that type.
        for (MMessage m : MMessageService.getInstance().findListByIndexKey(roomId)) {
            found = m.getMsgType() == msgType ? m : found;
        }
        return found;
    }

    /** Down at the first y, moves, up at the last. */
    private static void drag(View view, float... ys) {
        // All events share one down time, and x stays at 100. For example drag(v, 600, 350, 100,
        // 100) gives DOWN at 600, MOVE at 350 and 100, then UP at 100, an upward drag; at least
        // two values are needed so that an UP is sent.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, ys[i], 0));
        }
    }

    @Test
    public void receivedRedBagAsksForTheFirstPayPasswordTwiceThenGoesOnToWithdraw() throws Exception {
        loginNew("amy", null);
        // 2 is the value a user without a pay password gets.
        assertEquals(2, TradeManager.hasPayPassword);
        try (ProtocolClient bob = friend("bob")) {
            String bobId = ids.get(bob);
            assertTrue(bob.request(CommandWrapper.sendSimpleRedBag(me.id, "t1", "88", "hi", "654321")).getBooleanParam("result"));
            // Waits until a message of type 162 is stored in the room keyed by bob's id.
            waitFor(() -> stored(bobId, 162) != null);
            // As the chat row does: open the bag and show it.
            Command opened = ClientService.openSimpleRedBag(stored(bobId, 162).getContent()).getResponse();
            RedBagPersonalDetailActivity bag = launch(RedBagPersonalDetailActivity.class,
                    new Intent().putExtra("redBagJson", opened.toJSON()));
            assertEquals("bob的红包", text(bag, R.id.tv_red_bag_name_text));
            assertEquals("0.88", text(bag, R.id.tv_money));
            assertEquals(START + 88, myBalance());

            tap(bag, R.id.tv_open_trans);
            // Without a pay password, withdrawing first starts FirstTimePayPasswordActivity for a
            // result; the test launches it itself with the same intent.
            Intent ask = shadowOf(bag).getNextStartedActivityForResult().intent;
            FirstTimePayPasswordActivity first = launch(FirstTimePayPasswordActivity.class, ask);
            type(first, R.id.passwordEdt, "111111");
            // A second entry that differs from the first gives the mismatch toast.
            type(first, R.id.passwordEdt, "222222");
            assertEquals("两次输入不通，请重新输入", ShadowToast.getTextOfLatestToast());
            // a mismatch starts over
            type(first, R.id.passwordEdt, "333333");
            // After the restart these two equal entries form a new pair, which sets the password
            // and finishes the activity.
            type(first, R.id.passwordEdt, "333333");
            waitFor(first::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
            // Robolectric does not pass the result back by itself, so it is delivered by hand; the
            // bag then goes on to RequestCashActivity.
            shadowOf(bag).receiveResult(ask, Activity.RESULT_OK, shadowOf(first).getResultIntent());
            assertTrue(opened(bag, RequestCashActivity.class));
            assertTrue(ClientService.getWalletDetail().getResponse().getBooleanParam("hasPayPassword"));
        }
    }

    @Test
    public void walletShowsBalanceAndOrdersRefreshesAndLoadsMore() throws Exception {
        loginNew("cat", "123456");
        try (ProtocolClient dan = friend("dan")) {
            for (int i = 0; i < 21; i++) {
                // 21 transfers of 1 cent each, one more than the first page shows.
                dan.request(CommandWrapper.requestTrasnMoney(me.id, "t" + i, "1", "", "654321"));
            }
            WalletActivity wallet = launch(WalletActivity.class);
            RecyclerView list = wallet.findViewById(R.id.rv_list_order_list);
            waitFor(() -> list.getAdapter().getItemCount() == 20);
            assertEquals(TradeManager.formatMoney(START + 21, false), text(wallet, R.id.tv_total_money));
            // Advances the main looper by a second so the delayed hiding of the loading frame has
            // run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, wallet.findViewById(R.id.fl_loading_frame).getVisibility());
            assertEquals("+0.01", ((TextView) list.getChildAt(0).findViewById(R.id.tv_order_money)).getText().toString());

            ViewGroup refresh = wallet.findViewById(R.id.rf_frame_order_list);
            list.scrollToPosition(19);
            ShadowLooper.idleMainLooper();
            // After scrolling to the last row an upward drag asks for the next page, bringing the
            // list to 21.
            drag(refresh, 600, 350, 100, 100);
            waitFor(() -> list.getAdapter().getItemCount() == 21);

            dan.request(CommandWrapper.requestTrasnMoney(me.id, "t21", "1", "", "654321"));
            list.scrollToPosition(0);
            ShadowLooper.idleMainLooper();
            // After one more transfer, a downward drag at the top reloads the first page: the list
            // goes back to 20 and the total becomes START + 22.
            drag(refresh, 100, 350, 600, 600);
            waitFor(() -> list.getAdapter().getItemCount() == 20
                    && text(wallet, R.id.tv_total_money).equals(TradeManager.formatMoney(START + 22, false)));
        }
    }

    @Test
    public void payPasswordIsChangedFromTheWalletMenu() throws Exception {
        loginNew("eve", "123456");
        WalletActivity wallet = launch(WalletActivity.class);
        // Waits until the balance has loaded before opening the menu.
        waitFor(() -> !text(wallet, R.id.tv_total_money).equals("0.00"));
        tap(wallet, R.id.iv_title_wallet_more);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_context_menu)).getChildAt(0).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivityForResult().intent;
        assertEquals(ResetPayPwActivity.class.getName(), intent.getComponent().getClassName());
        ResetPayPwActivity reset = launch(ResetPayPwActivity.class, intent);
        type(reset, R.id.edit_old_pw, "000000");
        type(reset, R.id.edit_new_pw, "777777");
        tap(reset, R.id.btn_ok_reset_pw);
        // The wrong old password is refused by the server, so the toast comes asynchronously.
        waitFor(() -> "原支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(reset, R.id.edit_old_pw, "123456");
        tap(reset, R.id.btn_ok_reset_pw);
        waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // Withdrawing with the new password proves the server took the change.
        assertTrue(ClientService.getCash("a", "t", "p", "2000", "777777").getResponse().getBooleanParam("result"));
    }

    @Test
    public void withdrawalUnderTheMinimumIsRefusedAboveItLowersTheBalance() {
        loginNew("fay", "123456");
        RequestCashActivity cash = launch(RequestCashActivity.class);
        // Waits for the cash info reply to fill in the platform name.
        waitFor(() -> MoneyActions.CASH_PLATFORM.equals(text(cash, R.id.edit_platform_name)));
        type(cash, R.id.edit_platform_account, "fay@example");
        type(cash, R.id.edit_money_get_cash, "9.99");
        tap(cash, R.id.btn_send_get_cash);
        pay("123456");
        // 9.99 is 999 cents, under the 10.0 minimum, so nothing is taken and the balance stays at
        // START.
        assertEquals("最小提现额度为 10.0", ShadowToast.getTextOfLatestToast());
        assertEquals(START, myBalance());

        type(cash, R.id.edit_money_get_cash, "12.34");
        tap(cash, R.id.btn_send_get_cash);
        pay("123456");
        waitFor(cash::isFinishing);
        assertEquals("申请已提交", ShadowToast.getTextOfLatestToast());
        // 12.34 is taken as 1234 cents.
        assertEquals(START - 1234, myBalance());
    }

    @Test
    public void redBagToAFriendIsOpenedByTheFriendAndTheMoneyMoves() throws Exception {
        loginNew("gus", "123456");
        try (ProtocolClient hal = friend("hal")) {
            String halId = ids.get(hal);
            BeginPersonalRedBagMoneyActivity send = launch(BeginPersonalRedBagMoneyActivity.class,
                    new Intent().putExtra("toid", halId));
            type(send, R.id.edit_money_red_bag, "0.29");
            assertEquals("0.29", text(send, R.id.tv_show_money));
            tap(send, R.id.btn_send_personal_red_bag);
            pay("123456");
            waitFor(send::isFinishing);
            assertEquals("红包发送成功", ShadowToast.getTextOfLatestToast());

            // The first message waiting for hal carries the bag's id in content.
            Map<String, Object> bag = sync(hal).get(0);
            Command opened = hal.request(CommandWrapper.openRedBag((String) bag.get("content")));
            // The claim is reported under redSend in cents: 0.29 becomes 29.
            assertEquals(29, MapUtils.getLongValue(opened.getParam("redSend", Map.class), "money"));
            assertEquals(START + 29, balance(hal));
            assertEquals(START - 29, myBalance());

            // the sender is told, and sees who took it
            waitFor(() -> stored(halId, 164) != null);
            Command mine = ClientService.openSimpleRedBag((String) bag.get("content")).getResponse();
            RedBagDetailActivity detail = launch(RedBagDetailActivity.class, new Intent().putExtra("redBagJson", mine.toJSON()));
            assertEquals("已领取1/1个，共0.29/0.29元", text(detail, R.id.tv_red_bag_summary));
            ViewGroup row = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.ll_red_bag_takers)).getChildAt(0);
            assertEquals("hal", ((TextView) row.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void luckyGroupRedBagIsSharedOutAmongMembersAndAddsUp() throws Exception {
        loginNew("ian", "123456");
        try (ProtocolClient joy = friend("joy"); ProtocolClient kim = friend("kim")) {
            Store.Group group;
            synchronized (server.store) {
                // A server-side group with the two friends added as members, each with value 0.
                group = server.store.newGroup("g", me.id);
                group.members.put(ids.get(joy), 0);
                group.members.put(ids.get(kim), 0);
            }
            BeginGroupRedBagMoneyActivity send = launch(BeginGroupRedBagMoneyActivity.class,
                    new Intent().putExtra("toid", group.id));
            tap(send, R.id.tv_normal_bag);
            type(send, R.id.edit_money_red_bag, "0.29");
            type(send, R.id.edit_count_red_bag, "3");
            // A normal bag's total is the amount times the count: 29 × 3 = 87, shown as 0.87.
            assertEquals("0.87", text(send, R.id.tv_money_total_count)); // normal: each amount × count
            tap(send, R.id.tv_lucky_bag);
            type(send, R.id.edit_money_red_bag, "0.10");
            // For a lucky bag the amount is the total; "03" is counted as 3, and the total stays
            // 0.10, which is 10 cents.
            type(send, R.id.edit_count_red_bag, "03");
            assertEquals("0.10", text(send, R.id.edit_money_red_bag));
            assertEquals("0.10", text(send, R.id.tv_money_total_count));
            tap(send, R.id.btn_send_group_red_bag);
            pay("123456");
            waitFor(send::isFinishing);

            String redId = (String) sync(joy).get(0).get("content");
            open(joy, group.id, redId);
            open(kim, group.id, redId);
            // as RedBagDetailRequest does
            Command last = ClientService.openGroupRedBag(group.id, redId).getResponse();
            List<Map<String, Object>> claims = last.getParam("list", List.class);
            long sum = 0;
            for (Map<String, Object> claim : claims) {
                assertTrue(MapUtils.getLongValue(claim, "money") >= 1);
                sum += MapUtils.getLongValue(claim, "money");
            }
            assertEquals(3, claims.size());
            // Each share is at least 1 cent and the three add up to the 10 cents sent.
            assertEquals(10, sum);
            // Money only moves between the three users, so their balances still add up to three
            // starting balances.
            assertEquals(3 * START, balance(joy) + balance(kim) + myBalance());
            waitFor(() -> stored(group.id, 165) != null);
            // The stored type 165 message names the sender under "from".
            assertEquals(me.id, JsonUtils.toMap(stored(group.id, 165).getContent()).get("from"));
        }
    }

    private static void open(ProtocolClient member, String gid, String redId) throws Exception {
        // Each member's open must come back with result true.
        assertTrue(member.request(CommandWrapper.openGroupRedBag(gid, redId)).getBooleanParam("result"));
    }

    @Test
    public void transferArrivesAndItsDetailShows() throws Exception {
        loginNew("max", "123456");
        try (ProtocolClient ned = friend("ned")) {
            String nedId = ids.get(ned);
            // The transfer screen is launched with no extras and takes its recipient from the
            // current room id.
            MoeRoomDao.setCurrentRoomID(nedId);
            BeginTrasMoneyActivity send = launch(BeginTrasMoneyActivity.class);
            type(send, R.id.edit_tras_money, "12.5");
            type(send, R.id.edit_trans_note, "饭钱");
            tap(send, R.id.btn_send_trans);
            pay("123456");
            waitFor(send::isFinishing);
            assertEquals("转账成功", ShadowToast.getTextOfLatestToast());
            Map<String, Object> content = JsonUtils.toMap((String) sync(ned).get(0).get("content"));
            // The content holds the amount in cents, read back as a double: 12.5 gives 1250.0.
            assertEquals(1250.0, content.get("money"));
            assertEquals(START + 1250, balance(ned));
            assertEquals(START - 1250, myBalance());

            // Cleared before ned's transfer back comes in.
            MoeRoomDao.setCurrentRoomID("");
            ned.request(CommandWrapper.requestTrasnMoney(me.id, "t2", "305", "还你", "654321"));
            // The last type 161 message in the room might be the one just sent to ned, so the wait
            // also requires ned as its sender.
            waitFor(() -> stored(nedId, 161) != null && stored(nedId, 161).getFromId().equals(nedId));
            assertEquals("[转账]", MRoomService.getInstance().find(nedId).getContent());
            Map<String, Object> got = JsonUtils.toMap(stored(nedId, 161).getContent());
            TransDetailActivity detail = launch(TransDetailActivity.class, new Intent().putExtra("note", MapUtils.getString(got, "note"))
                    .putExtra("amount", TradeManager.formatMoney(MapUtils.getLongValue(got, "money"), false)));
            // 305 cents are shown as ￥3.05.
            assertEquals("￥3.05", text(detail, R.id.tv_trans_money));
            assertEquals("还你", text(detail, R.id.tv_trans_note));
        }
    }

    @Test
    public void withdrawalWorksWhenCashInfoGetsNoReply() {
        loginNew("oli", "123456");
        StubServer.Action answer = server.socketActions.get("cashInfo");
        // Returning null leaves cash info unanswered.
        server.onSocket("cashInfo", (session, request) -> null);
        try {
            RequestCashActivity cash = launch(RequestCashActivity.class);
            // Waits until the loading dialog has been closed without a reply; the platform name is
            // then typed by hand, since no reply filled it.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            type(cash, R.id.edit_platform_name, "bank");
            type(cash, R.id.edit_platform_account, "oli@example");
            type(cash, R.id.edit_money_get_cash, "12.34");
            tap(cash, R.id.btn_send_get_cash);
            pay("123456");
            waitFor(cash::isFinishing);
            assertEquals(START - 1234, myBalance());
        } finally {
            server.onSocket("cashInfo", answer);
        }
    }

    @Test
    public void loginKeepsTheBalanceOfAUserWithAPayPassword() throws Exception {
        me = user("pat", "pw");
        // The pay password is set over a separate connection, which is closed before the app logs
        // in.
        try (ProtocolClient c = new ProtocolClient(me.id, "pw")) {
            c.request(CommandWrapper.setPayPassword("123456"));
        }
        TradeManager.clear();
        login(me, "pw");
        waitFor(() -> TradeManager.hasPayPassword == 1);
        // The balance loaded at login is kept as START.
        assertEquals(START, TradeManager.moneyTotalCount);
    }

    @Test
    public void aFailedRefreshPutsTheHeaderBack() {
        loginNew("quin", "123456");
        WalletActivity wallet = launch(WalletActivity.class);
        ViewGroup refresh = wallet.findViewById(R.id.rf_frame_order_list);
        // Waits until the refresh header is fully hidden.
        waitFor(() -> refresh.getScrollY() == 0);
        StubServer.Action answer = server.socketActions.get("orderList");
        // Every order list request is now answered with result false.
        server.onSocket("orderList", (session, request) -> new Command().setParam("result", false));
        try {
            drag(refresh, 100, 350, 600, 600);
            // Right after the downward drag the header is still pulled out.
            assertNotEquals(0, refresh.getScrollY());
            waitFor(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            // Once the failure toast shows, the header is scrolled back to 0.
            assertEquals(0, refresh.getScrollY());
        } finally {
            server.onSocket("orderList", answer);
        }
    }

    @Test
    public void tappingTheSelectedBagTypeKeepsItAndTheAmount() {
        loginNew("rae", "123456");
        // The group id "g" is passed only as the toid extra; nothing is sent in this test.
        BeginGroupRedBagMoneyActivity send = launch(BeginGroupRedBagMoneyActivity.class, new Intent().putExtra("toid", "g"));
        type(send, R.id.edit_money_red_bag, "1.00");
        tap(send, R.id.tv_lucky_bag);
        // After the tap the label reads as the total amount, and the typed 1.00 is kept.
        assertEquals("总金额", text(send, R.id.tv_money_group_text));
        assertEquals("1.00", text(send, R.id.edit_money_red_bag));
    }

    @Test
    public void redBagFromASenderNoLongerAFriendShowsTheirName() throws Exception {
        loginNew("sam", "123456");
        try (ProtocolClient tom = friend("tom")) {
            // Deleting the local friend row means the sender's name cannot come from the local
            // friends store.
            MFriendService.getInstance().delete(ids.get(tom), false);
            // The bag's id is taken from the send reply, without waiting for a message to be
            // stored.
            String redId = tom.request(CommandWrapper.sendSimpleRedBag(me.id, "t1", "88", "hi", "654321")).getStringParam("redId");
            Command opened = ClientService.openSimpleRedBag(redId).getResponse();
            RedBagPersonalDetailActivity bag = launch(RedBagPersonalDetailActivity.class,
                    new Intent().putExtra("redBagJson", opened.toJSON()));
            assertEquals("tom的红包", text(bag, R.id.tv_red_bag_name_text));
        }
    }
}
