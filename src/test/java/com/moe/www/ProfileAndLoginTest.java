/*
 * Drives the profile, registration and login screens under Robolectric against the test server,
 * and checks both the screens and the server's store. Image requests are answered by hand: pick
 * and avatarFromAlbum hand a file back to the screen. Each crop or camera request the screen
 * starts is read from the shadow activity and answered with receiveResult. Test images are noisy
 * JPEGs written by image, and files the server is expected to hold are looked up under
 * SERVER_FILES. Asynchronous outcomes, such as uploads, store updates, toasts and cache clearing,
 * are awaited with waitFor. Some tests reset static state, such as FileProvider's cache or
 * FileManager's image directory, before they rely on it.
 */
package com.moe.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.db.service.MUserService;
import com.moe.livedatabus.LiveDataBus;
import com.moe.core.utils.FileManager;
import com.moe.media.zxing.android.CaptureActivity;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.v1.AuthUser;
import com.moe.stub.Store;
import com.moe.www.activity.*;
import com.moe.www.fragment.easylogin.ThirdPartLoginUtil;
import com.tencent.connect.common.AssistActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yalantis.ucrop.UCrop;
import com.zallalio.xingyunweiliao.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers ShadowFileImageView for every test in this class, so file URIs set on the inflated
 * image views go through the shadow.
 */
@Config(shadows = ProfileAndLoginTest.ShadowFileImageView.class)
public class ProfileAndLoginTest extends AppTest {

    /**
     * Robolectric 4.18 on SDK 35 leaves ImageDecoder's file-descriptor decoder unshadowed, so
     * ImageView.setImageURI(file uri) fails there; the file is shown through BitmapFactory. It
     * shadows AppCompatImageView (what the screens inflate): a shadow on ImageView is not taken up
     * by AppCompatImageViews once an earlier test class has made some.
     */
    @Implements(AppCompatImageView.class)
    public static class ShadowFileImageView extends ShadowView {
        /**
         * The real view this shadow stands over; the image is set on it directly.
         */
        @RealObject
        private ImageView view;

