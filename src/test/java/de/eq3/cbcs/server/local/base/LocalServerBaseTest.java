/*
 * Starts LocalServerBase from the sample properties, checks that it reports STARTED and has loaded
 * the HmIP-PSM under the device type key (1, 262), then stops it. After stop the state is
 * CONFIGURED, not a separate stopped state.
 */
package de.eq3.cbcs.server.local.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;

import io.vertx.core.shareddata.LocalMap;

import org.junit.Test;

public class LocalServerBaseTest {

	@Test
	public void startsFromSamplePropertiesAndStops() throws Exception {
		LocalServerBase server = new LocalServerBase(new String[] { "config/localserver.properties" });
		assertTrue(server.start());
		assertEquals(LocalServerState.STARTED, server.getState());

		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = server.vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.devicetypes");
		// The key is the manufacturer code 1 and the device type id 262.
		ShareableDeviceTypeList psm = deviceTypes.get(new DeviceTypeMapKey(1, 262));
		assertNotNull(psm);
		assertEquals("HmIP-PSM", psm.get(0).getLabel());

		assertTrue(server.stop());
		assertEquals(LocalServerState.CONFIGURED, server.getState());
	}
}
