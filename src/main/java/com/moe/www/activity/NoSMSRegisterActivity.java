/*
 * Collects an optional avatar, a nickname and a password. register() checks them, MD5-hashes the
 * trimmed password, and either sends at once with an empty headimg or first uploads the avatar
 * through postV2 and puts the returned path in headimg. send() posts the "register" action with
 * the command after addFields, and on success registered() receives the new id. Both requests
 * report failures through Listener, which ends the dialog. addFields, registered and imageListener
 * are package-visible hooks.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.moe.core.utils.Constant;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.ToastUtil;
import com.moe.media.zxing.decode.ImageUtil;
import com.moe.network.HttpHelper;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.Md5;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registration without a phone: avatar (camera 11 or album 10), nickname and password. The
 * avatar is uploaded first, then HTTP register; the new id goes back to the opener as "uid".
 */
public class NoSMSRegisterActivity extends BaseActivity {
    Uri uri;
    /**
     * A new timestamped file under the image cache directory, chosen on every avatar tap. A camera
     * result (code 11) takes it as the avatar.
     */
    File cameraSavePath;
    BottomListDialog dialog;
    private File avatar;
    private ImageView mIvHead;
    private EditText mEditName;
    private EditText mEditPassword;

    public static void open(BaseActivity activity) {
        activity.startActivityForResult(new Intent(activity, NoSMSRegisterActivity.class), Constant.RequestKey.R_KEY_REGISTER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_no_sms_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("注册");
        mIvHead = findViewById(R.id.iv_regist_head_img);
        mEditName = findViewById(R.id.edit_regist_nickname);
        mEditPassword = findViewById(R.id.edit_regist_password);
        mIvHead.setOnClickListener(v -> {
            // mkdirs makes sure the cache directory exists before the camera is given a path
            // inside it.
            File dir = new File(FileManager.MOE_IMG_CACHE_DIR);
            dir.mkdirs();
            cameraSavePath = new File(dir, System.currentTimeMillis() + ".jpg");
            dialog = new BottomListDialog(this);
            dialog.setList(new ArrayList<>(Arrays.asList("照相", "相册")));
            dialog.setOnClickBottomListListener(imageListener());
            dialog.show();
        });
        findViewById(R.id.tv_btn_regist).setOnClickListener(v -> register());
    }

    BottomListDialog.OnClickBottomListListener imageListener() {
        return new NoSMSRegisterImageListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the previous avatar in place.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10) {
            // The album result comes back as a content Uri and is resolved to a file path so that
            // it can be uploaded.
            avatar = new File(ImageUtil.getImageAbsolutePath(this, data.getData()));
        } else if (requestCode == 11) {
            avatar = cameraSavePath;
        }
        mIvHead.setImageURI(Uri.fromFile(avatar));
    }

    private void register() {
        String name = mEditName.getText().toString().trim();
        String password = mEditPassword.getText().toString().trim();
        // The nickname is checked first, so when both fields are empty the toast asks for the
        // nickname.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            ToastUtil.showErrorToast(TextUtils.isEmpty(name) ? "请填写昵称" : "请填写密码");
            return;
        }
        showLoadingDialog(this);
        // The same command object is completed either directly or inside the upload callback, so
        // the name and hashed password are set only once.
        Command command = new Command().setParam("nickname", name).setParam("password", Md5.md5(password));
        if (avatar == null) {
            // With no avatar chosen, nothing is uploaded and headimg is sent empty.
            send(command.setParam("headimg", ""));
            return;
        }
        HttpHelper.getInstance(this).postV2(avatar.getAbsolutePath(), "u", new Listener() {
            @Override
            public void onSuccess(Command reply) {
                // The upload reply carries the stored file's path under "upload", and that path
                // becomes the new account's headimg.
                send(command.setParam("headimg", reply.getParam("upload", FileUploadBean.class).getPath()));
            }
        });
    }

    private void send(Command command) {
        HttpHelper.with(this).setAction("register").setDefaultHttpUrl().setPostRequestListener(new Listener() {
            @Override
            public void onSuccess(Command reply) {
                dismissDialog();
                // Posted with runOnUiThread, so setResult and finish run on the main thread
                // whichever thread the callback uses.
                runOnUiThread(() -> registered(reply.getStringParam("id")));
            }
        }).request(addFields(command));
    }

    /** Fields a subclass adds to the register request. */
    Command addFields(Command command) {
        // The default adds nothing.
        return command;
    }

    /** Hands the new id back to the login screen. */
    void registered(String id) {
        // The opener started this screen with R_KEY_REGISTER, so it receives the id under that
        // request code.
        setResult(RESULT_OK, new Intent().putExtra("uid", id));
        finish();
    }

    /** Failures end the loading dialog with the reason. */
    private abstract class Listener implements HttpHelper.PostRequestListener {
        @Override
        public void onFailer(String msg) {
            // A failure of either the upload or the register request ends the dialog and shows the
            // reason. onCompleate does nothing.
            dismissDialog();
            ToastUtil.showErrorToast(msg);
        }

        @Override
        public void onCompleate() {
        }
    }
}
