/*
 * Full-screen player for one video URL, passed in the intent and streamed through a local caching
 * proxy. onCreate wires the VideoView's prepare and completion callbacks, a seek bar, a throttled
 * play/pause button and a long-press save menu. A Handler runnable, started on prepare, moves the
 * seek bar every 500 ms until onDestroy removes it. Saving downloads the file, registers it with
 * the media store and reports the outcome on the "video_download" LiveDataBus channel, which this
 * activity observes to show a toast.
 */
package medialib;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HttpHelper;
import com.moe.network.utils.Command;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.MOEApplication;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import kotlin.Unit;

import medialib.cacheproxy.ProxyFactory;

public class VideoPalyActivity extends BaseActivity {

    private VideoView videoView;
    private SeekBar mSeekBar;
    private ImageView mIvPalyBtn;
    private String video_url;

    /**
     * The URL travels as the "video_url" extra that onCreate reads.
     */
    public static void open(Context context, String video_url) {
        Intent intent = new Intent(context, VideoPalyActivity.class);
        intent.putExtra("video_url", video_url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_play_video;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video_url = getIntent().getStringExtra("video_url");
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        HttpProxyCacheServer proxy = ProxyFactory.getProxy(this);
        View root = findViewById(R.id.rl_video_root);
        videoView = findViewById(R.id.video_view_player_view);
        // Playback uses the proxy's URL for the remote address, so the video streams through the
        // local cache server.
        videoView.setVideoPath(proxy.getProxyUrl(video_url));

        videoView.requestFocus();
        showLoadingDialog(this);
        findViewById(R.id.iv_close_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // mIvPalyBtn and mSeekBar are assigned further down in onCreate; this listener and the
        // completion listener rely on preparation finishing after onCreate returns.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mIvPalyBtn.setImageResource(R.drawable.icon_pause);
                // The seek bar works in milliseconds: its maximum is the duration, and runnable
                // sets progress from getCurrentPosition, so a 90-second clip has a range of 0 to
                // 90000.
                mSeekBar.setMax(videoView.getDuration());
                handler.post(runnable);
                dismissDialog();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mIvPalyBtn.setImageResource(R.drawable.icon_play);
                // The progress loop keeps running after completion but skips updates while nothing
                // plays.
                mSeekBar.setProgress(0);
            }
        });

        mSeekBar = findViewById(R.id.sb_video);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lets go, so the runnable's own setProgress calls never
                // cause a seek.
                videoView.seekTo(seekBar.getProgress());
            }
        });

        mIvPalyBtn = findViewById(R.id.iv_video_paly);
        // throttleFirst drops taps within 500 ms of a handled one, so a double tap does not toggle
        // twice.
        RxView.clicks(mIvPalyBtn).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    mIvPalyBtn.setImageResource(R.drawable.icon_play);
                } else {
                    videoView.start();
                    mIvPalyBtn.setImageResource(R.drawable.icon_pause);
                }
            }
        });
        RxView.longClicks(root).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) throws Exception {
                // The local file name is the URL with the server prefix removed, looked up in the
                // video cache directory; a URL without that prefix keeps its full text as the
                // name.
                String videoName = video_url.replace("http://server.example:5011/", "");
                System.out.println("local --- >  " + videoName);
                File videoFile = new File(FileManager.MOE_VIDEO_CACHE_DIR, videoName);
                if (!videoFile.exists()) {
                    popupVideoSaveMenu();
                } else {
                    ToastUtil.showSuccessToast("视频已下载");
                }
            }
        });

        // Lifecycle-bound, so toasts from saveVideo show only while this activity is at least
        // started.
        LiveDataBus.get().with("video_download", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String msg) {
                ToastUtil.showSuccessToast(msg);
            }
        });
    }

    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                mSeekBar.setProgress(videoView.getCurrentPosition());
            }

            // Reposts itself unconditionally; only removeCallbacks in onDestroy stops it.
            handler.postDelayed(runnable, 500);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }

    private void popupVideoSaveMenu() {
        ArrayList<String> list = new ArrayList<>();
        list.add("保存视频");
        BottomListDialog bottomListDialog = new BottomListDialog(this);
        bottomListDialog.setList(list);
        bottomListDialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
            @Override
            public void onClickItem(String s, int position) {
                if (TextUtils.equals(s, "保存视频")) {
                    saveVideo(video_url);
                }
            }

            @Override
            public void onClickBottom() {
                // Only the bottom action dismisses; choosing an item leaves the dialog open.
                bottomListDialog.disMiss();
            }
        });
        bottomListDialog.show();
    }

    /**
     * Results go to "video_download" rather than straight to the screen; postValue may be called
     * from a background thread.
     */
    private void saveVideo(final String videoUrl) {
        HttpHelper.getInstance(MOEApplication.application).downLoadVideoFileAsync(videoUrl, new HttpHelper.PostRequestListener() {
            @Override
            public void onSuccess(Command command) {
                final String file = command.getStringParam("downloadFilePath");
                LiveDataBus.get().with("video_download").postValue("视频已经下载");
                Bitmap bitmap = BitmapFactory.decodeFile(file);
                // The downloaded file is decoded as a bitmap and inserted into the media store's
                // Images collection, titled with its path, then a scan broadcast asks the media
                // scanner to index the file itself.
                MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, file, null);
                // 最后通知图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(file)));
                sendBroadcast(intent);
            }

            @Override
            public void onFailer(String message) {
                LiveDataBus.get().with("video_download").postValue(message);
            }

            @Override
            public void onCompleate() {

            }
        });
    }
}
