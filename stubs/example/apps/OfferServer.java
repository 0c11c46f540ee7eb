// Stand-in for the offer server at apps.example: a JDK HTTP server on loopback that serves the files of a folder
// by the request's path (/offers/pokemons.html, /offers/pokemons.png). The app keeps its URL; the JVM's
// http.proxyHost and http.proxyPort point its requests here. Run: java stubs/example/apps/OfferServer.java FOLDER PORT
package example.apps;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class OfferServer
{
    public static HttpServer start(final File folder, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on " + server.getAddress());
    }
}
