/*
 * Sends one file from the debug-data folder as the body of an HTTP download response. The
 * constructor turns the requested name into a path under FileLister's root. send() then resolves
 * that path canonically and refuses it if it lands outside the root. Otherwise it streams the file
 * through the shared WebApiUtils helper, naming it by its last path segment.
 */
package webapi;

import org.apache.hc.core5.http.ClassicHttpResponse;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class FileDownloader {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final ClassicHttpResponse response;
    private final String path;

    public FileDownloader(String name, ClassicHttpResponse response) {
        // A name that already holds the root path is used as it is, any other is appended to the
        // root; send() refuses any result that resolves outside the root.
        path = name.startsWith(FileLister.getRootPath()) ? name : FileLister.getRootPath() + name;
        this.response = response;
    }

    /**
     * Returns the text after the last slash, e.g. "logcat/Archives/a.zip" gives "a.zip"; split
     * drops trailing empty parts, so a trailing slash yields the segment before it.
     */
    private String fileName(String path) {
        String[] paths = path.split("/");
        return paths[paths.length - 1];
    }

    private static boolean isUnderRoot(String path) throws IOException {
        // Canonical forms resolve ".." and symlinks; the appended separator stops a sibling folder
        // whose name merely starts with the root's name from passing.
        String root = new File(FileLister.getRootPath()).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(root);
    }

    public void send() {
        try {
            if (!isUnderRoot(path)) {
                LogUtil.logError("WebAPI", tag, "sendDownloadableFile", "Requested file is outside the download folder");
                return;
            }
            FileInputStream fis = new FileInputStream(path);
            WebApiUtils.getInstance().writeDownloadResponse(response, fis, fileName(path));
        } catch (Exception e) {
            LogUtil.logError("WebAPI", tag, "sendDownloadableFile", "Error occurred while processing download request :" + e.getLocalizedMessage());
        }
    }
}
