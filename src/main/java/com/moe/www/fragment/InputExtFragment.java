/*
 * Backs the chat input's extension panel with camera, gallery image, video, red packet and
 * transfer buttons. The three media buttons first require all three permissions, then start an
 * activity with request code 11, 10 or R_KEY_SELECT_VEDIO. onActivityResult routes the result:
 * gallery GIFs are uploaded as they are, other images and camera photos go through
 * ImageUtil.lubanScaleImg and MyCompressListener before uploadFile, and videos go to
 * uploadVideoFile. A successful upload sends a type-2 or type-4 message with the returned path to
 * the room. Upload and compression failures are posted to "media_upload_error", and the observer
 * registered in onViewCreated shows them as a toast.
 */
package com.moe.www.fragment;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.db.model.MUser;
import com.db.service.MUserService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.Uri2PathUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HttpHelper;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.utils.Command;
import com.moe.widget.UIKits;
import com.moe.www.MOEApplication;
import com.moe.www.R;
import com.moe.www.activity.BeginGroupRedBagMoneyActivity;
import com.moe.www.activity.BeginPersonalRedBagMoneyActivity;
import com.moe.www.activity.BeginTrasMoneyActivity;
import com.moe.www.activity.FirstTimePayPasswordActivity;
import com.moe.www.dao.MoeRoomDao;
import com.evsarix.MessageSendProvider;
import com.cyvilin.TradeManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.concurrent.TimeUnit;

import medialib.GalleryActivity;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.OnCompressListener;

public class InputExtFragment extends BaseFragment {

