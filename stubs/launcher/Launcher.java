package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Stand-in for the phone that hosts the app: starts the app on Robolectric (see DeviceHost) and
 * keeps it running until the process is stopped.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
