/*
 * Tests how channel type definitions and device descriptions are loaded. The first test writes two
 * channel XML files into a temporary folder, loads them with ChannelTypeReader and reads the
 * results back through its static lookups by channel type and version. The second test sets OEM
 * entries in ServiceProperties, loads channel types and then device descriptions, and expects the
 * first description to carry a second device type with the OEM's label, manufacturer code and id.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceDescriptionReaderTest {

	/**
	 * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so the
	 * channel files never outlive their test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unknownLinkRoleOrTypeIsSkippedAndTheNextChannelFileIsRead() throws Exception {
		// The assertion below expects DIMMER to be dropped from this entry's link types, leaving
		// only SWITCH.
		Files.write(folder.getRoot().toPath().resolve("channel_1.xml"), ("<channelTypes><channelType name=\"KEY_TRANSMITTER\""
				+ " version=\"99\" linkRole=\"MASTER\" linkTypes=\"SWITCH DIMMER\"/></channelTypes>").getBytes());
		// This second file must still be read after the first file's odd entries, because its
		// SENDER role is checked below.
		Files.write(folder.getRoot().toPath().resolve("channel_2.xml"),
				"<channelTypes><channelType name=\"SWITCH_TRANSMITTER\" version=\"99\" linkRole=\"SENDER\"/></channelTypes>".getBytes());

		new ChannelTypeReader(folder.getRoot().getPath()).loadChannelTypeDefinitions();

		// The lookup key is the channel type plus the version string "99", which matches the
		// version attribute written into each file.
		assertEquals(Collections.singletonList(LinkType.SWITCH), ChannelTypeReader.getLinkTypes(ChannelType.KEY_TRANSMITTER, "99"));
		assertEquals(LinkRole.SENDER, ChannelTypeReader.getLinkRole(ChannelType.SWITCH_TRANSMITTER, "99"));
	}

	@Test
	public void oemEntryAddsOemCopyOfDeviceType() {
		Properties properties = new Properties();
		properties.setProperty("OEM.1.ID", "ACME");
		properties.setProperty("OEM.ACME.ManufacturerCode", "5");
		properties.setProperty("OEM.ACME.DeviceType.1.ID", "262");
		// The OEM copy is built from these keys: OEM.1.ID names the OEM, and that OEM's
		// ManufacturerCode and DeviceType.1.ID give the manufacturer code 5 and id 262 asserted
		// below.
		ServiceProperties.init(properties);
		new ChannelTypeReader(null).loadChannelTypeDefinitions();

		List<IDeviceDescription> descriptions = new DeviceDescriptionReader(null).loadChannelTypeDefinitions();

		List<DeviceType> types = descriptions.get(0).getDeviceTypeList();
		// The original type is expected at index 0 and the OEM copy appended at index 1.
		assertEquals(2, types.size());
		DeviceType oemType = types.get(1);
		// The copy's label ends with the OEM id taken from OEM.1.ID.
		assertEquals("HmIP-PSM-ACME", oemType.getLabel());
		assertEquals(5, oemType.getManufacturerCode());
		assertEquals(262, oemType.getId());
		// The copy keeps the original's minimum version and points back to the same description
		// object.
		assertEquals(types.get(0).getMinVersion().getVersionAsInt(), oemType.getMinVersion().getVersionAsInt());
		assertEquals(descriptions.get(0), oemType.getDeviceDescription());
	}
}
