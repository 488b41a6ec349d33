package com.fentedex.obd.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Shared by the HTTP stand-ins: serves one path on this machine's loopback at a free port. */
public final class Loopback {
    private Loopback() {}

    public record Reply(int status, String body) {}

    public interface Handler { Reply handle(HttpExchange exchange) throws Exception; }

    /** Returns the address of the path served. */
    public static String serve(String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            Reply reply;
            try { reply = handler.handle(exchange); } catch (Exception e) { reply = new Reply(500, String.valueOf(e)); }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Reads a text file that sits beside the stand-ins in stubs/. */
    public static String text(String name) throws IOException {
        try (InputStream in = Loopback.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
