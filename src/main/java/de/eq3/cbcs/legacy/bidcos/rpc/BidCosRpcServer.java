/*
 * Each XML-RPC call passes through the handler mapping into execute, which gives it a request id,
 * reads its arguments with string, integer and struct, and hands it to DeviceUtil; the result is
 * turned into plain XML-RPC types by toRpc, and exceptions are turned into faults. The map
 * responses is shared between getParamset and the event bus consumer that start registers:
 * getParamset puts a WAITING entry under its request id, the consumer swaps in the matching
 * notification, and getParamset polls until the swap or the timeout. So start must have run before
 * getParamset can get an answer.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBlindLevelCorrectionHandler;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * The legacy BidCos-RPC interface of the CCU: an XML-RPC server on the port of "Legacy.Rpc.Port" (on the address of
 * "Legacy.Rpc.Host", default all) that maps each call onto {@link DeviceUtil}. Before it starts it sets the address
 * prefix ("Legacy.AddressPrefix"), the legacy parameters (the properties file "Legacy.Parameters", optional) and
 * whether enum values are sent as ordinals ("Legacy.ReplaceEnumValueWithOrdinal"), and deploys the
 * {@link LegacyBlindLevelCorrectionHandler}. A client registers its callback URL with init(url, interfaceId) and is
 * sent the device list through an {@link XmlRpcBackendApi}; an empty interface id removes it. getParamset waits for
 * the notification that answers its request: the notifications to the caller "legacy" are put into the shared map
 * "legacy.response.queue" for the requests that wait. Errors are XML-RPC faults: the BidCos fault codes of
 * {@link RpcRemoteException}, -2 for an unknown device and -1 otherwise.
 */
public class BidCosRpcServer {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(BidCosRpcServer.class);
	private static final String CALLER_ID = "legacy";
	/**
	 * Longest time in ms that getParamset polls for its answer.
	 */
	private static final long RESPONSE_TIMEOUT = 20000;
	/**
	 * Placeholder for a request still waiting; the consumer's replace only acts on keys that map
	 * to it, so a notification for a request whose entry was already removed is dropped.
	 */
	private static final JsonObject WAITING = new JsonObject();

	private final Vertx vertx;
	/**
	 * Ids start at 1; every call takes one, even if it never uses it, so concurrent calls never
	 * share an id.
	 */
	private final AtomicInteger requestIds = new AtomicInteger();
	private final LocalMap<Integer, JsonObject> responses;
	private WebServer webServer;

	/**
	 * @param vertx
	 *            the server's Vert.x
	 */
	public BidCosRpcServer(Vertx vertx) {
		this.vertx = vertx;
		this.responses = vertx.sharedData().getLocalMap(EventBusObjectIdentifier.SHARED_MAP_LEGACY_RESPONSE_QUEUE);
	}

