package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The catalogue of all parameter definitions, read once from the bundled
 * resource {@value #PARAMETER_RESOURCE}:
 *
 * <pre>
 * &lt;parameter id="LOGIC_COMBINATION" subtype="..." type="config|link|state|service"
 *   dataType="BOOLEAN|INTEGER|FLOAT|ENUM|STRING|ACTION" default="1" min="0" max="16"
 *   list="1" index="0x20" size="1" values="LOGIC_INACTIVE,LOGIC_OR,..."/&gt;
 * </pre>
 *
 * list, index and size say where the value is in the device's parameter list
 * (or, for a state parameter, in the channel status); they default to 0, 0
 * and 1. factor (default 1) and conversion ("time", optional) select the type
 * converter. values (optional, ENUM only) names the values by ordinal, comma
 * separated: the parameter then takes a name or an ordinal and reads back the
 * ordinal (StringEnumToInteger). A state parameter that can be set directly gives
 * directExecutionCode and dataIndex, and for device specific data
 * directExecutionDataType and dataTypeOccurrence (see StateParameter).
 */
public class ConfigurationParameterFactory {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ConfigurationParameterFactory.class);

	static final String PARAMETER_RESOURCE = "parameters.xml";
	static final String SERVICE = "service";

	private static HashMap<ParameterMapKey, ConfigurationParameter> configurationParameters;
	private static HashMap<ParameterMapKey, StateParameter> stateParameters;
	private static HashMap<ParameterMapKey, ConfigurationParameter> serviceParameters;

	private ConfigurationParameterFactory() {}


	/**
	 * @return the catalogue of the channel and link configuration parameters
	 */
	public static Map<ParameterMapKey, ConfigurationParameter> getConfigurationParameterList() {
		load();
		return Collections.unmodifiableMap(configurationParameters);
	}


	/**
	 * @return the catalogue of the state parameters
	 */
	public static Map<ParameterMapKey, StateParameter> getStateParameterList() {
		load();
		return Collections.unmodifiableMap(stateParameters);
	}


	static Map<ParameterMapKey, ConfigurationParameter> getServiceParameters() {
		load();
		return Collections.unmodifiableMap(serviceParameters);
	}


	private static synchronized void load() {
		if (configurationParameters != null) {
			return;
		}
		HashMap<ParameterMapKey, ConfigurationParameter> configuration = new HashMap<ParameterMapKey, ConfigurationParameter>();
		HashMap<ParameterMapKey, StateParameter> state = new HashMap<ParameterMapKey, StateParameter>();
		HashMap<ParameterMapKey, ConfigurationParameter> service = new HashMap<ParameterMapKey, ConfigurationParameter>();

		try (InputStream is = ConfigurationParameterFactory.class.getResourceAsStream(PARAMETER_RESOURCE)) {
			if (is == null) {
				throw new IOException("no resource available");
			}
			NodeList parameterNodes = ChannelTypeReader.newDocumentBuilder().parse(is).getElementsByTagName("parameter");
			for (int i = 0; i < parameterNodes.getLength(); i++) {
				Element node = (Element) parameterNodes.item(i);
				ParameterMapKey key = ChannelTypeReader.getParameterMapKeyFromNode(node);
				String type = node.getAttribute("type");
				String dataType = node.getAttribute("dataType");
				try {
					Object defaultValue = parseValue(dataType, node, "default");
					Object minValue = parseValue(dataType, node, "min");
					Object maxValue = parseValue(dataType, node, "max");
					int list = parseInt(node, "list", 0);
					int index = parseInt(node, "index", 0);
					int size = parseInt(node, "size", 1);
					double factor = node.hasAttribute("factor") ? Double.parseDouble(node.getAttribute("factor")) : 1;
					String conversion = node.hasAttribute("conversion") ? node.getAttribute("conversion") : null;
					String[] enumValues = parseEnumValues(dataType, node);
					Object previous;
					switch (type) {
						case ChannelTypeReader.CONFIG:
						case ChannelTypeReader.LINK:
							previous = configuration.put(key, new ConfigurationParameter(key.getParameterID(), dataType,
											defaultValue, minValue, maxValue, list, index, size, factor, conversion, enumValues));
							break;
						case SERVICE:
							previous = service.put(key, new ConfigurationParameter(key.getParameterID(), dataType,
											defaultValue, minValue, maxValue, list, index, size, factor, conversion, enumValues));
							break;
						case ChannelTypeReader.STATE:
							previous = state.put(key, new StateParameter(key.getParameterID(), dataType, defaultValue,
											minValue, maxValue, index, size, factor, conversion, enumValues,
											(byte) parseInt(node, "directExecutionCode", -1),
											(byte) parseInt(node, "directExecutionDataType", -1),
											(byte) parseInt(node, "dataIndex", 0), (byte) parseInt(node, "dataTypeOccurrence", 0)));
							break;
						default:
							logger.warn("Invalid parameter type ({}) of parameter {}", type, key);
							continue;
					}
					if (previous != null) {
						logger.warn("Parameter {} of type {} is defined twice", key, type);
					}
				} catch (IllegalArgumentException e) {
					logger.warn("Invalid definition of parameter {}: {}", key, e.getMessage());
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.error("SYSTEM: could not load parameter file " + PARAMETER_RESOURCE, e);
		}

		stateParameters = state;
		serviceParameters = service;
		configurationParameters = configuration;
	}


	private static Object parseValue(String dataType, Element node, String attribute) {
		String value = node.hasAttribute(attribute) ? node.getAttribute(attribute) : null;
		switch (dataType) {
			case "BOOLEAN":
			case "ACTION":
				return value == null ? null : Boolean.valueOf(value);
			case "INTEGER":
			case "ENUM":
				return value == null ? null : Integer.decode(value);
			case "FLOAT":
				return value == null ? null : Double.valueOf(value);
			case "STRING":
				return value;
			default:
				throw new IllegalArgumentException("invalid data type " + dataType);
		}
	}


	private static String[] parseEnumValues(String dataType, Element node) {
		if (!node.hasAttribute("values")) {
			return null;
		}
		if (!"ENUM".equals(dataType)) {
			throw new IllegalArgumentException("values of a " + dataType);
		}
		return node.getAttribute("values").trim().split("\\s*,\\s*");
	}


	private static int parseInt(Element node, String attribute, int defaultValue) {
		return node.hasAttribute(attribute) ? Integer.decode(node.getAttribute(attribute)) : defaultValue;
	}
}
