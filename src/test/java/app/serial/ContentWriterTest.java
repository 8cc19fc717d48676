package app.serial;

import static org.junit.Assert.assertEquals;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.impl.io.DefaultClassicHttpResponseFactory;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.io.support.BasicHttpServerRequestHandler;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.protocol.BasicHttpContext;
import org.apache.hc.core5.http.protocol.RequestHandlerRegistry;
import org.junit.Test;

public class ContentWriterTest {

    /** The server resolves a route to an HttpRequestHandler and calls handle: a ContentWriter must write the answer. */
    @Test
    public void registeredContentWriterAnswersTheRequest() throws Exception {
        RequestHandlerRegistry<HttpRequestHandler> registry = new RequestHandlerRegistry<>();
        ContentWriter writer = (request, response, context) -> response.setCode(204);
        registry.register(null, "/push", writer);

        ClassicHttpResponse[] sent = new ClassicHttpResponse[1];
        new BasicHttpServerRequestHandler(registry, DefaultClassicHttpResponseFactory.INSTANCE).handle(
                new BasicClassicHttpRequest("POST", "/push"),
                new org.apache.hc.core5.http.io.HttpServerRequestHandler.ResponseTrigger() {
                    @Override
                    public void sendInformation(ClassicHttpResponse response) {
                    }

                    @Override
                    public void submitResponse(ClassicHttpResponse response) {
                        sent[0] = response;
                    }
                },
                new BasicHttpContext());

        assertEquals(204, sent[0].getCode());
    }
}
