package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import io.vertx.core.shareddata.Shareable;

/**
 * The adapter of a radio module on a local serial port, shareable so that it can be put into a Vert.x LocalMap.
 */
public class ShareableHomeMaticIPTRXCommAdapter extends HomeMaticIPTRXCommAdapter implements Shareable {

	/**
	 * @param serialCommDevice
	 *            the opened serial port of the radio module
	 */
	public ShareableHomeMaticIPTRXCommAdapter(SerialCommDevice serialCommDevice) {
		super(serialCommDevice);
	}
}
