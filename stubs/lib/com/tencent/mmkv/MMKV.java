// Stand-in for Tencent MMKV (served, but its native library does not load on the JVM): a
// key-value store that keeps each Parcelable as a file under <files>/mmkv, so values persist
// across restarts. Only the members the app calls.
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class MMKV {
    private static File rootDir;
    private static MMKV defaultInstance;

    private final File dir;

    private MMKV(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        defaultInstance = new MMKV(new File(rootDir, "default"));
        return rootDir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (defaultInstance == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return defaultInstance;
    }

    private File file(String key) {
        // The key becomes a file name: its hashCode in hex, an underscore, then the key with every
        // character outside A-Z, a-z, 0-9, _ and - turned into _. Real MMKV instead keeps all keys
        // of an instance together in one memory-mapped file.
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    public synchronized boolean encode(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            value.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            parcel.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Parcelable> T decodeParcelable(String key, Class<T> type) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) type.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (IOException | ReflectiveOperationException e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
