/*
 * Builds a grouped index of downloadable debug files by walking the fixed data folder recursively.
 * Each file is grouped by the first folder below the root, which is turned into a display label.
 * It is recorded in an inner map from file name to full path, kept inside the caller's outer map.
 * Only paths containing "ToBeUploaded" or "Archives", or both "Slnkdump" and "capture", are kept,
 * and a group appears only once a qualifying file is found. getRootPath also supplies the prefix
 * FileDownloader resolves requested names against.
 */
package webapi;

import app.telephony.LogUtil;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class FileLister {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * The trailing slash matters: callers append names directly, and collectFiles removes this
     * exact prefix from each path to find the top folder.
     */
    public static String getRootPath() {
        return "/sdcard/LoggerAppDebugData/";
    }

    /**
     * Matches on the trimmed, lower-cased name, but the fallback keeps the original text with a
     * leading space, e.g. "Foo" becomes " Foo"; the WLAN and QXDM labels also carry a leading
     * space.
     */
    private static String folderLabel(String folder) {
        String mappedFolder;
        switch (folder.trim().toLowerCase()) {
            case "wlan":
                mappedFolder = " WLAN";
                break;
            case "qxdm":
                mappedFolder = " QXDM";
                break;
            case "logcat":
                mappedFolder = "Device logs";
                break;
            case "bugreport":
                mappedFolder = "Android reports";
                break;
            case "slnkdump":
                mappedFolder = "Network traces";
                break;
            case "bundle":
                mappedFolder = "Problem reports";
                break;
            default:
                mappedFolder = " " + folder;
        }
        return mappedFolder;

    }

    private static void collectFiles(String dirPath, Map<String, Map<String, String>> fileListGroupMap) {
        File f = new File(dirPath);
        LogUtil.logDebug("WebAPI", tag, "listAllFiles", "  listAllFiles :" + dirPath);
        if (!f.exists()) {
            LogUtil.logDebug("WebAPI", tag, "listAllFiles", "  listAllFiles : No files exists ");
            return;
        }
        // listFiles gives null when the path is not a directory or cannot be read, and that case
        // is simply skipped.
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    try {
                        // Replacing the root prefix with a space leaves the path below the root,
                        // whose first token is the top folder:
                        // "/sdcard/LoggerAppDebugData/logcat/Archives/a.zip" becomes "
                        // logcat/Archives/a.zip", giving "logcat" and then the label "Device
                        // logs".
                        StringTokenizer st = new StringTokenizer(file.getPath().replace(getRootPath(), " "), "/");
                        if (st.hasMoreTokens()) {
                            String foldername = st.nextToken().trim();
                            foldername = folderLabel(foldername);
                            // For an existing group, a file is added only when it passes the same
                            // path filters; a repeated file name overwrites the earlier path.
                            if (fileListGroupMap.containsKey(foldername)) {
                                Map<String, String> subMap = fileListGroupMap.get(foldername);
                                if (file.getPath().contains("ToBeUploaded")
                                        || file.getPath().contains("Archives")
                                        || (file.getPath().contains("Slnkdump") && file.getPath().contains("capture"))) {
                                    subMap.put(file.getName(), file.getPath());
                                }
                            } else {
                                LogUtil.logDebug("WebAPI", tag, "listAllFiles", "  foldername :" + foldername);
                                LogUtil.logDebug("WebAPI", tag, "listAllFiles", "  path :" + file.getPath() + " VALUE:" + foldername.contains("slnkdump_options"));
                                // New groups are never created for labels containing
                                // "slnkdump_options". The three branches below differ only in
                                // which filter the path passed. The path tests are case-sensitive
                                // substring checks anywhere in the full path.
                                if (!foldername.contains("slnkdump_options")) {
                                    if (file.getPath().contains("ToBeUploaded")) {
                                        Map<String, String> subMap = new HashMap<>();
                                        subMap.put(file.getName(), file.getPath());
                                        fileListGroupMap.put(foldername, subMap);
                                    } else if (file.getPath().contains("Archives")) {
                                        Map<String, String> subMap = new HashMap<>();
                                        subMap.put(file.getName(), file.getPath());
                                        fileListGroupMap.put(foldername, subMap);
                                    } else if (file.getPath().contains("Slnkdump") && file.getPath().contains("capture")) {
                                        Map<String, String> subMap = new HashMap<>();
                                        subMap.put(file.getName(), file.getPath());
                                        fileListGroupMap.put(foldername, subMap);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one file is logged and the walk goes on with the next file.
                        LogUtil.logDebug("WebAPI", tag, "listAllFiles", "  Exception :" + e.toString());
                    }
                } else if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), fileListGroupMap);
                }
            }
        }
    }

    /**
     * Starts from the root without its trailing slash; entries are added to whatever the caller's
     * map already holds.
     */
    public static void listAllFiles(Map<String, Map<String, String>> fileListGroupMap) {
        collectFiles("/sdcard/LoggerAppDebugData", fileListGroupMap);
    }

}
