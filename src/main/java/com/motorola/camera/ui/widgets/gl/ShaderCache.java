package com.motorola.camera.ui.widgets.gl;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the linked program binaries of the shaders between runs, so that a start can load them
 * instead of compiling the sources. The camera loads the cache file when it is created and saves
 * it when it closes; each binary is kept with a check (the GL driver and the shader's sources) and
 * is handed out only while the check still matches.
 */
public class ShaderCache {
    private static final String TAG = ShaderCache.class.getSimpleName();
    private static final String FILE_NAME = "shader_cache";
    private static final int FILE_VERSION = 1;

    /** A program binary with the format GL gave it and the check it was made under. */
    static class Binary {
        final String mCheck;
        final int mFormat;
        final byte[] mData;

        Binary(String check, int format, byte[] data) {
            mCheck = check;
            mFormat = format;
            mData = data;
        }
    }

    private static final Map<String, Binary> sBinaries = new HashMap<>();
    private static boolean sDirty;

    private ShaderCache() {
    }

    private static File getFile() {
        return new File(CameraApp.getInstance().getCacheDir(), FILE_NAME);
    }

    /** Reads the cache file, if any, in place of what is held. */
    public static synchronized void load() {
        sBinaries.clear();
        sDirty = false;
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != FILE_VERSION) {
                return;
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                String check = in.readUTF();
                int format = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sBinaries.put(name, new Binary(check, format, data));
            }
            if (Util.DEBUG) Log.d(TAG, "loaded " + count + " program binaries");
        } catch (IOException e) {
            // A broken file only costs a compile of each shader.
            Log.w(TAG, "Unable to read " + file, e);
            sBinaries.clear();
        }
    }

    /** Writes the cache file when a binary was added since the last load or save. */
    public static synchronized void save() {
        if (!sDirty) {
            return;
        }
        File file = getFile();
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(sBinaries.size());
            for (Map.Entry<String, Binary> entry : sBinaries.entrySet()) {
                Binary binary = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(binary.mCheck);
                out.writeInt(binary.mFormat);
                out.writeInt(binary.mData.length);
                out.write(binary.mData);
            }
            sDirty = false;
            if (Util.DEBUG) Log.d(TAG, "saved " + sBinaries.size() + " program binaries");
        } catch (IOException e) {
            Log.w(TAG, "Unable to write " + file, e);
            file.delete();
        }
    }

    /** @return the binary kept under the name with the given check, or null */
    static synchronized Binary get(String name, String check) {
        Binary binary = sBinaries.get(name);
        return binary != null && binary.mCheck.equals(check) ? binary : null;
    }

    static synchronized void put(String name, String check, int format, byte[] data) {
        sBinaries.put(name, new Binary(check, format, data));
        sDirty = true;
    }

    /** Drops the binary kept under the name, as when GL refused it. */
    static synchronized void remove(String name) {
        if (sBinaries.remove(name) != null) {
            sDirty = true;
        }
    }
}
