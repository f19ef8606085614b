/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serves the placeholder images that the data names, GET /images/<name>.png. */
final class ImageFiles implements HttpHandler {
    private final Path directory;

    ImageFiles(Path directory) {
        this.directory = directory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/images/".length());
            Path file = directory.resolve(name);
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod()) || name.contains("/")
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
