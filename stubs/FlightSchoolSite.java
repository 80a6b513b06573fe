/* A stand-in for the Flight School site, https://flightschool.example, which can't be had here. It serves
 * https on port 443 with the certificate that the build makes and prints what the app sends:
 * POST /error.aspx, the form field "message" decrypted with the key shared with EncryptionHelper, and
 * GET /logout.aspx?device=<ANDROID_ID>, the device. Run from the project's root after the build:
 * java -cp target/classes stubs/FlightSchoolSite.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvalio.browser2.EncryptionHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FlightSchoolSite {

	public static void main(String[] args) throws Exception {
		char[] password = "flightschool".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("target/flightschool.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/error.aspx", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				System.out.println("error report: " + EncryptionHelper.decryptString(field(form, "message")));
				respond(exchange, 200);
			} catch (Exception ex) {
				System.out.println("unreadable error report: " + ex);
				respond(exchange, 400);
			}
		});
		server.createContext("/logout.aspx", exchange -> {
			System.out.println("logout: " + field(exchange.getRequestURI().getRawQuery(), "device"));
			respond(exchange, 200);
		});
		server.start();
		System.out.println("listening on https://flightschool.example");
	}

	/* The value of a field in a URL-encoded form or query, or null. */
	private static String field(String form, String name) {
		for (String pair : String.valueOf(form).split("&")) {
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static void respond(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
