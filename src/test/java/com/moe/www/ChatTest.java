/*
 * Robolectric tests of the one-to-one and group chat screens, run against the stub server. Each
 * test sets up users through amyAndBob, logs amy in, opens a chat screen and drives it with taps
 * and long presses. It then checks the rows the list shows, the local database, and each user's
 * inbox on the server. Bob's side is played by a ProtocolClient, which logs in over its own
 * connection and sends commands. Before each test, external storage is mounted and FileManager's
 * static dirs are pointed into it; after the test they are restored, once no send is still
 * pending.
 */
package com.moe.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.moe.core.utils.FileManager;
import com.moe.media.audio.AudioDialogPlugin;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.stub.Store;
import com.moe.www.activity.*;
import com.moe.www.adapter.ChatListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import medialib.GalleryActivity;
import medialib.VideoPalyActivity;

public class ChatTest extends AppTest {
    /**
     * Folder under the JVM temp dir where the tests look for files on the server: the album test
     * measures the uploaded image there, and the voice test puts a clip there for the app to
     * download.
     */
    private static final File SERVER_FILES = new File(System.getProperty("java.io.tmpdir"), "moe-stub-files");
    private Store.User me;
    private Store.User bob;
    private Store.User cat;
    private Store.Group club;
    /**
     * FileManager's four dirs as they were before the test, kept so finishSendsAndRestoreDirs can
     * write them back.
     */
    private String[] dirs;

    /**
     * The device's external storage, where FileManager keeps images and voice clips. FileManager
     * sets its dirs once (at class loading), so they are pointed at this test's storage, and back.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Saved in the order setDirs reads them: file cache, image, audio, video.
        dirs = new String[]{FileManager.MOE_FILE_CACHE_DIR, FileManager.MOE_IMG_CACHE_DIR, FileManager.MOE_AUDIO_CACHE_DIR, FileManager.MOE_VIDEO_CACHE_DIR};
        String dir = Environment.getExternalStorageDirectory() + "/com.moe.www";
        // With storage at S, the file cache becomes S/com.moe.www, images S/com.moe.www/scale,
        // audio S/com.moe.www/ad and video S/com.moe.www/vd.
        setDirs(dir, dir + "/scale", dir + "/ad", dir + "/vd");
        // FileProvider keeps the roots of the first test that used it; this test's storage is new.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** No send of mine is still on its way when the connection is dropped; FileManager's dirs go back. */
    @After
    public void finishSendsAndRestoreDirs() {
        // JUnit runs a subclass's @After before the base class's, so this wait ends before
        // AppTest's dropConnection disconnects.
        waitFor(() -> MMessageService.getInstance().loadSendingList().isEmpty());
        setDirs(dirs);
    }

    /**
     * Positional: index 0 is the file cache, 1 images, 2 audio, 3 video, so any caller must pass
     * at least four entries.
     */
    private static void setDirs(String... dirs) {
        FileManager.MOE_FILE_CACHE_DIR = dirs[0];
        FileManager.MOE_IMG_CACHE_DIR = dirs[1];
        FileManager.MOE_AUDIO_CACHE_DIR = dirs[2];
        FileManager.MOE_VIDEO_CACHE_DIR = dirs[3];
    }

    /** amy (me, logged in) and her friend bob; with a club, the group of amy (owner), bob and cat. */
    private void amyAndBob(boolean withClub) {
        me = user("amy", "pw");
        bob = user("bob", "pw");
        cat = user("cat", "pw");
        synchronized (server.store) {
            // The friendship is written both ways, and each user's map is created on first use.
            // refusedSendShowsFailedWithTheReason later removes one direction to make a send fail.
            server.store.friends.computeIfAbsent(me.id, k -> new HashMap<>()).put(bob.id, "");
            server.store.friends.computeIfAbsent(bob.id, k -> new HashMap<>()).put(me.id, "");
            if (withClub) {
                // newGroup makes amy the owner; the two puts add bob and cat as plain members, so
                // the club has three members.
                club = server.store.newGroup("club", me.id);
                club.members.put(bob.id, 0);
                club.members.put(cat.id, 0);
            }
        }
        // The login comes after the store edits so that what the app loads at login already
        // includes the friendship and the club.
        login(me, "pw");
        if (withClub) {
            // Three local member rows (amy, bob, cat) show that the group data has arrived before
            // any screen opens.
            waitFor(() -> MGroupMemberService.getInstance().findAll(club.id).size() == 3);
        }
        // A local friend record with the nickname "bob", so that rows and pickers can be found by
        // that text.
        MFriend friend = new MFriend();
        friend.setFid(bob.id);
        friend.setNickname("bob");
        MFriendService.getInstance().save(friend, false);
    }

