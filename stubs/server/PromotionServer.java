// Stand-in for the publisher's promotion server, on loopback: the settings' web_new and web_list
// point here (http://127.0.0.1:8111/list/...). It holds the publisher's works, newest first, and
// answers from them: GET /list/new_work.txt gives the newest work's short name (404 while it has
// none), GET /list/index.html the product list page, whose banners call the page bridge
// android.onClickBanner(name, url), GET /list/NAME that work's page. It counts the requests.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class PromotionServer implements HttpHandler {
    public static final int PORT = 8111;

    /** Short names of the works, newest first. */
    public final ArrayList works = new ArrayList();
    /** Path -> how often it was asked for. */
    private final HashMap asked = new HashMap();
    private HttpServer server;

    /** Starts the server on 127.0.0.1:PORT with the given works, newest first. */
    public static PromotionServer start(String[] works) throws IOException {
        PromotionServer s = new PromotionServer();
        for (int i = 0; i < works.length; i++) {
            s.works.add(works[i]);
        }
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.server.createContext("/list/", s);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** How often the path was asked for. */
    public synchronized int asked(String path) {
        Integer n = (Integer) asked.get(path);
        return n == null ? 0 : n.intValue();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/list/".length());
        String body = null;
        String type = "text/html; charset=utf-8";
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            asked.put(path, Integer.valueOf(asked(path) + 1));
            if (name.equals("new_work.txt")) {
                body = works.isEmpty() ? null : (String) works.get(0);
                type = "text/plain; charset=utf-8";
            } else if (name.equals("index.html")) {
                StringBuffer page = new StringBuffer("<html><body>");
                for (int i = 0; i < works.size(); i++) {
                    String work = (String) works.get(i);
                    page.append("<p><a href=\"#\" onclick=\"android.onClickBanner('" + work + "', 'http://127.0.0.1:"
                            + PORT + "/list/" + work + "'); return false;\">" + work + "</a></p>");
                }
                body = page.append("</body></html>").toString();
            } else if (works.contains(name)) {
                body = "<html><body><h1>" + name + "</h1></body></html>";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
