/*
 * Stand-in for the web portal that CrossmarxService tells whether sensing is on. It serves HTTPS
 * on 127.0.0.1:443 with the keystore named by the system property portal.keystore; the JVM reaches
 * it under the portal's host name through -Djdk.net.hosts.file and trusts it through
 * -Djavax.net.ssl.trustStore (both set by the build). It keeps sensing on or off per session
 * cookie.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

	private final Map<String, Boolean> sensing = new ConcurrentHashMap<>();
	private HttpsServer server;
	private volatile int failStatus = 0;

	public void start() throws Exception {
		char[] password = System.getProperty("portal.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether sensing is on for the session, or null when the portal never heard of it. */
	public Boolean isSensing(String sessionId) {
		return sensing.get(sessionId);
	}

	/** Answers every later request with this status (0 answers normally again). */
	public void failWith(int status) {
		failStatus = status;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+", "/");
		String session = sessionOf(exchange.getRequestHeaders().getFirst("Cookie"));
		int status = 404;
		if (failStatus != 0) {
			status = failStatus;
		} else if (session == null) {
			status = 403;
		} else if (path.equals("/sensingOn.vm") || path.equals("/sensingOff.vm")) {
			sensing.put(session, path.equals("/sensingOn.vm"));
			status = 200;
		}
		byte[] body = (status == 200 ? "sensing " + (sensing.get(session) ? "on" : "off") : "status " + status)
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String sessionOf(String cookie) {
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
					return pair[1];
				}
			}
		}
		return null;
	}
}
