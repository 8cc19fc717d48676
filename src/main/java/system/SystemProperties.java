package system;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (ro.*, persist.*) through the platform's hidden
 * android.os.SystemProperties. Never returns null: an unset or unreadable property gives "".
 */
public class SystemProperties {

    private static Method getMethod;

    public static String get(String key) {
        try {
            if (getMethod == null) {
                getMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            }
            String value = (String) getMethod.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
