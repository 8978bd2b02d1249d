/*
 * Runs a third-party login from an openid and registers the user when the server does not know
 * that openid. checkOpenID asks the server whether the openid exists. A known openid is saved on
 * AuthUser and posted on the EventBus. An unknown one goes to registration, either directly or
 * through an avatar chain: downloadFile saves the image, uploade posts it, sendRegist passes the
 * returned path on, and goRegistThirdPartUser registers. Each failure inside that chain falls back
 * to goRegistThirdPartUser with an empty head image. Server failures of the check or the
 * registration are posted on LiveDataBus as WX_FAIL or QQ_FAIL, chosen by the stored
 * "login_method" value.
 */
package com.moe.www.fragment.easylogin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.moe.core.utils.FileManager;
import com.moe.core.utils.HLog;
import com.moe.core.utils.SharedUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HttpHelper;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static methods with no shared fields; each step builds its own request and callbacks
 * and hands its result to the next step.
 */
public class ThirdPartLoginUtil {


    /**
     * The avatar URL, nickname and sex are used only when the server reports that the openid does
     * not exist yet.
     */
    public static void checkOpenID(Activity activity, String openid, String headimgurl, String nickname, int sex) {
        Command command = new Command();
        command.setParam("openid", openid);
        HttpHelper.with(activity)
                .setAction("checkOpenid")
                .setUrl("http://login.example:5010/api/checkOpenid")
                .setPostRequestListener(new HttpHelper.PostRequestListener() {

                    @Override
                    public void onSuccess(Command result) {
                        HLog.i("checkOpenid-recv", "  on http success" + result.toString());
                        boolean exist = result.getBooleanParam("exist");
                        System.out.println("checkOpenid exit ==== " + exist);
                        // For a known openid, the account, password and last user id are cleared
                        // and auto login is turned off. The openid is the only credential stored,
                        // and the object is saved before it is posted on the EventBus.
                        if (exist) {
                            AuthUser authUser = AuthUser.getAuthUser();
                            authUser.setLastUserid("");
                            authUser.setAccount("");
                            authUser.setPassword("");
                            authUser.setAutoLogin(false);
                            authUser.setOpenId(openid);
                            authUser.save();
                            EventBus.getDefault().post(authUser);
                        } else {

                            // An empty avatar URL skips the download and upload steps and
                            // registers at once; any other value starts the avatar chain with
                            // downloadFile.
                            if (TextUtils.isEmpty(headimgurl))
                                goRegistThirdPartUser(activity, nickname, openid, headimgurl, sex);
                            else
                                downloadFile(activity, nickname, openid, sex, headimgurl);
                        }
                    }

                    @Override
                    public void onFailer(String t) {
                        HLog.i("checkOpenid-recv", "  on http onFailer");
                        // Only the exact stored value "wx" routes the error to WX_FAIL; any other
                        // value goes to QQ_FAIL.
                        String lastLoginMethod = SharedUtil.getString(activity, "login_method");
                        if (TextUtils.equals(lastLoginMethod, "wx")) {
                            LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue(t);
                        } else {
                            LiveDataBus.get().with(ELiveDataBusKey.QQ_FAIL.name()).postValue(t);
                        }

                    }

                    @Override
                    public void onCompleate() {
                    }
                })
                .request(command);
    }

