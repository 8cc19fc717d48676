/*
 * Starts WebAPIJob through a Robolectric ServiceController with web access on and webPassword
 * cleared, then delivers the certificate once the first start has run. It takes the start request
 * this causes from Robolectric's records, feeds it to the same controller and polls port 5124
 * until the stylesheet is served.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.webhandler.WebServerFixture;

import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIJob;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CertificateReceiverTest {

    /** The HTTPS listener gives up without a certificate; the certificate's arrival starts it again. */
    @Test
    public void certificateArrivingLaterStartsTheHttpsListener() throws Exception {
        WebServerFixture.waitForFreePorts(5124);
        Application app = RuntimeEnvironment.getApplication();
        SettingsProvider.getInstance(app).putBoolean("web_api_webaccess_enable", true);
        SettingsProvider.getInstance(app).putString("webPassword", null);
        // Emptied so that getNextStartedService below can only return a start requested during
        // this test.
        shadowOf(app).clearStartedServices();
        ServiceController<WebAPIJob> service = Robolectric.buildService(WebAPIJob.class).create().startCommand(0, 1);
        try {
            Thread.sleep(1000); // the listener finds no certificate and stops
            WebServerFixture.deliverCertificate(app);
            // Robolectric only records this start request, so nothing runs until the test passes
            // it on below, after checking that it names WebAPIJob.
            Intent restart = shadowOf(app).getNextStartedService();
            assertEquals(WebAPIJob.class.getName(), restart.getComponent().getClassName());
            // The same controller is used, so onStartCommand runs again on the existing instance,
            // and startId 2 follows the first start's 1.
            service.withIntent(restart).startCommand(0, 2);

            int code = 0;
            long deadline = System.currentTimeMillis() + 20000;
            while (code == 0) {
                try {
                    code = WebServerFixture.open("/css/style.css").getResponseCode();
                } catch (IOException notYet) {
                    // A refused connection keeps code at 0, so the loop retries every 100 ms and
                    // fails once the 20-second deadline has passed.
                    assertTrue("HTTPS listener not started", System.currentTimeMillis() < deadline);
                    Thread.sleep(100);
                }
            }
            assertEquals(200, code);
        } finally {
            service.destroy();
        }
    }
}
