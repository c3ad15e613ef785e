package de.eq3.ccu.http.service;

import io.vertx.core.json.JsonObject;

/**
 * Answer of an AJAX call of the WebUI pages; made by {@link JsonResponseFactory}.
 * <ul>
 * <li>valid: <code>{"isValid":true,"content":"..."}</code> (content: a result key like
 * "AccessPointSearchInProgress" or an HTML fragment)</li>
 * <li>invalid: <code>{"isValid":false,"errorCode":"8","message":"AccessPointAssignment..."}</code> (message: a
 * translation key)</li>
 * </ul>
 */
public class JsonResponse {

	private final JsonObject json;

	JsonResponse(JsonObject json) {
		this.json = json;
	}

	/**
	 * @return the answer as JSON text
	 */
	public String toJson() {
		return json.encode();
	}
}