    /**
     * All three are checked together; if any one is missing, the whole set is requested under code
     * 101.
     */
    private static final String[] permissions = {"android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private ImageView mIvSelelctCamera;

    private ImageView mIvSelelctImg;

    private ImageView mIvSelelctVideo;

    private ImageView mIvSelelctRedPackage;

    private ImageView mIvSelectTrans;

    private SharedPreferences sharedPreferences;

    private MUser user;

    private File cameraSavePath;

    private Uri uri;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_img_pannel;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the camera target written in onSaveInstanceState, so the request 11 result can
        // still find the photo after the fragment is recreated.
        if (savedInstanceState != null) {
            cameraSavePath = (File) savedInstanceState.getSerializable("cameraSavePath");
            uri = savedInstanceState.getParcelable("uri");
        }

        // 获取sp
        sharedPreferences = MOEApplication.application.getSharedPreferences("EmotionKeyboard", Context.MODE_PRIVATE);

        this.sharedPreferences.getInt("soft_input_height", 500);

        ((LinearLayout) view.findViewById(R.id.ll_input_ext_root)).getLayoutParams();

        user = MUserService.getInstance().find();

        UIKits.getScreenWidth(this.getContext());

        mIvSelelctCamera = view.findViewById(R.id.iv_select_camera);
        mIvSelelctImg = view.findViewById(R.id.iv_select_img);
        mIvSelelctVideo = view.findViewById(R.id.iv_select_video);
        mIvSelelctRedPackage = view.findViewById(R.id.iv_select_red_package);
        mIvSelectTrans = view.findViewById(R.id.iv_select_trans);

        // In group rooms the transfer row is hidden. INVISIBLE keeps its space, so the other
        // buttons do not shift.
        if(MoeRoomDao.getCurrentRoomType() == MoeRoomDao.ROOM_TYPE_GROUP){
            view.findViewById(R.id.ll_trans_root).setVisibility(View.INVISIBLE);
        }

        // throttleFirst lets only the first click through within each CLICK_DELAY milliseconds
        // window, so a double tap starts the camera once.
        RxView.clicks(mIvSelelctCamera)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(e -> {
                    if (!EasyPermissions.hasPermissions(getContext(), permissions))
                    {
                        // The click ends here. onRequestPermissionsResult only logs, so the user
                        // must tap again after granting.
                        EasyPermissions.requestPermissions(this, "请允许应用获取权限", 101, permissions);
                        return;
                    }

                    // Makes sure the cache directory exists before the camera app is asked to
                    // write the photo into it.
                    File floder = new File(FileManager.MOE_IMG_CACHE_DIR);
                    if(!floder.exists()){
                        floder.mkdirs();
                    }
                    // The name is the current time in milliseconds. It is kept in a field (and the
                    // saved state) because the request 11 result branch reads it back.
                    cameraSavePath = new File(FileManager.MOE_IMG_CACHE_DIR + "/" + System.currentTimeMillis() + ".jpg");
                    //获取当前系统的android版本号
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动相机程序

                    if (currentapiVersion < Build.VERSION_CODES.N) {
                        // 从文件中创建uri
                        uri = Uri.fromFile(cameraSavePath);
                    } else {
                        //兼容android7.0 使用共享文件的形式
                        uri = FileProvider.getUriForFile(getContext(), "com.zallalio.xingyunweiliao.hxd.pictest.fileprovider", cameraSavePath);//通过FileProvider创建一个content类型的Uri
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // EXTRA_OUTPUT makes the camera write the full photo to this location. The
                    // result branch therefore reads the photo from cameraSavePath or uri instead
                    // of from the returned intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(cameraIntent, 11);  // 照相


                    Log.i("img-camera", "   open ==========      " + uri);
                });

        RxView.clicks(mIvSelelctImg)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(e -> {

                    if (!EasyPermissions.hasPermissions(MOEApplication.application, permissions))
                    {
                        //没有权限，去申请
                        EasyPermissions.requestPermissions(this, "请允许应用获取权限", 101, permissions);
                        return;
                    }


                    Intent intent = new Intent();
                    /* 开启Pictures画面Type设定为image */
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    /* 取得相片后返回本画面 */
                    startActivityForResult(intent, 10);
                });

        RxView.clicks(mIvSelelctVideo)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(e -> {

                    if (!EasyPermissions.hasPermissions(MOEApplication.application, permissions))
                    {
                        //没有权限，去申请
                        EasyPermissions.requestPermissions(this, "请允许应用获取权限", 101, permissions);
                        return;
                    }


                    // The picked video's path comes back in the "video" extra, which the
                    // R_KEY_SELECT_VEDIO branch of onActivityResult reads.
                    GalleryActivity.open(this, Constant.RequestKey.R_KEY_SELECT_VEDIO, "MEDIA_TYPE_VIDEO");

                });

        RxView.clicks(mIvSelelctRedPackage)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(e -> {
                    // A value of 2 opens pay-password setup first, passing a target type that the
                    // R_KEY_SET_PAY_PW result uses to open the matching screen. A value of 1 opens
                    // the red packet screen directly. Any other value makes the click do nothing.
                    if(TradeManager.hasPayPassword == 2){
                        FirstTimePayPasswordActivity.open(this, MoeRoomDao.getCurrentRoomType() == MoeRoomDao.ROOM_TYPE_GROUP
                                ?FirstTimePayPasswordActivity.TARGET_TYPE_GROUP_RED_BAG
                                :FirstTimePayPasswordActivity.TARGET_TYPE_PERSONAL_RED_BAG);
                    }else if(TradeManager.hasPayPassword == 1){
                        if(MoeRoomDao.getCurrentRoomType() == MoeRoomDao.ROOM_TYPE_GROUP){
                            BeginGroupRedBagMoneyActivity.open(getContext(), MoeRoomDao.getCurrentRoomID());
                        }else {
                            BeginPersonalRedBagMoneyActivity.open(getActivity(), MoeRoomDao.getCurrentRoomID());
                        }
                    }
                });

        RxView.clicks(mIvSelectTrans)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(e -> {
                    // Same pay-password gate as the red packet button, with the transfer target
                    // type.
                    if(TradeManager.hasPayPassword == 2){
                        FirstTimePayPasswordActivity.open(this, FirstTimePayPasswordActivity.TARGET_TYPE_TRANS_RED_BAG);
                    }else if(TradeManager.hasPayPassword == 1){
                        BeginTrasMoneyActivity.open(getContext());
                    }
                });

        // Bound to the view's lifecycle, so upload errors posted from any of the callbacks below
        // are shown as a toast only while this view exists.
        LiveDataBus.get().with("media_upload_error", String.class).observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String info) {
                ToastUtil.showErrorToast(info);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this fragment; the request 11 result reads these back.
        outState.putSerializable("cameraSavePath", cameraSavePath);
        outState.putParcelable("uri", uri);
    }

    @Override
    protected void titleMoreClick(View view) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The permission result is only logged; nothing is retried here.
        if (requestCode == 101 ) { //此处为android 6.0以上动态授权的回调
            Log.e("imgCrop","requestCode  = "+requestCode + "  permissions  =   "+permissions.toString() + " grantResults"+grantResults.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The branches below assume data is non-null, except in the camera case.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == Constant.RequestKey.R_KEY_SELECT_VEDIO){
                String videoPath = data.getStringExtra("video");

                System.out.println(" video url == " + videoPath);

                // The room id and type are read at result time and passed along, so the message
                // goes to whichever room is current when the picker returns.
                this.uploadVideoFile(MoeRoomDao.getCurrentRoomID(), MoeRoomDao.getCurrentRoomType(), new File(videoPath));
            }else if(requestCode == 10){
                //从相册中选取图片
                String realPathFromUri = Uri2PathUtil.getRealPathFromUri( MOEApplication.application, data.getData() );
                File f = new File(realPathFromUri);

                if(realPathFromUri.toLowerCase().endsWith("gif")){
                    uploadFile(MoeRoomDao.getCurrentRoomID(), MoeRoomDao.getCurrentRoomType(), f);
                }else{
                    ImageUtil.lubanScaleImg(f, new MyCompressListener());
                }

            }else if(requestCode == 11){
                // 照相
                String path = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = String.valueOf(cameraSavePath);
                } else {
                    path = uri.getEncodedPath();
                }

                Log.i("img-camera", "   scal ==========      " + Uri.fromFile(new File(cameraSavePath + "")));

                ImageUtil.lubanScaleImg(new File(path), new MyCompressListener());
                Log.d("img-camera",  path);
            }else if(requestCode == Constant.RequestKey.R_KEY_SET_PAY_PW){
                // 群主、好友红包消息，或者转账消息

                int targetType = data.getIntExtra("tartgetType", 0);

                // Targets 1, 2 and 3 open the screen that the user set the password for. The
                // default value 0, or any other value, opens nothing.
                switch (targetType){
                    case 1: // 好友红包
                        BeginPersonalRedBagMoneyActivity.open(getContext(), MoeRoomDao.getCurrentRoomID());
                        break;
                    case 2: // 群主红包
                        BeginGroupRedBagMoneyActivity.open(getContext(), MoeRoomDao.getCurrentRoomID());
                        break;
                    case 3: // 好友转账
                        BeginTrasMoneyActivity.open(getContext());
                        break;
                }
            }
        }else if(requestCode == 96){
            Log.e("imgCrop", "cropError"+ UCrop.getError(data).toString()+"");
        }
    }

    /**
     * Uploads an image with type "c". On success it sends the returned relative path plus a size
     * suffix as a type-2 message to the given room.
     */
    private void uploadFile(String roomID, int roomType, File file){
        try {
            HttpHelper.getInstance(getContext()).postV2(file.getAbsolutePath(), "c", new HttpHelper.PostRequestListener() {
                @Override
                public void onSuccess(Command command) {

                    // The size is read from the local file. If decoding returns null, width and
                    // height stay 0.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = 0;
                    int height = 0;
                    if(null != bitmap){
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }

                    // For example, a 720 by 1280 image gives "?720,1280", and an undecodable one
                    // gives "?0,0".
                    String wh = "?" + width + "," +  height;

                    /**
                     * 获取返回的图片相对地址
                     */
                    FileUploadBean param = command.getParam("upload", FileUploadBean.class);
                    String path = param.getPath();

                    sendMessage(roomID, roomType, path + wh, 2);

                    // After the message is sent, a delete of the image cache directory is
                    // attempted.
                    File floder = new File(FileManager.MOE_IMG_CACHE_DIR);
                    if(floder.exists()){
                        floder.delete();
                    }
                }

                @Override
                public void onFailer(String message) {
                    // Errors go through the bus rather than a direct toast, and the observer in
                    // onViewCreated shows them.
                    LiveDataBus.get().with("media_upload_error").postValue(message);
                }

                @Override
                public void onCompleate() {

                }
            });

        }catch ( Exception e ){
            e.printStackTrace();
        }
    }


    /**
     * Uploads a video with type "v" and sends the returned path as a type-4 message, with no size
     * suffix. It first makes sure the video cache directory exists.
     */
    private void uploadVideoFile(String roomID, int roomType, File file){

        File floder = new File(FileManager.MOE_VIDEO_CACHE_DIR);
        if(!floder.exists()){
            floder.mkdirs();
        }

        try {

            HttpHelper.getInstance(getContext()).postV2(file.getAbsolutePath(), "v", new HttpHelper.PostRequestListener() {
                @Override
                public void onSuccess(Command command) {

                    /**
                     * 获取返回的视频相对地址
                     */
                    FileUploadBean param = command.getParam("upload", FileUploadBean.class);
                    String path = param.getPath();

                    sendMessage(roomID, roomType, path , 4);
                }

                @Override
                public void onFailer(String message) {
                    LiveDataBus.get().with("media_upload_error").postValue(message);
                }

                @Override
                public void onCompleate() {

                }
            });

        }catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Captures the room id and type when compression starts. An upload that finishes after the
     * user switches rooms still goes to the room that was current at pick time.
     */
    class MyCompressListener implements OnCompressListener {
        private String roomID;
        private int roomType;
        public MyCompressListener(){
            this.roomID = MoeRoomDao.getCurrentRoomID();
            this.roomType = MoeRoomDao.getCurrentRoomType();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(File file) {
            uploadFile(roomID, roomType, file);
        }

        @Override
        public void onError(Throwable e) {
            // A compression failure reaches the user through the same error toast path as an
            // upload failure.
            LiveDataBus.get().with("media_upload_error").postValue("图片压缩失败");
        }
    }

    /**
     * A null or empty path sends nothing. This guards against an upload response without a path.
     */
    private void sendMessage(String roomId, int roomType, String imgPath, int type) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }

        MessageSendProvider.sendMessage(roomId, roomType, imgPath, type);
    }
}