        @Implementation
        protected void setImageURI(Uri uri) {
            // BitmapFactory.decodeFile returns null for a path it cannot decode, and the view is
            // then given a null bitmap.
            view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    /**
     * Tests resolve server-side relative paths, such as a user's avatar, against this directory
     * under the JVM's temp dir.
     */
    private static final File SERVER_FILES = new File(System.getProperty("java.io.tmpdir"), "moe-stub-files");

    /** The device's external storage, where FileManager keeps images. */
    @Before
    public void mountStorage() {
        // The state is set first, so FileManager.init runs while external storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.init();
    }

    /** A noisy JPEG (well over Luban's 50 KB floor). */
    private static File image(File file) throws IOException {
        // Makes 500 × 500 = 250,000 pixels, each fully opaque with a random 24-bit colour; the
        // fixed seed 1 makes every image the same.
        int size = 500;
        int[] pixels = new int[size * size];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        // Creates missing parent directories, as needed for nested server paths like
        // c/gil-head.jpg.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Random noise compresses poorly, so at quality 95 the JPEG stays large.
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static File image(String name) throws IOException {
        // Places the image in the application's cache directory under the given name.
        return image(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
    }

    /** Answers the screen's last request for an image with the file. */
    private static void pick(Activity activity, File file) {
        // getNextStartedActivityForResult takes the request off the queue, so each call answers a
        // different request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The reply is sent against the request's own intent, so the screen receives it under its
        // original request code, with the file's URI as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps the avatar, picks 相册 in the sheet and hands back the file. */
    private static void avatarFromAlbum(Activity activity, int avatarId, File file) {
        // The sheet opened by the avatar tap is the latest dialog; child 1 of its list is the
        // entry chosen.
        click(activity.findViewById(avatarId));
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_bottom_list)).getChildAt(1).performClick();
        pick(activity, file);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void avatarIsCroppedCompressedUploadedAndNicknameChanges() throws IOException {
        Store.User user = user("eve", "pw");
        login(user, "pw");
        // Permissions are granted before the screen is launched, so the camera and storage paths
        // are open when the sheet is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalActivity personal = launch(PersonalActivity.class);
        avatarFromAlbum(personal, R.id.iv_head_img, image("album.jpg"));
        // After the album pick, the screen's next request must be the crop.
        ShadowActivity.IntentForResult crop = shadowOf(personal).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A fresh noisy image is written at the crop's output path in place of a cropper, and its
        // size is kept for comparison.
        long croppedSize = image(new File(cropped.getPath())).length();
        shadowOf(personal).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // Waits until the store has an avatar and the local user row holds the same value.
        waitFor(() -> !user.avatar.isEmpty() && user.avatar.equals(MUserService.getInstance().find().getAvatar()));
        long uploaded = new File(SERVER_FILES, user.avatar).length();
        // A stored file smaller than the cropped one shows the image was compressed before upload.
        assertTrue(uploaded > 0 && uploaded < croppedSize);

        ((View) personal.findViewById(R.id.tv_name_personal).getParent()).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(personal).getNextStartedActivityForResult();
        // The nickname screen is launched with the exact intent the personal screen started.
        UpdateNickNameActivity nickname = launch(UpdateNickNameActivity.class, edit.intent);
        type(nickname, R.id.edit_nick_name, "Evelyn");
        nickname.findViewById(R.id.tv_title_more).performClick();
        // Only the result code is passed back, with null data, and the personal screen must then
        // show the new name.
        shadowOf(personal).receiveResult(edit.intent, shadowOf(nickname).getResultCode(), null);
        assertEquals("Evelyn", ((TextView) personal.findViewById(R.id.tv_name_personal)).getText().toString());
        waitFor(() -> "Evelyn".equals(user.nickname));
    }

    @Test
    public void myQrCodeScannedOpensMe() {
        Store.User user = user("fay", "pw");
        // The user is re-keyed under the store's lock. The old entry is removed before the id
        // changes, because the map is keyed by id.
        synchronized (server.store) {
            // an id whose code the finder alone misses
            server.store.users.remove(user.id);
            user.id = "90099";
            server.store.users.put(user.id, user);
        }
        login(user, "pw");
        PersonalActivity personal = launch(PersonalActivity.class);
        click(personal.findViewById(R.id.rl_barcode));
        assertTrue(opened(personal, BarCodeActivity.class));
        // Robolectric does not start the activity the click asked for, so the test launches it
        // itself.
        BarCodeActivity barCode = launch(BarCodeActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) barCode.findViewById(R.id.iv_bar_code)).getDrawable()).getBitmap();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        // The QR bitmap is written as a lossless PNG so the scanner reads the same pixels.
        try (FileOutputStream out = new FileOutputStream(file)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Wrapping the IOException lets this test skip a throws clause.
            throw new AssertionError(e);
        }
        CaptureActivity capture = launch(CaptureActivity.class);
        click(capture.findViewById(R.id.tv_capture_album));
        pick(capture, file);
        // Decoding the picked QR image must start the friend detail screen for this user's id.
        Intent detail = shadowOf(capture).getNextStartedActivity();
        assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(user.id, detail.getStringExtra("uid"));
    }

    /** The files in Glide's disk cache, its journal aside. */
    private static int cached() {
        // listFiles gives null when the cache directory is missing, which counts as zero.
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache").listFiles();
        int count = 0;
        for (File file : files == null ? new File[0] : files) {
            // Files whose names start with journal are skipped: with journal plus two entries the
            // count is 2.
            count += file.getName().startsWith("journal") ? 0 : 1;
        }
        return count;
    }

    @Test
    public void clearCacheEmptiesTheCacheThatImagesLoadThrough() throws IOException {
        Store.User user = user("gil", "pw");
        // The avatar path is set and its file written before login, so the profile screen has an
        // image to load.
        user.avatar = "c/gil-head.jpg";
        image(new File(SERVER_FILES, user.avatar));
        login(user, "pw");
        HomeActivity home = launch(HomeActivity.class);
        ViewGroup bar = home.findViewById(R.id.ll_home_tabs);
        // The test waits until the tab bar has five tabs, then opens the last one at index 4.
        waitFor(() -> bar.getChildCount() == 5);
        click(bar.getChildAt(4));
        // 我的 shows the avatar, which leaves it in the cache
        waitFor(() -> cached() > 0);
        click(home.getSupportFragmentManager().findFragmentByTag("我的").getView().findViewById(R.id.rl_clear_cache_item));
        // The toast is checked at once, but the files are removed later, hence the wait that
        // follows.
        assertEquals("清理完毕", ShadowToast.getTextOfLatestToast());
        waitFor(() -> cached() == 0);
    }

    @Test
    public void muteSwitchHoldsAfterRestart() {
        Store.User user = user("gil", "pw");
        login(user, "pw");
        // A fresh user starts with mute off.
        Switch mute = launch(NotificationManageActivity.class).findViewById(R.id.sw_notification_mute);
        assertFalse(mute.isChecked());
        mute.performClick();
        // The wait needs both the store and the local user row to show mute on.
        waitFor(() -> user.mute && MUserService.getInstance().find().getMute());

        // Logging out and back in makes the second screen read mute from saved state, not from the
        // earlier screen.
        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        login(user, "pw");
        mute = launch(NotificationManageActivity.class).findViewById(R.id.sw_notification_mute);
        assertTrue(mute.isChecked());
        // The second click turns mute off again, and the wait checks that the store follows.
        mute.performClick();
        waitFor(() -> !user.mute);
    }

    @Test
    public void loginScreenRegistersWithAvatarThenLogsIn() throws IOException {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.tv_login_go_register).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The register screen is launched with the intent the login screen started for a result.
        NoSMSRegisterActivity register = launch(NoSMSRegisterActivity.class, request.intent);
        avatarFromAlbum(register, R.id.iv_regist_head_img, image("head.jpg"));
        // nanoTime mod 100000 gives a suffix from 0 to 99999, so repeated runs pick different
        // nicknames.
        type(register, R.id.edit_regist_nickname, "hal" + System.nanoTime() % 100000);
        type(register, R.id.edit_regist_password, "pw4");
        click(register.findViewById(R.id.tv_btn_regist));
        // The screen finishes once registration has returned, and its result intent carries the
        // new uid.
        waitFor(register::isFinishing);
        Intent result = shadowOf(register).getResultIntent();
        String id = result.getStringExtra("uid");
        assertTrue(new File(SERVER_FILES, server.store.users.get(id).avatar).isFile());

        // Forwarding the result must fill the login field with the new id.
        shadowOf(login).receiveResult(request.intent, shadowOf(register).getResultCode(), result);
        assertEquals(id, ((EditText) login.findViewById(R.id.edit_login_phone)).getText().toString());
        type(login, R.id.edit_login_password, "pw4");
        click(login.findViewById(R.id.tv_btn_login));
        waitFor(() -> opened(login, HomeActivity.class));
        assertEquals(id, UserInfoBean.getId());
    }

