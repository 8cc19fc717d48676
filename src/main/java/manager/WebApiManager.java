package manager;

import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.telephony.LogUtil;

/**
 * Keeps the settings keys that the app holds for itself (R.array.hiddenKeys). WebAPI hands them
 * over at start-up; the settings provider asks isHiddenKey before it answers another app for a
 * key, so those values are neither read nor written from outside. shutdown() drops the list with
 * the application.
 */
public class WebApiManager {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final Set<String> hiddenKeys = Collections.synchronizedSet(new HashSet<>());

    private final WebAPI app;

    public WebApiManager(WebAPI app) {
        this.app = app;
    }

    public void setHiddenKeys(Set<String> keys) {
        synchronized (hiddenKeys) {
            hiddenKeys.clear();
            if (keys != null) {
                hiddenKeys.addAll(keys);
            }
        }
        LogUtil.logDebug("WebAPI", logTag, "setHiddenKeys", app.getPackageName() + " hides " + hiddenKeys.size() + " keys");
    }

    public static boolean isHiddenKey(String key) {
        return key != null && hiddenKeys.contains(key);
    }

    public void shutdown() {
        hiddenKeys.clear();
        LogUtil.logDebug("WebAPI", logTag, "shutdown", app.getPackageName());
    }
}
