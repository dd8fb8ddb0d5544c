/*
 * Stand-in for the licence server, which is not rebuilt here. It answers every request with "false": it always
 * refuses, whatever the key, setting or argument. Run it as: java stubs/LicenseServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "false".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in refusing on port " + args[0]);
    }

}
