/*
 * Robolectric tests of the login and register screen and of the client's connection upkeep, run
 * against the StubServer that AppTest holds as server. Most tests drive EasyLoginActivity through
 * its tabs, fields and buttons, then wait for HomeActivity to open once a login or registration
 * succeeds. PingThread is exercised directly, with its check called by hand or its lock held to
 * force an ordering. Tests that replace a server socket action save the old one and put it back in
 * finally, so later tests get the normal answer.
 */
package com.moe.www;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.moe.network.ClientService;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.utils.CommandWrapper;
import com.moe.network.v1.PingThread;
import com.moe.stub.Store;
import com.moe.stub.StubServer;
import com.moe.www.activity.EasyLoginActivity;
import com.moe.www.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


public class StartAndLoginTest extends AppTest {

    /**
     * Goes through AppTest's launch helper, so each test works on a freshly started activity.
     */
    private EasyLoginActivity start() {
        return launch(EasyLoginActivity.class);
    }

    @Test
    public void startShowsLoginAndRegisterTabs() {
        EasyLoginActivity activity = start();
        // The "login" fragment shows first; tapping the register tab must show "regist" and hide
        // "login", both looked up by tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("login").isVisible());
        click(activity.findViewById(R.id.ll_regist_tab));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("regist").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("login").isVisible());
    }

    @Test
    public void recreatedStartKeepsItsTab() {
        // Built with an ActivityController instead of launch so the test can recreate it as on a
        // configuration change; the controller is then torn down by hand at the end.
        ActivityController<EasyLoginActivity> screen = Robolectric.buildActivity(EasyLoginActivity.class).setup();
        click(screen.get().findViewById(R.id.ll_regist_tab));
        // recreate replaces the activity, so get() returns the new instance and the checks below
        // see the restored tab rather than the old one.
        EasyLoginActivity activity = screen.recreate().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("regist").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("login").isVisible());
        screen.pause().stop().destroy();
    }

    @Test
    public void loginReachesHomeAndWrongPasswordShowsServerMessage() {
        Store.User user = user("amy", "secret1");
        EasyLoginActivity activity = start();
        TextView button = activity.findViewById(R.id.tv_btn_login_easy_login);
        ((EditText) activity.findViewById(R.id.edit_login_phone_easy_login)).setText(user.id);
        // With only the phone field filled the button stays disabled; it becomes enabled once the
        // password field has text too.
        assertFalse(button.isEnabled());
        ((EditText) activity.findViewById(R.id.edit_login_password_easy_login)).setText("wrong");
        assertTrue(button.isEnabled());
        click(button);
        // The wrong password still reaches the server, and its reply arrives asynchronously, so
        // the test waits for the toast instead of asserting at once.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.edit_login_password_easy_login)).setText("secret1");
        click(button);
        waitFor(() -> opened(activity, HomeActivity.class));
        // After a good login UserInfoBean holds the logged-in user's id.
        assertEquals(user.id, com.moe.network.bean.UserInfoBean.getId());
    }

    @Test
    public void registerLogsInAndChecksItsFields() {
        EasyLoginActivity activity = start();
        click(activity.findViewById(R.id.ll_regist_tab));
        EditText name = activity.findViewById(R.id.edit_login_name_easy_regist);
        EditText password = activity.findViewById(R.id.edit_login_password_easy_regist);
        View button = activity.findViewById(R.id.tv_btn_register_easy_regist);
        name.setText("bob");
        click(button);
        // Each refusal shows its toast at once, with no waiting, so these checks happen on the
        // client before any request; the password is filled next so that the name rules are
        // reached.
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
        password.setText("pw1234");
        name.setText("13812345678");
        click(button);
        assertEquals("用户名不允许为手机号", ShadowToast.getTextOfLatestToast());
        name.setText("bob!");
        click(button);
        assertEquals("用户名只能包含中文英文数字", ShadowToast.getTextOfLatestToast());

        // The remainder keeps at most five digits, e.g. "bob42817", so the name is unlikely to
        // clash with one already registered, and digits still pass the letters-and-digits rule.
        String nickname = "bob" + System.nanoTime() % 100000;
        name.setText(nickname);
        click(button);
        waitFor(() -> opened(activity, HomeActivity.class));
        // Reads the new user's record from the server's store by the logged-in id, proving the
        // nickname reached the server.
        assertEquals(nickname, server.store.users.get(com.moe.network.bean.UserInfoBean.getId()).nickname);
    }

    @Test
    public void twoLostPingsReconnect() {
        Store.User user = user("cat", "pw");
        login(user, "pw");
        // Kept so the finally block can restore the normal ping answer.
        StubServer.Action answer = server.socketActions.get("ping");
        // Returning null leaves each ping unanswered.
        server.onSocket("ping", (session, request) -> null);
        try {
            PingThread ping = new PingThread();
            // check is called directly on a thread that was never started: one lost ping leaves
            // the client in AUTH, the second drops it out of AUTH.
            ping.check();
            assertEquals(NettyClient.ClientState.AUTH, ClientManager.getClient().getState());
            ping.check();
            assertNotEquals(NettyClient.ClientState.AUTH, ClientManager.getClient().getState());
        } finally {
            server.onSocket("ping", answer);
        }
        // Once pings are answered again the client gets back to AUTH by itself, and a real ping
        // round trip must then get a response.
        waitFor(() -> ClientManager.getClient().getState() == NettyClient.ClientState.AUTH);
        assertTrue(ClientService.write(CommandWrapper.pingCommand(), ClientService.TIME_OUT, 2).hasResponse());
    }

    @Test
    public void resumeBeforeThePausedPingWaitsStillWakesIt() throws Exception {
        PingThread ping = new PingThread();
        // Daemon, so that a thread stuck in a wait cannot keep the JVM running.
        ping.setDaemon(true);
        // Holding PingThread's private lock makes the started thread block before its wait, so
        // resumeThread runs first; the test checks that this early resume is not lost.
        synchronized (ReflectionHelpers.getField(ping, "lock")) {
            ping.start();
            waitFor(() -> ping.getState() == Thread.State.BLOCKED); // paused, before its wait
            ping.resumeThread();
        }
        // A thread that missed the wake-up would be in WAITING after 300 ms; the state is captured
        // before pauseThread and interrupt change it.
        Thread.sleep(300);
        Thread.State state = ping.getState();
        ping.pauseThread();
        ping.interrupt();
        assertNotEquals(Thread.State.WAITING, state);
    }

    @Test
    public void authRefusedWhileHomeIsOpenGoesBackToLogin() {
        Store.User user = user("dan", "pw");
        login(user, "pw");
        HomeActivity home = launch(HomeActivity.class);
        // The password is changed under the store's monitor, as other store edits in these tests
        // are.
        synchronized (server.store) {
            user.password = "changed elsewhere";
        }
        // A closed connection makes the client reconnect; the refused re-authentication must send
        // the app from Home back to login with the credentials toast and finish Home.
        ClientManager.getClient().connectOnFailure(NettyClient.ConnectFailure.Closed);
        waitFor(() -> opened(home, EasyLoginActivity.class));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }
}
