/*
 * Stand-in for the version service and download host that OtaUpdateManager calls, which can't be
 * had here. An HTTPS server on localhost at a free port: GET /api/mobile/version describes the
 * published release (its SHA-256 computed from the file), GET /download/<file name> sends that
 * file with its Content-Length, and any other path gets 404. Used by the tests only.
 */
package com.renteza.cmehelper.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class OtaVersionServer implements AutoCloseable {
    final AtomicInteger versionRequests = new AtomicInteger();
    /** Where downloadUrl points; the server's own HTTPS address unless set otherwise. */
    volatile String downloadBase;

    private final HttpsServer server;
    private volatile File release;
    private volatile JSONObject data;

    OtaVersionServer(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/mobile/version", this::version);
        server.createContext("/download/", this::download);
        server.start();
        downloadBase = base();
    }

    String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Publishes a release file; its hash is taken now, as a release server does on upload. */
    void publish(File apk, int versionCode, String versionName, String releaseNotes, boolean mandatory)
            throws Exception {
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            sha256.append(String.format("%02x", value & 0xff));
        }
        release = apk;
        data = new JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("sha256", sha256.toString())
                .put("releaseNotes", releaseNotes)
                .put("mandatory", mandatory);
    }

    private void version(HttpExchange exchange) throws IOException {
        versionRequests.incrementAndGet();
        JSONObject answer = new JSONObject();
        try {
            if (data == null) {
                answer.put("success", false).put("message", "暂无可用的版本");
            } else {
                data.put("downloadUrl", downloadBase + "/download/" + release.getName());
                answer.put("success", true).put("message", "").put("data", data);
            }
        } catch (Exception error) {
            throw new IOException(error);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        if (release == null || !exchange.getRequestURI().getPath().equals("/download/" + release.getName())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(release.toPath()));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
