package handlers;

import http.HttpRequest;
import http.HttpResponse;

import app.serial.ContentWriter;
import app.telephony.LogUtil;

import message.MethodExtractor;

import protocol.RequestContext;

public class MoveRequestHandler implements ContentWriter {

    /**
     * Only GET is answered, with a 302 to the same Host and URI over https. If building the
     * location throws, the 302 goes out without a Location header. Other methods get nothing.
     */
    @Override
    public void writeContent(HttpRequest request, HttpResponse response, RequestContext context) {
        if (new MethodExtractor(request).getMethod().equalsIgnoreCase("get")) {
            response.setStatus(302);
            String locationReq = "";

            try {
                locationReq = "https://" + request.getFirstHeader("Host").getValue() + request.getRequestUri();
                response.addHeader("Location", locationReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.info("WebAPI", "MoveRequestHandler", "handle", " Request moved to" + locationReq);
        }
    }
}
