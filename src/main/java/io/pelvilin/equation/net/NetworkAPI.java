/*
 * Sends every request through send, which joins the base URL and path, adds an optional
 * authorization header, and turns any non-2xx status or interruption into an IOException.
 * getStorageAuth fetches storage credentials with a request that has no authorization header.
 * StorageNetworkAPI, built here, uses send for the storage endpoints.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The Signal service over HTTP, at a base URL. */
public class NetworkAPI {

    private final String url;
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Created in the field initializer with this; its constructor only keeps the reference.
     */
    private final StorageNetworkAPI storageNetworkAPI = new StorageNetworkAPI(this);

    public NetworkAPI(String url) {
        this.url = url;
    }

    public StorageNetworkAPI getStorageNetworkAPI() {
        return storageNetworkAPI;
    }

    /** Storage credentials as a Basic authorization header. */
    public String getStorageAuth() throws IOException {
        JsonNode json = new ObjectMapper().readTree(send("GET", "/v1/storage/auth", null, null).body());
        // With username u and password p this becomes u:p and the header Basic dTpw. Each call
        // makes a new request, so the credentials are never cached here.
        String credentials = json.get("username").asText() + ":" + json.get("password").asText();
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public void sendMessage(String destination, byte[] content) throws IOException {
        send("PUT", "/v1/messages/" + destination, null, content);
    }

    /** An answer outside 2xx is an IOException. */
    HttpResponse<byte[]> send(String method, String path, String auth, byte[] body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (auth != null) {
            request.header("Authorization", auth);
        }
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
            // and throws.
            if (response.statusCode() / 100 != 2) {
                throw new IOException(method + " " + path + ": " + response.statusCode());
            }
            return response;
        } catch (InterruptedException e) {
            // The interruption becomes an IOException subclass, so callers handle a single
            // exception type.
            throw new InterruptedIOException(e.getMessage());
        }
    }
}
