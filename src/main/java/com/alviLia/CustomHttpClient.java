/*
 * Sends one POST over HttpURLConnection: it sets both timeouts, writes the body as UTF-8 form
 * data, reads the whole reply into memory and decodes it as UTF-8, then disconnects in the finally
 * block whether or not a step threw. A reply status of 400 or more makes getInputStream throw, so
 * callers get an exception, not an error body.
 */
package com.alviLia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form body to a URL and returns the reply body. Any failure throws, and the callers
 * catch it.
 */
public class CustomHttpClient {

    /**
     * Milliseconds: 15 seconds to connect and, separately, up to 15 seconds for each read.
     */
    private static final int TIMEOUT = 15000;

    public static String executeHttpPost(String url) throws Exception {
        return executeHttpPost(url, "");
    }

    public static String executeHttpPost(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    reply.write(buffer, 0, n);
                return reply.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
