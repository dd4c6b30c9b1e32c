/*
 * Sends JSON requests asynchronously on java.net.http. The builder takes the executor from the
 * platform and the Gson from the config manager, so request and response bodies use the same
 * snake_case naming as the settings files. Every call builds its request through request(), which
 * joins the URL to the base, sets a 15-second timeout and adds the fixed headers. exchange() then
 * fails the future on any non-2xx status; send decodes the body text with Gson, and downloadAsync
 * writes the body bytes to a file. After close, new calls get a failed future, while requests
 * already sent are left to finish.
 */
package dev.ua.theroer.magicutils.http;

import com.google.gson.Gson;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.platform.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Asynchronous JSON client on java.net.http with a base URL and fixed headers. */
public final class MagicHttpClient implements AutoCloseable {
    private final HttpClient http;
    private final Gson gson;
    private final String baseUrl;
    private final Map<String, String> headers;
    /**
     * Volatile, so a close on one thread is seen by calls made on another.
     */
    private volatile boolean closed;

    private MagicHttpClient(HttpClient http, Gson gson, String baseUrl, Map<String, String> headers) {
        this.http = http;
        this.gson = gson;
        this.baseUrl = baseUrl;
        this.headers = headers;
    }

    public static Builder builder(Platform platform, ConfigManager configManager) {
        return new Builder(platform, configManager.gson());
    }

    public <T> CompletableFuture<T> getJsonAsync(String path, Class<T> type) {
        return send(request(path).GET(), type);
    }

    public <T> CompletableFuture<T> postJsonAsync(String path, Object body, Class<T> type) {
        return send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))), type);
    }

    public CompletableFuture<Path> downloadAsync(String url, Path target) {
        // The URL also goes through request(), so a relative value is joined to the base URL, and
        // the fixed headers are sent with absolute URLs as well.
        return exchange(request(url).GET(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(body -> {
            try {
                // With default options, Files.write creates or truncates the target but does not
                // create parent directories. An IOException is wrapped unchecked so that it fails
                // the returned future.
                return Files.write(target, body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
    }

    private <T> CompletableFuture<T> send(HttpRequest.Builder request, Class<T> type) {
        return exchange(request, HttpResponse.BodyHandlers.ofString()).thenApply(body -> gson.fromJson(body, type));
    }

    private <B> CompletableFuture<B> exchange(HttpRequest.Builder request, HttpResponse.BodyHandler<B> handler) {
        if (closed) {
            return CompletableFuture.failedFuture(new IOException("closed"));
        }
        return http.sendAsync(request.build(), handler).thenApply(response -> {
            // Integer division keeps only the status class: 200 and 204 pass, 301 and 404 fail.
            // HttpClient does not follow redirects by default, so a redirect also fails.
            if (response.statusCode() / 100 != 2) {
                // Thrown as a CompletionException so the returned future fails with the
                // IOException as its cause.
                throw new CompletionException(
                        new IOException("HTTP " + response.statusCode() + " " + response.request().uri()));
            }
            return response.body();
        });
    }

    private HttpRequest.Builder request(String path) {
        // Plain concatenation: a base ending in "/v1" and a path "/users" give ".../v1/users", so
        // exactly one side must supply the slash.
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + path;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15));
        // Headers are added in builder order. HttpRequest.Builder.header adds rather than
        // replaces, so a fixed Content-Type would be sent twice on POST.
        headers.forEach(request::header);
        return request;
    }

    /** Collects the base URL and headers of a client. */
    public static final class Builder {
        private final Platform platform;
        private final Gson gson;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String baseUrl = "";

        private Builder(Platform platform, Gson gson) {
            this.platform = platform;
            this.gson = gson;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public MagicHttpClient build() {
            // The HttpClient runs its async work on the platform's executor. Map.copyOf makes the
            // headers immutable and throws on a null name or value.
            HttpClient http = HttpClient.newBuilder().executor(platform.asyncExecutor()).build();
            return new MagicHttpClient(http, gson, baseUrl, Map.copyOf(headers));
        }
    }
}
