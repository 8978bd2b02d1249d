/*
 * Handles taps on the photo bottom sheet for NoSMSRegisterActivity: the camera label starts a
 * capture with request 11 into that activity's cameraSavePath, any other item opens the gallery
 * with request 10, and the bottom button closes the activity's dialog.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.moe.widget.view.BottomListDialog;

class NoSMSRegisterImageListener implements BottomListDialog.OnClickBottomListListener {
    private final NoSMSRegisterActivity activity;

    NoSMSRegisterImageListener(NoSMSRegisterActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClickItem(String s, int position) {
        // Exact match on the label; any other item, not only the gallery one, opens the picker.
        if (TextUtils.equals(s, "照相")) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From API 24 a file uri passed to another app throws, so a FileProvider content uri
            // with a read grant is used; older versions pass the file uri directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.uri = FileProvider.getUriForFile(activity, "com.zallalio.xingyunweiliao.hxd.pictest.fileprovider", activity.cameraSavePath);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                activity.uri = Uri.fromFile(activity.cameraSavePath);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.uri);
            // The uri is also stored on the activity so its result handler knows where the camera
            // wrote the photo.
            activity.startActivityForResult(intent, 11);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 10);
        }
    }

    @Override
    public void onClickBottom() {
        activity.dialog.disMiss();
    }
}
