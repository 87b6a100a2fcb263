// Small working replacement for the campaign server campaign.example, which these machines cannot reach:
// it listens on 127.0.0.1:80 (stubs/hosts maps the host name here), records each posted referral
// (a JSON object) and answers 200 "ok"; a body that is not a JSON object gets 400.
package example.campaign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignServer {
	public final List<JSONObject> referrals = new CopyOnWriteArrayList<JSONObject>();
	final HttpServer server;

	public CampaignServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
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
