package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * The RPC client of a registered backend (for example the CCU logic layer),
 * called through XML-RPC or BIN-RPC.
 */
public interface IBackendApi {

	/**
	 * @param interfaceId
	 *            the interface id the backend registered with
	 * @return the devices and channels the backend knows (at least ADDRESS and
	 *         VERSION); may be null
	 */
	DeviceDescription[] listDevices(String interfaceId);

	/**
	 * Tells the backend that devices or channels are gone.
	 *
	 * @param interfaceId
	 *            the interface id the backend registered with
	 * @param addresses
	 *            the legacy addresses
	 */
	void deleteDevices(String interfaceId, String[] addresses);

	/**
	 * Tells the backend about new devices or channels.
	 *
	 * @param interfaceId
	 *            the interface id the backend registered with
	 * @param descriptions
	 *            the descriptions of the devices and channels
	 */
	void newDevices(String interfaceId, DeviceDescription[] descriptions);
}
