// Stand-in for the tracker-list servers that the module fetches from: serves each file of a folder
// as /<file name> over HTTP on 127.0.0.1, on a free port.
package trackers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class ListServer {
    public static HttpServer start(File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
