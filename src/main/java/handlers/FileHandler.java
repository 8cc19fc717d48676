/*
 * Streams the requested file into the HTTP response by handing both to a FileDownloader.
 */
package handlers;

import org.apache.hc.core5.http.ClassicHttpResponse;

import webapi.FileDownloader;

public class FileHandler {

    void serveFile(String requestedFile, ClassicHttpResponse response) {
        new FileDownloader(requestedFile, response).send();
    }
}
