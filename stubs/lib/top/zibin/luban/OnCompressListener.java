// Stand-in for Luban (top.zibin.luban, an image compressor not served here): the result listener.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
