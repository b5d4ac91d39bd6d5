// Stand-in for the publisher's reward servers, on loopback ports 80 and 443 (Loopback): the reward
// API (http://reward-api.example//reward/api/v2/...) and the app server's wall list and reward page
// (http://app.example//reward/api/v2/find_reward_list.php, https://app.example/reward/html/index.html); the test
// JVM's hosts file maps both names to 127.0.0.1. It keeps its state from the requests: each
// user's points (a user is the visitor id "imeiHash-macHash"; an offer wall would credit them,
// here a test's own call, addPoints), the tickets with their prices, the exchanges (points are
// spent, the ticket is the user's), the reward flag and the wall list (null: the list answers 500).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RewardServer implements HttpHandler {
    /** find_reward_flag's answer: "1" opens the wall, a URL opens the browser, anything else is maintenance. */
    public volatile String flag = "1";
    /** Rows of the wall list: code, list position that launches it, stars, note; null answers 500. */
    public volatile ArrayList walls = new ArrayList();
    /** Ticket ids in order, and their names and prices. */
    private final ArrayList tickets = new ArrayList();
    private final HashMap names = new HashMap();
    private final HashMap prices = new HashMap();
    /** User -> points. */
    private final HashMap points = new HashMap();
    /** "user ticket" of each exchange. */
    private final HashSet exchanged = new HashSet();

    public static RewardServer start() throws IOException {
        RewardServer s = new RewardServer();
        Loopback.serve(new String[] {"reward-api.example", "app.example"}, s);
        return s;
    }

    public void stop() {
        Loopback.close(this);
    }

    public synchronized void addTicket(String id, String name, int price) {
        tickets.add(id);
        names.put(id, name);
        prices.put(id, Integer.valueOf(price));
    }

    public synchronized void addWall(String code, int position, int stars, String note) {
        walls.add(new String[] {code, "" + position, "" + stars, note});
    }

    /** An offer wall credits the user with points. */
    public synchronized void addPoints(String user, int n) {
        points.put(user, Integer.valueOf(points(user) + n));
    }

    public synchronized int points(String user) {
        Integer n = (Integer) points.get(user);
        return n == null ? 0 : n.intValue();
    }

    public synchronized boolean exchanged(String user, String ticket) {
        return exchanged.contains(user + " " + ticket);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        HashMap form = Loopback.query(Loopback.read(exchange.getRequestBody()));
        String user = form.get("my_imei") + "-" + form.get("my_mac");
        String body = null;
        synchronized (this) {
            if (name.equals("find_reward_flag.php")) {
                body = flag;
            } else if (name.equals("find_user_point.php")) {
                body = "" + points(user);
            } else if (name.equals("find_ticket_info.php")) {
                StringBuffer json = new StringBuffer("[");
                for (int i = 0; i < tickets.size(); i++) {
                    String id = (String) tickets.get(i);
                    json.append(i > 0 ? "," : "").append("{\"ticket_id\":\"" + id + "\",\"required_points\":\""
                            + prices.get(id) + "\",\"ticket_name\":\"" + names.get(id) + "\"}");
                }
                body = json.append("]").toString();
            } else if (name.equals("find_ticket_name.php")) {
                body = (String) names.get(form.get("ticket_id"));
            } else if (name.equals("exchange_ticket.php")) {
                String ticket = (String) form.get("ticket_id");
                Integer price = (Integer) prices.get(ticket);
                if (price != null && !exchanged(user, ticket) && points(user) >= price.intValue()) {
                    points.put(user, Integer.valueOf(points(user) - price.intValue()));
                    exchanged.add(user + " " + ticket);
                    body = "1";
                } else {
                    body = "0";
                }
            } else if (name.equals("find_reward_list.php")) {
                if (walls == null) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                StringBuffer csv = new StringBuffer();
                for (int i = 0; i < walls.size(); i++) {
                    String[] row = (String[]) walls.get(i);
                    csv.append(row[0] + "," + row[1] + "," + row[2] + "," + row[3] + ",");
                }
                body = csv.append(walls.size()).toString();
            } else if (name.equals("index.html")) {
                body = "<html><body><p id=\"point\"></p><ul id=\"tickets\"></ul>"
                        + "<a href=\"#\" onclick=\"android.showUserIdDialog()\">ID</a>"
                        + "<script>function setUserPoint(n){document.getElementById('point').innerHTML=n;}"
                        + "function setTargetTicket(t){document.getElementById('tickets').innerHTML='<li>'+t+'</li>';}"
                        + "function setTicketList(l){document.getElementById('tickets').innerHTML='<li>'"
                        + "+l.split(',').join('</li><li>')+'</li>';}android.refresh();</script></body></html>";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
