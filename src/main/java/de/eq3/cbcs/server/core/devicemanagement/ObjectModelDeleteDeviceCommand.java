package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;

import io.vertx.core.Vertx;

/**
 * Task: remove a device from its access point and from the shared device map
 * "devicemanagement.hmip.devices".
 */
public class ObjectModelDeleteDeviceCommand extends AbstractObjectModelCommand {

	private final IDevice device;
	private final Vertx vertx;

	/**
	 * @param device
	 *            the device
	 * @param vertx
	 *            the Vert.x instance whose shared maps hold the device
	 */
	public ObjectModelDeleteDeviceCommand(IDevice device, Vertx vertx) {
		this.device = device;
		this.vertx = vertx;
	}

	@Override
	public boolean executeCommand() {
		IAccessPoint accessPoint = device.getAccessPoint();
		if (accessPoint instanceof HMIPAccessPoint) {
			((HMIPAccessPoint) accessPoint).getDeviceMap().remove(device.getAddress());
		}
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").remove(device.getID());
		return true;
	}

	@Override
	public String toString() {
		return "ObjectModelDeleteDeviceCommand [" + device.getID() + "]";
	}
}
