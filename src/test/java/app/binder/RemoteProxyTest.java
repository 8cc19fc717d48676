package app.binder;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binder proxy base of the identity service's calls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {

    @Test
    public void oneWayCallCarriesItsCode() {
        List<Integer> codes = new ArrayList<>();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                codes.add(code);
                return true;
            }
        };
        new RemoteProxy(remote, app.service.MdaCallback.DESCRIPTOR) {
            void send() {
                transactOneWay(2, obtainRequestParcel());
            }
        }.send();

        assertEquals(List.of(2), codes);
    }
}
