/*
 * Serves HTTPS on the loopback interface, port 443, with the key in target/notice.p12. It answers
 * /user/getApp.php with a JSON notice set for the aid in the query, or 404 when none is set.
 */
package com.ixrobex.htxdrcsh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the notice server at https://notice.example, which can't be had here. It answers
 * GET /user/getApp.php?aid=ID on 127.0.0.1:443 with 200 and {"app_notice": "<the notice set for ID>"},
 * or 404 for an app id with no notice. Its certificate, for notice.example, is target/notice.p12, made
 * by the build with keytool; the JVM that hosts the app resolves notice.example through stubs/hosts
 * and trusts that store (see pom.xml). Whoever starts it sets its notices.
 */
public class NoticeServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Map<String, String> notices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public NoticeServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/notice.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/user/getApp.php", this::answer);
        server.start();
    }

    public void setNotice(String appId, String notice) {
        notices.put(appId, notice);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String notice = null;
        String query = exchange.getRequestURI().getQuery();
        for (String param : (query == null ? "" : query).split("&")) {
            if (param.startsWith("aid=")) notice = notices.get(param.substring(4));
        }
        if (notice == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body;
            try {
                body = new JSONObject().put("app_notice", notice).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
