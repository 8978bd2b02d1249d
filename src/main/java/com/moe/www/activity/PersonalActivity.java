/*
 * Shows the stored user's nickname and avatar and lets the user replace the avatar from the camera
 * or the gallery. A throttled tap on the avatar opens a bottom sheet; the camera writes to
 * cameraSavePath through uri with request 11, the gallery returns request 10, and both go to
 * UCrop. The cropped image is compressed with Luban and uploaded, then the returned server path is
 * saved as the avatar locally and sent with ClientService.updateUserInfo. The bus key M_ME_UPDATE
 * and the nickname editor's result both reload the user and redraw the profile.
 */
package com.moe.www.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MUser;
import com.db.service.MUserService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.HttpHelper;
import com.moe.network.MConstant;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.utils.Command;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.OnCompressListener;

public class PersonalActivity extends BaseActivity {

    /**
     * Checked before the camera starts and again after a gallery pick; missing ones are requested
     * through EasyPermissions.
     */
    final static String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView mTvName;
    private ImageView mIvHeadImg;
    private MUser me;
    /**
     * Target of the pending camera capture, set just before request 11 starts and read back when
     * its result arrives.
     */
    Uri uri;
    File cameraSavePath;
    /**
     * A new sheet is built on every avatar tap; onClickBottom closes the most recent one.
     */
    BottomListDialog dialog;

