/*
 * Holds fixed string identifiers in three families, told apart by constant-name prefix:
 * JSON_ELEMENT_ keys, QUEUE_ names and SHARED_MAP_ names, grouped under subjects such as frames,
 * inclusion, firmware update, access points and rules. Nothing here runs code or keeps state.
 * Every member is a String constant, so any type that implements or imports this interface sees
 * these values together with those inherited from CommonEventBusIdentifier. Code comparing against
 * these values matches only the exact text, so reuse the constant rather than a copied literal.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written below change
 * nothing. As compile-time constants, their values are inlined into the code that uses them, and
 * that code must be recompiled when a value changes. A field declared here with the same name as
 * one in CommonEventBusIdentifier would hide the inherited one.
 */
public interface EventBusObjectIdentifier extends CommonEventBusIdentifier {
	// FRAME
	public final static String JSON_ELEMENT_FRAME_DATA = "frame.data";
	public final static String JSON_ELEMENT_FRAME_TIMESTAMP = "frame.timestamp";

	// INCLUSION
	public final static String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP = "inclusion.networkkey.encrypted.ap";
	public final static String JSON_ELEMENT_INCLUSION_NONCE_AP = "inclusion.nonce.ap";
	/**
	 * The JD_ values share the prefix "inclusion.joining.device.", and some contain others:
	 * "inclusion.joining.device.address" here is the start of the NEW_ADDRESS value, so keys must
	 * be matched in full and never by prefix.
	 */
	public final static String JSON_ELEMENT_INCLUSION_JD_ADDRESS = "inclusion.joining.device.address";
	public final static String JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS = "inclusion.joining.device.newaddress";
	public final static String JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS = "inclusion.joining.device.router.address";
	public final static String JSON_ELEMENT_INCLUSION_OTK_MIC = "inclusion.mic.otk";
	public final static String JSON_ELEMENT_INCLUSION_OTK = "inclusion.otk";
	public final static String JSON_ELEMENT_INCLUSION_MIC_JD = "inclusion.mic.jd";
	public final static String JSON_ELEMENT_INCLUSION_NONCE_JD = "inclusion.nonce.jd";
	public final static String JSON_ELEMENT_INCLUSION_NONCE_KS = "inclusion.nonce.ks";
	/**
	 * The network-key values are "inclusion.networkkey." followed by "mic", "encrypted.ap" or
	 * "encrypted.jd", so the MIC and the two encrypted forms are three separate keys.
	 */
	public final static String JSON_ELEMENT_INCLUSION_NWK_MIC = "inclusion.networkkey.mic";
	public final static String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD = "inclusion.networkkey.encrypted.jd";
	/**
	 * The name says SGTIN but the value ends in "id"; the value, not the constant name, is what
	 * gets compared.
	 */
	public final static String JSON_ELEMENT_INCLUSION_JD_SGTIN = "inclusion.joining.device.id";
	public final static String JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE = "inclusion.joining.device.operation.mode";
	public final static String JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL = "inclusion.key.mode.local";
	public final static String JSON_ELEMENT_INCLUSION_ACCEPTED = "inclusion.accepted";
	public final static String JSON_ELEMENT_INCLUSION_JD_FIRMWARE_VERSION = "inclusion.joining.device.firmware.version";
	public final static String JSON_ELEMENT_INCLUSION_KEY_SERVER_VERSION = "inclusion.keyserver.version";

	// PERSISTENCE
	public final static String JSON_ELEMENT_PERSISTENCE_COMMAND = "persistence.command";

	// Firmware update
	public final static String JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND = "firmwareupdate.command";
	/**
	 * This key is "firmwareupdate.notification", with "firmwareupdate" written as one word, while
	 * QUEUE_FIRMWARE_UPDATE_NOTIFICATION is "firmware.update.notification". The two are distinct
	 * strings and can't be swapped.
	 */
	public final static String JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION = "firmwareupdate.notification";
	public final static String JSON_ELEMENT_FIRMWARE_UPDATE_LOAD_SELECTION = "firmwareupdate.loadselection";

