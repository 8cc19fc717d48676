/*
 * Opens the target file once, in the constructor, and keeps the stream for later writes. Every
 * failure is logged and leaves the session as a no-op rather than throwing, so a caller learns of
 * it only from write returning false. After close, or when opening failed, write returns false.
 */
package configs;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One collection of the app's settings, written to a file in a ToBeUploaded folder under the
 * logger's root, from where the collected files are uploaded. The file is opened on creation and
 * released by close().
 */
public class ConfigSession {
    private final File file;
    private OutputStream out;

    public ConfigSession(Context context) {
        // the logger's root (FileLister.getRootPath(), /sdcard/LoggerAppDebugData) in the shared storage
        file = new File(Environment.getExternalStorageDirectory(), "LoggerAppDebugData/configs/ToBeUploaded/" + context.getPackageName() + ".json");
        try {
            File dir = file.getParentFile();
            // A missing folder is created; if that fails it is only logged, and the open below
            // then fails and is logged too.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.d("SlnkContentProvider", "ConfigSession: cannot create " + dir);
            }
            // Opened without append, so a file left by an earlier session is truncated.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            Log.d("SlnkContentProvider", "ConfigSession: cannot open " + file + " : " + e.getMessage());
        }
    }

    /**
     * Returns false when the file could not be opened or written.
     */
    boolean write(String configs) {
        // Null when the open failed or after close.
        if (out == null) {
            return false;
        }
        try {
            out.write(configs.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            Log.d("SlnkContentProvider", "ConfigSession: cannot write " + file + " : " + e.getMessage());
            return false;
        }
    }

    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.d("SlnkContentProvider", "ConfigSession: cannot close " + file + " : " + e.getMessage());
        }
        // Cleared even when close fails, so later writes return false and a second close does
        // nothing.
        out = null;
    }
}
