// Stand-in for the licence server that RegForms.RegThread asks (the real one cannot be had here).
// It answers every registration request with a refusal. Run: java stubs/LicenceServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenceServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "REFUSED: no licence for this phone".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("licence server stand-in on port " + port);
	}
}
