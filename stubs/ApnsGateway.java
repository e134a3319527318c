/*
 * Stand-in for Apple's push gateway (APNs), for runs and tests on this machine only: a TLS server on
 * 127.0.0.1:2195 that reads the binary notifications java-apns sends (simple and enhanced format)
 * and prints each one's device token and payload. It delivers nothing. Its key is stubs/apns-gateway.p12
 * (password changeit), which clients trust with -Djavax.net.ssl.trustStore; stubs/hosts points the
 * gateway host names here. Start: java stubs/ApnsGateway.java
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApnsGateway {

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/apns-gateway.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket server = context.getServerSocketFactory().createServerSocket(2195, 50, InetAddress.getLoopbackAddress());
		System.out.println("APNs gateway stand-in listening on 127.0.0.1:2195");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> read(socket)).start();
		}
	}

	private static void read(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				int command = in.read();
				if (command < 0) {
					return;
				}
				if (command == 1) {
					in.readInt(); // identifier
					in.readInt(); // expiry
				} else if (command != 0) {
					System.out.println("unknown command " + command);
					return;
				}
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				StringBuilder hex = new StringBuilder();
				for (byte b : token) {
					hex.append(String.format("%02x", b));
				}
				System.out.println("token=" + hex + " payload=" + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (EOFException e) {
			// the client closed the connection mid-frame
		} catch (Exception e) {
			System.out.println("connection error: " + e);
		}
	}

}
