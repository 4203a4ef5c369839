// Stands in for the game's ranking server (the CGI at rank.example), which can't be had here.
// It keeps the scores sent to it in memory and answers every request with the kept ranking.
// Run: java stubs/RankServer.java [port]   (8080 when no port is given; listens on 127.0.0.1)

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RankServer {

	record Entry(int score, int combo, String name) {
	}

	static final List<Entry> entries = new ArrayList<>();

	public static void main(String args[]) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cgi-bin/rank.cgi", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}

			StringBuilder answer = new StringBuilder();
			synchronized (entries) {
				String name = query.get("name");
				try {
					int score = Integer.parseInt(query.get("score"));
					int combo = Integer.parseInt(query.get("combo"));
					// The game sends crc = score - combo * 53; an entry that does not match is not kept.
					if (name != null && Integer.parseInt(query.get("crc")) == score - combo * 53) {
						entries.add(new Entry(score, combo, name));
						entries.sort(Comparator.comparingInt(Entry::score).reversed());
					}
				} catch (NumberFormatException e) {
					// Not a score entry: only the ranking is answered.
				}
				for (Entry entry : entries) {
					answer.append(entry.score()).append('\t').append(entry.combo()).append('\t').append(entry.name()).append('\n');
				}
			}

			byte body[] = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
