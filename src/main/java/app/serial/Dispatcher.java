package app.serial;

import i5.a_2;
import i5.b_2;
import i5.p_2;
import q5.d_2;

import java.io.IOException;

/**
 * Results go to Callback rather than a return value; the callbacks throw the same exceptions as
 * dispatch.
 */
public interface Dispatcher {

    void dispatch(a_2 request, Callback response, d_2 context) throws p_2, IOException;

    interface Callback {

        void onComplete(b_2 response) throws p_2, IOException;

        void onElement(b_2 response) throws p_2, IOException;
    }
}
