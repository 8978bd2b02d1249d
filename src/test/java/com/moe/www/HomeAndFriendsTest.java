/*
 * Drives the home screen, contacts tab, friend requests, settings and web tab through Robolectric
 * against the stub server inherited from AppTest. The tests seed users and friendships straight
 * into server.store, then log in and launch screens. Navigation is followed by draining the
 * activity's queue of started intents and relaunching the target screen with the found intent.
 * Some tests swap a socket handler on the shared server and put it back in a finally block so
 * later tests get the normal answer. Lists are forced through a fixed-size layout so their rows
 * can be read as text.
 */
package com.moe.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.model.MRoom;
import com.db.service.MFriendService;
import com.db.service.MRoomService;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.stub.Store;
import com.moe.stub.StubServer;
import com.moe.www.activity.ChatActivity;
import com.moe.www.activity.EasyLoginActivity;
import com.moe.www.activity.EditFriendRemarkNameActivity;
import com.moe.www.activity.FriendDetailActivity;
import com.moe.www.activity.HomeActivity;
import com.moe.www.activity.NewFriendActivity;
import com.moe.www.activity.ResetPasswordActivity;
import com.moe.www.activity.SearchFriendActivity;
import com.moe.www.activity.SearchLoaclFriendActivity;
import com.moe.www.activity.SettingActivity;
import com.moe.www.dao.MoeRoomDao;
import com.moe.www.fragment.WebViewFragment;
import com.moe.www.fragment.home.FriendListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeAndFriendsTest extends AppTest {

    /**
     * Makes the two users friends on the server by writing both directions. The store lock keeps
     * the two writes from interleaving with the stub server's own reads and writes.
     */
    private void befriend(Store.User a, Store.User b) {
        synchronized (server.store) {
            server.store.friends.computeIfAbsent(a.id, k -> new HashMap<>()).put(b.id, "");
            server.store.friends.computeIfAbsent(b.id, k -> new HashMap<>()).put(a.id, "");
        }
    }

    /** The screen the activity started, once it has (the intent, to open it with). */
    private static Intent started(Activity activity, Class<?> screen) {
        // A one-slot array lets the lambda below hand its result out; waitFor keeps retrying until
        // a matching intent has been seen.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent on each try, so any intents for other screens are
            // consumed and gone. If several match, the last one wins.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The contacts tab (FriendListFragment) on a screen of its own; returns its host. */
    private FragmentActivity contactsTab() {
        // Hosts FriendListFragment alone in a bare FragmentActivity; the tag must be "通讯录" because
        // contacts() and the tests look the fragment up by it.
        FragmentActivity host = launch(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FriendListFragment(), "通讯录").commitNow();
        return host;
    }

    private static RecyclerView contacts(FragmentActivity host) {
        // Works for both contactsTab() and HomeActivity because both register the contacts
        // fragment under the same tag.
        return host.getSupportFragmentManager().findFragmentByTag("通讯录").getView().findViewById(R.id.lv_contact_list);
    }

    private static void layout(View view) {
        // Exact 480x400 specs make the RecyclerView lay out children at all under Robolectric.
        // Only rows that fit in 400 px become children, which is why later rows such as "H" are
        // absent until the list scrolls.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 400);
    }

    /** The texts of the laid-out rows (names and letter heads). */
    private static List<String> rows(RecyclerView list) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_contact_name);
            // Letter heads have no tv_contact_name and are themselves TextViews, so the row is
            // read directly.
            texts.add((name != null ? name : (TextView) row).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, String text) {
        // Text positions match child positions because rows() walks the children in order; a text
        // with no laid-out row gives null.
        int index = rows(list).indexOf(text);
        return index < 0 ? null : list.getChildAt(index);
    }

    @Test
    public void homeShowsItsTabsAndTheRoomList() {
        login(user("hana", "pw"), "pw");
        HomeActivity home = launch(HomeActivity.class);
        ViewGroup bar = home.findViewById(R.id.ll_home_tabs);
        waitFor(() -> bar.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            names.add(((TextView) bar.getChildAt(i).findViewById(R.id.tv_tab_name)).getText().toString());
        }
        assertEquals(Arrays.asList("主页", "消息", "通讯录", "锦囊", "我的"), names);
        WebView web = home.getSupportFragmentManager().findFragmentByTag("主页").getView().findViewById(R.id.web_view);
        // The home tab's WebView loads the server's home page once its address has been fetched,
        // so this waits for that exact URL.
        waitFor(() -> "http://server.example:5010/api/home".equals(shadowOf(web).getLastLoadedUrl()));
        click(home.findViewById(R.id.tv_title_more));
        // The first entry of the title bar's context menu is expected to open the friend search
        // screen.
        click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_context_menu)).getChildAt(0));
        started(home, SearchFriendActivity.class);

        MRoom room = new MRoom();
        room.setRid("10999");
        room.setType(MoeRoomDao.ROOM_TYPE_PERSONAL);
        room.setTitle("老王");
        room.setContent("在吗");
        room.setUnread(2);
        // Saving a personal room locally, with 2 unread, is enough for the message tab to list it
        // without any server traffic.
        MRoomService.getInstance().save(room, true);
        click(bar.getChildAt(1));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("消息").isVisible());
        RecyclerView rooms = home.getSupportFragmentManager().findFragmentByTag("消息").getView().findViewById(R.id.rv_room_list);
        waitFor(() -> rooms.getAdapter().getItemCount() == 1);
        layout(rooms);
        View item = rooms.getChildAt(0);
        assertEquals("在吗", ((TextView) item.findViewById(R.id.tv_room_content)).getText().toString());
        assertEquals("2", ((TextView) item.findViewById(R.id.tv_room_unread)).getText().toString());
        click(item);
        // The chat screen receives the room id under the "uid" extra.
        assertEquals("10999", started(home, ChatActivity.class).getStringExtra("uid"));
    }

    @Test
    public void contactsListFriendsUnderLettersAndTheBarScrolls() {
        Store.User me = user("ivy", "pw");
        // Fourteen friends give enough rows that the H group falls below the 400 px layout height.
        String[] names = {"Amy", "Abe", "Bob", "Cat", "Dan", "Eve", "Fay", "Gus", "Hal", "Ian", "Jo", "Kim", "Zoe", "张三"};
        for (String name : names) {
            befriend(me, user(name, "pw"));
        }
        login(me, "pw");
        FragmentActivity tab = contactsTab();
        RecyclerView list = contacts(tab);
        // Waits both for all friends to reach the local database and for the list to have drawn
        // more than the header rows.
        waitFor(() -> MFriendService.getInstance().findAll().size() == names.length && rows(list).size() > 4);
        // "新的朋友" always leads, then each letter head is followed by its names in order, so Abe
        // comes before Amy.
        assertEquals(Arrays.asList("新的朋友", "A", "Abe", "Amy", "B", "Bob"), rows(list).subList(0, 6));
        assertFalse(rows(list).contains("H"));

        View bar = tab.getSupportFragmentManager().findFragmentByTag("通讯录").getView().findViewById(R.id.index_bar);
        // Gives the index bar a fixed 24x270 size so the touch at y=75 lands on a definite letter,
        // which must scroll the H group into the laid-out area.
        bar.layout(0, 0, 24, 270);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 75, 0));
        assertTrue(rows(list).contains("H"));

        SearchLoaclFriendActivity search = launch(SearchLoaclFriendActivity.class);
        ((EditText) search.findViewById(R.id.edit_search_local)).setText("zo");
        ViewGroup result = search.findViewById(R.id.ll_search_local_result);
        assertEquals(1, result.getChildCount());
        click(result.getChildAt(0));
        // The detail screen gets the whole MFriend as a serializable extra.
        assertEquals("Zoe", ((MFriend) started(search, FriendDetailActivity.class)
                .getSerializableExtra("friend")).getNickname());
    }

    @Test
    public void requestAcceptedUnderNewFriendsThenRemarkAndDelete() throws Exception {
        Store.User ann = user("ann", "pw");
        Store.User ben = user("ben", "pw");
        login(ann, "pw");
        SearchFriendActivity search = launch(SearchFriendActivity.class);
        ((EditText) search.findViewById(R.id.edit_search_add_friend)).setText(ben.id);
        // The title bar's right button runs the search for the typed user id and opens the detail
        // screen on a hit.
        click(search.findViewById(R.id.tv_title_more));
        FriendDetailActivity detail = launch(FriendDetailActivity.class, started(search, FriendDetailActivity.class));
        click(detail.findViewById(R.id.btn_add_friend));
        waitFor(() -> "好友申请已发送".equals(ShadowToast.getTextOfLatestToast()));

        // ben logs in on the app and accepts under 新的朋友
        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        login(ben, "pw");
        FragmentActivity tab = contactsTab();
        RecyclerView list = contacts(tab);
        // The tail of the "新的朋友" row shows the count of pending requests, here ann's single one.
        waitFor(() -> "1".equals(((TextView) row(list, "新的朋友").findViewById(R.id.tv_contact_tail)).getText().toString()));
        click(row(list, "新的朋友"));
        NewFriendActivity requests = launch(NewFriendActivity.class, started(tab, NewFriendActivity.class));
        ViewGroup rows = requests.findViewById(R.id.ll_new_friend_list);
        assertEquals("ann", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_contact_name)).getText().toString());
        click(rows.getChildAt(0));
        FriendDetailActivity asker = launch(FriendDetailActivity.class, started(requests, FriendDetailActivity.class));
        click(asker.findViewById(R.id.btn_accept_friend));
        waitFor(() -> row(list, "ann") != null);
        // A separate protocol session as ann checks that the acceptance reached the server, not
        // just ben's local list.
        try (ProtocolClient annApp = new ProtocolClient(ann.id, "pw")) {
            List<Map<String, Object>> friends = annApp.request(CommandWrapper.friendListCommandV2(0, 500)).getParam("list", List.class);
            assertEquals(ben.id, friends.get(0).get("f"));
        }

        // a remark shows in place of the nickname
        waitFor(() -> asker.findViewById(R.id.btn_set_remark).getVisibility() == View.VISIBLE);
        click(asker.findViewById(R.id.btn_set_remark));
        EditFriendRemarkNameActivity remark = launch(EditFriendRemarkNameActivity.class,
                started(asker, EditFriendRemarkNameActivity.class));
        ((EditText) remark.findViewById(R.id.edit_friend_remark_name)).setText("Annie");
        click(remark.findViewById(R.id.btn_update));
        // The new remark replaces the nickname in the list, so "ann" must disappear.
        waitFor(() -> row(list, "Annie") != null);
        assertNull(row(list, "ann"));

        // deleting leaves the list on both sides
        click(asker.findViewById(R.id.btn_delete_friend));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok));
        waitFor(() -> row(list, "Annie") == null);
        // Both directions are checked because the store keeps a separate map entry for each side.
        assertFalse(server.store.areFriends(ann.id, ben.id) || server.store.areFriends(ben.id, ann.id));
    }

    @Test
    public void passwordResetWaitsOffTheUiThread() {
        Store.User me = user("lea", "old");
        login(me, "old");
        // The handler returns null, so the request never gets an answer and the app must time out
        // on its own.
        StubServer.Action answer = server.socketActions.get("updatePassword");
        server.onSocket("updatePassword", (session, request) -> null);
        try {
            ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
            ((EditText) reset.findViewById(R.id.edit_new_pw)).setText("new2");
            click(reset.findViewById(R.id.tv_title_more));
            // The progress dialog must show while the request waits, and the error toast comes
            // later from the timeout path.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor(() -> "操作错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.onSocket("updatePassword", answer);
        }
    }

    @Test
    public void newLoginPasswordWorksAndLogoutReturnsToLogin() {
        Store.User me = user("kai", "old");
        login(me, "old");
        SettingActivity settings = launch(SettingActivity.class);
        click(settings.findViewById(R.id.rl_setting_password));
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, started(settings, ResetPasswordActivity.class));
        ((EditText) reset.findViewById(R.id.edit_new_pw)).setText("new1");
        click(reset.findViewById(R.id.tv_title_more));
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        login(me, "new1");
        // The server stores the password as its MD5 hash.
        assertEquals(Md5.md5("new1"), server.store.users.get(me.id).password);

        click(settings.findViewById(R.id.tv_setting_logout));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok));
        started(settings, EasyLoginActivity.class);
        assertEquals(NettyClient.ClientState.DISCONNECTED, ClientManager.getClient().getState());
        // Logging out clears the saved password to an empty string.
        assertEquals("", AuthUser.getAuthUser().getPassword());
    }

    @Test
    public void refusedFriendPageIsNotAskedForAgain() throws Exception {
        login(user("rex", "pw"), "pw");
        // The replacement handler counts requests and refuses each one with result=false.
        StubServer.Action answer = server.socketActions.get("friendList");
        AtomicInteger asked = new AtomicInteger();
        server.onSocket("friendList", (session, request) -> {
            asked.incrementAndGet();
            return new Command().setParam("result", false);
        });
        try {
            contactsTab();
            waitFor(() -> asked.get() > 0);
            // The pause gives the fragment time to ask again; exactly one request shows the
            // refused page was not retried.
            Thread.sleep(500);
            assertEquals(1, asked.get());
        } finally {
            server.onSocket("friendList", answer);
        }
    }

    /** The home tab (WebViewFragment) on a screen of its own; returns its host. */
    private FragmentActivity webTab() {
        // Same bare-host pattern as contactsTab(), with the tag "主页".
        FragmentActivity host = launch(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new WebViewFragment(), "主页").commitNow();
        return host;
    }

    @Test
    public void payLinkWithoutWeChatInstalledIsTakenWithoutACrash() {
        FragmentActivity host = webTab();
        WebView web = host.findViewById(R.id.web_view);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String pay = "weixin://wap/pay?prepayid=wx1";
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, pay));
        // The WebViewClient must claim the pay link (return true) instead of crashing or loading
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
    }

    @Test
    public void webTabClosedBeforeItsPageAddressArrivesDoesNotCrash() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread so a crash on a background or callback
        // thread fails the test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server.store) { // the page address is held back till the tab is gone
                FragmentManager tabs = webTab().getSupportFragmentManager();
                tabs.beginTransaction().remove(tabs.findFragmentByTag("主页")).commitNow();
            }
            // Leaves time, after the lock is released, for the delayed answer to arrive and reach
            // the removed fragment.
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Arrays.asList(), crashes);
    }
}
