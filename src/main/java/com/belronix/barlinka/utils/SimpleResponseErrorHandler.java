package com.belronix.barlinka.utils;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Treats no response as an error, so every status is passed through to the caller.
 */
public class SimpleResponseErrorHandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Reporting no error means RestTemplate never throws on 4xx or 5xx, so callers must check
        // the status themselves.
        return false;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // ignore
    }

}