	/**
	 * Configures {@link DeviceUtil}, deploys the blind level correction and starts the XML-RPC server.
	 *
	 * @throws IOException
	 *             if the legacy parameters cannot be read or the port cannot be opened
	 */
	public void start() throws IOException {
		// DeviceUtil is configured through static setters before the web server starts, so the
		// first call already sees these settings.
		DeviceUtil.setAddressPrefix(ServiceProperties.get("Legacy.AddressPrefix", ""));
		Properties legacyParameters = new Properties();
		String parameterFile = ServiceProperties.get("Legacy.Parameters", "");
		// With no file configured the Properties stay empty rather than failing.
		if (!parameterFile.isEmpty()) {
			try (InputStream in = new FileInputStream(parameterFile)) {
				legacyParameters.load(in);
			}
		}
		DeviceUtil.setLegacyParameters(legacyParameters);
		DeviceUtil.setReplaceEnumValueWithOrdinal(ServiceProperties.getBool("Legacy.ReplaceEnumValueWithOrdinal", true));
		vertx.deployVerticle(new LegacyBlindLevelCorrectionHandler());
		// Registered before the web server starts, so no answer to a getParamset can arrive before
		// it is listened for.
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> {
			JsonObject notification = message.body();
			// Notifications of other callers are ignored; the request id then picks the waiting
			// entry.
			if (CALLER_ID.equals(notification.getString(EventBusObjectIdentifier.JSON_ELEMENT_CALLER_ID))) {
				responses.replace(notification.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_REQUEST_ID), WAITING,
						notification);
			}
		});
		String host = ServiceProperties.get("Legacy.Rpc.Host", "");
		webServer = new WebServer(ServiceProperties.getInt("Legacy.Rpc.Port", 2010),
				host.isEmpty() ? null : InetAddress.getByName(host));
		// The handler name is ignored: every name gets the same handler, and execute dispatches on
		// the method name. XmlRpcException is caught and rethrown before the catch-all, so
		// parameter faults from string and struct keep their own message instead of being wrapped
		// as "Failure".
		XmlRpcHandlerMapping mapping = name -> request -> {
			try {
				return toRpc(execute(request));
			} catch (RpcRemoteException e) {
				throw new XmlRpcException(e.getFaultCode(), e.getMessage());
			} catch (DeviceNotFoundException e) {
				throw new XmlRpcException(-2, "Unknown device or channel");
			} catch (XmlRpcException e) {
				throw e;
			} catch (Exception e) {
				logger.debug("RPC call {} failed: {}", request.getMethodName(), e);
				throw new XmlRpcException(-1, "Failure: " + e);
			}
		};
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		webServer.start();
		logger.info("SYSTEM: legacy BidCos-RPC interface on port {}", webServer.getPort());
	}

	/**
	 * Stops the XML-RPC server.
	 */
	public void stop() {
		if (webServer != null) {
			webServer.shutdown();
		}
	}

	private Object execute(XmlRpcRequest request) throws Exception {
		// Fetched for every call before the switch; only the calls that send requests pass it on.
		int requestId = requestIds.incrementAndGet();
		switch (request.getMethodName()) {
		case "init":
			// A call with only the URL gives the interface id "", which unregisters the client.
			init(string(request, 0), request.getParameterCount() > 1 ? string(request, 1) : "");
			return "";
		case "listDevices":
			return DeviceUtil.listDevices(vertx);
		case "getDeviceDescription":
			String address = string(request, 0);
			// The lookup may yield several descriptions; only the one whose address equals the
			// argument exactly is returned, otherwise the fault is -2.
			return DeviceUtil.getDeviceDescriptions(address, vertx).stream()
					.filter(description -> address.equals(description.getAddress())).findFirst()
					.orElseThrow(DeviceNotFoundException::new);
		case "getParamsetDescription":
			return DeviceUtil.getParamsetDescription(string(request, 0), string(request, 1), vertx);
		case "getParamsetId":
			return DeviceUtil.getParamsetID(string(request, 0), string(request, 1), vertx);
		case "getParamset":
			// A missing or non-numeric mode counts as 0.
			return getParamset(string(request, 0), string(request, 1), integer(request, 2, 0), requestId);
		case "putParamset":
			DeviceUtil.putParameterSet(string(request, 0), string(request, 1), struct(request, 2), requestId, vertx);
			return "";
		case "getValue":
			return DeviceUtil.getValue(string(request, 0), string(request, 1), integer(request, 2, 0), vertx);
		case "setValue":
			DeviceUtil.setValue(string(request, 0), string(request, 1), request.getParameter(2), requestId, vertx);
			return "";
		case "getLinks":
			// A missing or empty address asks for the links of all devices.
			String linkAddress = request.getParameterCount() > 0 ? string(request, 0) : "";
			Integer flags = integer(request, 1, 0);
			return linkAddress.isEmpty() ? DeviceUtil.getAllLinks(flags, vertx)
					: DeviceUtil.getLinks(linkAddress, flags, vertx);
		case "getLinkPeers":
			return DeviceUtil.getLinkPeers(string(request, 0), vertx);
		case "getLinkInfo":
			return DeviceUtil.getLinkInfo(string(request, 0), string(request, 1), vertx);
		case "setLinkInfo":
			DeviceUtil.setLinkInfo(string(request, 0), string(request, 1), string(request, 2), string(request, 3), vertx);
			return "";
		case "addLink":
			DeviceUtil.addLink(string(request, 0), string(request, 1),
					request.getParameterCount() > 2 ? string(request, 2) : "",
					request.getParameterCount() > 3 ? string(request, 3) : "", requestId, vertx);
			return "";
		case "removeLink":
			DeviceUtil.removeLink(string(request, 0), string(request, 1), requestId, vertx);
			return "";
		case "deleteDevice":
			DeviceUtil.excludeDevice(string(request, 0), integer(request, 1, 0), requestId, vertx, true);
			return "";
		case "installFirmware":
			// Returns false without starting anything when the update cannot be installed; true
			// means the installation was started, not finished.
			if (!DeviceUtil.isUpdateInstallable(string(request, 0), vertx)) {
				return false;
			}
			DeviceUtil.installUpdate(string(request, 0), requestId, vertx);
			return true;
		case "getMetadata":
			return DeviceUtil.getMetaData(string(request, 0), string(request, 1));
		case "setMetadata":
			DeviceUtil.setMetaData(string(request, 0), string(request, 1), request.getParameter(2));
			return "";
		default:
			// Unknown method names give fault -1.
			throw new XmlRpcException(-1, "Unknown method " + request.getMethodName());
		}
	}

	private void init(String url, String interfaceId) {
		LocalMap<String, String> clients = vertx.sharedData()
				.getLocalMap(EventBusObjectIdentifier.SHARED_MAP_LEGACY_CLIENTS);
		if (interfaceId.isEmpty()) {
			clients.remove(url);
			return;
		}
		clients.put(url, interfaceId);
		// The device list is sent off the event loop; with ordered false the syncs of several
		// clients may run in parallel, and init returns "" before the sync is done. A failure is
		// only logged.
		vertx.executeBlocking(future -> {
			try {
				DeviceUtil.synchronizedBackendDevices(new XmlRpcBackendApi(url), interfaceId,
						new HashMap<String, List<String>>(), vertx);
				future.complete();
			} catch (AccessPointNotFoundException | RuntimeException e) {
				future.fail(e);
			}
		}, false, result -> {
			if (result.failed()) {
				logger.warn("Devices of client {} not synchronized: {}", url, result.cause().toString());
			}
		});
	}

	/** Asks for the paramset and waits for the notification that answers the request. */
	private Object getParamset(String address, String type, int mode, int requestId) throws Exception {
		// The placeholder goes in before the request is sent, so even an answer that arrives at
		// once finds an entry to replace.
		responses.put(requestId, WAITING);
		try {
			DeviceUtil.getParameterSet(address, type, requestId, vertx);
			long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
			// Polls every 20 ms. With no answer the loop ends after about 20 s with the entry
			// still WAITING, which has no "values" and so gives the fault "No answer".
			while (WAITING.equals(responses.get(requestId)) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			JsonObject response = responses.get(requestId);
			JsonObject values = response.getJsonObject("values");
			if (values == null) {
				// A notification without values gives a fault carrying the name of its
				// notification type; a missing type is looked up as -1.
				int notificationType = response.getInteger("notification.type", -1);
				throw new XmlRpcException(-1, WAITING.equals(response) ? "No answer"
						: String.valueOf(BackendNotificationType.getByValue(notificationType)));
			}
			RpcStruct parameters = new RpcStruct();
			parameters.putAll(values.getMap());
			// Mode 1 gives the paramset with undefined values; any other mode gives the converted
			// values.
			return mode == 1 ? DeviceUtil.getUndefinedValueParamset(address, type, parameters, vertx)
					: DeviceUtil.convertValues(address, type, parameters, vertx);
		} finally {
			// Removed on every path (answer, timeout or exception), so the map does not grow and a
			// late notification finds no key to replace.
			responses.remove(requestId);
		}
	}

	private static String string(XmlRpcRequest request, int index) throws XmlRpcException {
		// A missing or non-string argument is a fault that names its 1-based position, e.g. index
		// 0 is "Parameter 1".
		if (request.getParameterCount() <= index || !(request.getParameter(index) instanceof String)) {
			throw new XmlRpcException(-1, "Parameter " + (index + 1) + " must be a string");
		}
		return (String) request.getParameter(index);
	}

	private static int integer(XmlRpcRequest request, int index, int defaultValue) {
		// Unlike string, a missing or non-numeric argument falls back to the default with no
		// fault; a double is truncated by intValue.
		return request.getParameterCount() > index && request.getParameter(index) instanceof Number
				? ((Number) request.getParameter(index)).intValue() : defaultValue;
	}

	@SuppressWarnings("unchecked")
	private static RpcStruct struct(XmlRpcRequest request, int index) throws XmlRpcException {
		if (request.getParameterCount() <= index || !(request.getParameter(index) instanceof Map)) {
			throw new XmlRpcException(-1, "Parameter " + (index + 1) + " must be a struct");
		}
		RpcStruct struct = new RpcStruct();
		// Copied into an RpcStruct because DeviceUtil takes that type rather than the plain map.
		struct.putAll((Map<String, Object>) request.getParameter(index));
		return struct;
	}

	/**
	 * @return the value in the types of plain XML-RPC: other numbers as int or double, collections as arrays, no
	 *         null (left out of structs, else "")
	 */
	static Object toRpc(Object value) {
		// Keys are turned into strings and entries with null values are dropped, since XML-RPC has
		// no null.
		if (value instanceof Map) {
			Map<String, Object> struct = new HashMap<>();
			((Map<?, ?>) value).forEach((key, entry) -> {
				if (entry != null) {
					struct.put(String.valueOf(key), toRpc(entry));
				}
			});
			return struct;
		} else if (value instanceof JsonObject) {
			return toRpc(((JsonObject) value).getMap());
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(BidCosRpcServer::toRpc).toArray();
		} else if (value instanceof Object[]) {
			return Arrays.stream((Object[]) value).map(BidCosRpcServer::toRpc).toArray();
		} else if (value instanceof Long) {
			long number = (Long) value;
			// The cast to Object keeps the conditional from promoting Integer to double. E.g. 5L
			// gives Integer 5, while 3000000000L does not fit an int and gives the double 3.0E9.
			return number == (int) number ? (Object) Integer.valueOf((int) number) : Double.valueOf(number);
		} else if (value instanceof Float) {
			return ((Float) value).doubleValue();
		} else if (value instanceof Byte || value instanceof Short) {
			return ((Number) value).intValue();
		}
		// A null at top level becomes ""; strings, Integer, Double, Boolean and other values pass
		// through unchanged.
		return value == null ? "" : value;
	}
}
