/*
 * Shows the logged-in user's id as text and as a 600 by 600 px QR bitmap. The bitmap is built by
 * the static helper qrCode, which other classes in the package can also call.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.moe.network.bean.UserInfoBean;
import com.moe.www.R;

/** My QR code: the logged-in user's id, which the scan screen reads back. */
public class BarCodeActivity extends BaseActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, BarCodeActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bar_code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("我的二维码");
        String id = UserInfoBean.getId();
        ((TextView) findViewById(R.id.tv_bar_code_id)).setText("账号: " + id);
        try {
            ((ImageView) findViewById(R.id.iv_bar_code)).setImageBitmap(qrCode(id, 600));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    static Bitmap qrCode(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // One int per pixel in row-major order: at size 600, the pixel at x=5, y=2 is index
        // 2*600+5 = 1205.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // matrix.get takes x first; set bits become black and the rest white, giving a
                // fully opaque image.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
