// Loopback port 80, shared by the stand-in servers: the test JVM's hosts file maps each host name
// that the code names to 127.0.0.1, and one listener hands each request to the stand-in that serves
// its Host header's name (no such stand-in: 404).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

public final class Loopback implements HttpHandler {
    public static final int PORT = 80;

    private static HttpServer server;
    /** Host name -> its stand-in. */
    private static final HashMap hosts = new HashMap();

    /** The stand-in serves these host names, on port 80, until close. */
    public static synchronized void serve(String[] names, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", new Loopback());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        for (int i = 0; i < names.length; i++) {
            hosts.put(names[i], handler);
        }
    }

    /** The stand-in's names are no longer served; the listener ends with the last. */
    public static synchronized void close(HttpHandler handler) {
        Iterator it = hosts.values().iterator();
        while (it.hasNext()) {
            if (it.next() == handler) {
                it.remove();
            }
        }
        if (hosts.isEmpty() && server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler handler;
        synchronized (Loopback.class) {
            handler = (HttpHandler) hosts.get(host.toLowerCase());
        }
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            handler.handle(exchange);
        }
    }

    /** A request body as text. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** The values of a form or query (name=value&...), decoded. */
    static HashMap query(String raw) throws IOException {
        HashMap q = new HashMap();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
