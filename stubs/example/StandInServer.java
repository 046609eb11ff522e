/*
 * Stand-in for the servers that the app talks to and that cannot be had here: measure.example
 * (sessions), results.example (sessions and measurement results) and mirror.example (the speed
 * test files and the upload target). One small HTTP server on 127.0.0.1:80 (JDK's
 * com.sun.net.httpserver) answers for all three; stubs/hosts maps their names to it. The packages
 * of each operator are read from stubs/packages.tsv.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Pattern IMAGE = Pattern.compile("/speedtest/random(\\d+)x(\\d+)\\.jpg");

	private static HttpServer server;
	/** Open sessions: hash to the imei, apn and operatorid that opened them. */
	private static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
	/** Recorded measurement results, each with all its parameters. */
	private static final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<>());
	/** Speed test files served and upload sizes received, in order. */
	private static final List<String> transfers = Collections.synchronizedList(new ArrayList<>());
	private static final SecureRandom random = new SecureRandom();

	public static synchronized void start() throws IOException {
		if (server != null) return;
		sessions.clear();
		results.clear();
		transfers.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public static List<Map<String, String>> results() {
		return results;
	}

	public static List<String> transfers() {
		return transfers;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher image = IMAGE.matcher(path);
		if (path.equals("/measure_mobile.nof")) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			answer(exchange, 200, query.containsKey("hash") ? record(query) : openSession(query));
		} else if (path.equals("/speedtest/latency.txt")) {
			// sent in chunks: its length is not told in advance
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("latency\n".getBytes(StandardCharsets.UTF_8));
			}
		} else if (image.matches()) {
			byte[] body = new byte[Integer.parseInt(image.group(1)) * Integer.parseInt(image.group(2))];
			new Random().nextBytes(body);
			transfers.add(path);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else if (path.equals("/upload.nof") && exchange.getRequestMethod().equals("POST")) {
			long count = 0;
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) count += n;
			}
			transfers.add(path + " " + count);
			answer(exchange, 200, String.valueOf(count));
		} else {
			answer(exchange, 404, "Nem található: " + path);
		}
	}

	/** Opens a session and answers [hash, [[name, id, download, upload], ...]] for the operator. */
	private static String openSession(Map<String, String> query) throws IOException {
		String operator = query.getOrDefault("operatorid", "");
		StringBuilder packages = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/packages.tsv"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5 || !f[0].equals(operator)) continue;
			packages.append(packages.length() == 0 ? "" : ",")
					.append("[\"").append(f[1]).append("\",\"").append(f[2]).append("\",")
					.append(f[3]).append(',').append(f[4]).append(']');
		}
		if (packages.length() == 0) return "Ismeretlen operátor: " + operator;
		String hash = String.format("%032x", new java.math.BigInteger(128, random));
		sessions.put(hash, query);
		return "[\"" + hash + "\",[" + packages + "]]";
	}

	private static String record(Map<String, String> query) {
		Map<String, String> session = sessions.get(query.get("hash"));
		if (session == null) return "Ismeretlen mérés azonosító!";
		Map<String, String> result = new LinkedHashMap<>(query);
		result.put("imei", session.get("imei"));
		results.add(result);
		System.out.println("[stand-in] result recorded: " + result);
		return "Köszönjük, a mérés eredményét rögzítettük.";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
