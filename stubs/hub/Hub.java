// Stand-in for the shop's order hub, which cannot be had here: an HTTP/1.1 server on 127.0.0.1 that
// keeps the body POSTed to a path and returns it on a GET of that path, 404 where nothing was posted.
// Each answer carries Content-Length. Run: java stubs/hub/Hub.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Hub {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> posted = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            int status = 405;
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(path, exchange.getRequestBody().readAllBytes());
                status = 201;
            } else if (exchange.getRequestMethod().equals("GET")) {
                body = posted.get(path);
                status = body == null ? 404 : 200;
            }
            // -1 sends Content-Length: 0; a length of 0 would mean chunked.
            exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("hub on http://127.0.0.1:" + args[0]);
    }
}
