package com.zentania.newsflash.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** An HTTP server on 127.0.0.1 that answers GETs with fixed bodies by path (404 otherwise). */
public class LocalHttpServer implements Closeable {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	/**
	 * Synchronized because the handler adds from executor threads while the test reads. Proxied
	 * requests arrive in absolute form, so those entries hold the full URL with host.
	 */
	public final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());

	public LocalHttpServer() throws IOException {
		// Port 0 takes a free port, and url() and proxy() read the one chosen. Backlog 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI());
			// Keyed by path only, so a proxied request for any host gets the body served under its
			// path.
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, which is what the 404 needs.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(executor);
		server.start();
	}

	public LocalHttpServer serve(String path, String body) {
		return serve(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public LocalHttpServer serve(String path, byte[] body) {
		bodies.put(path, body);
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** This server as an HTTP proxy, for tasks whose host is fixed. */
	public Proxy proxy() {
		return new Proxy(Proxy.Type.HTTP, server.getAddress());
	}

	@Override
	public void close() {
		// Stops at once without waiting for open exchanges, then shutdownNow interrupts the
		// handler threads.
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Runs the main looper, moving the clock on, until done holds (background tasks post their
	 * results to it, some after a delay).
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// A 30 s wall-clock limit. idleFor moves the looper clock 10 ms per round so delayed posts
		// come due, and the sleep gives background threads time.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(10);
		}
	}
}
