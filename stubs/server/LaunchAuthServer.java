// Stand-in for the launch-authentication server, which cannot be had here: the URL that the setting
// `debug` holds (http://...) is asked at every boot, and a refusal (404) means "this test version has
// expired". This one listens on loopback at a free port and refuses every request; it counts them.
// A test's own copy of the settings points `debug` at url(...). It never lets a boot pass.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LaunchAuthServer {
	private final HttpServer server;
	/** Requests asked so far. */
	public volatile int requests;

	public LaunchAuthServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests++;
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
