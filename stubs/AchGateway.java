/*
 * Stand-in for the bank's ACH service, for runs and tests on this machine only: plain HTTP on
 * loopback, at the port of ach.url in src/main/resources/config.properties. It takes a form post
 * of from_account, from_routing, to_account, to_routing and amount, checks it, and answers an
 * ACHResponseCode text on the first line and a message on the second. It moves no money.
 * Start: java stubs/AchGateway.java
 */
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AchGateway {

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/resources/config.properties")) {
			config.load(in);
		}
		URI url = URI.create(config.getProperty("ach.url"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String answer = check(form);
			System.out.println(form + " -> " + answer.replace('\n', ' '));
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("ACH service stand-in listening on " + url);
	}

	private static String check(Map<String, String> form) {
		for (String routing : new String[] { "from_routing", "to_routing" }) {
			if (!validRouting(form.getOrDefault(routing, ""))) {
				return "fail\nInvalid routing number " + form.get(routing);
			}
		}
		for (String account : new String[] { "from_account", "to_account" }) {
			if (form.getOrDefault(account, "").trim().isEmpty()) {
				return "fail\nMissing " + account;
			}
		}
		double amount;
		try {
			amount = Double.parseDouble(form.getOrDefault("amount", ""));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (!(amount > 0)) {
			return "fail\nAmount must be positive";
		}
		return "pending\nTransfer of " + form.get("amount") + " from " + form.get("from_account") + " to "
				+ form.get("to_account") + " queued";
	}

	/** Nine digits whose ABA weighted sum (3, 7, 1 repeated) is a multiple of ten. */
	private static boolean validRouting(String routing) {
		if (!routing.matches("\\d{9}")) {
			return false;
		}
		int[] weights = { 3, 7, 1 };
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += weights[i % 3] * (routing.charAt(i) - '0');
		}
		return sum % 10 == 0;
	}

}
