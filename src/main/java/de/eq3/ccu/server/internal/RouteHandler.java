package de.eq3.ccu.server.internal;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Forwards an HTTP request of a page to an event bus worker and answers with the worker's reply. The worker gets
 * <code>{"COMMAND": command, "SID": query parameter "sid", "BODY": request body, "{}" if empty}</code> and replies a
 * String. No reply within {@link #REPLY_TIMEOUT_MS} or a failure answers 500.
 */
public class RouteHandler implements Handler<RoutingContext> {

	/**
	 * How long to wait for the worker's reply; its searches and LAN device calls block for seconds.
	 */
	public static final long REPLY_TIMEOUT_MS = 60000;

	private final Vertx vertx;
	private final String eventBusAddress;
	private final int command;
	private final boolean ajax;

	/**
	 * Creates the handler of one route.
	 *
	 * @param vertx
	 *            the Vert.x instance whose event bus reaches the worker
	 * @param eventBusAddress
	 *            the worker's address
	 * @param command
	 *            the command number sent as "COMMAND"
	 * @param ajax
	 *            false: the route is a page, its reply is sent as text/html; true: the route is an AJAX call of the
	 *            page's script, its reply is sent as application/json, except a reply starting with '<' (a dialog
	 *            or the "session invalid" page), which is sent as text/html
	 */
	public RouteHandler(Vertx vertx, String eventBusAddress, int command, boolean ajax) {
		this.vertx = vertx;
		this.eventBusAddress = eventBusAddress;
		this.command = command;
		this.ajax = ajax;
	}

	@Override
	public void handle(RoutingContext context) {
		String body = context.getBodyAsString();
		JsonObject request = new JsonObject()
				.put("COMMAND", command)
				.put("SID", context.request().getParam("sid"))
				.put("BODY", body == null || body.trim().isEmpty() ? "{}" : body);

		vertx.eventBus().<String>request(eventBusAddress, request,
				new DeliveryOptions().setSendTimeout(REPLY_TIMEOUT_MS), reply -> {
					HttpServerResponse response = context.response();
					if (response.closed()) {
						return;
					}
					if (reply.failed() || reply.result().body() == null) {
						response.setStatusCode(500).putHeader("Content-Type", "text/plain; charset=utf-8")
								.end(reply.failed() ? reply.cause().getMessage() : "no answer");
						return;
					}
					String answer = reply.result().body();
					boolean html = !ajax || answer.trim().startsWith("<");
					response.putHeader("Content-Type", html ? "text/html; charset=utf-8" : "application/json; charset=utf-8")
							.end(answer);
				});
	}
}
