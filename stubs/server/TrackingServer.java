// Stand-in for the tracking SDK's endpoint (net.jalvaren.sdk, AppDriverUtils.getBaseUrl():
// http://tracking.example/ and the sandbox http://sandbox.tracking.example/), on loopback port 80
// (Loopback); the test JVM's hosts file maps both names to 127.0.0.1. It knows each site's key
// (a test's or the start's own call, addSite) and keeps what reaches it: the sessions that
// SessionLogger posts to /r (one "data" form field per session JSON, signed with
// SHA-1("<session_id>,<key>")), the latest copy of each and how often each was posted, and the
// conversions (/cv) and GYRO events (/gyro) that a browser opens, signed with
// SHA-1("<site_id>,<event>,<identifier>,<key>"). A session post answers {"ip": the caller's address},
// as TrackingEvent.processResponse reads it; an event answers a redirect to its referrer (the event
// opened before it), else to its redirect (the app's own click URL), else a short page. Requests of
// an unknown site or with a wrong digest are refused (403) and kept nowhere.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TrackingServer implements HttpHandler {
    /** Site id -> key. */
    private final HashMap keys = new HashMap();
    /** Session id -> its latest copy (JSONObject). */
    private final HashMap sessions = new HashMap();
    /** Session id -> times posted. */
    private final HashMap posts = new HashMap();
    /** "site mode event click_id" of each event opened, in order ("cv"/"gyro" for the mode). */
    private final ArrayList events = new ArrayList();

    public static TrackingServer start() throws IOException {
        TrackingServer s = new TrackingServer();
        Loopback.serve(new String[] {"tracking.example", "sandbox.tracking.example"}, s);
        return s;
    }

    public void stop() {
        Loopback.close(this);
    }

    public synchronized void addSite(int id, String key) {
        keys.put("" + id, key);
    }

    /** The latest copy of the session, or null. */
    public synchronized JSONObject session(String id) {
        return (JSONObject) sessions.get(id);
    }

    /** How often the session was posted. */
    public synchronized int posts(String id) {
        Integer n = (Integer) posts.get(id);
        return n == null ? 0 : n.intValue();
    }

    /** Ids of the sessions received from the site. */
    public synchronized ArrayList sessions(int site) {
        ArrayList ids = new ArrayList();
        Object[] all = sessions.values().toArray();
        for (int i = 0; i < all.length; i++) {
            JSONObject s = (JSONObject) all[i];
            if (s.optInt("site_id") == site) {
                ids.add(s.optString("session_id"));
            }
        }
        return ids;
    }

    /** The events opened, "site mode event click_id", in order. */
    public synchronized ArrayList events() {
        return new ArrayList(events);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        String location = null;
        synchronized (this) {
            if (path.equals("/r")) {
                ArrayList data = new ArrayList();
                String[] pairs = Loopback.read(exchange.getRequestBody()).split("&");
                for (int i = 0; i < pairs.length; i++) {
                    if (pairs[i].startsWith("data=")) {
                        data.add(URLDecoder.decode(pairs[i].substring(5), "UTF-8"));
                    }
                }
                ArrayList valid = new ArrayList();
                for (int i = 0; i < data.size(); i++) {
                    try {
                        JSONObject s = new JSONObject((String) data.get(i));
                        String key = (String) keys.get(s.optString("site_id"));
                        if (key != null && sha1(s.getString("session_id") + "," + key).equals(s.optString("digest"))) {
                            valid.add(s);
                        }
                    } catch (Exception e) {
                        // not a session: refused below
                    }
                }
                if (valid.size() == data.size() && valid.size() > 0) {
                    for (int i = 0; i < valid.size(); i++) {
                        JSONObject s = (JSONObject) valid.get(i);
                        String id = s.optString("session_id");
                        sessions.put(id, s);
                        posts.put(id, Integer.valueOf(posts(id) + 1));
                    }
                    body = "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
                }
            } else if (path.equals("/cv") || path.equals("/gyro")) {
                HashMap q = Loopback.query(exchange.getRequestURI().getRawQuery());
                String site = (String) q.get("site_id");
                String key = (String) keys.get(site);
                String event = q.get("transaction") != null ? "purchase_" + q.get("transaction") : (String) q.get("advertisement");
                if (key != null && sha1(site + "," + event + "," + q.get("identifier") + "," + key).equals(q.get("digest"))) {
                    events.add(site + " " + path.substring(1) + " " + event + " " + q.get("click_id"));
                    location = (String) (q.get("referrer") != null ? q.get("referrer") : q.get("redirect"));
                    body = "<html><body>Thank you.</body></html>";
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(path.equals("/r") || path.equals("/cv") || path.equals("/gyro") ? 403 : 404, -1);
            exchange.close();
            return;
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }


    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
