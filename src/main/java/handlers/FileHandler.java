package handlers;

import http.HttpResponse;

import webapi.FileDownloader;

public class FileHandler {

    /**
     * Hands the requested path and response to FileDownloader, which sends it.
     */
    void serveFile(String requestedFile, HttpResponse response) {
        new FileDownloader(requestedFile, response).send();
    }
}
