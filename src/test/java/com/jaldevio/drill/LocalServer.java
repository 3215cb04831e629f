/*
 * Runs an HTTP server in the test's own process on a free loopback port: serve adds a path that
 * answers 200 with a fixed type and body, url gives its address, and close stops it at once.
 */
package com.jaldevio.drill;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A small HTTP server on this machine's loopback address that serves fixed bodies. */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 lets the OS pick any free port, and url reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	LocalServer serve(String path, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
