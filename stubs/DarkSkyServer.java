/*
 * Stand-in for the Dark Sky forecast service (closed, and served by no package), for runs and tests.
 * Run: java stubs/DarkSkyServer.java PORT KEY TEMPERATURE   (PORT 0 takes a free one)
 * GET /forecast/KEY/LAT,LON answers the current TEMPERATURE at that position; another key gets 403,
 * a position that isn't two numbers 400. Prints "listening on PORT" once it serves.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DarkSkyServer {

    public static void main(String[] args) throws Exception {
        String key = args[1];
        String temperature = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/forecast/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            int status = 200;
            String body = "";
            String[] position = path.length == 4 ? path[3].split(",") : new String[0];
            if (path.length != 4 || !path[2].equals(key)) {
                status = 403;
            } else if (position.length != 2) {
                status = 400;
            } else {
                try {
                    // The body holds only position and currently.temperature, unlike Dark Sky,
                    // whose forecast carries many more fields.
                    body = "{\"latitude\":" + Double.parseDouble(position[0]) + ",\"longitude\":"
                            + Double.parseDouble(position[1]) + ",\"currently\":{\"temperature\":" + temperature + "}}";
                } catch (NumberFormatException e) {
                    status = 400;
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
