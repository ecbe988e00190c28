/*
 * Unlike the Last.fm web service, the api_key parameter is never checked. Only library.getTracks
 * and the two weekly feeds are answered, and any other method gets error 3.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Last.fm web service: a small HTTP server, reached as the HTTP proxy for
 * ws.audioscrobbler.com, that answers from a scrobble file (one scrobble a line, tab-separated:
 * user, time in Unix seconds, artist, track): the API method library.getTracks and the weekly
 * chart feeds.
 */
public class LastfmServer implements HttpHandler {

	private static final long WEEK = 7 * 24 * 60 * 60;

	private List<String[]> scrobbles;
	private int pageSize;

	public LastfmServer(File scrobbleFile, int pageSize) throws IOException {
		this.pageSize = pageSize;
		scrobbles = read(scrobbleFile);
	}

	// The stand-ins' data files: one record a line, tab-separated
	static List<String[]> read(File file) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.length() > 0) {
				records.add(line.split("\t"));
			}
		}
		in.close();
		return records;
	}

	/**
	 * Starts a server on the port (0 for a free one) with the scrobble file and page size.
	 */
	public static HttpServer start(int port, File scrobbleFile, int pageSize) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new LastfmServer(scrobbleFile, pageSize));
		server.start();
		return server;
	}

	// Usage: PORT SCROBBLE_FILE [PAGE_SIZE]
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 50);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		// The API method in the query, or a feed in the path: /2.0/user/USER/weeklychartlist.xml
		Matcher feed = Pattern.compile("/2.0/user/([^/]+)/(weekly\\w+)\\.xml").matcher(exchange.getRequestURI().getPath());
		String method = feed.matches() ? feed.group(2) : query.get("method");
		String user = feed.matches() ? feed.group(1) : query.get("user");
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (String[] s : scrobbles) {
			if (s[0].equalsIgnoreCase(user)) {
				first = Math.min(first, Long.parseLong(s[1]));
				last = Math.max(last, Long.parseLong(s[1]));
			}
		}
		StringBuilder b = new StringBuilder();
		if (first > last) {
			fail(exchange, 6, "User not found");
			return;
		} else if ("library.gettracks".equalsIgnoreCase(method)) {
			List<Map.Entry<String, Integer>> tracks = chart(user, first, last + 1);
			// A request without a page parameter fails here with a NumberFormatException, whereas
			// the Last.fm API treats page as optional and gives the first page.
			int page = Integer.parseInt(query.get("page"));
			int totalPages = (tracks.size() + pageSize - 1) / pageSize;
			b.append("<lfm status=\"ok\"><tracks user=\"" + escape(user) + "\" page=\"" + page + "\" perPage=\""
					+ pageSize + "\" totalPages=\"" + totalPages + "\">");
			for (Map.Entry<String, Integer> track : tracks.subList(Math.min((page - 1) * pageSize, tracks.size()),
					Math.min(page * pageSize, tracks.size()))) {
				String[] t = track.getKey().split("\t");
				b.append("<track><name>" + escape(t[1]) + "</name><playcount>" + track.getValue()
						+ "</playcount><artist><name>" + escape(t[0]) + "</name></artist></track>");
			}
			b.append("</tracks></lfm>");
		} else if ("weeklychartlist".equals(method)) {
			// Consecutive weeks from the first scrobble on, until all are covered
			b.append("<weeklychartlist user=\"" + escape(user) + "\">");
			for (long from = first; from <= last; from += WEEK) {
				b.append("<chart from=\"" + from + "\" to=\"" + (from + WEEK) + "\"/>");
			}
			b.append("</weeklychartlist>");
		} else if ("weeklytrackchart".equals(method)) {
			b.append("<weeklytrackchart user=\"" + escape(user) + "\">");
			int rank = 1;
			for (Map.Entry<String, Integer> track : chart(user, Long.parseLong(query.get("from")),
					Long.parseLong(query.get("to")))) {
				String[] t = track.getKey().split("\t");
				b.append("<track rank=\"" + rank++ + "\"><artist>" + escape(t[0]) + "</artist><name>" + escape(t[1])
						+ "</name><playcount>" + track.getValue() + "</playcount></track>");
			}
			b.append("</weeklytrackchart>");
		} else {
			fail(exchange, 3, "Invalid Method - No method with that name in this package");
			return;
		}
		send(exchange, 200, b.toString());
	}

	// The user's scrobbles with from <= time < to, counted per artist and track, most played first
	private List<Map.Entry<String, Integer>> chart(String user, long from, long to) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String[] s : scrobbles) {
			long time = Long.parseLong(s[1]);
			if (s[0].equalsIgnoreCase(user) && from <= time && time < to) {
				String key = s[2] + "\t" + s[3];
				counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
			}
		}
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue() - a.getValue();
			}
		});
		return list;
	}

	private static void fail(HttpExchange exchange, int code, String message) throws IOException {
		send(exchange, 400, "<lfm status=\"failed\"><error code=\"" + code + "\">" + message + "</error></lfm>");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
