/*
 * Checks media features of the app against the stub server: uploads and downloads of images,
 * videos and voice clips, the video and audio players, the gallery picker, the sticker panel and
 * content-URI lookup. Before each test external storage is mounted, FileManager sets up its
 * folders and a fake MediaStore provider is registered. Files are made in temp folders, uploaded
 * through HttpHelper.postV2 and then read back or downloaded. Robolectric shadows stand in for the
 * media player, video view and metadata, so each test registers durations before playback. Host
 * and the two providers are nested so the tests can launch and register them.
 */
package com.moe.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.db.model.MMessage;
import com.db.service.MMessageService;
import com.jungle.mediaplayer.base.VideoInfo;
import com.moe.core.utils.ExpManager;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.ImageUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.media.audio.AudioDialogPlugin;
import com.moe.network.ClientService;
import com.moe.network.HttpHelper;
import com.moe.network.MConstant;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.utils.Command;
import com.moe.stub.Store;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.BigImageActivity;
import com.moe.www.dao.MoeRoomDao;
import com.moe.www.fragment.EmotiomExpFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import medialib.GalleryActivity;
import medialib.VideoPalyActivity;
import medialib.cacheproxy.ProxyFactory;

public class MediaTest extends AppTest {

    /** The device's external storage, where FileManager keeps the downloads, and its MediaStore. */
    @Before
    public void mountStorage() {
        // FileManager.init() runs after mounting so its download folders can be created on
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.init();
        // Registers Media under the "media" authority so MediaStore queries made by the gallery
        // are answered by it.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    private static File tempFile(String name, String text) throws Exception {
        // Each call gets its own temp folder, so the same name can be reused without clashes.
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Uploads through HttpHelper.postV2 and returns the stored path. */
    private static String upload(File file, String dir) {
        AtomicReference<String> path = new AtomicReference<>();
        // The Listener fails the test on any upload error; the stored path comes from the
        // FileUploadBean in the reply.
        HttpHelper.getInstance(MOEApplication.application).postV2(file.getAbsolutePath(), dir, new Listener() {
            @Override
            public void onSuccess(Command command) {
                path.set(command.getParam("upload", FileUploadBean.class).getPath());
            }
        });
        waitFor(() -> path.get() != null);
        return path.get();
    }

    private static String read(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes one token of the whole stream, so the full body is returned
            // at once.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Long-presses the view and picks the first row of the bottom list it opens. */
    private static void saveThroughMenu(View view) {
        view.performLongClick();
        // Runs the main looper so the bottom-list dialog opened by the long press is shown before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.ll_bottom_list);
        rows.getChildAt(0).performClick();
    }

    @Test
    public void uploadedImageComesBackOpensBigAndIsSaved() throws Exception {
        String path = upload(tempFile("pic.jpg", "image bytes"), "c");
        // The stored path starts with the folder name passed to upload.
        assertTrue(path.startsWith("c/"));
        assertEquals("image bytes", read(MConstant.getImgUrl(path)));

        BigImageActivity screen = launch(BigImageActivity.class,
                new Intent(MOEApplication.application, BigImageActivity.class).putExtra("image", path + "?10,10"));
        saveThroughMenu(screen.findViewById(R.id.intensify_image));
        waitFor(() -> "图片已下载".equals(ShadowToast.getTextOfLatestToast()));
        // The saved copy is named by the path minus its two-character folder prefix, e.g.
        // "c/x.jpg" becomes "x.jpg".
        File saved = new File(FileManager.MOE_IMG_CACHE_DIR, path.substring(2));
        assertEquals("image bytes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void videoPlaysThroughTheCacheProxyAndIsSaved() throws Exception {
        String path = upload(tempFile("clip.mp4", "video bytes"), "v");
        String url = MConstant.getVideoUrl(path);
        // once the proxy holds the whole file, the screen plays it from the cache
        waitFor(() -> ProxyFactory.getProxy(MOEApplication.application).getProxyUrl(url).startsWith("file:"));

        VideoPalyActivity screen = launch(VideoPalyActivity.class,
                new Intent(MOEApplication.application, VideoPalyActivity.class).putExtra("video_url", url));
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.video_view_player_view));
        File cached = new File(Uri.parse(video.getVideoPath()).getPath());
        assertEquals("video bytes", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
        // the shadowed VideoView has no player of its own: hand the screen a prepared one
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoPath());
        player.prepare();
        video.setDuration(3000);
        // Firing the prepared callback by hand makes the screen start the player and size its seek
        // bar.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        // The seek bar's maximum is taken from the 3000 ms duration.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.sb_video)).getMax());

        saveThroughMenu(screen.findViewById(R.id.rl_video_root));
        waitFor(() -> "视频已经下载".equals(ShadowToast.getTextOfLatestToast()));
        // Saved videos keep their full stored path, folder included, under the video cache folder.
        assertTrue(new File(FileManager.MOE_VIDEO_CACHE_DIR, path).exists());
    }

    @Test
    public void seekWhilePausedMovesThePlayback() {
        VideoPalyActivity screen = launch(VideoPalyActivity.class, new Intent(MOEApplication.application,
                VideoPalyActivity.class).putExtra("video_url", MConstant.getVideoUrl("v/none.mp4")));
        SeekBar bar = screen.findViewById(R.id.sb_video);
        bar.setMax(3000);
        bar.setProgress(1200);
        // Calling the listener directly stands in for a finished drag; the screen then seeks the
        // video to the bar's progress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1200, ((VideoView) screen.findViewById(R.id.video_view_player_view)).getCurrentPosition());
    }

    @Test
    public void voiceIsDownloadedToItsLocalPathAndPlayed() throws Exception {
        String path = upload(tempFile("say.amr", "voice bytes"), "c");
        AtomicReference<String> file = new AtomicReference<>();
        HttpHelper.getInstance(MOEApplication.application).downLoadVoiceFileAsync(path, new Listener() {
            @Override
            public void onSuccess(Command command) {
                file.set(command.getStringParam("downloadFilePath"));
            }
        });
        waitFor(() -> file.get() != null);
        String local = MConstant.getAudioLocalPath(path);
        // The download reports the same local path that MConstant.getAudioLocalPath gives for the
        // stored path.
        assertEquals(new File(local).getAbsolutePath(), file.get());
        assertEquals("voice bytes", new String(Files.readAllBytes(new File(local).toPath()), "UTF-8"));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(local), MediaMetadataRetriever.METADATA_KEY_DURATION, "2400");
        // A 2400 ms duration is expected back as 2.
        assertEquals(2, AudioDialogPlugin.getDuration(local));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(2400, 0));
        AudioDialogPlugin.mMediaPlayer.play(new VideoInfo(local));
        assertTrue(AudioDialogPlugin.mMediaPlayer.isPlaying());
        // Advancing the clock 3 s passes the 2400 ms end, so playback must have stopped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(AudioDialogPlugin.mMediaPlayer.isPlaying());
    }

    /** MediaStore with one video; it stores nothing. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The two values fill the projection's columns in order, so queries here must ask for
            // exactly two columns.
            cursor.addRow(new Object[]{"/sdcard/DCIM/a.mp4", 65000L});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryListsTheVideosAndReturnsThePickedOne() {
        GalleryActivity screen = launch(GalleryActivity.class);
        GridView grid = screen.findViewById(R.id.gv_gallery);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("/sdcard/DCIM/a.mp4", shadowOf(screen).getResultIntent().getStringExtra("video"));
    }

    /** A chat-like screen hosting the sticker panel. */
    public static class Host extends BaseActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.activity_chat;
        }
    }

    @Test
    public void stickerPanelShowsSendsAndDeletes() throws Exception {
        Store.User me = user("kim", "pw");
        Store.User friend = user("lou", "pw");
        // Friendship is written both ways under the store lock, as the server keeps one entry per
        // side.
        synchronized (server.store) {
            server.store.friends.computeIfAbsent(me.id, k -> new java.util.HashMap<>()).put(friend.id, "");
            server.store.friends.computeIfAbsent(friend.id, k -> new java.util.HashMap<>()).put(me.id, "");
        }
        try (ProtocolClient before = new ProtocolClient(me.id, "pw")) {
            // The sticker is added through a separate session before login, so the app must load
            // it during login.
            assertTrue(before.request(new Command("addExp").setParam("p", "c/smile.png")).getBooleanParam("result"));
        }
        login(me, "pw");
        waitFor(() -> ExpManager.getExpModelList().size() == 1);
        // The current room decides where a sticker tap is sent, here the personal chat with the
        // friend.
        MoeRoomDao.setCurrentRoomID(friend.id);
        MoeRoomDao.setCurrentRoomType(MoeRoomDao.ROOM_TYPE_PERSONAL);

        Host host = launch(Host.class);
        EmotiomExpFragment panel = new EmotiomExpFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fl_base_content, panel).commitNow();
        ViewPager pager = panel.getView().findViewById(R.id.vp_complate_emotion_layout);
        // Builds page 0 directly from the pager's adapter, since no pager layout pass runs here.
        GridView page = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        View sticker = page.getAdapter().getView(0, null, page).findViewById(R.id.image_exp);

        sticker.performClick();
        waitFor(() -> {
            List<MMessage> list = MMessageService.getInstance().findListByIndexKey(friend.id);
            // Waits until the newest message in the friend's room reaches state 2.
            return !list.isEmpty() && list.get(list.size() - 1).getState() == 2;
        });
        List<MMessage> list = MMessageService.getInstance().findListByIndexKey(friend.id);
        assertEquals("c/smile.png", list.get(list.size() - 1).getContent());
        assertEquals(2, list.get(list.size() - 1).getMsgType());

        sticker.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // With its only sticker deleted, the panel has no pages left.
        assertEquals(0, pager.getAdapter().getCount());
        // The server's sticker list must be empty too, so the delete was not only local.
        Command reply = ClientService.getExpList(0, ExpManager.EXP_LIMIT).getResponse();
        assertTrue(reply.getParam("list", List.class).isEmpty());
    }

    @Test
    public void stickerPanelRemovedFromALiveScreenStopsListening() {
        Host host = launch(Host.class);
        EmotiomExpFragment panel = new EmotiomExpFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fl_base_content, panel).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
        // A post after removal must not reach the panel, whose observer should already be gone.
        LiveDataBus.get().with("exp_add").postValue("");
        ShadowLooper.idleMainLooper();
        assertFalse(LiveDataBus.get().with("exp_add").hasObservers());
    }

    @Test
    public void imageListOpensTheBigImageOfItsFirstUrl() {
        Host host = launch(Host.class);
        // Only the first URL of the list is passed on as the image extra.
        BigImageActivity.open(host, new ArrayList<>(Arrays.asList("c/a.jpg?10,10")));
        assertEquals("c/a.jpg?10,10", shadowOf(host).getNextStartedActivity().getStringExtra("image"));
    }

    /** A provider whose queries find no row. */
    public static class Empty extends Media {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new MatrixCursor(projection);
        }
    }

    @Test
    public void contentUriWithoutARowGivesNoFile() {
        Robolectric.setupContentProvider(Empty.class, "empty");
        // A content URI whose query finds no row gives null instead of a file.
        assertNull(ImageUtil.getFileByUri(Uri.parse("content://empty/images/1"), MOEApplication.application));
    }

    /**
     * Any failure callback fails the test with its message; completion needs no action.
     */
    private abstract static class Listener implements HttpHelper.PostRequestListener {
        @Override
        public void onFailer(String msg) {
            fail(msg);
        }

        @Override
        public void onCompleate() {
        }
    }
}
