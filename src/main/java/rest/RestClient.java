/*
 * Opens a connection for the Request's URI and applies its method, timeouts and headers. It writes
 * the JSON body when there is one, then reads the status and the body or error body into a
 * Response. An IOException is logged and turned into code -1 with a null body, and once opened,
 * the connection is disconnected in finally.
 */
package rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import logger.Logger;

/** Sends one Request over HTTP(S) with HttpURLConnection and reads the answer. */
public class RestClient {
    private final Request request;

    public RestClient(Request request) {
        this.request = request;
    }

    /**
     * Never throws for network trouble: a call that fails to connect or read gives a Response
     * with code -1 and no body.
     */
    public Response executeRequest() {
        HttpURLConnection connection = null;
        try {
            Logger.verbose("RestClient executeRequest() : " + request);
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            connection.setRequestMethod(request.requestType.name());
            connection.setConnectTimeout(request.timeoutMillis);
            connection.setReadTimeout(request.timeoutMillis);
            // Set before the caller's headers, so a caller header named Accept replaces it.
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                byte[] body = request.body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Set after the caller's headers, so it wins over any Content-Type they carry when
                // there is a body.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is in UTF-8 bytes, not characters: the body {"a":"é"} is 9 characters
                // but 10 bytes.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their text on the error stream, which may be null; then
            // the body stays null.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Response response = new Response(code, stream == null ? null : readFully(stream));
            Logger.verbose("RestClient executeRequest() : " + response);
            return response;
        } catch (IOException e) {
            Logger.error("RestClient executeRequest() : " + request.uri, e);
            return new Response(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream stream) throws IOException {
        // Closes the stream it was given once it has been read; the whole body is buffered in
        // memory and decoded as UTF-8.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
