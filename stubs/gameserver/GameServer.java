/*
 * Stand-in for the game's servers (stubs/), on this machine only: the login check (/login), the
 * prepay order (/prepay) and, under every other path, the files of one folder (the updater's
 * serverlist.xml, patch zips and apks), honouring "RANGE: bytes=N-" so a download resumes.
 * Start: java -cp target/classes gameserver.GameServer [port] [folder] [publicKey]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    public static final int PORT = 18765;

    private static final AtomicInteger sOrders = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : ".");
        start(port, folder, args.length > 2 ? args[2] : null);
        System.out.println("game server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }

    /** publicKey, when given, is the key that a prepay order's sign must be made with. */
    public static HttpServer start(int port, final File folder, final String publicKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = readForm(exchange);
            String uid = form.get("uid");
            if (isEmpty(uid) || isEmpty(form.get("data"))) {
                reply(exchange, "{\"ret_status\":0,\"msg\":\"uid or session missing\"}");
                return;
            }
            String token = UUID.nameUUIDFromBytes((uid + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).toString();
            reply(exchange, "{\"ret_status\":1,\"data\":{\"userId\":\"" + md5(uid).substring(0, 12) + "\",\"token\":\"" + token + "\"}}");
        });
        server.createContext("/prepay", exchange -> {
            Map<String, String> form = readForm(exchange);
            String expected = md5(form.get("userName") + form.get("cpId") + form.get("gameId") + publicKey);
            if (isEmpty(form.get("userName")) || (publicKey != null && !expected.equals(form.get("sign")))) {
                reply(exchange, "{\"result\":0,\"msg\":\"bad order\"}");
                return;
            }
            reply(exchange, "{\"result\":1,\"payMentId\":\"" + System.currentTimeMillis() + sOrders.incrementAndGet() + "\"}");
        });
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length() - from);
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skip(from);
                in.transferTo(out);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
