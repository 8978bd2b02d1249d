/*
 * Lets the user pick an image, turns it into ARGB pixels and reads a QR code from them with ZXing.
 * The decoded text is taken as a user id and opens the friend detail screen, after which this
 * screen closes. Any failure along the way ends in one error toast.
 */
package com.moe.media.zxing.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.moe.core.utils.ToastUtil;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.FriendDetailActivity;

import java.io.InputStream;
import java.util.Collections;

/**
 * The scan screen. These machines have no camera, so the QR code is read from a picked image; a
 * code holding a user id opens that user.
 */
public class CaptureActivity extends BaseActivity {
    /**
     * Request code matched in onActivityResult to recognise the picker's reply.
     */
    private static final int PICK_IMAGE = 10;

    public static void open(BaseActivity activity) {
        activity.startActivity(new Intent(activity, CaptureActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("扫一扫");
        findViewById(R.id.tv_capture_album).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or missing data returns quietly, with no toast.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // A file that BitmapFactory cannot decode gives a null bitmap, which throws on getWidth
        // and ends in the toast.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // RGBLuminanceSource takes one int per pixel, read row by row with the width as
            // stride; a 400 by 300 image gives 120000 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // HybridBinarizer turns the luminance into black and white using local thresholds
            // before the reader searches it.
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Result code;
            try {
                // The first pass searches the whole image for the code's finder patterns.
                code = new QRCodeReader().decode(image);
            } catch (ReaderException e) {
                // The finder misses some small codes, such as 我的二维码's for id 90099; an image of
                // the code alone is read as it stands.
                code = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
            }
            FriendDetailActivity.open(this, code.getText());
            finish();
        } catch (Exception e) {
            ToastUtil.showErrorToast("未识别到二维码");
        }
    }
}
