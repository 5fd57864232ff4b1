package com.valdezo.vrsandroidplugin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowCloseGuard;

/** Tour zips for the tests: entries are given as name, content pairs; a name ending in / is a folder. */
final class Tours {

    /**
     * Expects an even count of arguments; an odd count throws ArrayIndexOutOfBoundsException at
     * the last name. A folder entry takes empty content, e.g. zip("img/", "", "img/a.txt", "A")
     * gives two entries.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static File write(File file, byte[] content) throws IOException {
        // Creates missing parent folders, so a file can be placed in a tour folder that doesn't
        // exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Serves content at /tour.zip on 127.0.0.1; the caller stops the server. */
    static HttpServer serve(byte[] content) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tour.zip", exchange -> {
            // The length is sent up front, so the client gets a Content-Length and reads exactly
            // these bytes.
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Cursors not closed yet: Robolectric's CloseGuard keeps each one open. */
    static long openCursors() {
        // A test expecting zero uses this count to show that every cursor it caused was closed.
        return ShadowCloseGuard.getErrors().stream()
                .filter(error -> error.getMessage().contains("AbstractCursor.close")).count();
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tour.zip";
    }
}
