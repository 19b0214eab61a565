/*
 * Stand-in for the vendor's licence server, which can't be had here: a small HTTP server on this
 * machine, started with `java stubs/LicenseServer.java PORT`. It refuses every board: whatever
 * serial number it is asked about (the query sn=...), it answers 16 and prints that serial number
 * on a line of its own.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String serial = "";
            for(String pair : query == null ? new String[0] : query.split("&"))
                if(pair.startsWith("sn="))
                    serial = URLDecoder.decode(pair.substring(3), "UTF-8");
            System.out.println(serial);
            System.out.flush();
            byte[] body = "16".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
