/*
 * Reads XML device description documents and turns each into an HMIPDeviceDescription holding its
 * device types, channels, internal links and service parameters. The documents come from a fixed
 * list of classpath resources, plus any files whose names start with "device_" in an optional
 * directory. loadChannelTypeDefinitions is the public entry: it calls parseDeviceDefinitions,
 * which gets parsed DOM Documents from loadDeviceDefinitionFiles and reads each one through fixed
 * absolute XPath expressions. When ServiceProperties is initialized, addOemDeviceDefinitions then
 * adds OEM copies of matching device types to the descriptions already built. Parameter
 * identifiers are looked up in tables from ConfigurationParameterFactory and
 * ServiceParameterFactory, and unknown ones only produce a logged warning.
 */
package de.eq3.cbcs.devicedescription.devicespecification;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.InternalLinkDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.ServiceParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parses the device descriptions from the XML files.
 */
public class DeviceDescriptionReader {
	/**
	 * Static and set once in the static initializer, so every instance shares the same logger.
	 */
	private static IEQ3Logger logger;

	static {
		logger = EQ3LoggerFactory.getLogger(DeviceDescriptionReader.class);
	}

	/**
	 * Absolute paths, so each document's root element must be deviceDescription. The four root
	 * attributes are read as single nodes, and the last four paths as node sets.
	 */
	static final String XPathVersion = "/deviceDescription/@version";
	static final String XPathDescriptionId = "/deviceDescription/@id";
	static final String XPathDescriptionDescr = "/deviceDescription/@description";
	static final String XPathDescriptionType = "/deviceDescription/@type";
	static final String XPathDeviceTypes = "/deviceDescription/devTypes/devType";
	static final String XPathChannels = "/deviceDescription/channels/channel";
	static final String XPathInternalLinks = "/deviceDescription/internalLinks/internalLink";
	static final String XPathServiceParameters = "/deviceDescription/service/parameter";

	/**
	 * Only device types carrying this manufacturer code (1) can be copied for an OEM in
	 * addOemDeviceDefinitions. Types with any other code are never copied.
	 */
	public static final int EQ3_MANUFACTURER_CODE = 1;

	/**
	 * Optional directory of extra description files. When it is null or empty, only the bundled
	 * resources are read.
	 */
	String pathDeviceDescriptions = null;


	/**
	 * Leaves pathDeviceDescriptions null, so only the bundled resources will be loaded.
	 */
	public DeviceDescriptionReader() {}


	public DeviceDescriptionReader(String pathDeviceDescriptions) {
		this.pathDeviceDescriptions = pathDeviceDescriptions;
	}


	/**
	 * @return a list of IDeviceDescription instances, representing
	 *         the device descriptions found in the device descriptions files.
	 */
	public List<IDeviceDescription> loadChannelTypeDefinitions() {
		// Every exception from parsing or the OEM step is caught here, including runtime ones such
		// as NumberFormatException. The stack trace is printed and an empty list is returned, so
		// one malformed document discards the results of all the others.
		try {
			List<IDeviceDescription> deviceDescriptions = parseDeviceDefinitions();

			// The OEM step reads its keys from ServiceProperties, so it runs only after that store
			// has been initialized; otherwise the parsed list is returned unchanged.
			if(ServiceProperties.isInitialized()) {
				deviceDescriptions = addOemDeviceDefinitions(deviceDescriptions);
			}

			return deviceDescriptions;
		} catch(Exception e) {
			e.printStackTrace();
			return new LinkedList<IDeviceDescription>();
		}
	}


