package de.eq3.ccu.http.service;

import io.vertx.core.json.JsonObject;

/**
 * Makes the {@link JsonResponse}s of the WebUI pages' AJAX calls.
 */
public class JsonResponseFactory {

	/**
	 * Error code and message key of an answer to a request whose session is not alive.
	 */
	public static final String SESSION_INVALID = "sessionInvalid";

	private static final JsonResponseFactory INSTANCE = new JsonResponseFactory();

	private JsonResponseFactory() {
	}

	/**
	 * @return the factory
	 */
	public static JsonResponseFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return <code>{"isValid":false,"errorCode":"sessionInvalid","message":"sessionInvalid"}</code>
	 */
	public JsonResponse getSessionInvalidResponse() {
		return getInvalidResponse(SESSION_INVALID, SESSION_INVALID);
	}

	/**
	 * @param content
	 *            the result key or HTML fragment
	 * @return <code>{"isValid":true,"content":content}</code>
	 */
	public JsonResponse getValidResponse(String content) {
		return new JsonResponse(new JsonObject().put("isValid", true).put("content", content));
	}

	/**
	 * @param errorCode
	 *            the error code, e.g. "8"
	 * @param message
	 *            the translation key of the message
	 * @return <code>{"isValid":false,"errorCode":errorCode,"message":message}</code>
	 */
	public JsonResponse getInvalidResponse(String errorCode, String message) {
		return new JsonResponse(new JsonObject().put("isValid", false).put("errorCode", errorCode).put("message", message));
	}
}
