package de.eq3.ccu.server.internal;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Base of the HMServer's HTTP handling: owns a vertx-web {@link Router}, to which subclasses add their routes, and
 * serves it from a Vert.x HTTP server. A route added with a path without "*" matches only that path.
 */
public class HMServerRouteMatcher {

	/**
	 * The Vert.x instance the router and the server run on.
	 */
	protected final Vertx vertx;

	/**
	 * The router; reads the whole request body before any route of the subclasses.
	 */
	protected final Router router;

	private HttpServer server;

	/**
	 * Creates the router.
	 *
	 * @param vertx
	 *            the Vert.x instance
	 */
	public HMServerRouteMatcher(Vertx vertx) {
		this.vertx = vertx;
		this.router = Router.router(vertx);
		this.router.route().handler(BodyHandler.create(false));
	}

	/**
	 * Starts an HTTP server that serves the router.
	 *
	 * @param host
	 *            the address to bind, e.g. "127.0.0.1"
	 * @param port
	 *            the TCP port, 0 for any free port ({@link HttpServer#actualPort()} tells which)
	 * @param done
	 *            called when the server listens or failed to; may be null
	 */
	public void start(String host, int port, Handler<AsyncResult<HttpServer>> done) {
		server = vertx.createHttpServer().requestHandler(router);
		server.listen(port, host, result -> {
			if (done != null) {
				done.handle(result);
			}
		});
	}

	/**
	 * Closes the HTTP server, if started.
	 */
	public void stop() {
		if (server != null) {
			server.close();
			server = null;
		}
	}
}