    private ChatActivity chat() {
        return launch(ChatActivity.class, new Intent().putExtra("uid", bob.id));
    }

    private static RecyclerView list(Activity chat) {
        return chat.findViewById(R.id.rv_chat_list);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_chat_input)).setText(text);
        click(chat.findViewById(R.id.tv_chat_send));
    }

    /** The first shown child (a row, a menu item) that passes the check, waiting for it. */
    private static View row(ViewGroup list, Predicate<View> check) {
        // A one-element array lets the lambda hand its match out to the caller.
        View[] found = new View[1];
        waitFor(() -> {
            // Idles the main looper and moves its clock on by 20 ms, so posts delayed by a short
            // time also run between checks.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                // A child that fails the check sets the slot back to null, so the loop ends
                // holding only the first child that passed.
                found[0] = check.test(list.getChildAt(i)) ? list.getChildAt(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean has(View row, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches contained text without regard to case, in the row and all its
        // descendants.
        row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static boolean shows(View row, int id) {
        // isShown is false when the view or any ancestor is not visible, so a hidden spinner or
        // error icon counts as absent.
        return row.findViewById(id) != null && row.findViewById(id).isShown();
    }

    /** My row with the text, once sent. */
    private static View sent(Activity chat, String text) {
        // A row of mine is taken as sent once it has the text and shows neither the sending
        // spinner nor the error icon.
        return row(list(chat), r -> has(r, text) && !shows(r, R.id.pb_chatting_me) && !shows(r, R.id.iv_error_msg_state_me));
    }

    /** Waits until the list no longer shows the text. */
    private static void without(View list, String text) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return !has(list, text);
        });
    }

    /** Long-presses the view (past the click throttle) and taps the item of the sheet it opens. */
    private static void menu(View view, String item) {
        // Tapping a throwaway view moves the throttle clock past its window, so the long press
        // that follows is not swallowed.
        click(new View(view.getContext()));
        view.performLongClick();
        ShadowLooper.idleMainLooper();
        // The sheet is the latest dialog; its item row is polled for, then tapped through click,
        // which moves the clock on again.
        click(row(ShadowDialog.getLatestDialog().findViewById(R.id.ll_bottom_list), r -> has(r, item)));
    }

    /** The messages waiting on the server for the user. */
    private List<Map<String, Object>> inbox(Store.User user) {
        synchronized (server.store) {
            // The inbox is copied under the store's lock, so callers stream over a snapshot while
            // server threads may still add to it.
            return new ArrayList<>(server.store.inboxOf(user.id));
        }
    }

    private boolean received(Store.User user, int msgType, String content) {
        // msgType is compared as a boxed Integer, so the map must hold an Integer for a match.
        return inbox(user).stream().anyMatch(m -> m.get("msgType").equals(msgType) && m.get("content").equals(content));
    }

    private static Command message(String kind, String to, int msgType, String content) {
        // Each message gets a fresh msgid of "b-" plus nanoTime. Note that sendMsg takes its
        // arguments in a different order from this helper.
        return CommandWrapper.sendMsg(kind, content, "b-" + System.nanoTime(), to, msgType);
    }

    @Test
    public void twoUsersChatBothWaysFromSendingToSent() throws Exception {
        amyAndBob(false);
        // Closing the ProtocolClient at the end of the block ends bob's second connection.
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            b.request(message("msg", me.id, 1, "are you there"));
            // Waits until bob's message has made a room with one unread.
            waitFor(() -> MRoomService.getInstance().find(bob.id) != null && MRoomService.getInstance().find(bob.id).getUnread() == 1);
            ChatActivity chat = chat();
            // Opening the chat has cleared the unread count to 0.
            assertEquals(0, MRoomService.getInstance().find(bob.id).getUnread());
            row(list(chat), r -> has(r, "are you there"));

            ((EditText) chat.findViewById(R.id.edit_chat_input)).setText("hello bob");
            // Called without click, so the main looper has not yet run what the send posted;
            // element 0, read as the new message, is still in its state before sending completes
            // (1).
            chat.findViewById(R.id.tv_chat_send).performClick();
            MMessage mine = ((ChatListAdapter) list(chat).getAdapter()).getList().get(0);
            assertEquals(1, mine.getState());
            sent(chat, "hello bob");
            // The same object has reached state 2 once its row shows as sent.
            assertEquals(2, mine.getState());
            assertTrue(received(bob, 1, "hello bob"));

            b.request(message("msg", me.id, 1, "hi amy"));
            // An incoming row shows both the text and bob's name.
            row(list(chat), r -> has(r, "hi amy") && has(r, "bob"));
            MRoom room = MRoomService.getInstance().find(bob.id);
            // With the chat open, a new message from bob does not raise the unread count, and the
            // room's preview becomes that text.
            assertEquals(0, room.getUnread());
            assertEquals("hi amy", room.getContent());
        }
    }

    @Test
    public void refusedSendShowsFailedWithTheReason() {
        amyAndBob(false);
        synchronized (server.store) {
            // Only bob's side of the friendship is removed; the server then refuses amy's send.
            server.store.friends.get(bob.id).remove(me.id);
        }
        ChatActivity chat = chat();
        send(chat, "still friends?");
        row(list(chat), r -> has(r, "still friends?") && shows(r, R.id.iv_error_msg_state_me));
        // The refusal reason from the server shows up as its own row in the list.
        row(list(chat), r -> has(r, "对方不是你的好友"));
    }

    @Test
    public void copyAndRecallOwnMessageTurnsIntoTheNoticeOnBothSides() throws Exception {
        amyAndBob(false);
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            ChatActivity chat = chat();
            send(chat, "oops");
            View text = sent(chat, "oops").findViewById(R.id.tv_chatting_me_txt);
            // The mid of the sent message is kept; the recall that reaches bob carries it as its
            // content.
            String mid = ((ChatListAdapter) list(chat).getAdapter()).getList().get(0).getMid();
            menu(text, "复制消息");
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            // The copy menu item has put the plain text on the system clipboard.
            assertEquals("oops", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            menu(text, "撤回");
            row(list(chat), r -> has(r, "你 撤回了一条消息"));
            without(list(chat), "oops");
            // Bob's inbox gets a type-7 message whose content is the recalled mid.
            waitFor(() -> received(bob, 7, mid));

            Command secret = message("msg", me.id, 1, "secret");
            b.request(secret);
            row(list(chat), r -> has(r, "secret"));
            // Bob recalls by sending type 7 with his own message's msgid, which the app replaces
            // with a notice naming him.
            b.request(message("msg", me.id, 7, secret.getStringParam("msgid")));
            row(list(chat), r -> has(r, "bob 撤回了一条消息"));
            without(list(chat), "secret");
        }
    }

    @Test
    public void forwardedToAFriendAndToAGroupArrivesThere() {
        amyAndBob(true);
        ChatActivity chat = chat();
        send(chat, "pass it on");
        View text = sent(chat, "pass it on").findViewById(R.id.tv_chatting_me_txt);

        menu(text, "转发好友");
        // Robolectric only records the started intent, so the picker is launched from that intent
        // here.
        SelectFriendActivity friends = launch(SelectFriendActivity.class, shadowOf(chat).getNextStartedActivity());
        click(row(friends.findViewById(R.id.rv_all_friends_select), r -> has(r, "bob")));
        // Confirming in the dialog sends the forward and closes the picker.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok));
        assertTrue(friends.isFinishing());
        // Two copies are expected in bob's inbox: the original send and the forward.
        waitFor(() -> inbox(bob).stream().filter(m -> "pass it on".equals(m.get("content"))).count() == 2);

        menu(text, "转发给群");
        SelectGroupActivity groups = launch(SelectGroupActivity.class, shadowOf(chat).getNextStartedActivity());
        click(row(groups.findViewById(R.id.rv_all_groups_select), r -> has(r, "club")));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok));
        // Cat is not amy's friend, so a message reaching cat shows that the forward went through
        // the group.
        waitFor(() -> received(cat, 1, "pass it on"));
    }

    @Test
    public void imageAddedToStickersShowsInThePanelIsSentByATapAndDeletedByALongPress() throws Exception {
        amyAndBob(false);
        ChatActivity chat = chat();
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            // An image message's content is a path followed by "?width,height". The connection
            // closes right after the request, leaving the message for the app to receive.
            b.request(message("msg", me.id, 2, "c/cat.png?10,10"));
        }
        // Long-pressing bob's image and choosing the add-to-stickers item stores it, so the
        // sticker panel has an entry.
        menu(row(list(chat), r -> shows(r, R.id.iv_chatting_other_img)).findViewById(R.id.iv_chatting_other_img), "添加收藏");
        click(chat.findViewById(R.id.tv_chat_exp));
        ViewPager pager = chat.findViewById(R.id.vp_complate_emotion_layout);
        // The first GridView page of the emotion pager, then its first cell.
        View sticker = row((GridView) row(pager, r -> r instanceof GridView), r -> true).findViewById(R.id.image_exp);

        click(sticker);
        row(list(chat), r -> shows(r, R.id.iv_chatting_img) && !shows(r, R.id.pb_chatting_me));
        // The sticker is sent with the same content string it was added with.
        assertTrue(received(bob, 2, "c/cat.png?10,10"));

        // A long press on the sticker asks for confirmation; after the OK, the pager's page count
        // falls to 0.
        sticker.performLongClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok));
        waitFor(() -> pager.getAdapter().getCount() == 0);
    }

    @Test
    public void groupMessagesReachEveryMemberAndAtPutsTheName() throws Exception {
        amyAndBob(true);
        GroupChatActivity chat = launch(GroupChatActivity.class, new Intent().putExtra("gid", club.id));
        send(chat, "hi all");
        sent(chat, "hi all");
        // One send to the group reaches both other members.
        assertTrue(received(bob, 1, "hi all") && received(cat, 1, "hi all"));
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            b.request(message("gmsg", club.id, 1, "hey club"));
        }
        View row = row(list(chat), r -> has(r, "hey club"));
        // Long-pressing a member's avatar and choosing the @ item fills the input with "@bob " and
        // a trailing space.
        menu(row.findViewById(R.id.iv_chatting_other_head_img), "@他");
        assertEquals("@bob ", ((EditText) chat.findViewById(R.id.edit_chat_input)).getText().toString());
        click(chat.findViewById(R.id.tv_title_more));
        assertTrue(opened(chat, GroupDetailActivity.class));
    }

    @Test
    public void imageFromAlbumAndCameraAndVideoFromGalleryAreSentAndOpen() throws Exception {
        amyAndBob(false);
        // Granted up front so the album, camera and video paths run with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        // Random pixels from a fixed seed make a noisy JPEG at quality 95, so a smaller upload is
        // easy to detect.
        int[] pixels = new int[400 * 300];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ChatActivity chat = chat();
        click(chat.findViewById(R.id.tv_chat_ext));
        click(chat.findViewById(R.id.iv_select_img));
        // The album tap starts a pick for a result; receiveResult then feeds back the file's Uri
        // as if a gallery had answered.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        View row = row(list(chat), r -> shows(r, R.id.iv_chatting_img) && !shows(r, R.id.pb_chatting_me));
        Map<String, Object> image = inbox(bob).get(0);
        assertEquals(2, image.get("msgType"));
        String content = (String) image.get("content");
        // For this 400×300 source, the content ends with "?400,300".
        assertTrue(content.endsWith("?400,300"));
        // The part before '?' names the server-side file, which must be smaller than the picked
        // original.
        assertTrue(new File(SERVER_FILES, content.substring(0, content.indexOf('?'))).length() < picked.length());
        click(row.findViewById(R.id.iv_chatting_img));
        Intent big = shadowOf(chat).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        // Tapping the image opens the big-image screen with the same content string as its "image"
        // extra.
        assertEquals(content, big.getStringExtra("image"));

        click(chat.findViewById(R.id.iv_select_camera));
        Intent shot = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is simulated by copying the picture to where the output Uri points: its
        // leading "/external/" segment is dropped and the rest is resolved under external storage.
        Files.copy(picked.toPath(), new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("/external/", "")).toPath());
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
        // The photo becomes bob's second inbox entry, again of type 2.
        waitFor(() -> inbox(bob).size() == 2 && inbox(bob).get(1).get("msgType").equals(2));

        click(chat.findViewById(R.id.iv_select_video));
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));
        // The gallery's result carries the clip's path in the "video" extra.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("video", clip.getPath()));
        row = row(list(chat), r -> shows(r, R.id.iv_chatting_video) && !shows(r, R.id.pb_chatting_me));
        // The video becomes bob's third inbox entry, of type 4.
        assertEquals(4, inbox(bob).get(2).get("msgType"));
        click(row.findViewById(R.id.iv_chatting_video));
        assertTrue(opened(chat, VideoPalyActivity.class));
    }

    @Test
    public void receivedVoiceIsDownloadedAndPlayed() throws Exception {
        amyAndBob(false);
        // nanoTime gives a new name, so no local copy exists yet and the app has to download it.
        String path = "c/say" + System.nanoTime() + ".amr";
        new File(SERVER_FILES, "c").mkdirs();
        Files.write(new File(SERVER_FILES, path).toPath(), "voice bytes".getBytes("UTF-8"));
        String local = MConstant.getAudioLocalPath(path);
        // Registers a 2400 ms clip for the local path, so the shadow MediaPlayer can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(2400, 0));
        ChatActivity chat = chat();
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            b.request(message("msg", me.id, 3, path));
        }
        View row = row(list(chat), r -> shows(r, R.id.tv_chatting_other_voice));
        click(row.findViewById(R.id.tv_chatting_other_voice));
        // Passes only once the app has saved the download and started playing it.
        waitFor(() -> new File(local).exists() && AudioDialogPlugin.mMediaPlayer.isPlaying());
    }

    @Test
    public void redBagRowOpensItsDetail() throws Exception {
        amyAndBob(false);
        ChatActivity chat = chat();
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            b.request(CommandWrapper.setPayPassword("654321"));
            // Bob sets a pay password, then sends a red bag to amy with it; the reply's result
            // must be true.
            assertTrue(b.request(CommandWrapper.sendSimpleRedBag(me.id, "t1", "88", "hi", "654321")).getBooleanParam("result"));
        }
        View row = row(list(chat), r -> shows(r, R.id.iv_other_red_bag));
        click(row.findViewById(R.id.iv_other_red_bag));
        waitFor(() -> opened(chat, RedBagPersonalDetailActivity.class));
        MMessage bag = ((ChatListAdapter) list(chat).getAdapter()).getList().get(0);
        // Opening the bag marks its message as read (1).
        waitFor(() -> bag.getHasRead() == 1);
        assertTrue(inbox(bob).stream().anyMatch(m -> m.get("msgType").equals(164)));

        // my own bag, taken by bob: the claim notice opens my view of it
        assertTrue(ClientService.setPayPassword("123456").getResponse().getBooleanParam("result"));
        assertTrue(ClientService.sendSimpleRedBag(bob.id, "t2", "29", "yo", "123456").getResponse().getBooleanParam("result"));
        // The last type-162 message in bob's inbox is amy's bag; its content is what openRedBag
        // takes.
        Map<String, Object> mine = inbox(bob).stream().filter(m -> m.get("msgType").equals(162)).reduce((a, b) -> b).get();
        try (ProtocolClient b = new ProtocolClient(bob.id, "pw")) {
            assertTrue(b.request(CommandWrapper.openRedBag((String) mine.get("content"))).getBooleanParam("result"));
        }
        // Bob's claim shows in amy's chat as a notice row, which opens her detail view of the bag.
        View notice = row(list(chat), r -> shows(r, R.id.tv_red_mark));
        click(notice.findViewById(R.id.tv_red_mark));
        waitFor(() -> opened(chat, RedBagDetailActivity.class));
    }
    @Test
    public void photoTakenWhileTheChatIsRecreatedIsStillSent() throws Exception {
        amyAndBob(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built by hand rather than with launch, because the test needs the controller to recreate
        // the screen and then closes it itself.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("uid", bob.id)).setup();
        click(screen.get().findViewById(R.id.tv_chat_ext));
        click(screen.get().findViewById(R.id.iv_select_camera));
        Intent shot = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is simulated by writing a small JPEG where the output Uri points.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("/external/", "")))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result is delivered to the instance made by recreate, not the one that asked for the
        // photo.
        shadowOf(screen.recreate().get()).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> inbox(bob).size() == 1 && inbox(bob).get(0).get("msgType").equals(2));
        screen.pause().stop().destroy();
    }
}
