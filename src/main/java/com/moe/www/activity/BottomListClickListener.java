/*
 * Handles taps in the image-source bottom sheet of RegistSetHeadIMGActivity. The "照相" item starts
 * a camera capture that writes into the activity's cameraSavePath, and any other item opens a
 * gallery picker. Both results come back to the activity's onActivityResult, under request code 11
 * for the camera and 10 for the gallery. The bottom button closes the activity's dialog.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.moe.widget.view.BottomListDialog;

/**
 * 选择图片相关
 */
class BottomListClickListener implements BottomListDialog.OnClickBottomListListener {
    /**
     * The owning activity. This listener reads its cameraSavePath and dialog fields and writes its
     * uri field.
     */
    final RegistSetHeadIMGActivity activity;

    BottomListClickListener(RegistSetHeadIMGActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClickItem(String name, int position) {
        // Only an exact match of the item label chooses the camera. Every other label, whatever
        // its position, falls to the gallery branch.
        if (TextUtils.equals(name, "照相")) {
            // 激活相机
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The Uri is stored on the activity so its result handler can find the photo. A
                // capture with EXTRA_OUTPUT set may return no data Intent.
                activity.uri = FileProvider.getUriForFile(
                        activity,
                        "com.zallalio.xingyunweiliao.hxd.pictest.fileprovider",
                        activity.cameraSavePath);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                activity.uri = Uri.fromFile(activity.cameraSavePath);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.uri);
            activity.startActivityForResult(intent, 11);
        } else {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Request code 10 marks a gallery pick, so the activity can tell it from the camera's
            // 11.
            activity.startActivityForResult(intent, 10);
        }
    }

    @Override
    public void onClickBottom() {
        activity.dialog.disMiss();
    }
}
