// Stand-in for the CA Reward offer wall's servers (app.reward.media): the wall pages
// (http://car.mobadme.jp/spg/spnew/<owner>/<media>/index.php, whose rows link the ads' detail pages
// on the wall's own host http://web.adnetwork.example/spg/spnew/<owner>/<media>/detail.php?ad=<cid>),
// the time check (http://web.adnetwork.example/spg/time_check.html: its Date header) on loopback port
// 80, the point service's API (https://rest.pointservice.example/reward/newapi/...: ApiGetId2 issues
// an afid for a user and ad when the request's key is sha512("api_key:user_id:m_id:c_id"); ApiUidGet
// and ApiUidPut keep each user's cipher uuid and its date) and the action report
// (https://adnetwork.example/ac/action.php) on loopback port 443 (Loopback, with its certificate). The test JVM's hosts file maps the names to
// 127.0.0.1. It keeps its state from the requests: the afids it issued, the uuids stored, the actions
// reported (a second report of the same ad and afid: "ERROR: action is registered"). The media with
// their api keys and the ads (cid, name, the scheme of the advertised app) are a test's own calls.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;


public class CarmServer implements HttpHandler {

    /** "owner/media" -> the media's api key. */
    private final HashMap media = new HashMap();
    /** The ads in order: {cid, name, scheme}. */
    private final ArrayList ads = new ArrayList();
    /** "user cid" -> the afid issued. */
    private final HashMap afids = new HashMap();
    /** "platform owner user" -> {cipher uuid, date}. */
    private final HashMap uuids = new HashMap();
    /** The actions reported: {cid, afid, uid}. */
    private final ArrayList actions = new ArrayList();

    public static CarmServer start() throws IOException {
        CarmServer s = new CarmServer();
        Loopback.serve(new String[] {"car.mobadme.jp", "web.adnetwork.example", "rest.pointservice.example", "adnetwork.example"}, s);
        return s;
    }

    public void stop() {
        Loopback.close(this);
    }

    public synchronized void addMedia(String owner, String mediaId, String apiKey) {
        media.put(owner + "/" + mediaId, apiKey);
    }

    public synchronized void addAd(String cid, String name, String scheme) {
        ads.add(new String[] {cid, name, scheme});
    }

    /** The afid issued to the user for the ad, or null. */
    public synchronized String afid(String user, String cid) {
        return (String) afids.get(user + " " + cid);
    }

    /** The user's stored cipher uuid and its date, or null. */
    public synchronized String[] uuid(String platform, String owner, String user) {
        return (String[]) uuids.get(platform + " " + owner + " " + user);
    }

    /** Stores the user's cipher uuid and its date, as ApiUidPut does. */
    public synchronized void putUuid(String platform, String owner, String user, String uuid, String date) {
        uuids.put(platform + " " + owner + " " + user, new String[] {uuid, date});
    }

    /** The actions reported, each {cid, afid, uid}. */
    public synchronized ArrayList actions() {
        return new ArrayList(actions);
    }

    private String[] ad(String cid) {
        for (int i = 0; i < ads.size(); i++) {
            String[] ad = (String[]) ads.get(i);
            if (ad[0].equals(cid)) {
                return ad;
            }
        }
        return null;
    }

    private String mediaKey(String mediaId) {
        Object[] names = media.keySet().toArray();
        for (int i = 0; i < names.length; i++) {
            if (((String) names[i]).endsWith("/" + mediaId)) {
                return (String) media.get(names[i]);
            }
        }
        return null;
    }

    static String sha512(String text) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        HashMap query = Loopback.query(exchange.getRequestURI().getRawQuery());
        String body = null;
        synchronized (this) {
            if (host.equals("car.mobadme.jp") && path.startsWith("/spg/spnew/") && parts.length == 6
                    && name.equals("index.php") && media.containsKey(parts[3] + "/" + parts[4])) {
                // the wall: a row for each ad, linking its detail page
                StringBuffer html = new StringBuffer("<html><body><ul>");
                for (int i = 0; i < ads.size(); i++) {
                    String[] ad = (String[]) ads.get(i);
                    html.append("<li><a href=\"http://web.adnetwork.example/spg/spnew/" + parts[3] + "/" + parts[4]
                            + "/detail.php?ad=" + ad[0] + "\">" + ad[1] + "</a></li>");
                }
                body = html.append("</ul></body></html>").toString();
            } else if (host.equals("web.adnetwork.example") && path.equals("/spg/time_check.html")) {
                body = "<html><body></body></html>";
            } else if (host.equals("web.adnetwork.example") && path.startsWith("/spg/spnew/") && parts.length == 6
                    && name.equals("detail.php") && ad((String) query.get("ad")) != null) {
                // an ad's page: its app is played through the app's scheme, marked for the wall without an SDK
                String[] ad = ad((String) query.get("ad"));
                body = "<html><body><h1>" + ad[1] + "</h1><a href=\"" + ad[2] + "-nosdk://start\">Play now</a></body></html>";
            } else if (host.equals("rest.pointservice.example") && name.equals("ApiGetId2.php")) {
                String user = (String) query.get("user_id");
                String cid = (String) query.get("c_id");
                String key = mediaKey((String) query.get("m_id"));
                if (key != null && ad(cid) != null
                        && sha512(key + ":" + user + ":" + query.get("m_id") + ":" + cid).equals(query.get("key"))) {
                    if (afid(user, cid) == null) {
                        afids.put(user + " " + cid, "af" + (afids.size() + 1001));
                    }
                    body = "({'id':'" + afid(user, cid) + "'})";
                } else {
                    body = "({'error':'invalid key'})";
                }
            } else if (host.equals("rest.pointservice.example") && name.equals("ApiUidGet.php")) {
                String[] uuid = uuid((String) query.get("platform_id"), (String) query.get("m_owner_id"),
                        (String) query.get("m_user_id"));
                body = uuid == null ? "" : uuid[0] + "," + uuid[1];
            } else if (host.equals("rest.pointservice.example") && name.equals("ApiUidPut.php")) {
                putUuid((String) query.get("platform_id"), (String) query.get("m_owner_id"),
                        (String) query.get("m_user_id"), (String) query.get("uuid"), (String) query.get("date"));
                body = "OK";
            } else if (host.equals("adnetwork.example") && path.equals("/ac/action.php")) {
                String cid = (String) query.get("cid");
                String af = (String) query.get("af");
                String user = af == null ? null : userOf(af);
                if (user == null || !af.equals(afids.get(user + " " + cid))) {
                    body = "ERROR: invalid af";
                } else {
                    body = "OK";
                    for (int i = 0; i < actions.size(); i++) {
                        String[] action = (String[]) actions.get(i);
                        if (action[0].equals(cid) && action[1].equals(af)) {
                            body = "ERROR: action is registered";
                        }
                    }
                    if (body.equals("OK")) {
                        actions.add(new String[] {cid, af, (String) query.get("uid")});
                    }
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("<html>") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The user the afid was issued to. */
    private String userOf(String af) {
        Object[] keys = afids.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            if (af.equals(afids.get(keys[i]))) {
                String key = (String) keys[i];
                return key.substring(0, key.lastIndexOf(' '));
            }
        }
        return null;
    }
}
