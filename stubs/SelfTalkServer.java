/*
 * Stand-in for the Self Talk server, which can't be had here. It is not the real server: a small
 * HTTP server on loopback that serves the four endpoints the app calls, keeping everything as
 * files in one folder.
 *
 *   java stubs/SelfTalkServer.java <folder> [port]      (port 0 or none: any free port)
 *
 * setque01.php       form id=q<id>&ver=<ver>&content=<text>: keeps the decoded text in
 *                    <folder>/q<id>.txt, replies Success
 * getans02.php,      body id=a<id>: replies with the text of <folder>/a<id>.txt, the answer someone
 * getans01.php       has put for that question, else Error
 * selftalkstat01.php appends the body as a line to <folder>/stats.log, replies Success
 *
 * Its first line of output names the address to give the app: -Dselftalk.server=<address>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class SelfTalkServer {

    private static Path folder;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/SelfTalkServer.java <folder> [port]");
            System.exit(2);
        }
        folder = Files.createDirectories(Paths.get(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/software/selftalkmsg/", SelfTalkServer::handle);
        server.start();
        System.out.println("Self Talk stand-in serving http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().replace("/software/selftalkmsg/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        switch (endpoint) {
            case "setque01.php":
                reply = question(body);
                break;
            case "getans01.php":
            case "getans02.php":
                reply = answer(body);
                break;
            case "selftalkstat01.php":
                Files.write(folder.resolve("stats.log"), (body + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply = "Success";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The body is a form whose values are form-encoded, read as a form parser reads it: pairs
    // split at "&", each name and value split at its first "=".
    private static String question(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String id = form.getOrDefault("id", "");
        if (!id.matches("q\\d+") || !form.containsKey("ver") || !form.containsKey("content")) {
            return "Error";
        }
        Files.write(folder.resolve(id + ".txt"), form.get("content").getBytes(StandardCharsets.UTF_8));
        return "Success";
    }

    private static String answer(String body) throws IOException {
        String id = body.startsWith("id=") ? URLDecoder.decode(body.substring(3), StandardCharsets.UTF_8) : "";
        Path file = folder.resolve(id + ".txt");
        if (!id.matches("a\\d+") || !Files.exists(file)) {
            return "Error";
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