    public static void open(BaseActivity activity) {
        // Started for a result so the caller gets this screen's result under R_KEY_EDIT_PEOFILE.
        activity.startActivityForResult(new Intent(activity, PersonalActivity.class), Constant.RequestKey.R_KEY_EDIT_PEOFILE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal;
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture target so a request 11 result can still find the photo.
        if (savedInstanceState != null) {
            cameraSavePath = (File) savedInstanceState.getSerializable("cameraSavePath");
            uri = savedInstanceState.getParcelable("uri");
        }
        initTitleWithNoMoreBtn();
        setTitleText("个人信息");


        me = MUserService.getInstance().find();
        // Without a stored user there is nothing to show, so the screen closes before any view is
        // bound.
        if (me == null) {
            finish();
            return;
        }

        // loadProfile also finds mIvHeadImg, so it must run before the click stream is attached to
        // that view.
        loadProfile();
        PersonalActivity activity = this;
        // throttleFirst drops further taps within CLICK_DELAY milliseconds of the first, so a
        // double tap opens one sheet.
        RxView.clicks(mIvHeadImg)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    dialog = new BottomListDialog(activity);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("照相");
                    list.add("相册");
                    dialog.setList(list);
                    dialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
                        @Override
                        public void onClickItem(String s, int position) {
                            if (TextUtils.equals(s, "照相")) {
                                // When permissions are missing this tap only asks for them; after
                                // granting, the user has to choose the camera again.
                                if (!EasyPermissions.hasPermissions(activity, permissions)) {
                                    EasyPermissions.requestPermissions(activity, "请允许应用获取权限", 101, permissions);
                                    return;
                                }
                                File dir = new File(FileManager.MOE_IMG_CACHE_DIR);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                // A timestamped name gives each capture its own file in the cache
                                // directory.
                                cameraSavePath = new File(FileManager.MOE_IMG_CACHE_DIR + "/" + System.currentTimeMillis() + ".jpg"); //定义File对象
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // From API 24 the camera app gets a FileProvider content uri with
                                // a read grant; earlier versions get a plain file uri.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(activity, "com.zallalio.xingyunweiliao.hxd.pictest.fileprovider", cameraSavePath);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(cameraSavePath);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                activity.startActivityForResult(intent, 11);
                                Log.i("img-camera", "   open ==========      " + uri + " dir exist ==> " + dir.exists());
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                activity.startActivityForResult(intent, 10);

                            }
                        }

                        @Override
                        public void onClickBottom() {
                            dialog.disMiss();
                        }
                    });
                    dialog.show();

                });
        RxView.clicks(findViewById(R.id.rl_barcode))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> BarCodeActivity.open(activity));
        // Reloads the user from the store and redraws whenever a change to the signed-in user is
        // posted, and also closes any loading dialog.
        LiveDataBus.get()
                .with(ELiveDataBusKey.M_ME_UPDATE.name(), String.class)
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String s) {
                        dismissDialog();
                        me = MUserService.getInstance().find();
                        loadProfile();
                    }

                });
    }


    private void loadProfile() {
        // Views are looked up again on every call; only the name and avatar are filled in.
        mTvName = findViewById(R.id.tv_name_personal);
        mIvHeadImg = findViewById(R.id.iv_head_img);
        TextView mTvGander = findViewById(R.id.tv_gander);
        TextView mTvSign = findViewById(R.id.tv_sign);
        mTvName.setText(me.getNickname());
        // The stored avatar value is turned into a loadable url by MConstant.getUserHeadUrl.
        ImageUtil.load(this, MConstant.getUserHeadUrl(me.getAvatar()), mIvHeadImg);
    }

    public void updateNickName(View v) {
        UpdateNickNameActivity.open(PersonalActivity.this);
    }

    /**
     * 编辑签名
     */
    public void editSign(View v) {
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this screen; the request 11 result reads these back.
        outState.putSerializable("cameraSavePath", cameraSavePath);
        outState.putParcelable("uri", uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String imagePath = null;
        // Only OK results are handled; a cancelled pick, capture or crop changes nothing and posts
        // nothing.
        if (resultCode == Activity.RESULT_OK) {


            // The nickname editor has already saved the new name, so reloading from the store is
            // enough to show it.
            if (requestCode == Constant.RequestKey.R_KEY_EDIT_UPDATE_NICK_NAME) {
                me = MUserService.getInstance().find();
                loadProfile();
            } else {
                if (requestCode == 10) {
                    File dir = new File(FileManager.MOE_IMG_CACHE_DIR);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The resolved path is only logged; cropping below uses the uri from the
                    // result.
                    imagePath = com.moe.media.zxing.decode.ImageUtil.getImageAbsolutePath(PersonalActivity.this, data.getData());
                    System.out.println("选择图片返回 img path === " + imagePath);

                    // Asks for permissions when missing, but the crop starts either way.
                    if (!EasyPermissions.hasPermissions(this, permissions)) {
                        EasyPermissions.requestPermissions(this, "请允许应用获取权限", 1, permissions);
                    }

                    // The loading dialog stays up until the upload in uploadFile fails or
                    // completes.
                    ImageUtil.startUCrop(PersonalActivity.this, data.getData());
                    showLoadingDialog(this);
                } else if (requestCode == 11) {
                    // path is only logged; the crop always starts from a file uri built from
                    // cameraSavePath, on every API level.
                    String path = "";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        path = uri.getEncodedPath();
                    else
                        path = String.valueOf(cameraSavePath);
                    Uri imgUrl = Uri.fromFile(new File(String.valueOf(cameraSavePath)));
                    ImageUtil.startUCrop(PersonalActivity.this, imgUrl);
                    Log.i("img-camera", "   scal ==========      " + imgUrl);
                    Log.d("img-camera", path);

                } else if (requestCode == UCrop.REQUEST_CROP) {

                    // UCrop's output uri is shown at once as a preview, before compression and
                    // upload finish.
                    final Uri resultUri = UCrop.getOutput(data);
                    File file = ImageUtil.getFileByUri(resultUri, PersonalActivity.this);
                    mIvHeadImg.setImageURI(resultUri);
                    // Luban compresses the cropped file first; only its onSuccess goes on to
                    // upload, and onError only logs.
                    ImageUtil.lubanScaleImg(file, new OnCompressListener() {
                        @Override
                        public void onStart() {
                            Log.i("img-camera", "   onStart ==========      lubanScaleImg open");
                        }

                        @Override
                        public void onSuccess(File file) {
                            Log.i("img-camera", "  onSuccess   lubanScaleImg size  == " + file.length() + "   path " + file.getAbsoluteFile());
                            uploadFile(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i("img-camera", "   onError  lubanScaleImg size  == " + e.toString());
                            e.printStackTrace();
                        }
                    });
                }
            }

            // Posted after every OK result, including ones that only start the next step, such as
            // a crop.
            LiveDataBus.get()
                    .with("userInfo")
                    .postValue("");
        }
    }


    private void uploadFile(File file) {
        try {
            // Uploads with type u; on success the command's upload entry holds the path the server
            // stored the file under.
            HttpHelper.getInstance(PersonalActivity.this)
                    .postV2(file.getAbsolutePath(), "u", new HttpHelper.PostRequestListener() {
                        @Override
                        public void onSuccess(Command command) {
                            final String str_service_locate = command.getParam(
                                    "upload", FileUploadBean.class
                            ).getPath();
                            // The user is read again so that the avatar change is written onto the
                            // latest stored record.
                            me = MUserService.getInstance().find();
                            me.setAvatar(str_service_locate);
                            MUserService.getInstance().save(me);
                            // The local save comes first; the server update then runs off the main
                            // thread with 0 in the argument NotificationManageActivity uses for
                            // mute.
                            ThreadUtils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ClientService.updateUserInfo(null, 0, str_service_locate, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFailer(String failure) {
                            // The loading dialog from the gallery path is closed on failure and on
                            // completion.
                            dismissDialog();
                        }

                        @Override
                        public void onCompleate() {
                            dismissDialog();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
