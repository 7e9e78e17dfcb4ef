// Stand-in for the servers that the app calls and that can't be had here: the update file servers
// (files.example, downloads.example: static files under stubs/www), the pin server
// (trtc-pins.example: upload.ashx and downloads.ashx) and Parse (api.parse.com:
// classes/_Installation). The hosts file and trust store given to the JVM point those names here.
package com.eltato.trtc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
	/** Pins stored by upload.ashx, each the map of its query parameters. */
	public static final List<Map<String, String>> pins = new ArrayList<Map<String, String>>();
	/** Bodies of the installations that Parse clients posted. */
	public static final List<String> installations = new ArrayList<String>();
	private static HttpsServer https;
	private static HttpServer http;

	public static synchronized void start() throws Exception {
		if (https != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stand.in.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", StandInServers::files);
		https.createContext("/1/classes/_Installation", StandInServers::installation);
		https.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/upload.ashx", StandInServers::upload);
		http.createContext("/downloads.ashx", StandInServers::downloads);
		http.start();
	}

	public static synchronized void stop() {
		if (https != null) {
			https.stop(0);
			http.stop(0);
			https = null;
			http = null;
		}
	}

	private static void files(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		File file = new File(new File(System.getProperty("stand.in.root"), host), exchange.getRequestURI().getPath());
		if (file.isFile()) {
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	/**
	 * Accepts every post without checking the X-Parse-Application-Id header, which Parse's server
	 * requires.
	 */
	private static void installation(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		synchronized (installations) {
			installations.add(body.toString(StandardCharsets.UTF_8));
		}
		String reply = "{\"objectId\":\"" + UUID.randomUUID().toString().substring(0, 10)
				+ "\",\"createdAt\":\"" + java.time.Instant.now() + "\"}";
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		reply(exchange, 201, reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void upload(HttpExchange exchange) throws IOException {
		Map<String, String> pin = new LinkedHashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			pin.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		synchronized (pins) {
			pins.add(pin);
		}
		reply(exchange, 200, "1".getBytes(StandardCharsets.UTF_8));
	}

	private static void downloads(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("[");
		synchronized (pins) {
			for (Map<String, String> pin : pins) {
				json.append(json.length() > 1 ? "," : "").append("{\"lat\":").append(Double.valueOf(pin.get("lat")))
						.append(",\"lon\":").append(Double.valueOf(pin.get("lon")))
						.append(",\"title\":").append(quote(pin.get("title")))
						.append(",\"desc\":").append(quote(pin.get("desc"))).append("}");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		reply(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
