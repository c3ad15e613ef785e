/*
 * Feeds ServiceProperties a small Properties object through its static init and checks several
 * behaviours. Values are trimmed, and keys are built from templates with {0} and {1} filled in. A
 * missing key reads as "" or as the given default, and a value that is not a number also falls
 * back to the default.
 */
package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ServicePropertiesTest {

	@Test
	public void formatsKeysAndFallsBackToDefaults() {
		Properties properties = new Properties();
		properties.setProperty("Adapter.1.Port", " /dev/ttyS0 ");
		properties.setProperty("OEM.ACME.DeviceType.2.ID", "262");
		properties.setProperty("Vertx.WorkerPoolSize", "many");
		// init replaces global state, so the lookups below see only these three properties.
		ServiceProperties.init(properties);

		// With 1 for {0} the key becomes "Adapter.1.Port", and the spaces around the value are
		// dropped.
		assertEquals("/dev/ttyS0", ServiceProperties.get("Adapter.{0}.Port", 1));
		assertTrue(ServiceProperties.has("Adapter.{0}.Port", 1));
		assertFalse(ServiceProperties.has("Adapter.{0}.Port", 2));
		assertEquals(262, ServiceProperties.getInt("OEM.{0}.DeviceType.{1}.ID", "ACME", 2));
		// A key with no value and no default reads as an empty string, not null.
		assertEquals("", ServiceProperties.get("Crrfd.SGTIN"));
		assertEquals("KEYSERVER", ServiceProperties.get("KeyServer.Mode", "KEYSERVER"));
		// "many" is not a number, so getInt returns the default 20.
		assertEquals(20, ServiceProperties.getInt("Vertx.WorkerPoolSize", 20));
		assertEquals(10, ServiceProperties.getInt("Undeployment.Timeout", 10));
		assertFalse(ServiceProperties.getBool("Adapter.Remote.Enabled", false));
	}
}
