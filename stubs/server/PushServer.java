// Stand-in for the publisher's push server, on loopback port 80 (Loopback) as service.example: the
// test JVM's hosts file maps the name to 127.0.0.1. It keeps its state from the requests: the
// devices registered by /push/message_register.php (deviceId = the GCM registration id, appName,
// my_imei, my_mac), and the receive log of /push/put_receivelog.php (app_id, my_imei, my_mac), which
// answers "1" when the app on that device is registered (the log is kept) and "0" when it is not.
// It also serves the new-work list that the push notification opens: GET /list/new_work.txt gives
// the newest work's short name (404 while it has none), GET /list/NAME that work's page.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PushServer implements HttpHandler {
    /** Short names of the works, newest first. */
    public final ArrayList works = new ArrayList();
    /** Registration id -> {appName, my_imei, my_mac}. */
    private final HashMap devices = new HashMap();
    /** "appName my_imei my_mac" of each logged receipt, in order. */
    private final ArrayList received = new ArrayList();

    /** Starts serving service.example with the given works, newest first. */
    public static PushServer start(String[] works) throws IOException {
        PushServer s = new PushServer();
        for (int i = 0; i < works.length; i++) {
            s.works.add(works[i]);
        }
        Loopback.serve(new String[] {"service.example"}, s);
        return s;
    }

    public void stop() {
        Loopback.close(this);
    }

    /** The registration ids of the app's devices. */
    public synchronized ArrayList devices(String appName) {
        ArrayList ids = new ArrayList();
        Iterator it = devices.keySet().iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            if (((String[]) devices.get(id))[0].equals(appName)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** How many receipts the app's devices logged. */
    public synchronized int received(String appName) {
        int n = 0;
        for (int i = 0; i < received.size(); i++) {
            if (((String) received.get(i)).startsWith(appName + " ")) {
                n++;
            }
        }
        return n;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        HashMap params = Loopback.query(query);
        HashMap form = Loopback.query(Loopback.read(exchange.getRequestBody()));
        String body = null;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            if (name.equals("message_register.php")) {
                String id = (String) params.get("deviceId");
                if (id != null && id.length() > 0) {
                    devices.put(id, new String[] {String.valueOf(params.get("appName")),
                            String.valueOf(params.get("my_imei")), String.valueOf(params.get("my_mac"))});
                    body = "1";
                } else {
                    body = "0";
                }
            } else if (name.equals("put_receivelog.php")) {
                String device = form.get("app_id") + " " + form.get("my_imei") + " " + form.get("my_mac");
                body = "0";
                Iterator it = devices.values().iterator();
                while (it.hasNext()) {
                    String[] d = (String[]) it.next();
                    if (device.equals(d[0] + " " + d[1] + " " + d[2])) {
                        received.add(device);
                        body = "1";
                        break;
                    }
                }
            } else if (path.startsWith("/list/") && name.equals("new_work.txt")) {
                body = works.isEmpty() ? null : (String) works.get(0);
            } else if (path.startsWith("/list/") && works.contains(name)) {
                body = "<html><body><h1>" + name + "</h1></body></html>";
                type = "text/html; charset=utf-8";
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
