// Stand-in for Luban (top.zibin.luban, an image compressor not served here): names the output.
package top.zibin.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
