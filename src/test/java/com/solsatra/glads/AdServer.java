/*
 * Local test HTTP server on a free port. It logs each request's path and If-None-Match value and
 * lets a test change the ETag, body, status and a per-request hook between downloads. ads builds
 * the id and URL entries that the offline managers fetch.
 */
package com.solsatra.glads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tests' stand-in for the ad server, on 127.0.0.1: it serves "<p>path</p>" and its body with
 * its ETag and status, answers 304 to a matching If-None-Match and 302 to /redir/ links.
 */
class AdServer implements HttpHandler {
	final HttpServer server;
	// "path If-None-Match" of each request
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * These fields are volatile because the server's handler thread reads them while the test
	 * thread changes them.
	 */
	volatile String etag = "\"v1\"";
	volatile String body = "";
	volatile int status = 200;
	volatile Runnable onRequest;

	AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
		requests.add(path + " " + tag);
		// The hook is read once, so a hook that clears onRequest, as the cancel test's does, still
		// runs this one time.
		Runnable hook = onRequest;
		if (hook != null) {
			hook.run();
		}
		byte[] page = ("<p>" + path + "</p>" + body).getBytes(StandardCharsets.UTF_8);
		// This check comes first, so a /redir/ path never gets a 304 or the ETag; a length of -1
		// sends no body.
		if (path.startsWith("/redir/")) {
			exchange.getResponseHeaders().add("Location", "market://details?id=game");
			exchange.sendResponseHeaders(302, -1);
		} else if (etag.equals(tag)) {
			exchange.sendResponseHeaders(304, -1);
		} else {
			exchange.getResponseHeaders().add("ETag", etag);
			// Any status, 500 included, sends the body and ETag, so tests can check that a failing
			// status leaves the cache alone.
			exchange.sendResponseHeaders(status, page.length);
			exchange.getResponseBody().write(page);
		}
		exchange.close();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	JSONArray ads(String... ids) throws Exception {
		JSONArray array = new JSONArray();
		for (String id : ids) {
			array.put(new JSONObject().put("id", id).put("URL", url("/" + id)));
		}
		return array;
	}
}
