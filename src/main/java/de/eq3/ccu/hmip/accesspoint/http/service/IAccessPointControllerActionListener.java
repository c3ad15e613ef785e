package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.Map;

/**
 * What {@link AccessPointSettingsController} needs from the server: the known access points and the actions on
 * them. The actions are asynchronous; their outcome is polled with the is...Acknowledged methods.
 */
public interface IAccessPointControllerActionListener {

	/**
	 * Asks for a fresh list of the known access points.
	 */
	void requestKnownAccessPoint();

	/**
	 * Stores the name of an access point.
	 *
	 * @param id
	 *            the SGTIN
	 * @param name
	 *            the name
	 */
	void setAccessPointName(String id, String name);

	/**
	 * Stores the type of an access point.
	 *
	 * @param id
	 *            the SGTIN
	 * @param type
	 *            the device type
	 */
	void setAccessPointType(String id, String type);

	/**
	 * @return the known access points by SGTIN
	 */
	Map<String, HttpAccessPoint> getKnownAccessPoints();

	/**
	 * @return the SGTIN of the primary access point
	 */
	String getPrimaryAccessPointId();

	/**
	 * @return whether routers can find the primary access point by its SGTIN (no other CCU configured)
	 */
	boolean isPrimaryAccessPointSearchable();

	/**
	 * @return the websocket URL routers connect to
	 */
	String getCrrfdUrl();

	/**
	 * @return the URL of the firmware update server, "" if none
	 */
	String getFirmwareUpdateServerUrl();

	/**
	 * Makes an access point a LAN router of the primary access point.
	 *
	 * @param id
	 *            the SGTIN
	 * @param localKey
	 *            the local key, "" for none
	 * @param localKeyIsHex
	 *            true if the key is 32 hex digits, false if it is a 26 character key string
	 */
	void addAccessPointAsRouter(String id, String localKey, boolean localKeyIsHex);

	/**
	 * @param accessPointId
	 *            the SGTIN
	 * @return whether the access point is now an active router
	 */
	boolean isAccessPointAsRouterAcknowledged(String accessPointId);

	/**
	 * Removes an access point as router and forgets it.
	 *
	 * @param id
	 *            the SGTIN
	 */
	void removeAccessPointAsRouter(String id);

	/**
	 * @param accessPointId
	 *            the SGTIN
	 * @return whether the access point is no longer known
	 */
	boolean isAccessPointDeletionAcknowledged(String accessPointId);

	/**
	 * @param accessPointId
	 *            the SGTIN
	 * @return the last error code of an action on the access point, null if none
	 */
	String getAccessPointAsRouterErrorCode(String accessPointId);

	/**
	 * Starts the firmware update of a router.
	 *
	 * @param id
	 *            the SGTIN
	 */
	void startAccessPointUpdate(String id);
}
