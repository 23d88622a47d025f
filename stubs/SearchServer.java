/*
 * SearchServer: a small working replacement for the search server that the app asks
 * (http://search.example/cgi-bin/q3.cgi and obj.cgi), which can't be had here. The JVM's
 * http.proxyHost/http.proxyPort point the app at it on 127.0.0.1. It searches the rows of
 * stubs/search/<where>.tsv and serves the structure files under stubs/search/<where>/.
 * Run it alone from the project folder: java stubs/SearchServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchServer {
	static final Path DATA = Path.of("stubs", "search");

	/** Starts the server on port (0: a free one) and returns the port it listens on. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/q3.cgi", SearchServer::search);
		server.createContext("/cgi-bin/obj.cgi", SearchServer::object);
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("SearchServer on 127.0.0.1:" + start(Integer.parseInt(args[0])));
	}

	static Map<String, String> form(String query) {
		Map<String, String> m = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** The database's file, or null for a name that is not one of them. */
	static Path database(String where, String suffix) {
		return where != null && where.matches("pdb|drugs|pubchem") ? DATA.resolve(where + suffix) : null;
	}

	/** A row matches when it holds every word, case aside: anywhere after a leading "*", else as whole words. */
	static boolean matches(String row, String[] words, boolean wildcard) {
		String text = row.toLowerCase(Locale.ROOT);
		List<String> tokens = List.of(text.split("[^a-z0-9]+"));
		for (String w : words)
			if (!(wildcard ? text.contains(w) : tokens.contains(w)))
				return false;
		return true;
	}

	static void search(HttpExchange ex) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		Path db = database(q.get("where"), ".tsv");
		String kwd = q.getOrDefault("kwd", "");
		boolean wildcard = kwd.startsWith("*");
		String[] words = kwd.replace("*", " ").trim().toLowerCase(Locale.ROOT).split("\\s+");
		if (db == null || words[0].isEmpty()) {
			reply(ex, 400, "bad query\n");
			return;
		}
		List<String> hits = new ArrayList<>();
		for (String row : Files.readAllLines(db, StandardCharsets.UTF_8))
			if (!row.isBlank() && matches(row, words, wildcard))
				hits.add(row);
		int offs = Math.max(0, Integer.parseInt(q.getOrDefault("offs", "0")));
		int max = Integer.parseInt(q.getOrDefault("maxHits", "50"));
		StringBuilder out = new StringBuilder(hits.size() + "\n");
		for (String row : hits.subList(Math.min(offs, hits.size()), Math.min(hits.size(), offs + Math.max(0, max))))
			out.append(row).append('\n');
		reply(ex, 200, out.toString());
	}

	static void object(HttpExchange ex) throws IOException {
		Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Path dir = database(q.get("where"), "");
		String code = q.getOrDefault("code", "");
		Path file = dir == null || !code.matches("[A-Za-z0-9]+") ? null
				: dir.resolve(code.toUpperCase(Locale.ROOT) + ("pdb".equals(q.get("where")) ? ".pdb" : ".mol"));
		if (file == null || !Files.isRegularFile(file))
			reply(ex, 404, "not found\n");
		else
			reply(ex, 200, Files.readString(file, StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
