package de.eq3.cbcs.devicedescription.devicespecification;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class DeviceDescriptionReaderTest {

	@Test
	public void oemEntryAddsOemCopyOfDeviceType() {
		Properties properties = new Properties();
		properties.setProperty("OEM.1.ID", "ACME");
		properties.setProperty("OEM.ACME.ManufacturerCode", "5");
		properties.setProperty("OEM.ACME.DeviceType.1.ID", "262");
		ServiceProperties.init(properties);
		new ChannelTypeReader(null).loadChannelTypeDefinitions();

		List<IDeviceDescription> descriptions = new DeviceDescriptionReader(null).loadChannelTypeDefinitions();

		List<DeviceType> types = descriptions.get(0).getDeviceTypeList();
		assertEquals(2, types.size());
		DeviceType oemType = types.get(1);
		assertEquals("HmIP-PSM-ACME", oemType.getLabel());
		assertEquals(5, oemType.getManufacturerCode());
		assertEquals(262, oemType.getId());
		assertEquals(types.get(0).getMinVersion().getVersionAsInt(), oemType.getMinVersion().getVersionAsInt());
		assertEquals(descriptions.get(0), oemType.getDeviceDescription());
	}
}
