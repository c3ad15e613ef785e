/*
 * Checks that every BackendCommandType comes back from its own value string and that the DTO it
 * supplies accepts a base command's JSON, keeping type and request id. A second test pins a few
 * categories, one value string and the DTO class chosen for several commands, with UNKNOWN as the
 * fallback.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The API handler reads every command with getByValue and fills the DTO of getCommandDTO.
 */
public class BackendCommandTypeTest {

	@Test
	public void readsEveryCommandBackIntoItsDTO() {
		// Looping over values() covers any constant added later; two constants sharing a value
		// string would make getByValue return the other one and fail assertSame.
		for (BackendCommandType type : BackendCommandType.values()) {
			assertSame(type, BackendCommandType.getByValue(type.getValue()));
			ICommandDTO dto = type.getCommandDTO();
			// The JSON carries only the base fields, so each concrete DTO's init must accept a
			// command without its own fields.
			dto.init(new BaseCommandDTO("test", 7, type).toJson());
			assertSame(type, dto.getCommandType());
			assertEquals(7, dto.getRequestId());
		}
		assertSame(BackendCommandType.UNKNOWN, BackendCommandType.getByValue("device.nonsense"));
		assertSame(BackendCommandType.UNKNOWN, BackendCommandType.getByValue(null));
	}

	@Test
	public void routesByCategoryWithTheDTOOfTheCommand() {
		assertEquals("device", BackendCommandType.DEVICE_VALUE_SET.getCategory());
		assertEquals("link", BackendCommandType.LINK_CONFIG_SET.getCategory());
		assertEquals("accesspoint", BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE.getCategory());
		assertEquals("common", BackendCommandType.LIST_ACCESSPOINTS.getCategory());
		assertEquals("", BackendCommandType.UNKNOWN.getCategory());
		assertEquals("accesspoint.coprocessor.dutycylce", BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE.getValue());
		assertTrue(BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS.getCommandDTO() instanceof DeviceChannelValuesDeviantAddressCommandDTO);
		assertTrue(BackendCommandType.LINK_CONFIG_SET.getCommandDTO() instanceof LinkValuesCommandDTO);
		assertTrue(BackendCommandType.DEVICE_CONFIG_CLONE.getCommandDTO() instanceof LinkCommandDTO);
		assertTrue(BackendCommandType.DEVICE_EXCLUDE.getCommandDTO() instanceof DeviceExclusionCommandDTO);
		assertSame(BaseCommandDTO.class, BackendCommandType.UNKNOWN.getCommandDTO().getClass());
	}
}