    @Test
    public void smsRegistrationWithThePrintedCode() throws IOException {
        // 139 plus eight zero-padded digits makes an 11-digit number that differs between runs.
        String phone = String.format("139%08d", System.nanoTime() % 100000000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.register_mobile_phone, phone);
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // The server prints the code to standard output, so System.out is captured until the line
        // for this phone appears.
        System.setOut(new PrintStream(sms, true));
        try {
            click(register.findViewById(R.id.tv_btn_sms_code));
            waitFor(() -> sms.toString().contains("SMS to " + phone));
        } finally {
            // Restored in finally, so a failed wait still leaves System.out as it was.
            System.setOut(console);
        }
        // The phone is all digits, so it adds no regex metacharacters; group 1 is the printed
        // code.
        Matcher code = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(sms.toString());
        assertTrue(code.find());
        waitFor(() -> register.findViewById(R.id.tv_btn_sms_code).isEnabled());
        List<Object> notices = new ArrayList<>();
        // observeForever collects every value posted on this channel, so later notices can be
        // checked.
        LiveDataBus.get().with("regist-code").observeForever(notices::add);
        click(register.findViewById(R.id.tv_btn_register));
        type(register, R.id.edit_register_sms_code, "wrong");
        click(register.findViewById(R.id.tv_btn_register));
        waitFor(() -> notices.contains("验证码错误"));
        // With a wrong code, no next screen may have been started.
        assertNull(shadowOf(register).getNextStartedActivityForResult());
        type(register, R.id.edit_register_sms_code, code.group(1));
        click(register.findViewById(R.id.tv_btn_register));

        // peek leaves the request queued, so the get on the next line still returns it.
        waitFor(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(register).getNextStartedActivityForResult();
        RegistSetHeadIMGActivity details = launch(RegistSetHeadIMGActivity.class, next.intent);
        avatarFromAlbum(details, R.id.iv_regist_head_img, image("sms-head.jpg"));
        type(details, R.id.edit_regist_nickname, "ivy" + System.nanoTime() % 100000);
        type(details, R.id.edit_regist_password, "pw5");
        click(details.findViewById(R.id.tv_btn_regist));
        // The wait is on the first registration screen, which finishes once the details screen is
        // done.
        waitFor(register::isFinishing);
        Store.User user = server.store.users.get(shadowOf(register).getResultIntent().getStringExtra("uid"));
        assertEquals(phone, user.phone);
        assertFalse(user.avatar.isEmpty());
    }

    @Test
    public void openIdRegistersWhenNewAndLogsInWhenKnown() throws IOException {
        EasyLoginActivity start = launch(EasyLoginActivity.class);
        // A saved account from before is left in AuthUser; the flow must still end with the new
        // user's id.
        AuthUser earlier = AuthUser.getAuthUser();
        earlier.setAccount("someone-before");
        earlier.save();
        // The image is written under the same path that the avatar URL below names.
        image(new File(SERVER_FILES, "web/wx-head.jpg"));
        String openid = "wx" + System.nanoTime();
        ThirdPartLoginUtil.checkOpenID(start, openid, "http://server.example:5011/web/wx-head.jpg", "Wei", 1);
        // Waits for three things at once: the client is authenticated, the openid is registered,
        // and the session belongs to that user.
        waitFor(() -> ClientManager.getClient().getState() == NettyClient.ClientState.AUTH
                && server.store.findByOpenid(openid) != null && server.store.findByOpenid(openid).id.equals(UserInfoBean.getId()));
        Store.User user = server.store.findByOpenid(openid);
        assertTrue(new File(SERVER_FILES, user.avatar).isFile());

        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        // The id is cleared, so the next wait only passes once a fresh login sets it.
        UserInfoBean.setId(null);
        // With an openid the store already knows and an empty avatar URL, the same user must be
        // logged in.
        ThirdPartLoginUtil.checkOpenID(start, openid, "", "Wei", 1);
        waitFor(() -> ClientManager.getClient().getState() == NettyClient.ClientState.AUTH && user.id.equals(UserInfoBean.getId()));
    }

    @Test
    public void openIdRegistersWhenItsAvatarDownloadBreaksOff() throws IOException {
        EasyLoginActivity start = launch(EasyLoginActivity.class);
        // Port 0 lets the system choose a free port, which is read back below; the socket binds to
        // loopback with a backlog of 1.
        ServerSocket avatars = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Serves exactly one connection; the try-with-resources closes the socket and the
            // listener once the reply is written.
            try (ServerSocket listener = avatars; Socket socket = listener.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // An empty line ends the request headers.
                while (!request.readLine().isEmpty()) {
                }
                // the headers promise 5000 bytes, then the connection drops
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\nhalf".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        String openid = "wx" + System.nanoTime();
        ThirdPartLoginUtil.checkOpenID(start, openid, "http://127.0.0.1:" + avatars.getLocalPort() + "/head.jpg", "Wei", 1);
        // Registration must complete even though the avatar download ended early.
        waitFor(() -> server.store.findByOpenid(openid) != null && server.store.findByOpenid(openid).id.equals(UserInfoBean.getId()));
    }

    @Test
    public void openIdRegistersWhenItsUploadedAvatarCannotBeFetched() {
        EasyLoginActivity start = launch(EasyLoginActivity.class);
        String openid = "wx" + System.nanoTime();
        // The avatar path names a file that was never written under SERVER_FILES.
        ThirdPartLoginUtil.sendRegist(start, "u/gone.jpg", "Wei", openid, 1);
        waitFor(() -> server.store.findByOpenid(openid) != null && server.store.findByOpenid(openid).id.equals(UserInfoBean.getId()));
    }

    /** The reply that WeChat's app hands to the entry activity. */
    private static Intent weChatReply(int errCode) {
        // The response carries the error code under test and a fixed code value.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "wx-code";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 1, "com.tencent.mm"));
    }

    @Test
    public void weChatCancelOrUnreachableAndQqLoginEndInTheirToasts() {
        EasyLoginActivity start = launch(EasyLoginActivity.class);
        launch(WXEntryActivity.class, weChatReply(BaseResp.ErrCode.ERR_USER_CANCEL));
        waitFor(() -> "微信登录失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts makes the next wait need a new toast rather than the one above.
        ShadowToast.reset();
        // an OK reply, then WeChat's server cannot be reached
        launch(WXEntryActivity.class, weChatReply(BaseResp.ErrCode.ERR_OK));
        waitFor(() -> "微信登录失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the progress dialog must have been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        start.loginWithQq();
        ShadowActivity.IntentForResult qq = shadowOf(start).getNextStartedActivityForResult();
        // The QQ request must use request code 11101.
        assertEquals(11101, qq.requestCode);
        // The SDK's own AssistActivity is built from the request, and its result is forwarded to
        // the login screen.
        Activity auth = Robolectric.buildActivity(AssistActivity.class, qq.intent).setup().get();
        shadowOf(start).receiveResult(qq.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        waitFor(() -> "QQ 登录授权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
    @Test
    public void avatarPhotoTakenWhileTheScreenIsRecreatedIsCropped() {
        login(user("gil", "pw"), "pw");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the photo goes to this test's storage, which FileProvider's roots (kept from the first
        // test that used it) and FileManager's dirs (set once) do not know
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        String dir = FileManager.MOE_IMG_CACHE_DIR;
        // The directory is swapped only while the camera request is built, then restored at once.
        FileManager.MOE_IMG_CACHE_DIR = Environment.getExternalStorageDirectory() + "/scale";
        ActivityController<PersonalActivity> screen = Robolectric.buildActivity(PersonalActivity.class).setup();
        click(screen.get().findViewById(R.id.iv_head_img));
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_bottom_list)).getChildAt(0).performClick();
        Intent shot = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        FileManager.MOE_IMG_CACHE_DIR = dir;
        // The screen is recreated, so the result reaches a new instance that must still know the
        // photo file.
        PersonalActivity personal = screen.recreate().get();
        shadowOf(personal).receiveResult(shot, Activity.RESULT_OK, null);
        Uri taken = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop input's file name must match the camera's output file name.
        Uri input = shadowOf(personal).getNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertEquals(taken.getLastPathSegment(), input.getLastPathSegment());
        // Tears the recreated screen down, since the controller was built by hand rather than
        // through launch.
        screen.pause().stop().destroy();
    }
}
