package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class reads the channel type definitions and registers them globally,
 * so that a {@link de.eq3.cbcs.devicedescription.ChannelTypeDescription} can
 * resolve the parameters of its channel type. A definition names the
 * parameters of a channel type and version:
 *
 * <pre>
 * &lt;channelType name="SWITCH_VIRTUAL_RECEIVER" version="1"&gt;
 *   &lt;parameter type="config|state|link" id="LOGIC_COMBINATION" subtype="..."/&gt;
 * &lt;/channelType&gt;
 * </pre>
 *
 * The definitions come from the bundled resource {@value #CHANNEL_TYPE_RESOURCE}
 * and from the files named channel_* in the device descriptions directory;
 * a later definition of the same type and version replaces an earlier one.
 */
public class ChannelTypeReader {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ChannelTypeReader.class);

	/** Parameter type of the configuration parameters of a channel. */
	public static final String CONFIG = "config";
	/** Parameter type of the state parameters of a channel. */
	public static final String STATE = "state";
	/** Parameter type of the link configuration parameters of a channel. */
	public static final String LINK = "link";

	static final String CHANNEL_TYPE_RESOURCE = "channeltypes.xml";

	/** Channel type name@version to parameter type to parameter keys. */
	private static final Map<String, Map<String, List<ParameterMapKey>>> channelTypeDefinitions = new ConcurrentHashMap<String, Map<String, List<ParameterMapKey>>>();

	/**
	 * Keyed like channelTypeDefinitions. The maps are static, so every reader instance registers
	 * into the same ones.
	 */
	private static final Map<String, LinkRole> linkRoles = new ConcurrentHashMap<String, LinkRole>();

	private static final Map<String, List<LinkType>> linkTypes = new ConcurrentHashMap<String, List<LinkType>>();

	private final String pathDeviceDescriptions;


	/**
	 * @param pathDeviceDescriptions
	 *            the directory with additional channel_* definition files, or
	 *            null
	 */
	public ChannelTypeReader(String pathDeviceDescriptions) {
		this.pathDeviceDescriptions = pathDeviceDescriptions;
	}


	/**
	 * Reads the bundled channel type definitions and those in the device
	 * descriptions directory, and registers them. A file that cannot be read
	 * is logged and skipped.
	 */
	public void loadChannelTypeDefinitions() {
		DocumentBuilder docBuilder;
		try {
			docBuilder = newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.error("SYSTEM: no XML parser for the channel type definitions", e);
			return;
		}

		// The resource name is relative, so it is looked up in the package of the runtime class.
		try (InputStream is = getClass().getResourceAsStream(CHANNEL_TYPE_RESOURCE)) {
			if (is != null) {
				register(docBuilder.parse(is), CHANNEL_TYPE_RESOURCE);
			} else {
				logger.warn("SYSTEM: could not load channel type file {}, no resource available", CHANNEL_TYPE_RESOURCE);
			}
		} catch (SAXException | IOException e) {
			logger.warn("SYSTEM: could not load channel type file {} Exception: {}", CHANNEL_TYPE_RESOURCE, e.getMessage());
		}

		if (pathDeviceDescriptions != null && !pathDeviceDescriptions.isEmpty()) {
			// This is null if the path is not a directory or cannot be read. In that case only the
			// bundled definitions stay loaded, and nothing is logged.
			String[] fileNames = new File(pathDeviceDescriptions).list();
			if (fileNames != null) {
				// The names are sorted because File.list gives no fixed order. A later definition
				// of the same type and version replaces an earlier one, so the last channel_* file
				// by name wins, and any file here replaces the bundled resource.
				Arrays.sort(fileNames);
				for (String fileName : fileNames) {
					if (fileName.startsWith("channel_")) {
						String filePath = pathDeviceDescriptions + File.separator + fileName;
						logger.debug("SYSTEM: load channel type file {}", filePath);
						try {
							register(docBuilder.parse(filePath), filePath);
						} catch (SAXException | IOException e) {
							logger.warn("SYSTEM: could not load channel type file {} Exception: {}", filePath, e.getMessage());
						}
					}
				}
			}
		}
	}


	private void register(Document doc, String source) {
		// This finds channelType elements at any depth, not only under the root.
		NodeList channelTypeNodes = doc.getElementsByTagName("channelType");
		for (int i = 0; i < channelTypeNodes.getLength(); i++) {
			Element channelTypeNode = (Element) channelTypeNodes.item(i);
			String name = channelTypeNode.getAttribute("name");
			String version = channelTypeNode.getAttribute("version");
			ChannelType channelType;
			try {
				// valueOf is case-sensitive and takes only exact constant names. An unknown name
				// skips the whole element, so nothing of it is registered.
				channelType = ChannelType.valueOf(name);
			} catch (IllegalArgumentException e) {
				logger.warn("No channel type known with the name: {} ({})", name, source);
				continue;
			}

			// All three parameter types get a list, even if empty. A loaded definition therefore
			// gives an empty list, not null, for a type it does not use, and these keys are the
			// only accepted values of the "type" attribute.
			Map<String, List<ParameterMapKey>> parameterKeys = new HashMap<String, List<ParameterMapKey>>();
			for (String parameterType : Arrays.asList(CONFIG, STATE, LINK)) {
				parameterKeys.put(parameterType, new ArrayList<ParameterMapKey>());
			}

			// This also counts parameter elements nested deeper than direct children.
			NodeList parameterNodes = channelTypeNode.getElementsByTagName("parameter");
			for (int j = 0; j < parameterNodes.getLength(); j++) {
				Element parameterNode = (Element) parameterNodes.item(j);
				// getAttribute gives "" for a missing "type", which matches no key, so such a
				// parameter is logged and skipped.
				List<ParameterMapKey> keys = parameterKeys.get(parameterNode.getAttribute("type"));
				if (keys == null) {
					logger.warn("Invalid parameter type ({}) in channel type {} ({})", parameterNode.getAttribute("type"),
									name, source);
				} else {
					keys.add(getParameterMapKeyFromNode(parameterNode));
				}
			}

			// The lists are wrapped before they are published because every caller of
			// getParameterKeys gets the same list. setValue leaves the map's structure alone.
			for (Map.Entry<String, List<ParameterMapKey>> entry : parameterKeys.entrySet()) {
				entry.setValue(Collections.unmodifiableList(entry.getValue()));
			}
			channelTypeDefinitions.put(getDefinitionKey(channelType, version), parameterKeys);
			String linkRole = channelTypeNode.getAttribute("linkRole");
			try {
				// A missing or empty linkRole gives NONE. An unknown role is logged and stored as
				// NONE so that the definition still counts as loaded.
				linkRoles.put(getDefinitionKey(channelType, version), linkRole.isEmpty() ? LinkRole.NONE : LinkRole.valueOf(linkRole));
			} catch (IllegalArgumentException e) {
				logger.warn("No link role known with the name: {} in channel type {} ({})", linkRole, name, source);
				linkRoles.put(getDefinitionKey(channelType, version), LinkRole.NONE);
			}
			List<LinkType> types = new ArrayList<LinkType>();
			// split(" ") gives empty tokens for a missing attribute and for leading or doubled
			// blanks; those are skipped. Unknown names are logged and left out.
			for (String linkType : channelTypeNode.getAttribute("linkTypes").split(" ")) {
				if (!linkType.isEmpty()) {
					try {
						types.add(LinkType.valueOf(linkType));
					} catch (IllegalArgumentException e) {
						logger.warn("No link type known with the name: {} in channel type {} ({})", linkType, name, source);
					}
				}
			}
			linkTypes.put(getDefinitionKey(channelType, version), Collections.unmodifiableList(types));
		}
	}


	private static String getDefinitionKey(ChannelType channelType, String version) {
		// For example "SWITCH_VIRTUAL_RECEIVER@1". The version is compared as text, so "1" and
		// "01" are different definitions, and a missing version gives "NAME@".
		return channelType.name() + "@" + version;
	}


	/**
	 * @param channelType
	 *            the channel type
	 * @param version
	 *            the version of the channel type definition
	 * @param parameterType
	 *            {@link #CONFIG}, {@link #STATE} or {@link #LINK}
	 * @return the keys of the parameters of that type in the loaded definition,
	 *         or null if no definition of the channel type and version is
	 *         loaded
	 */
	public static List<ParameterMapKey> getParameterKeys(ChannelType channelType, String version, String parameterType) {
		Map<String, List<ParameterMapKey>> definition = channelTypeDefinitions.get(getDefinitionKey(channelType, version));
		// This is also null for a parameter type other than the three constants.
		return definition == null ? null : definition.get(parameterType);
	}


	/**
	 * @return the link role of the channel type (attribute linkRole), NONE if it is not defined
	 */
	public static LinkRole getLinkRole(ChannelType channelType, String version) {
		LinkRole linkRole = linkRoles.get(getDefinitionKey(channelType, version));
		return linkRole == null ? LinkRole.NONE : linkRole;
	}


	/**
	 * @return the link types of the channel type (attribute linkTypes, separated by blanks)
	 */
	public static List<LinkType> getLinkTypes(ChannelType channelType, String version) {
		List<LinkType> types = linkTypes.get(getDefinitionKey(channelType, version));
		return types == null ? Collections.<LinkType> emptyList() : types;
	}


	/**
	 * @param node
	 *            a &lt;parameter&gt; element
	 * @return the key made of its "id" and optional "subtype" attributes
	 */
	public static ParameterMapKey getParameterMapKeyFromNode(Node node) {
		Node idNode = node.getAttributes().getNamedItem("id");
		Node subtypeNode = node.getAttributes().getNamedItem("subtype");
		// A missing attribute gives null here, whereas getAttribute would give "".
		return new ParameterMapKey(idNode == null ? null : idNode.getNodeValue(),
						subtypeNode == null ? null : subtypeNode.getNodeValue());
	}


	/**
	 * @return a document builder that resolves no external entities or DTDs
	 * @throws ParserConfigurationException
	 *             if no parser is available
	 */
	static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// If a feature is not supported, the exception ends this block, so the features after
			// it are not set either.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			// the parser implementation does not support these features
		}
		// Entity references stay as nodes instead of being replaced by their text.
		docBuilderFactory.setExpandEntityReferences(false);
		return docBuilderFactory.newDocumentBuilder();
	}
}
