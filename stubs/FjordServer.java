// Stand-in for the Fjord chat server, which cannot be had here: just the two things the app asks of it.
// Run: java stubs/FjordServer.java PORT TOKEN FILE   (listens on 127.0.0.1 only)
//   HEAD or GET /                  -> 200
//   GET /api/chat/conversations    -> 200 with FILE (a JSON list like [{"id":1,"lastMessage":{"id":10}}])
//                                     when the Cookie carries FORTAKEN=TOKEN, else 401
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FjordServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path conversations = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/") && (method.equals("HEAD") || method.equals("GET"))) {
                reply(exchange, 200, null);
            } else if (path.equals("/api/chat/conversations") && method.equals("GET")) {
                if (hasToken(exchange, token)) {
                    reply(exchange, 200, Files.readAllBytes(conversations));
                } else {
                    reply(exchange, 401, null);
                }
            } else {
                reply(exchange, 404, null);
            }
        });
        server.start();
        System.out.println("Fjord server stand-in on http://127.0.0.1:" + port + "/");
    }

    private static boolean hasToken(HttpExchange exchange, String token) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        return cookies != null
                && Arrays.stream(cookies.split(";")).map(String::trim).anyMatch(("FORTAKEN=" + token)::equals);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