	// --------------------------------------------------------------------------------------------------
	// DTO queue commands
	public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND = "access.point.command";
	/**
	 * "access.point.command", the value of JSON_ELEMENT_ACCESS_POINT_COMMAND, is the leading text
	 * of this value and the three after it, so each must be used whole.
	 */
	public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_FIRMWARE_UPDATE = "access.point.command.firmware.update";
	public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_CONFIGURATION = "access.point.command.configuration";
	public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_ROUTER_CONFIGURATION = "access.point.command.router.configuration";
	public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_ENABLE_ROUTING = "access.point.command.enable.routing";
	// BACKEND
	public final static String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_TYPE = "backend.rfd.event.proxy.command.type";
	public final static String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_VALUE = "backend.rfd.event.proxy.command.value";
	/**
	 * The RESPONSE constant maps to "keyserver.in.hmip" and the REQUEST constants map to
	 * "keyserver.out.hmip" and its ".router" extension. In the values, "in" and "out" stand where
	 * the names say response and request.
	 */
	public final static String QUEUE_KEYSERVER_RESPONSE_HMIP = "keyserver.in.hmip";
	public final static String QUEUE_KEYSERVER_REQUEST_HMIP = "keyserver.out.hmip";
	public final static String QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER = "keyserver.out.hmip.router";

	public final static String QUEUE_RF_OUT_HMIP = "rf.out.hmip";
	public final static String QUEUE_RF_IN_HMIP = "rf.in.hmip";
	public final static String QUEUE_ROUTING_IN_HMIP = "routing.in.hmip";
	public final static String QUEUE_ROUTING_CONTROL_HMIP = "routing.control.hmip";
	public final static String QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND = "firmware.update.loader.command";
	public final static String QUEUE_FIRMWARE_UPDATE_HANDLER_RESPONSE = "firmware.update.handler.response";
	public final static String QUEUE_FIRMWARE_UPDATE_NOTIFICATION = "firmware.update.notification";
	public final static String QUEUE_FIRMWARE_UPDATE_SUB_COMMAND = "firmware.update.subsystem.command";
	public final static String QUEUE_TRANSACTION_SUBSYSTEM = "transaction.subsystem";
	public final static String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";
	public final static String QUEUE_PERSISTENCE_HMIP_PROXY_CONTROL = "persistence.hmip.proxy.control";
	// HmIP related
	public final static String QUEUE_HAP_OUTGOING_DIRECT_CALLS = "access.point.outgoing.direct.calls";
	// Backend RFD Event Proxy
	public final static String QUEUE_RFD_EVENT_PROXY_CONTROL = "backend.rfd.event.proxy.control";
	/**
	 * The three ACCESSPOINT_CHANGE values are the base "rfd.device.accesspoint.change" and that
	 * same text with ".out" or ".internal" appended.
	 */
	public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE = "rfd.device.accesspoint.change";
	public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_OUT = "rfd.device.accesspoint.change.out";
	public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_INTERNAL = "rfd.device.accesspoint.change.internal";

	// --------------------------------------------------------------------------------------------------
	// Map keys
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER = "localserver.hmip.trx.comm.adapter";
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT = "devicemanagement.hmip.accesspoints";
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_ACCESSPOINTID = "devicemanagement.hmip.accesspoints.router";
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_META_DATA = "devicemanagement.hmip.accesspoint.router.meta.data";
	public final static String SHARED_MAP_HMIP_DEVICEID_DEVICE = "devicemanagement.hmip.devices";
	public final static String SHARED_MAP_HMIP_DEVICETYPES = "devicemanagement.hmip.devicetypes";
	public final static String SHARED_MAP_HMIP_FIRMWARE_IMAGES = "server.core.vertx.firmwareimages";
	public final static String SHARED_MAP_LEGACY_RESPONSE_QUEUE = "legacy.response.queue";
	public final static String SHARED_MAP_LEGACY_CLIENTS = "legacy.clients";
	public final static String SHARED_MAP_HMIP_DEVICEID_KEY = "devicemanagment.hmip.devices.keys";
	public final static String QUEUE_BACKEND_SCHEDULER_SHUTDOWN = "scheduler.shutdown";

	public final static String QUEUE_NAME_HAP_CONNECTION_TERMINATE = "access.point.connection.terminate";
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST = "server.hmip.core.access.point.blacklist";
	public final static String SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA = "server.hmip.core.access.point.exchange.metadata";

	// --------------------------------------------------------------------------------------------------
	// Rule related
	public final static String SHARED_MAP_RULE_META_DATA = "rule.meta.data.map";
	/**
	 * The rule map name, this queue name and the rule JSON keys all begin with "rule.", so the
	 * value's prefix alone does not tell which family a string belongs to; the constant name does.
	 */
	public final static String QUEUE_NAME_RULE_HANDLER = "rule.handler";
	// JSON fields
	public final static String JSON_ELEMENT_RULE_ACCOUNT_ID = "rule.account.id";
	public final static String JSON_ELEMENT_RULE_OBJECT_ID = "rule.object.id";
	public final static String JSON_ELEMENT_RULE_COMMAND = "rule.command";

	public final static String JSON_ELEMENT_RULE_TYPE = "rule.type";

}
