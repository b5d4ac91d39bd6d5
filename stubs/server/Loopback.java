// Loopback ports 80 (http) and 443 (https, with the certificate in the test resources, loopback.p12,
// which names every host below and which the test JVM trusts), shared by the stand-in servers: the
// test JVM's hosts file maps each host name that the code names to 127.0.0.1, and the listeners hand
// each request to the stand-in that serves its Host header's name (no such stand-in: 404).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Loopback implements HttpHandler {
    public static final int PORT = 80;
    public static final int HTTPS_PORT = 443;
    private static final char[] PASSWORD = "loopback".toCharArray();

    private static HttpServer server;
    private static HttpsServer https;
    /** Host name -> its stand-in. */
    private static final HashMap hosts = new HashMap();

    /** The stand-in serves these host names, on ports 80 and 443, until close. */
    public static synchronized void serve(String[] names, HttpHandler handler) throws IOException {
        if (server == null) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                InputStream in = Loopback.class.getResourceAsStream("/loopback.p12");
                keys.load(in, PASSWORD);
                in.close();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (IOException e) {
                secure.stop(0);
                throw e;
            } catch (Exception e) {
                secure.stop(0);
                throw new IOException(e.toString());
            }
            https = secure;
            server.createContext("/", new Loopback());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            https.createContext("/", new Loopback());
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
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
            https.stop(0);
            https = null;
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
