// Small working replacement for the campaign server campaign.example, which these machines cannot reach:
// it listens over TLS on 127.0.0.1:443 (stubs/hosts maps the host name here; its certificate is the key store
// that the build makes with keytool and surefire names), records each posted referral (a JSON object) and
// answers 200 "ok"; a body that is not a JSON object gets 400.
package example.campaign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignServer {
	public final List<JSONObject> referrals = new CopyOnWriteArrayList<JSONObject>();
	final HttpsServer server;

	public CampaignServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/sdk/androidmanager.php", this::post);
		server.start();
	}

	void post(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		try {
			referrals.add(new JSONObject(body));
		} catch (JSONException e) {
			status = 400;
		}
		byte[] answer = (status == 200 ? "ok" : "not a JSON object").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
