/*
 * Sends one NotificationEvent per call over a fresh HttpURLConnection. The event is serialized
 * straight into the request body, then the response is read fully and the connection closed before
 * the status is judged. The token set through addAuthToken is kept on the instance and sent with
 * every later call; without it, no auth header is sent.
 */
package io.milerix.platform.notification.common.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.notification.common.model.NotificationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Posts events as JSON to the platform's notification service at http://host:port/notifications,
 * with the auth token in the X-Auth-Token header.
 */
public class NotificationClient {
    public static final String EVENTS_PATH = "/notifications";
    /**
     * Null fields are left out of the JSON, and dates are written as text rather than epoch
     * numbers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final NotificationClientConfig config;
    private String authToken;

    public NotificationClient(NotificationClientConfig config) {
        this.config = config;
    }

    public void addAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String publishEvent(NotificationEvent event) {
        try {
            // Host and port must both be set; the Integer port is unboxed to int here.
            URL url = new URL("http", config.getHostName(), config.getPort(), EVENTS_PATH);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten seconds to connect and thirty to read; a timeout surfaces as an IOException and
            // then as UncheckedIOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (authToken != null) {
                connection.setRequestProperty(ApiUtil.AUTH_HEADER, authToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, event);
            }
            int code = connection.getResponseCode();
            String body;
            // A status of 400 or above is read from the error stream, which may be null, in which
            // case the body is empty.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            // The body goes into the message so the service's own error text reaches the caller.
            if (code >= 400) {
                throw new IOException("Notification service answered " + code + ": " + body);
            }
            return body;
        } catch (IOException e) {
            // Each I/O failure, including an error status, is rethrown unchecked, so callers need
            // no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
