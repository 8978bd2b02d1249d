package com.moe.www;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.db.service.MUserService;
import com.bumptech.glide.Glide;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;
import com.moe.stub.Store;
import com.moe.stub.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Base of the job tests: the server stand-in, a clean connection, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    /** Drives RxJava's computation clock, so the screens' throttled clicks can be repeated. */
    private static final TestScheduler CLOCK = new TestScheduler();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> CLOCK);
        // The buses outlive each test's app: a value posted to the main thread as the last test
        // ended, its delivery dropped with the main looper's queue, would leave a LiveDataBus
        // channel pending (dead) for good, and EventBus's main-thread poster too. Each test gets
        // fresh ones. Glide too, so that its caches lie in this test's app folders.
        Glide.tearDown();
        LiveDataBus bus = LiveDataBus.get();
        synchronized (bus) {
            ((Map<?, ?>) ReflectionHelpers.getField(bus, "channels")).clear();
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Taps the view after the click throttle's window, then runs what the tap posted. */
    public static void click(View view) {
        CLOCK.advanceTimeBy(2, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** True once the activity has started the given screen. */
    public static boolean opened(Activity activity, Class<?> screen) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen; it is closed after the test, so it observes nothing later. */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, null);
    }

    @After
    public void dropConnection() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        UserInfoBean.setId(null);
    }

    /** Runs the main looper until the condition holds (fails after 15 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** A user registered on the server stand-in. */
    protected Store.User user(String name, String password) {
        synchronized (server.store) {
            Store.User user = server.store.newUser(name);
            user.username = name + user.id;
            user.password = Md5.md5(password);
            return user;
        }
    }

    /** Logs the user in over the socket, as the login screens do, and waits for AUTH. */
    protected void login(Store.User user, String password) {
        AuthUser authUser = AuthUser.getAuthUser();
        authUser.setAccount(user.id);
        authUser.setPassword(Md5.md5(password));
        authUser.save();
        ImClient.login(authUser);
        waitFor(() -> ClientManager.getClient().getState() == NettyClient.ClientState.AUTH
                && MUserService.getInstance().find() != null);
    }
}
