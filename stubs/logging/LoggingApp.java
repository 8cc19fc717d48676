package logging;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import phone.PreferenceStores;

/**
 * Stand-in for the logging app com.cisco.logging, which leaves its files under the device's log folder
 * /sdcard/LoggerAppDebugData/ (created here when missing):
 * - com.cisco.logging.bundle (extras com.cisco.logging.devicename, com.cisco.logging.username and the
 *   optional prt_http_header with its value): collects for a moment, then writes a problem report made from
 *   those extras, bundle/ToBeUploaded/prt-&lt;time&gt;.zip, and ends the collecting state: the app's own flag
 *   uploading_problem_report (through the app's settings provider) and its own status_upload_in_progress.
 * - com.cisco.logging.dump: starts or stops a packet capture (its slnklogger_slnkdump); a stopped capture is
 *   written to slnkdump/ToBeUploaded/capture-&lt;start&gt;-&lt;stop&gt;.pcap. It sees no packets here, so the
 *   capture holds the pcap header only.
 */
public class LoggingApp extends BroadcastReceiver {

    public static final String ROOT = "/sdcard/LoggerAppDebugData/";
    static final String STORE = "com.cisco.logging";
    static final long COLLECTING_MS = 2000;

    private String captureStart;

    public static LoggingApp install(Context context) {
        LoggingApp logging = new LoggingApp();
        context.registerReceiver(logging, new IntentFilter("com.cisco.logging.bundle"),
                "com.cisco.logging.permission.LOG_BUNDLE", null, Context.RECEIVER_EXPORTED);
        context.registerReceiver(logging, new IntentFilter("com.cisco.logging.dump"),
                "com.cisco.logging.permission.START_STOP_DUMP", null, Context.RECEIVER_EXPORTED);
        System.out.println("[logging] listening to com.cisco.logging.bundle and com.cisco.logging.dump");
        return logging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.cisco.logging.bundle".equals(intent.getAction())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> bundle(context, intent), COLLECTING_MS);
                System.out.println("[logging] collecting a problem report");
            } else if (Boolean.parseBoolean(PreferenceStores.get(STORE, "slnklogger_slnkdump"))) {
                PreferenceStores.put(STORE, "slnklogger_slnkdump", "false");
                File capture = file("slnkdump", "capture-" + captureStart + "-" + now() + ".pcap");
                try (OutputStream out = new FileOutputStream(capture)) {
                    // pcap global header: magic, version 2.4, GMT, accuracy, snapshot length, Ethernet
                    out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4)
                            .putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
                }
                System.out.println("[logging] capture stopped: " + capture);
            } else {
                captureStart = now();
                PreferenceStores.put(STORE, "slnklogger_slnkdump", "true");
                System.out.println("[logging] capture started");
            }
        } catch (IOException e) {
            System.out.println("[logging] cannot write under " + ROOT + ": " + e);
        }
    }

    private void bundle(Context context, Intent intent) {
        try {
            File report = file("bundle", "prt-" + now() + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(report))) {
                zip.putNextEntry(new ZipEntry("prt.txt"));
                StringBuilder text = new StringBuilder("device: " + intent.getStringExtra("com.cisco.logging.devicename")
                        + "\nuser: " + intent.getStringExtra("com.cisco.logging.username") + "\n");
                String header = intent.getStringExtra("prt_http_header");
                if (header != null) {
                    text.append(header).append(": ").append(intent.getStringExtra(header)).append('\n');
                }
                zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            System.out.println("[logging] problem report written: " + report);
        } catch (IOException e) {
            System.out.println("[logging] cannot write under " + ROOT + ": " + e);
        }
        ContentValues done = new ContentValues();
        done.put("value", false);
        context.getContentResolver().update(Uri.parse("content://com.cisco.webapi/boolean/preferences/uploading_problem_report"),
                done, null, null);
        PreferenceStores.put(STORE, "status_upload_in_progress", "false");
    }

    private static File file(String kind, String name) throws IOException {
        File folder = new File(ROOT + kind + "/ToBeUploaded");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        return new File(folder, name);
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }
}