    /**
     * Every registration path ends here. It sends nickname, openid, head image and sex to the
     * "register" action at the default URL.
     */
    public static void goRegistThirdPartUser(Activity context, String username, String openid, String headImageUrl, int sex) {
        Command command = new Command();
        command.setParam("nickname", username);
        command.setParam("openid", openid);
        command.setParam("headimg", headImageUrl);
        command.setParam("sex", sex);
        System.out.println("nimabi: " + headImageUrl);
        HttpHelper.with(context)
                .setAction("register")
                .setDefaultHttpUrl()
                .setPostRequestListener(new HttpHelper.PostRequestListener() {

                    @Override
                    public void onSuccess(Command result) {
                        HLog.i("checkOpenid-recv", " 注册成功  goRegistThirdPartUser on http success" + result.toString());
                        // The server's new id is stored in UserInfoBean before the AuthUser is
                        // saved and passed to ImClient.login.
                        String id = result.getStringParam("id");
                        UserInfoBean.setId(id);
                        HLog.i("checkOpenid-recv", " id" + id);
                        AuthUser authUser = AuthUser.getAuthUser();
                        authUser.setOpenId(openid);
                        authUser.setAccount("");
                        authUser.setLastUserid("");
                        authUser.save();
                        ImClient.login(authUser);
                    }

                    @Override
                    public void onFailer(String t) {
                        HLog.i("checkOpenid-recv", " goRegistThirdPartUser  onFailer");
                        // The failure is routed the same way as in checkOpenID, by the stored
                        // login method.
                        String lastLoginMethod = SharedUtil.getString(context, "login_method");
                        if (TextUtils.equals(lastLoginMethod, "wx")) {
                            LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name()).postValue(t);
                        } else {
                            LiveDataBus.get().with(ELiveDataBusKey.QQ_FAIL.name()).postValue(t);
                        }
                    }

                    @Override
                    public void onCompleate() {
                    }
                })
                .request(command);
    }

    /**
     * Downloads the avatar into a new cache file, then uploads it. Connect and write timeouts are
     * 10 seconds; the read timeout is left at the OkHttp default.
     */
    public static void downloadFile(Activity context, String name, String openId, int sex, String url) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();


        File cacheDir = new File(FileManager.MOE_IMG_CACHE_DIR);
        // The cache directory is created first so that createNewFile can succeed. If creating the
        // file fails, that is only logged and the download still goes ahead.
        if (!cacheDir.exists()) cacheDir.mkdirs();
        final File file = new File(FileManager.MOE_IMG_CACHE_DIR + "/" + System.currentTimeMillis() + ".jpeg");
        try {
            Log.i("checkOpenid-recv", "file-down createNewFile  ---  url  - > " + url);
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("checkOpenid-recv", "creat exception ---- > " + file.getAbsoluteFile());

        }
        Log.i("checkOpenid-recv", "file-down file creat over ---- > " + file.getAbsoluteFile());

        Call call = client.newCall(new Request.Builder().url(url).build());
        Log.i("checkOpenid-recv", "file-down   url  - > " + url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A network failure while downloading still registers the user, with an empty head
                // image.
                goRegistThirdPartUser(context, name, openId, "", sex);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                InputStream inputStream = null;
                try {
                    Log.i("checkOpenid-recv", "file-down  open  file :  ");
                    inputStream = response.body().byteStream();
                    // The file opens in append mode, but it was just created, so the written bytes
                    // are the whole image.
                    FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    while ((len = inputStream.read(buffer)) != -1) {
                        Log.i("file-down", "len - > " + len);
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The upload starts only after the stream is flushed and closed, so the full
                    // image is on disk. It runs on the OkHttp callback thread.
                    uploade(context, name, openId, sex, file);
                    Log.i("checkOpenid-recv", "file-down    ----- " + file.getAbsoluteFile());
                } catch (IOException e) {
                    // An IOException while reading or writing falls back to registration without
                    // an avatar.
                    Log.i("checkOpenid-recv", "file-down erroe ", e);
                    e.printStackTrace();
                    goRegistThirdPartUser(context, name, openId, "", sex);
                }
            }
        });


    }

    /**
     * Is given the server path from uploade and sends it through
     * HttpHelper.downLoadVoiceFileAsync. On success that path becomes the head image for
     * registration; on failure the head image is an empty string.
     */
    public static void sendRegist(Activity context, String headImg, String name, String openId, int sex) {
        HttpHelper.with(context)
                .downLoadVoiceFileAsync(headImg, new HttpHelper.PostRequestListener() {
                    @Override
                    public void onSuccess(Command result) {
                        HLog.i("checkOpenid-recv", " 注册   on http success" + result.toString());
                        goRegistThirdPartUser(context, name, openId, headImg, sex);
                    }

                    @Override
                    public void onFailer(String t) {
                        HLog.i("checkOpenid-recv", "  on http onFailer" + t);
                        goRegistThirdPartUser(context, name, openId, "", sex);
                    }

                    @Override
                    public void onCompleate() {
                    }
                });
    }

    /**
     * Posts the downloaded file as a multipart form to UPLOAD_URL_V2. The file part's MIME type
     * comes from HttpHelper.getMimeType on the file name, and a fixed "die" field is added.
     */
    public static void uploade(Activity context, String name, String openId, int sex, File file) {

        System.out.println("checkOpenid-recvinputStream   upload open---- " + file.length());
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();


        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(HttpHelper.getMimeType(file.getName())), file))
                .addFormDataPart("die", "u")
                .build();

        final Request request = new Request.Builder().url(HttpHelper.UPLOAD_URL_V2).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                System.out.println("checkOpenid-recv上传失败");
                goRegistThirdPartUser(context, name, openId, "", sex);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string, encoded to UTF-8 bytes, and rebuilt with the
                // platform default charset.
                byte[] bytes = response.body().string().getBytes("UTF-8");
                String responseStr = new String(bytes);
                System.out.println("checkOpenid-recvupload - response   - >  " + responseStr);
                FileUploadBean fileUploadBean;
                // Malformed JSON becomes null, so the branch below treats it like a rejected
                // upload.
                try {
                    fileUploadBean = new Gson().fromJson(responseStr, FileUploadBean.class);
                } catch (JsonSyntaxException e) {
                    fileUploadBean = null;
                }
                // Only code 1 counts as success and passes the returned path on to sendRegist. Any
                // other code, or an unparsed reply, registers without an avatar.
                if (fileUploadBean != null && fileUploadBean.getCode() == 1) {
                    String path = fileUploadBean.getPath();
                    System.out.println("checkOpenid-recv  path   - >  " + responseStr);
                    System.out.println("checkOpenid-recv  upload - response   - >  " + responseStr);
                    sendRegist(context, path, name, openId, sex);
                } else {
                    System.out.println("checkOpenid-recvupload - response   - >  " + responseStr);
                    goRegistThirdPartUser(context, name, openId, "", sex);
                }
            }
        });
    }


}
