/*
 * Reads the full body of an already-configured URLConnection as one UTF-8 string and turns HTTP
 * error statuses into short IOExceptions.
 */
package com.cyvivio.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class URLUtils {

    private URLUtils() {
    }

    /**
     * Reads the whole body as UTF-8 text. An HTTP error status becomes an IOException that names
     * only the status: the URLs of the callers carry passwords, and the JDK's own message would
     * repeat the URL.
     */
    public static String readUrlResult(URLConnection connection) throws IOException {
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            // The status is checked before getInputStream is called. A 404 or 500 therefore fails
            // here with only its number, while 2xx and 3xx replies go on to have their body read.
            if (code >= 400) {
                throw new IOException("HTTP response code: " + code);
            }
        }
        // The body is loaded into memory whole, and try-with-resources closes the stream. An empty
        // body yields "".
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
