/*
 * Shows one image full screen from the "image" extra. A tap closes the page, and a throttled long
 * press opens a bottom menu with a single save entry. Saving strips the query string, downloads
 * the file on a new thread and, on success, decodes it, inserts it into the media store and
 * broadcasts a media scan. Both the success and failure paths post a message under the LiveDataBus
 * key "downloadImageFilePath", and this activity observes that key and shows each message as a
 * toast.
 */
package com.moe.www.activity;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HttpHelper;
import com.moe.network.MConstant;
import com.moe.network.utils.Command;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BigImageActivity extends BaseActivity {

    private ImageView mIvImage;

    /**
     * Only the first URL of the list is passed on. An empty list throws IndexOutOfBoundsException
     * from get(0).
     */
    public static void open(Context context, ArrayList<String> urls) {
        Intent intent = new Intent(context, BigImageActivity.class);
        intent.putExtra("image", urls.get(0));
        context.startActivity(intent);
    }

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, BigImageActivity.class);
        intent.putExtra("image", url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_big_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imageUrl = getIntent().getStringExtra("image");
        mIvImage = findViewById(R.id.intensify_image);
        // The display URL is resolved through MConstant.getImgUrl. The long-press handler passes
        // the raw extra value to the save path instead.
        ImageUtil.loadRoundCornerImg4ChatImage(MConstant.getImgUrl(imageUrl), mIvImage, 5);
        RxView.clicks(mIvImage).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> finish());
        RxView.longClicks(mIvImage).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            popupImageSaveMenu(imageUrl);
        });

        // observe is given this activity as the lifecycle owner, so messages posted from the
        // download threads reach this toast callback on the main thread while the page is active.
        LiveDataBus.get().with("downloadImageFilePath", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String data) {
                ToastUtil.showToast(BigImageActivity.this, data);
            }
        });
    }


    private void popupImageSaveMenu(final String url) {
        ArrayList<String> mList = new ArrayList<>();
        mList.add("保存图片");
        BottomListDialog bottomListDialog = new BottomListDialog(BigImageActivity.this);
        bottomListDialog.setList(mList);
        bottomListDialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
            @Override
            public void onClickItem(String str, int posion) {
                // The menu has one entry, so the item is matched by its label and the position is
                // not used.
                if (TextUtils.equals(str, "保存图片")) {
                    downLoadImageFile(url);
                }
            }

            @Override
            public void onClickBottom() {
                bottomListDialog.disMiss();
            }
        });
        bottomListDialog.show();
    }


    private void downLoadImageFile(String url) {

        // split takes a regex, so "?" is escaped. Element 0 is the text before the first "?", or
        // the whole URL when there is none; for example, "a/b.jpg?x=1" gives "a/b.jpg".
        String[] split = url.split("\\?");
        final String urlWithoutQuery = split[0];

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHelper httpHelper = HttpHelper.getInstance(BigImageActivity.this);
                httpHelper.downLoadImageFileAsync(urlWithoutQuery, new HttpHelper.PostRequestListener() {
                    @Override
                    public void onSuccess(Command response) {
                        // The response carries the path of the downloaded local file. The message
                        // posted to the bus is a fixed text, not this path.
                        String downloadImageFilePath = response.getStringParam("downloadImageFilePath");
                        LiveDataBus.get().with("downloadImageFilePath").postValue("图片已下载");


                        //说明文件已下载到本地
                        Bitmap bitmap = BitmapFactory.decodeFile(downloadImageFilePath);
                        // insertImage adds a decoded copy of the bitmap to the gallery, with the
                        // file path as its title. The scan broadcast below also registers the
                        // downloaded file itself with the media scanner.
                        MediaStore.Images.Media.insertImage(getContentResolver(),
                                bitmap, downloadImageFilePath, null);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(downloadImageFilePath));
                        intent.setData(uri);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFailer(String str) {
                        // The failure text from HttpHelper is posted unchanged, and the observer
                        // in onCreate shows it as a toast.
                        LiveDataBus.get().with("downloadImageFilePath").postValue(str);
                    }

                    @Override
                    public void onCompleate() {

                    }
                });
            }
        });
        thread.start();
    }
}
