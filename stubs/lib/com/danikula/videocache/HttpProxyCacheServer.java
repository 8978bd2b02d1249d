// Stand-in for danikula videocache (not served here): caches each video in the app's cache dir.
// getProxyUrl hands back the cached file once it is whole; until then it starts the download
// into the cache and hands back the original URL to play from the network.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> loading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        cacheDir.mkdirs();
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, Integer.toHexString(url.hashCode()));
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        synchronized (loading) {
            if (loading.add(url)) {
                new Thread(() -> download(url, cached)).start();
            }
        }
        return url;
    }

    private void download(String url, File cached) {
        File part = new File(cached.getPath() + ".download");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            part.delete();
            return;
        } finally {
            synchronized (loading) {
                loading.remove(url);
            }
        }
        part.renameTo(cached);
    }
}