	/**
	 * This method performs the top level parsing of all loaded device
	 * description documents.
	 *
	 * @return a list of found device descriptions as {@link IDeviceDescription}
	 *         instances.
	 *
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private List<IDeviceDescription> parseDeviceDefinitions() throws XPathExpressionException,
					ParserConfigurationException, SAXException, IOException {
		// Receives one description per loaded Document, in the order loadDeviceDefinitionFiles
		// returned them.
		List<IDeviceDescription> deviceDescriptions = new LinkedList<IDeviceDescription>();

		// Load the device definitions.
		List<Document> deviceDefinitions = loadDeviceDefinitionFiles();
		// Prepare the xpath instance for parsing the xml files
		XPath xPath = XPathFactory.newInstance().newXPath();

		// Parse each Document in the List
		for (Document doc : deviceDefinitions) {
			// The four root attributes are required. A missing attribute evaluates to a null node,
			// and the resulting exception ends the whole load in loadChannelTypeDefinitions.
			Node tmpNode = (Node) xPath.compile(XPathVersion).evaluate(
							doc, XPathConstants.NODE);
			// The version must be a decimal integer: version="3" gives 3, while a value like "3a"
			// throws NumberFormatException.
			Integer version = Integer.parseInt(tmpNode.getNodeValue());

			tmpNode = (Node) xPath.compile(XPathDescriptionId).evaluate(
							doc, XPathConstants.NODE);
			String descrId = tmpNode.getNodeValue();

			tmpNode = (Node) xPath.compile(XPathDescriptionDescr).evaluate(
							doc, XPathConstants.NODE);
			String descrDescription = tmpNode.getNodeValue();

			tmpNode = (Node) xPath.compile(XPathDescriptionType).evaluate(
							doc, XPathConstants.NODE);
			String descrType = tmpNode.getNodeValue();


			// Fresh collections are created for every document, so no device types, channels or
			// parameters carry over from one description to the next.
			List<DeviceType> deviceTypes = new LinkedList<DeviceType>();
			List<ChannelDescription> channelDescriptions = new LinkedList<ChannelDescription>();
			List<InternalLinkDescription> internalLinkDescriptions = new LinkedList<InternalLinkDescription>();
			HashMap<String, ConfigurationParameter> serviceParameters = new HashMap<String, ConfigurationParameter>();


			// An absent section yields an empty NodeList rather than null, so the matching loop
			// below simply does nothing.
			NodeList deviceTypeNodes = (NodeList) xPath
							.compile(XPathDeviceTypes).evaluate(doc,
											XPathConstants.NODESET);
			NodeList channelNodes = (NodeList) xPath
							.compile(XPathChannels).evaluate(doc,
											XPathConstants.NODESET);
			NodeList internalLinkNodes = (NodeList) xPath
							.compile(XPathInternalLinks).evaluate(doc,
											XPathConstants.NODESET);
			NodeList serviceParametersNodes = (NodeList) xPath
							.compile(XPathServiceParameters).evaluate(doc,
											XPathConstants.NODESET);


			// Parse the device types
			if (deviceTypeNodes.getLength() > 0) {
				for (int i = 0; i < deviceTypeNodes.getLength(); i++) {
					tmpNode = deviceTypeNodes.item(i);

					// label, id, manufacturerCode, updateable and minVersion are required
					// attributes, since each is read without a null check. oem, updateMode and
					// maxVersion are optional.
					Node labelNode = tmpNode.getAttributes().getNamedItem("label");
					Node idNode = tmpNode.getAttributes().getNamedItem("id");
					Node manufacturerCodeNode = tmpNode.getAttributes().getNamedItem("manufacturerCode");
					Node oemNode = tmpNode.getAttributes().getNamedItem("oem");
					Node updateableNode = tmpNode.getAttributes().getNamedItem("updateable");
					Node updateModeNode = tmpNode.getAttributes().getNamedItem("updateMode");
					Node minVersionNode = tmpNode.getAttributes().getNamedItem("minVersion");
					Node maxVersionNode = tmpNode.getAttributes().getNamedItem("maxVersion");
					Integer id = Integer.parseInt(idNode.getNodeValue());
					Integer manufacturerCode = Integer.parseInt(manufacturerCodeNode.getNodeValue());
					// Boolean.parseBoolean returns true only for "true" in any letter case. Every
					// other value, such as "yes", gives false.
					Boolean updateable = Boolean.parseBoolean(updateableNode.getNodeValue());
					Integer minVersion = Integer.parseInt(minVersionNode.getNodeValue());
					String oem = oemNode != null ? oemNode.getNodeValue() : null;
					// An absent updateMode attribute defaults to 1. A present one must be an
					// integer.
					Integer updateMode = updateModeNode == null ? 1 : Integer.parseInt(updateModeNode.getNodeValue());
					DeviceType devType = null;

					// The constructor depends on maxVersion. For example, minVersion="5" without
					// maxVersion uses the seven-argument constructor, and adding maxVersion="9"
					// uses the eight-argument one.
					if(maxVersionNode == null) {
						devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, oem, updateable, updateMode, minVersion);
					} else {
						Integer maxVersion = Integer.parseInt(maxVersionNode.getNodeValue());
						devType = new DeviceType(labelNode.getNodeValue(), id, manufacturerCode, oem, updateable, updateMode, minVersion, maxVersion);
					}

					deviceTypes.add(devType);
				}
			}

			// Parse the channels.
			if (channelNodes.getLength() > 0) {
				for (int i = 0; i < channelNodes.getLength(); i++) {
					tmpNode = channelNodes.item(i);
					Node channelTypeNameNode = tmpNode.getAttributes().getNamedItem("type");
					Node channelTypeVersionNode = tmpNode.getAttributes().getNamedItem("version");
					Node indexNode = tmpNode.getAttributes().getNamedItem("index");


					// MAINTENANCE is both the explicit value and the fallback for names that match
					// no enum constant.
					ChannelType channelType = ChannelType.MAINTENANCE;

					// Names are matched case-sensitively against the enum constant names. An
					// explicit "MAINTENANCE" skips the search and logs nothing. An unknown name
					// such as "maintenance" or "FOO" leaves channelType at MAINTENANCE, and the
					// check below then logs a warning.
					if(!channelTypeNameNode.getNodeValue().equals(ChannelType.MAINTENANCE.name())) {
						for (ChannelType type : ChannelType.values()) {
							if(channelTypeNameNode.getNodeValue().equals(type.name())) {
								channelType = type;
								break;
							}
						}

						if(channelType == ChannelType.MAINTENANCE) {
							logger.warn("No channel type known with the name: " + channelTypeNameNode.getNodeValue());
						}
					}


					// The index attribute is required and must be an integer.
					Integer index = Integer.parseInt(indexNode.getNodeValue());

					List<ParameterMapKey> deviantConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
					List<ParameterMapKey> deviantStateParameterIdentifier = new ArrayList<ParameterMapKey>();
					List<ParameterMapKey> deviantLinkConfigurationParameterIdentifier = new ArrayList<ParameterMapKey>();
					// Child nodes include whitespace text and comment nodes, so only element nodes
					// are processed below.
					NodeList deviantParameterNodes = tmpNode.getChildNodes();

					if (deviantParameterNodes.getLength() > 0) {
						for (int j = 0; j < deviantParameterNodes.getLength(); j++) {
							Node deviantParameterNode = deviantParameterNodes.item(j);

							if(deviantParameterNode.getNodeType() == Node.ELEMENT_NODE) {
								// Child elements other than parameter are skipped with a warning
								// and do not stop the channel from being built.
								if(!deviantParameterNode.getNodeName().equals("parameter")) {
									logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
									continue;
								}
								Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");
								// The key is built before the type check so that the warning can
								// name the parameter.
								ParameterMapKey deviantParameter = ChannelTypeReader.getParameterMapKeyFromNode(deviantParameterNode);

								if(typeNode == null) {
									logger.warn("No parameter type defined for deviant parameter: " + deviantParameter);
									continue;
								}

								// The string switch is case-sensitive. Only "config", "state" and
								// "link" sort the key into a list; any other value is logged, and
								// continue moves on to the next child.
								switch (typeNode.getNodeValue()) {
									case "config":
										deviantConfigurationParameterIdentifier.add(deviantParameter);
										break;
									case "state":
										deviantStateParameterIdentifier.add(deviantParameter);
										break;
									case "link":
										deviantLinkConfigurationParameterIdentifier.add(deviantParameter);
										break;
									default:
										logger.warn("Invalid parameter type (" + typeNode.getNodeValue() + ") defined for deviant parameter: " + deviantParameter);
										continue;
								}
							}
						}
					}

					// The channel type version is passed on as the raw attribute string, not
					// parsed. The version attribute is required.
					ChannelTypeDescription channelTypeDescription = new ChannelTypeDescription(channelType,
									channelTypeVersionNode.getNodeValue(),
									deviantConfigurationParameterIdentifier,
									deviantStateParameterIdentifier,
									deviantLinkConfigurationParameterIdentifier);

					// Each channel gets fixed false and empty-string arguments plus its parsed
					// index. Channels keep their document order.
					ChannelDescription channelDescription = new ChannelDescription(channelTypeDescription, false, "", index);

					channelDescriptions.add(channelDescription);
				}
			}

			// Parse the internal links.
			if (internalLinkNodes.getLength() != 0) {
				// sourceIndex and targetIndex are required integer attributes of each internalLink
				// element.
				for (int i = 0; i < internalLinkNodes.getLength(); i++) {
					tmpNode = internalLinkNodes.item(i);
					Node sourceIndexNode = tmpNode.getAttributes().getNamedItem("sourceIndex");
					Node targetIndexNode = tmpNode.getAttributes().getNamedItem("targetIndex");
					int sourceIndex = Integer.parseInt(sourceIndexNode.getNodeValue());
					int targetIndex = Integer.parseInt(targetIndexNode.getNodeValue());

					// Children are filtered as for channels: non-elements are skipped silently,
					// and non-parameter elements are skipped with a warning.
					NodeList deviantParameterNodes = tmpNode.getChildNodes();

					List<ConfigurationParameter> deviantSourceParameterIdentifier = new ArrayList<ConfigurationParameter>();
					List<ConfigurationParameter> deviantTargetParameterIdentifier = new ArrayList<ConfigurationParameter>();

					if (deviantParameterNodes.getLength() > 0) {
						for (int j = 0; j < deviantParameterNodes.getLength(); j++) {
							Node deviantParameterNode = deviantParameterNodes.item(j);

							if (deviantParameterNode.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}

							if (!deviantParameterNode.getNodeName().equals("parameter")) {
								logger.warn("Expected deviant parameter node but was: " + deviantParameterNode);
								continue;
							}

							Node typeNode = deviantParameterNode.getAttributes().getNamedItem("type");
							ParameterMapKey deviantParameterKey = ChannelTypeReader.getParameterMapKeyFromNode(deviantParameterNode);
							if(typeNode == null) {
								logger.warn("No parameter type defined for deviant parameter: " + deviantParameterKey);
								continue;
							}


							// Unlike channel deviant parameters, which stay as keys, link
							// parameters are resolved to ConfigurationParameter objects here. A
							// lookup miss only logs a warning, and the null result still goes into
							// whichever list the switch below picks.
							ConfigurationParameter deviantParameter = ConfigurationParameterFactory.getConfigurationParameterList().get(deviantParameterKey);
							if(deviantParameter == null) {
								logger.warn("Invalid internal link parameter or subtype: " + deviantParameterKey);
								//NOTE: there is no constraint check, even if there is a bad internal link parameter identifier.
							}

							// Only "source" and "target" are accepted, case-sensitively; any other
							// value is logged and the child is skipped.
							switch (typeNode.getNodeValue()) {
								case "source":
									deviantSourceParameterIdentifier.add(deviantParameter);
									break;
								case "target":
									deviantTargetParameterIdentifier.add(deviantParameter);
									break;
								default:
									logger.warn("Invalid parameter type (" + typeNode.getNodeValue() + ") defined for deviant parameter: " + deviantParameter);
									continue;
							}
						}
					}

					// One InternalLinkDescription is added per internalLink element, even when
					// both parameter lists are empty.
					internalLinkDescriptions.add(new InternalLinkDescription(sourceIndex, targetIndex, deviantSourceParameterIdentifier, deviantTargetParameterIdentifier));
				}
			}

			// Parse service parameters.
			// There are some DeviceInfoParameters which are useful for all devices.
			HashMap<ParameterMapKey, ConfigurationParameter> serviceParameterList = ServiceParameterFactory.getServiceParameterList();
			// The default device info parameters go in first, keyed by their parameter ID string.
			// Because put overwrites, a file parameter with the same ID later replaces the default
			// entry. Keys that share an ID collapse into one entry.
			for(ParameterMapKey serviceParameterKey : DeviceInfoParameterFactory.getDefaultDeviceInfoParameterKeys()) {
				ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);
				if(parameter != null) {
					serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
				} else {
					logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
				}
			}

			// Now we add the other service parameters we found in the device description file. Those may be duplicate to the default device infos.
			if (serviceParametersNodes.getLength() != 0) {
				for (int i = 0; i < serviceParametersNodes.getLength(); i++) {
					tmpNode = serviceParametersNodes.item(i);

					// The key comes from the parameter element the same way as for channel
					// parameters and is then looked up in the service parameter table.
					ParameterMapKey serviceParameterKey = ChannelTypeReader.getParameterMapKeyFromNode(tmpNode);
					ConfigurationParameter parameter = serviceParameterList.get(serviceParameterKey);

					if(parameter != null) {
						serviceParameters.put(serviceParameterKey.getParameterID(), parameter);
					} else {
						logger.warn("Invalid service parameter or subtype: " + serviceParameterKey);
					}
				}
			}

			// The description is assembled from everything gathered above, with the service
			// parameter map wrapped in a ConfigurationDescription.
			deviceDescriptions.add(new HMIPDeviceDescription(channelDescriptions, deviceTypes, version, descrId, descrType, descrDescription, internalLinkDescriptions, new ConfigurationDescription(serviceParameters)));

			// Take the next device description document ...
		}

		return deviceDescriptions;
	}


	/**
	 * This helper method parses the bundled device description resources and
	 * the device description files in the defined path to create a
	 * {@link Document} instance out of each.
	 *
	 * @return a list of created {@link Document} instances, from the parsed
	 *         original xml files.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private List<Document> loadDeviceDefinitionFiles() throws ParserConfigurationException, SAXException, IOException {
		// A new factory and builder are created on every call, so builder settings never leak
		// between loads.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs of the parsed files
		try {
			// The features are set one at a time, so if the first is unsupported, the exception
			// skips the remaining two as well.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			// the parser implementation does not support these features
		}
		// Entity references stay as reference nodes in the DOM instead of being replaced by their
		// content.
		docBuilderFactory.setExpandEntityReferences(false);
		// The single builder is reused in turn for every bundled resource and external file.
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		List<Document> deviceDefinitions = new ArrayList<Document>();
		Document device = null;

		List<String> deviceTypeFiles = new ArrayList<String>();

		// These resource names have no leading slash, so getClass().getResourceAsStream resolves
		// them relative to this class's package. Their order sets the order of the resulting
		// descriptions.
		deviceTypeFiles.add("eQ-3/device_swdo_le_v1_15.xml");
		deviceTypeFiles.add("eQ-3/device_trv.xml");
		deviceTypeFiles.add("eQ-3/device_trv_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_trv_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_wrc2.xml");
		deviceTypeFiles.add("eQ-3/device_wth_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_wth2.xml");
		deviceTypeFiles.add("eQ-3/device_wth2_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_wth2_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_psm.xml");
		deviceTypeFiles.add("eQ-3/device_psm_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_psm_le_v1_255.xml");
		deviceTypeFiles.add("eQ-3/device_psm_le_v2_5.xml");
		deviceTypeFiles.add("eQ-3/device_psm_le_v2_9.xml");
		deviceTypeFiles.add("eQ-3/device_psm_le_v2_11.xml");
		deviceTypeFiles.add("eQ-3/device_ps.xml");
		deviceTypeFiles.add("eQ-3/device_ps_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_ps_le_v1_255.xml");
		deviceTypeFiles.add("eQ-3/device_ps_le_v2_5.xml");
		deviceTypeFiles.add("eQ-3/device_ps_le_v2_9.xml");
		deviceTypeFiles.add("eQ-3/device_ps_le_v2_11.xml");
		deviceTypeFiles.add("eQ-3/device_sd.xml");
		deviceTypeFiles.add("eQ-3/device_krc4.xml");
		deviceTypeFiles.add("eQ-3/device_krca_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_krck.xml");
		deviceTypeFiles.add("eQ-3/device_smi_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_smi_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_smi_le_v1_4_7.xml");
		deviceTypeFiles.add("eQ-3/device_smi_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_bsm.xml");
		deviceTypeFiles.add("eQ-3/device_bsm_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_bsm_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_bsm_le_v1_11.xml");
		deviceTypeFiles.add("eQ-3/device_rc8.xml");
		deviceTypeFiles.add("eQ-3/device_wrc6.xml");
		deviceTypeFiles.add("eQ-3/device_bdt.xml");
		deviceTypeFiles.add("eQ-3/device_bdt_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_bdt_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_asir_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_srh_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_smo_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_smo_le_v1_2_7.xml");
		deviceTypeFiles.add("eQ-3/device_smo_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_fal6.xml");
		deviceTypeFiles.add("eQ-3/device_fal6_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_fal10.xml");
		deviceTypeFiles.add("eQ-3/device_fal10_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_miob.xml");
		deviceTypeFiles.add("eQ-3/device_fsm.xml");
		deviceTypeFiles.add("eQ-3/device_fsm_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_fsm_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_fsm_le_v1_11.xml");
		deviceTypeFiles.add("eQ-3/device_rbg.xml");
		deviceTypeFiles.add("eQ-3/device_rbg_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_rbg_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_rbga.xml");
		deviceTypeFiles.add("eQ-3/device_sth.xml");
		deviceTypeFiles.add("eQ-3/device_sth_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_sth_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_sthd.xml");
		deviceTypeFiles.add("eQ-3/device_sthd_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_sthd_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_pdt.xml");
		deviceTypeFiles.add("eQ-3/device_pdt_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_pdt_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_fdt.xml");
		deviceTypeFiles.add("eQ-3/device_fdt_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_fdt_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_sam.xml");
		deviceTypeFiles.add("eQ-3/device_bwth.xml");
		deviceTypeFiles.add("eQ-3/device_bwth_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_spi_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_spi_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_spdr_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_mod_oc8.xml");
		deviceTypeFiles.add("eQ-3/device_mod_oc8_le_v1_9.xml");
		deviceTypeFiles.add("eQ-3/device_mod_oc8_le_v1_11.xml");
		deviceTypeFiles.add("eQ-3/device_pcbs_bat.xml");
		deviceTypeFiles.add("eQ-3/device_pcbs_bat_le_v1_7.xml");
		deviceTypeFiles.add("eQ-3/device_broll.xml");
		deviceTypeFiles.add("eQ-3/device_broll_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_broll_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_froll.xml");
		deviceTypeFiles.add("eQ-3/device_froll_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_froll_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_fbl.xml");
		deviceTypeFiles.add("eQ-3/device_fbl_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_fbl_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_bbl.xml");
		deviceTypeFiles.add("eQ-3/device_bbl_le_v1_3.xml");
		deviceTypeFiles.add("eQ-3/device_bbl_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_swdo_i_le_v1_15.xml");
		deviceTypeFiles.add("eQ-3/device_wgc.xml");
		deviceTypeFiles.add("eQ-3/device_mod_rc8.xml");
		deviceTypeFiles.add("eQ-3/device_stho.xml");
		deviceTypeFiles.add("eQ-3/device_swo-b.xml");
		deviceTypeFiles.add("eQ-3/device_swo-pl.xml");
		deviceTypeFiles.add("eQ-3/device_swo-pr.xml");
		deviceTypeFiles.add("eQ-3/device_whs2.xml");
		deviceTypeFiles.add("eQ-3/device_smi55_le_v1_1.xml");
		deviceTypeFiles.add("eQ-3/device_smi55_le_v1_5.xml");
		deviceTypeFiles.add("eQ-3/device_brc2.xml");
		deviceTypeFiles.add("eQ-3/device_pmfs.xml");
		deviceTypeFiles.add("eQ-3/device_slo.xml");
		deviceTypeFiles.add("eQ-3/device_swd.xml");
		deviceTypeFiles.add("eQ-3/device_pcbs2.xml");
		deviceTypeFiles.add("eQ-3/device_pcbs2_le_v1_11.xml");
		deviceTypeFiles.add("eQ-3/device_dbb.xml");
		deviceTypeFiles.add("eQ-3/device_bsl.xml");
		deviceTypeFiles.add("eQ-3/device_swdm.xml");
		deviceTypeFiles.add("eQ-3/device_trv_b.xml");
		deviceTypeFiles.add("eQ-3/device_trv_c.xml");
		deviceTypeFiles.add("eQ-3/device_mod_tm.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drs8.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drs4.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drbl4.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drd3.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_dri16.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_dri32.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_fio6.xml");
		deviceTypeFiles.add("eQ-3/device_hmipw_drap.xml");

		//load xml files from JAR file
		for(String deviceTypeFile : deviceTypeFiles) {
			// try-with-resources closes each stream. A missing resource returns null and is only
			// logged at debug level, and a parse or I/O error is logged and skipped, so one bad
			// resource does not stop the others.
			try (InputStream is = getClass().getResourceAsStream(deviceTypeFile)) {
				if(is != null) {
					device = docBuilder.parse(is);
					deviceDefinitions.add(device);
				} else {
					logger.debug("SYSTEM: could nor load device type file {}, no resource available", deviceTypeFile);
				}
			} catch (IOException | SAXException ex) {
				logger.warn("SYSTEM: could nor load device type file {} Exception: {}",deviceTypeFile, ex.getMessage());
			}
		}

		//load xml files from external directory
		if( pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty() ) {
			// External files are appended after all bundled resources.
			File pathChannelTypeDefinitions = new File(pathDeviceDescriptions);

			// A path that does not exist or is not a directory is silently ignored.
			if(pathChannelTypeDefinitions.exists() && pathChannelTypeDefinitions.isDirectory()) {
				// Only names starting with "device_" are read: "device_x.xml" is loaded,
				// "readme.txt" is not. File.list gives no guaranteed order, so the order of
				// external descriptions can vary.
				for (String fileName : pathChannelTypeDefinitions.list()) {
					if(fileName.startsWith("device_")) {
						String filePath = pathDeviceDescriptions
										+ File.separator
										+ fileName;
						logger.debug("SYSTEM: load device type file {}", filePath);
						try {
							// Parse failures are logged per file and skipped, just as for the
							// bundled resources.
							deviceDefinitions.add( docBuilder.parse(filePath) );
						} catch (IOException | SAXException ex) {
							logger.warn("SYSTEM: could nor load device type file {} Exception: {}", filePath, ex.getMessage());
						}
					}
				}
			}
		}

		// Holds the bundled documents in list order, followed by any external ones.
		return deviceDefinitions;
	}


	/**
	 * For each configured OEM, creates copies of the device types with the EQ3 manufacturer
	 * code ({@value #EQ3_MANUFACTURER_CODE}) whose IDs are configured for that OEM, using the
	 * OEM's manufacturer code and keeping the minimum and maximum versions.
	 *
	 * Device types with manufacturer codes != {@value #EQ3_MANUFACTURER_CODE} are ignored.
	 *
	 * @param existingDeviceDescriptions the list of device descriptions from the device-descriptions-config files
	 *
	 * @return the existingDeviceDescriptions with added OEM-specific device types
	 */
	private List<IDeviceDescription> addOemDeviceDefinitions(List<IDeviceDescription> existingDeviceDescriptions ) {

		// we can have multiple OEM manufacturers
		for( int oemIndex=1; ServiceProperties.has("OEM.{0}.ID",oemIndex); oemIndex++ ) {

			// => get OEM ID
			String oemId = ServiceProperties.get("OEM.{0}.ID",oemIndex);

			// => get OEM Manufacturer Code which this OEM has been assigned
			if( ServiceProperties.has("OEM.{0}.ManufacturerCode", oemId) ) {
				// OEMs are read as OEM.1.ID, OEM.2.ID and so on until the first missing index, so
				// with only OEM.1.ID and OEM.3.ID set, just the first is seen. The manufacturer
				// code and device type keys are addressed by the OEM ID string, not by the index.
				int oemManufacturerCode = ServiceProperties.getInt("OEM.{0}.ManufacturerCode",oemId);

				// get additional device type IDs
				Set<Integer> configuredOemDeviceTypes = new HashSet();
				// Device type IDs are read from index 1 up to the first gap. The set drops
				// duplicate IDs.
				for( int deviceTypeIndex=1; ServiceProperties.has("OEM.{0}.DeviceType.{1}.ID",oemId,deviceTypeIndex ); deviceTypeIndex++ ) {
					int oemDeviceTypeId = ServiceProperties.getInt("OEM.{0}.DeviceType.{1}.ID", oemId, deviceTypeIndex);
					configuredOemDeviceTypes.add(oemDeviceTypeId);
				}

				// add OEM device types
				for( IDeviceDescription description : existingDeviceDescriptions ) {
					// New types are collected first and added after the loop, so the description's
					// device type list is not changed while it is being iterated.
					List<DeviceType> createdOemDeviceTypes = new ArrayList();
					for( DeviceType existingDeviceType : description.getDeviceTypeList() ) {
						// A type is copied only when its ID is configured for this OEM and it
						// carries manufacturer code 1.
						if( configuredOemDeviceTypes.contains(existingDeviceType.getId()) && existingDeviceType.getManufacturerCode()==EQ3_MANUFACTURER_CODE ) {
							// The copy keeps the ID, update flags and versions, and swaps in the
							// OEM's manufacturer code and ID. The label gets a suffix: label "X"
							// for OEM "ABC" becomes "X-ABC". The versions are converted back to
							// ints for the constructor.
							DeviceType oemDeviceType = new DeviceType(
									existingDeviceType.getLabel() + "-" + oemId,
									existingDeviceType.getId(),
									oemManufacturerCode,
									oemId,
									existingDeviceType.isUpdatable(),
									existingDeviceType.getUpdateMode(),
									existingDeviceType.getMinVersion().getVersionAsInt(),
									existingDeviceType.getMaxVersion().getVersionAsInt()
								);
							createdOemDeviceTypes.add(oemDeviceType);
							logger.debug("Adding for OEM '" + oemId + "': " + oemDeviceType.toString());
						}
					}
					// add OEM device types to existing device description
					for( DeviceType newDeviceType : createdOemDeviceTypes ) {
						// Descriptions are changed in place, so the list returned below is the
						// same instance that was passed in.
						description.addDeviceType(newDeviceType);
					}
				}
			} else {
				// An OEM without a ManufacturerCode entry gets no copies, and the loop moves on to
				// the next OEM index.
				logger.warn("No manufacturer type is defined for OEM with ID '" + oemId + "'.");
				continue;
			}
		}

		// Returns the same list object that was passed in, now including any OEM device types.
		return existingDeviceDescriptions;
	}
}
