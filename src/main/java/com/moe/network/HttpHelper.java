/*
 * Wraps one shared OkHttpClient for three kinds of asynchronous call, all ending in enqueue.
 * enqueue maps network errors and handler exceptions to onFailer with a fixed message and calls
 * onCompleate afterwards. An API call needs setAction, optionally setUrl and
 * setPostRequestListener before request; uploads and downloads take their listener directly. Each
 * with or getInstance call returns a new helper and does not keep the context.
 */
package com.moe.network;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.moe.core.utils.FileManager;
import com.moe.network.bean.FileUploadBean;
import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls to the API server: requests are a Command as hex in form field "req" and the reply
 * is a Command as hex; uploads are multipart; downloads go to the local cache dirs. Listeners are
 * called on OkHttp's thread: onSuccess when the reply's result is true (or the file arrived),
 * otherwise onFailer with the reason, then onCompleate.
 */
public class HttpHelper {
    public static final String UPLOAD_URL_V2 = "http://server.example:5010/upload";
    private static final String NETWORK_FAILURE = "网络请求失败，请稍后重试";

    /**
     * Shared by every instance so connections are pooled; a read that stalls past 30 seconds fails
     * as a network error.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Builder state used only by request; postV2 and the downloads ignore action, url and this
     * listener.
     */
    private String action;
    private String url;
    private PostRequestListener listener;

    public interface PostRequestListener {
        void onSuccess(Command command);

        void onFailer(String msg);

        void onCompleate();
    }

    public static HttpHelper with(Context context) {
        return new HttpHelper();
    }

    public static HttpHelper getInstance(Context context) {
        return new HttpHelper();
    }

    public HttpHelper setAction(String action) {
        this.action = action;
        return this;
    }

    public HttpHelper setUrl(String url) {
        this.url = url;
        return this;
    }

    /** The API address of the action: http://<host>:5010/api/<action>. */
    public HttpHelper setDefaultHttpUrl() {
        // A null url makes request fall back to MConstant.HTTP_URL followed by the action.
        this.url = null;
        return this;
    }

    public HttpHelper setPostRequestListener(PostRequestListener listener) {
        this.listener = listener;
        return this;
    }

    public void request(Command params) {
        // The action set on this helper, not any name on params, names the command that is sent.
        Command command = new Command(action);
        command.getParams().putAll(params.getParams());
        // The JSON is encoded as UTF-8 and then as hex, so a body of n bytes becomes 2n characters
        // in field req.
        String hex = ByteUtils.byte2hex(command.toJSON().getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder()
                .url(url != null ? url : MConstant.HTTP_URL + action)
                .post(new FormBody.Builder().add("req", hex).build())
                .build();
        enqueue(request, response -> {
            // If hex decoding or parsing throws a runtime exception, enqueue reports
            // NETWORK_FAILURE instead.
            Command reply = Command.parse(new String(ByteUtils.hex2byte(response.body().string()), StandardCharsets.UTF_8));
            if (reply.getBooleanParam("result")) {
                // The listener must be set before request, because every path calls it.
                listener.onSuccess(reply);
            } else {
                listener.onFailer(reply.getStringParam("msg"));
            }
        }, NETWORK_FAILURE, listener);
    }

    /** Uploads the file into the server's dir type (u avatar, c chat image, v video). */
    public void postV2(String filePath, String dirType, PostRequestListener listener) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file.getName())), file))
                .addFormDataPart("die", dirType)
                .build();
        enqueue(new Request.Builder().url(UPLOAD_URL_V2).post(body).build(), response -> {
            FileUploadBean bean = new Gson().fromJson(response.body().string(), FileUploadBean.class);
            // Only code 1 counts as success; the bean is passed on under key upload in a Command
            // named upload.
            if (bean.getCode() == 1) {
                listener.onSuccess(new Command("upload").setParam("upload", bean));
            } else {
                listener.onFailer("上传失败");
            }
        }, NETWORK_FAILURE, listener);
    }

    public void downLoadImageFileAsync(String url, PostRequestListener listener) {
        // The file name is the last path segment, so x.jpg from two different URLs lands on the
        // same cache file.
        download(url, new File(FileManager.MOE_IMG_CACHE_DIR, url.substring(url.lastIndexOf('/') + 1)), "downloadImageFilePath", listener);
    }

    /** Saves under the file server's path (e.g. vd/v/x.mp4), where VideoPalyActivity looks for it. */
    public void downLoadVideoFileAsync(String url, PostRequestListener listener) {
        // getFileUrl first makes a relative path and a full file-server URL into the same full
        // URL, so both map to the same local path.
        download(url, new File(FileManager.MOE_VIDEO_CACHE_DIR, MConstant.getFileUrl(url).replace(MConstant.FILE_URL, "")), "downloadFilePath", listener);
    }

    /** Saves the voice file where MConstant.getAudioLocalPath(url) looks for it. */
    public void downLoadVoiceFileAsync(String url, PostRequestListener listener) {
        download(url, new File(MConstant.getAudioLocalPath(url)), "downloadFilePath", listener);
    }

    private void download(String path, File target, String key, PostRequestListener listener) {
        enqueue(new Request.Builder().url(MConstant.getFileUrl(path)).build(), response -> {
            // A non-2xx reply throws, so enqueue reports the failure message instead of saving an
            // error page.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            target.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // The partial file is removed so a later lookup at this path does not find a
                // truncated file.
                target.delete();
                throw e;
            }
            // The result key differs by kind: images use downloadImageFilePath, while video and
            // voice use downloadFilePath.
            listener.onSuccess(new Command("download").setParam(key, target.getAbsolutePath()));
        }, "下载失败", listener);
    }

    private interface ResponseHandler {
        void handle(Response response) throws IOException;
    }

    /**
     * On every path onCompleate comes last. If onSuccess itself throws a RuntimeException,
     * onFailer is called after it as well.
     */
    private void enqueue(Request request, ResponseHandler handler, String failure, PostRequestListener listener) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailer(failure);
                listener.onCompleate();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    handler.handle(response);
                } catch (IOException | RuntimeException e) {
                    listener.onFailer(failure);
                }
                listener.onCompleate();
            }
        });
    }

    public static String getMimeType(String fileName) {
        // Spaces are replaced first because getFileExtensionFromUrl yields no extension for names
        // that contain them.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileName.replace(' ', '_'));
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        // For example, a.PNG gives png and then image/png; an unknown or missing extension falls
        // back to application/octet-stream.
        return type != null ? type : "application/octet-stream";
    }
}
